/*
 * Maps one uploaded file record whose content is shared by MD5. Beyond Lombok's accessors, the
 * explicit setFileName takes the place of the generated setter and derives a type, and
 * addDownloadTimes treats a missing count as zero. copyNotNullProperty merges another record's
 * non-null fields into this one by reflection.
 */
package net.evnerix.platform.file.po;

import com.centit.support.file.FileType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件信息：一次上传对应一条记录，内容按 MD5 存放在 F_file_store_info 中，多条记录可以共用一份内容
 */
@Data
@Entity
@Table(name = "F_file_info")
@Schema(title = "文件信息")
public class FileInfo {

    @Id
    @Column(name = "file_id")
    @Schema(title = "文件id")
    private String fileId;

    @Column(name = "file_md5")
    @Schema(title = "文件内容MD5")
    private String fileMd5;

    @Column(name = "file_name")
    @Schema(title = "文件名")
    private String fileName;

    /**
     * Filled from the file name by setFileName while it is still blank, so setting the type before
     * the name keeps the given type.
     */
    @Column(name = "file_type")
    @Schema(title = "文件类型（扩展名）")
    private String fileType;

    @Column(name = "file_size")
    @Schema(title = "文件大小")
    private Long fileSize;

    @Column(name = "file_state")
    @Schema(title = "文件状态")
    private String fileState;

    @Column(name = "file_catalog")
    @Schema(title = "文件分类")
    private String fileCatalog;

    @Column(name = "file_desc")
    @Schema(title = "文件描述")
    private String fileDesc;

    @Column(name = "file_owner")
    @Schema(title = "文件所属人")
    private String fileOwner;

    @Column(name = "file_unit")
    @Schema(title = "文件所属机构")
    private String fileUnit;

    @Column(name = "folder_id")
    @Schema(title = "所在文件夹")
    private String folderId;

    @Column(name = "library_id")
    @Schema(title = "所在文件库")
    private String libraryId;

    @Column(name = "top_unit")
    @Schema(title = "所属租户")
    private String topUnit;

    @Column(name = "application_id")
    @Schema(title = "所属应用")
    private String applicationId;

    @Column(name = "module_id")
    @Schema(title = "所属模块")
    private String moduleId;

    @Column(name = "opt_tag")
    @Schema(title = "业务标记")
    private String optTag;

    @Column(name = "preview_file_md5")
    @Schema(title = "预览文件MD5")
    private String previewFileMd5;

    @Column(name = "preview_type")
    @Schema(title = "预览文件类型")
    private String previewType;

    @Column(name = "download_times")
    @Schema(title = "下载次数")
    private Long downloadTimes;

    @Column(name = "creator")
    @Schema(title = "创建人")
    private String creator;

    @Column(name = "create_time")
    @Schema(title = "创建时间")
    private Date createTime;

    /**
     * 上传时按路径定位文件夹，不保存
     */
    @Transient
    @Schema(title = "文件夹路径")
    private String folderPath;

    /**
     * 文件类型没有单独给出时取文件名的扩展名
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        // Order matters: once fileType holds a value, later name changes leave it alone. For
        // example, after setFileName("a.docx") on a blank type, a second call with "b.pdf" keeps
        // the first extension.
        if (StringUtils.isBlank(fileType)) {
            fileType = FileType.getFileExtName(fileName);
        }
    }

    public void addDownloadTimes() {
        // A null count becomes 1 after the first call. Otherwise the count grows by one.
        downloadTimes = (downloadTimes == null ? 0L : downloadTimes) + 1;
    }

    /**
     * 用另一个文件信息中不为空的属性覆盖本对象
     */
    public void copyNotNullProperty(FileInfo other) {
        try {
            // Only fields declared in FileInfo are visited, including the transient folderPath,
            // and static fields are skipped. Null values in other never clear this object's
            // values.
            for (Field field : FileInfo.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.get(other) != null) {
                    field.set(this, field.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            // The checked reflection exception is rethrown as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
