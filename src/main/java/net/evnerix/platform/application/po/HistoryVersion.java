/*
 * Maps one row of table f_history_version to a Serializable JPA entity holding a saved version of
 * some content, linked to another record through relationId and scoped by tenant (topUnit) and
 * application. The type column tells which kind of content is stored: W workflow, P page design, I
 * API gateway, D document. Lombok @Data generates the accessors, equals, hashCode and toString
 * from all fields. The content column is marked for lazy fetching, so loading a row need not pull
 * the full text.
 */
package net.evnerix.platform.application.po;

import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 历史版本保存表
 */
@Data
@Entity
@Table(name = "f_history_version")
@Schema(title = "历史版本信息")
public class HistoryVersion implements Serializable {
    /**
     * Fixed at 1 so serialized instances stay readable after recompiling; changing it makes older
     * serialized copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key version_id; the ValueGenerator with the UUID22 strategy on NEW fills it when the
     * record is first created, so callers need not set it before insert.
     */
    @Id
    @Column(name = "version_id")
    @Schema(title = "主键id", description = "主键id")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String versionId;

    /**
     * 关联的表id
     */
    @Column(name = "relation_id")
    @Schema(title = "关联表id", description = "关联表id")
    private String relationId;

    /**
     * 所属租户
     */
    @Column(name = "TOP_UNIT")
    @Schema(title = "所属租户")
    private String topUnit;

    /**
     * 应用id
     */
    @Column(name = "application_id")
    @Schema(title = "业务系统ID", description = "应用id")
    private String applicationId;

    /**
     * 类型
     */
    @Column(name = "content_type")
    @Schema(title = "类型 W：工作流 P：页面设计  I ：api网关; D 文档", description = "W：工作流 P：页面设计  I ：api网关; D 文档")
    private String type;

    /**
     * 版本校验码
     */
    @Column(name = "version_sha")
    @Schema(title = "版本校验码")
    private String versionSha;

    /**
     * 内容
     */
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "content")
    @Schema(title = "内容", description = "内容")
    private String content;

    /**
     * 标签
     */
    @Column(name = "version_tag")
    @Schema(title = "标签", description = "标签")
    private String versionTag;

    /**
     * 备注
     */
    @Column(name = "version_memo")
    @Schema(title = "备注", description = "备注")
    private String versionMemo;

    /**
     * 创建/提交时间
     */
    @Column(name = "create_time")
    @Schema(title = "提交时间", description = "提交时间")
    private Date createTime;

    /**
     * 提交人
     */
    @Column(name = "creator")
    @Schema(title = "提交人", description = "提交人")
    private String creator;
}
