/*
 * Maps one row of table f_version_merge_task, a version merge task, to a JPA entity keyed by
 * appVersionId. On new entities, the centit ValueGenerator fills that key with its UUID22
 * strategy. Lombok @Data generates the accessors, equals, hashCode and toString from every field.
 * The Schema annotations carry the field titles into OpenAPI documentation. The other columns link
 * the task to a relation, an object type and a history version, and record the merge type, status,
 * times, last updater and description.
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

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Table: f_version_merge_task - 版本合并任务列表
 */
@Data
@Entity
@Table(name = "f_version_merge_task")
@Schema(title = "版本合并任务列表")
public class VersionMergeTask implements Serializable {

    /**
     * Fixing this at 1 lets serialized instances load after recompiling, as long as the fields
     * stay compatible; changing it makes older serialized copies fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** APP_VERSION_ID 版本id */
    @Id
    @Column(name = "APP_VERSION_ID")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    @Schema(title = "版本id", description = "版本id")
    private String appVersionId;

    /** relation_ID 关联表ID */
    @Column(name = "relation_ID")
    @Schema(title = "关联表ID", description = "关联表ID")
    private String relationId;

    /** object_type 对象类型 */
    @Column(name = "object_type")
    @Schema(title = "对象类型", description = "对象类型")
    private String objectType;

    /** history_ID 历史版本 */
    @Column(name = "history_ID")
    @Schema(title = "历史版本", description = "历史版本")
    private String historyId;

    /** merge_type 合并类型 */
    @Column(name = "merge_type")
    @Schema(title = "合并类型", description = "合并类型")
    private String mergeType;

    /** merge_time 创建时间 */
    @Column(name = "merge_time")
    @Schema(title = "创建时间", description = "创建时间")
    private Date mergeTime;

    /** merge_status 合并状态 */
    @Column(name = "merge_status")
    @Schema(title = "合并状态", description = "合并状态")
    private String mergeStatus;

    /** last_update_time 最后更新时间 */
    @Column(name = "last_update_time")
    @Schema(title = "最后更新时间", description = "最后更新时间")
    private Date lastUpdateTime;

    /** update_user 最后更新人 */
    @Column(name = "update_user")
    @Schema(title = "最后更新人", description = "最后更新人")
    private String updateUser;

    /** merge_desc 合并说明 */
    @Column(name = "merge_desc")
    @Schema(title = "合并说明", description = "合并说明")
    private String mergeDesc;

}
