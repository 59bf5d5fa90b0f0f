/*
 * Maps one folder row in a file library. It holds the parent folder, the name, letter codes for
 * read and write power, and creator and update audit fields.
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
 * 文件夹；文件库的根文件夹 id 等于文件库 id
 */
@Data
@Entity
@Table(name = "F_file_folder_info")
@Schema(title = "文件夹信息")
public class FileFolderInfo {

    @Id
    @Column(name = "folder_id")
    @Schema(title = "文件夹id")
    private String folderId;

    @Column(name = "library_id")
    @Schema(title = "所属文件库")
    private String libraryId;

    /**
     * Parent links form the folder tree. FileFolderInfoDao follows them to list children and all
     * descendants.
     */
    @Column(name = "parent_folder")
    @Schema(title = "上级文件夹")
    private String parentFolder;

    /**
     * FileFolderInfoDao's duplicate-name check looks only among folders with the same parent.
     */
    @Column(name = "folder_name")
    @Schema(title = "文件夹名称")
    private String folderName;

    @Column(name = "read_power")
    @Schema(title = "读权限", description = "A 所有人、G 登录用户、T 租户用户、U 机构用户、W 文件库工作组")
    private String readPower;

    @Column(name = "write_power")
    @Schema(title = "写权限", description = "同读权限")
    private String writePower;

    @Column(name = "creator")
    @Schema(title = "创建人")
    private String creator;

    /**
     * Create and update times are plain columns, and nothing in this class sets them.
     */
    @Column(name = "create_time")
    @Schema(title = "创建时间")
    private Date createTime;

    @Column(name = "last_updator")
    @Schema(title = "修改人")
    private String lastUpdator;

    @Column(name = "last_update_time")
    @Schema(title = "修改时间")
    private Date lastUpdateTime;
}
