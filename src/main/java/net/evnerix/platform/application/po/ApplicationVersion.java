/*
 * Maps one row of f_application_version, a saved version or backup of an application, to a plain
 * Java object. The ORM reads and writes it through the column annotations, and Swagger describes
 * it through the schema annotations. Each column is a private field with a bare getter and setter
 * that neither checks nor converts values, so codes such as the version type are stored as given.
 * The UUID22 generator fills the key when the object is new. equals, hashCode and toString all
 * read every field through the getters, so two instances with the same field values count as equal
 * even when they are different objects.
 */
package net.evnerix.platform.application.po;

import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * 应用版本
 */
@Entity
@Table(name = "f_application_version")
@Schema(title = "应用版本")
public class ApplicationVersion implements Serializable {

    /**
     * Kept at 1 so that serialized instances stay readable across builds as long as the field
     * layout stays compatible; without it, Java derives a value from the class shape.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Primary key of the row; the UUID22 generator strategy runs on the NEW occasion, so a new
     * instance can be saved without setting this field first.
     */
    @Id
    @Column(name = "APP_VERSION_ID")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    @Schema(title = "版本id", description = "版本id")
    private String appVersionId;

    /**
     * Id of the application this version belongs to, stored as a bare string with no relation
     * mapping, so nothing here checks that the application exists.
     */
    @Column(name = "APPLICATION_ID")
    @Schema(title = "关联的应用", description = "关联的应用")
    private String applicationId;

    @Column(name = "VERSION_LABEL")
    @Schema(title = "版本标签", description = "版本标签")
    private String versionLabel;

    /**
     * A one-letter code: the schema lists "L" for the evnerix platform and "G" for a git
     * repository. This class accepts any string.
     */
    @Column(name = "SOURCE_TYPE")
    @Schema(title = "源头类别", description = "L : evnerix 平台  G：git仓库")
    private String sourceType;

    /**
     * Per its schema description, D marks a drift (development) version and P a published one; the
     * setter accepts any other string as well.
     */
    @Column(name = "VERSION_TYPE")
    @Schema(title = "版本（备份）类别", description = "D ： drift 开发版本 P：published 发布版本")
    private String versionType;

    /**
     * Holds a git commit reference; nothing in this class ties it to the source type, so it may be
     * null for any version.
     */
    @Column(name = "GIT_COMMIT_ID")
    @Schema(title = "git提交标签")
    private String gitCommitId;

    /**
     * Path of the backup file as a plain string; this class never opens or checks it.
     */
    @Column(name = "BACKUP_FILE_PATH")
    @Schema(title = "备份文件路径", description = "备份文件路径")
    private String backupFilePath;

    @Column(name = "NOTE_INFO")
    @Schema(title = "备注信息", description = "备注信息")
    private String noteInfo;

    /**
     * createTime and mergeTime hold mutable java.util.Date objects that the getters return and the
     * setters store by reference, so changing a returned Date also changes this entity.
     */
    @Column(name = "CREATE_TIME")
    @Schema(title = "创建日期", description = "创建日期")
    private Date createTime;

    @Column(name = "CREATOR")
    @Schema(title = "创建人", description = "创建人")
    private String creator;

    /**
     * Merge status is free text with no codes defined in this class, and mergeTime beside it is
     * independent: neither is set or cleared when the other changes.
     */
    @Column(name = "MERGE_STATUS")
    @Schema(title = "合并状态", description = "合并状态")
    private String mergeStatus;

    @Column(name = "MERGE_TIME")
    @Schema(title = "合并时间", description = "合并时间")
    private Date mergeTime;

