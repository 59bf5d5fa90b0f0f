/*
 * Maps one download grant row. The pair of file id and user code forms its key, and the row also
 * holds the grant time, the grantor and a note.
 */
package net.evnerix.platform.file.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

/**
 * 文件下载授权，按文件和用户唯一，授权 30 天内有效
 */
@Data
@Entity
@Table(name = "F_file_download_auth")
@Schema(title = "文件下载授权")
public class FileDownloadAuth {

    @Id
    @Column(name = "file_id")
    @Schema(title = "文件id")
    private String fileId;

    @Id
    @Column(name = "user_code")
    @Schema(title = "被授权用户")
    private String userCode;

    @Column(name = "auth_time")
    @Schema(title = "授权时间")
    private Date authTime;

    @Column(name = "author")
    @Schema(title = "授权人")
    private String author;

    @Column(name = "auth_desc")
    @Schema(title = "授权说明")
    private String authDesc;
}
