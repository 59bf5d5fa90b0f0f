/*
 * A JPA entity for the table F_file_store_info, with one row per MD5 string. Each row holds the
 * storage path, size, reference count, temporary flag and creation time.
 */
package net.evnerix.platform.file.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import java.util.Date;

@Entity
@Table(name = "F_file_store_info")
@Data
@Schema(title = "文件存储信息")
public class FileStoreInfo {
    @Id
    @Column(name = "file_md5")
    @Schema(title = "文件MD5编码", description = "文件MD5编码")
    private String fileMd5;
    @Column(name = "file_store_path")
    @Schema(title = "文件存储位置", description = "文件存储位置")
    private String fileStorePath;
    @Column(name = "file_size")
    @Schema(title = "文件大小", description = "文件大小")
    private Long fileSize;
    /**
     * A new object starts with a count of 1 and isTemp false, but a row loaded from the table
     * takes its column values instead.
     */
    @Column(name = "file_reference_count")
    @Schema(title = "文件引用次数", description = "文件引用次数")
    private Integer fileReferenceCount = 1;
    @Column(name = "is_temp")
    @Schema(title = "是否临时文件", description = "是否临时文件")
    private Boolean isTemp = false;
    @Column(name = "create_time")
    @Schema(title = "创建时间", description = "创建时间")
    private Date createTime;
}