    /**
     * Getters return fields as stored; equals, hashCode and toString read through them, so
     * overriding a getter in a subclass changes those results too.
     */
    public String getAppVersionId() {
        return appVersionId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getVersionLabel() {
        return versionLabel;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getVersionType() {
        return versionType;
    }

    public String getGitCommitId() {
        return gitCommitId;
    }

    public String getBackupFilePath() {
        return backupFilePath;
    }

    public String getNoteInfo() {
        return noteInfo;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getCreator() {
        return creator;
    }

    public String getMergeStatus() {
        return mergeStatus;
    }

    public Date getMergeTime() {
        return mergeTime;
    }

    /**
     * Setters assign without validation or null checks, and each one changes what equals and
     * hashCode see.
     */
    public void setAppVersionId(final String appVersionId) {
      this.appVersionId = appVersionId;
    }

    public void setApplicationId(final String applicationId) {
      this.applicationId = applicationId;
    }

    public void setVersionLabel(final String versionLabel) {
      this.versionLabel = versionLabel;
    }

    public void setSourceType(final String sourceType) {
      this.sourceType = sourceType;
    }

    public void setVersionType(final String versionType) {
      this.versionType = versionType;
    }

    public void setGitCommitId(final String gitCommitId) {
      this.gitCommitId = gitCommitId;
    }

    public void setBackupFilePath(final String backupFilePath) {
      this.backupFilePath = backupFilePath;
    }

    public void setNoteInfo(final String noteInfo) {
      this.noteInfo = noteInfo;
    }

    public void setCreateTime(final Date createTime) {
      this.createTime = createTime;
    }

    public void setCreator(final String creator) {
      this.creator = creator;
    }

    public void setMergeStatus(final String mergeStatus) {
      this.mergeStatus = mergeStatus;
    }

    public void setMergeTime(final Date mergeTime) {
      this.mergeTime = mergeTime;
    }

    /**
     * Two instances are equal when all twelve fields match, the key included, using null-safe
     * comparison: two nulls match, but a null and a non-null do not. Two unsaved rows with
     * identical data and null keys therefore compare equal.
     */
    @Override
    public boolean equals(final Object o) {
      if (o == this) return true;
      if (!(o instanceof ApplicationVersion)) return false;
      final ApplicationVersion other = (ApplicationVersion) o;
      // Asking the other object's canEqual keeps equality symmetric when a subclass overrides
      // canEqual to reject plain ApplicationVersion instances.
      if (!other.canEqual((Object) this)) return false;
      final Object this$appVersionId = this.getAppVersionId();
      final Object other$appVersionId = other.getAppVersionId();
      // Every field follows the same pattern: if this side is null the other must be null too,
      // otherwise String or Date equals decides, and the first mismatch returns false.
      if (this$appVersionId == null ? other$appVersionId != null : !this$appVersionId.equals(other$appVersionId))
        return false;
      final Object this$applicationId = this.getApplicationId();
      final Object other$applicationId = other.getApplicationId();
      if (this$applicationId == null ? other$applicationId != null : !this$applicationId.equals(other$applicationId))
        return false;
      final Object this$versionLabel = this.getVersionLabel();
      final Object other$versionLabel = other.getVersionLabel();
      if (this$versionLabel == null ? other$versionLabel != null : !this$versionLabel.equals(other$versionLabel))
        return false;
      final Object this$sourceType = this.getSourceType();
      final Object other$sourceType = other.getSourceType();
      if (this$sourceType == null ? other$sourceType != null : !this$sourceType.equals(other$sourceType))
        return false;
      final Object this$versionType = this.getVersionType();
      final Object other$versionType = other.getVersionType();
      if (this$versionType == null ? other$versionType != null : !this$versionType.equals(other$versionType))
        return false;
      final Object this$gitCommitId = this.getGitCommitId();
      final Object other$gitCommitId = other.getGitCommitId();
      if (this$gitCommitId == null ? other$gitCommitId != null : !this$gitCommitId.equals(other$gitCommitId))
        return false;
      final Object this$backupFilePath = this.getBackupFilePath();
      final Object other$backupFilePath = other.getBackupFilePath();
      if (this$backupFilePath == null ? other$backupFilePath != null : !this$backupFilePath.equals(other$backupFilePath))
        return false;
      final Object this$noteInfo = this.getNoteInfo();
      final Object other$noteInfo = other.getNoteInfo();
      if (this$noteInfo == null ? other$noteInfo != null : !this$noteInfo.equals(other$noteInfo)) return false;
      final Object this$createTime = this.getCreateTime();
      final Object other$createTime = other.getCreateTime();
      if (this$createTime == null ? other$createTime != null : !this$createTime.equals(other$createTime))
        return false;
      final Object this$creator = this.getCreator();
      final Object other$creator = other.getCreator();
      if (this$creator == null ? other$creator != null : !this$creator.equals(other$creator)) return false;
      final Object this$mergeStatus = this.getMergeStatus();
      final Object other$mergeStatus = other.getMergeStatus();
      if (this$mergeStatus == null ? other$mergeStatus != null : !this$mergeStatus.equals(other$mergeStatus))
        return false;
      final Object this$mergeTime = this.getMergeTime();
      final Object other$mergeTime = other.getMergeTime();
      if (this$mergeTime == null ? other$mergeTime != null : !this$mergeTime.equals(other$mergeTime)) return false;
      return true;
    }

    /**
     * Subclasses that add state should override this to accept only their own type; otherwise
     * equals would match them against plain instances.
     */
    protected boolean canEqual(final Object other) {
      return other instanceof ApplicationVersion;
    }

    @Override
    public int hashCode() {
      // Folds every field into one value: result starts at 1, and each step multiplies by 59 and
      // adds the field's hash, or 43 for null, overflowing silently. With a null key and a null
      // applicationId, the first two steps give 1*59+43 = 102, then 102*59+43 = 6061.
      final int PRIME = 59;
      int result = 1;
      final Object $appVersionId = this.getAppVersionId();
      // Because the generated key and every mutable field feed the hash, an instance held in a
      // HashSet or as a HashMap key can no longer be found once any field changes, the key
      // included.
      result = result * PRIME + ($appVersionId == null ? 43 : $appVersionId.hashCode());
      final Object $applicationId = this.getApplicationId();
      result = result * PRIME + ($applicationId == null ? 43 : $applicationId.hashCode());
      final Object $versionLabel = this.getVersionLabel();
      result = result * PRIME + ($versionLabel == null ? 43 : $versionLabel.hashCode());
      final Object $sourceType = this.getSourceType();
      result = result * PRIME + ($sourceType == null ? 43 : $sourceType.hashCode());
      final Object $versionType = this.getVersionType();
      result = result * PRIME + ($versionType == null ? 43 : $versionType.hashCode());
      final Object $gitCommitId = this.getGitCommitId();
      result = result * PRIME + ($gitCommitId == null ? 43 : $gitCommitId.hashCode());
      final Object $backupFilePath = this.getBackupFilePath();
      result = result * PRIME + ($backupFilePath == null ? 43 : $backupFilePath.hashCode());
      final Object $noteInfo = this.getNoteInfo();
      result = result * PRIME + ($noteInfo == null ? 43 : $noteInfo.hashCode());
      final Object $createTime = this.getCreateTime();
      result = result * PRIME + ($createTime == null ? 43 : $createTime.hashCode());
      final Object $creator = this.getCreator();
      result = result * PRIME + ($creator == null ? 43 : $creator.hashCode());
      final Object $mergeStatus = this.getMergeStatus();
      result = result * PRIME + ($mergeStatus == null ? 43 : $mergeStatus.hashCode());
      final Object $mergeTime = this.getMergeTime();
      result = result * PRIME + ($mergeTime == null ? 43 : $mergeTime.hashCode());
      return result;
    }

    @Override
    public String toString() {
        // Lists all twelve fields in declaration order; nulls print as null, and dates use
        // Date.toString, so the output depends on the default time zone.
        return "ApplicationVersion(appVersionId=" + this.getAppVersionId() + ", applicationId=" + this.getApplicationId() + ", versionLabel=" + this.getVersionLabel() + ", sourceType=" + this.getSourceType() + ", versionType=" + this.getVersionType() + ", gitCommitId=" + this.getGitCommitId() + ", backupFilePath=" + this.getBackupFilePath() + ", noteInfo=" + this.getNoteInfo() + ", createTime=" + this.getCreateTime() + ", creator=" + this.getCreator() + ", mergeStatus=" + this.getMergeStatus() + ", mergeTime=" + this.getMergeTime() + ")";
    }
}
