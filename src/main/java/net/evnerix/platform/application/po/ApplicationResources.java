/*
 * Persistent link between an application and one resource it uses, stored in
 * f_application_resources with Lombok-generated accessors. Each row records the resource type,
 * whether the link is read-only (default R) or writable, who assigned it and when, and whether it
 * is the default relational database (default F).
 */
package net.evnerix.platform.application.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

/**
 * 应用包含的资源
 */
@Entity
@Table(name="f_application_resources")
@Data
@Schema(title = "应用资源授权表")
public class ApplicationResources {
    @Id
    @Column(name="APPLICATION_ID")
    @Schema(title = "业务系统ID")
    private String applicationId;

    /**
     *资源代码
     */
    @Id
    @Column(name="resource_id")
    @Schema(title = "资源代码")
    private String resourceId;

    @Column(name="top_unit")
    @Schema(title = "归属租户")
    private String topUnit;

    /**
     * 资源类别
     */
    @Column(name="resource_type")
    @Schema(title = "资源类别",description = "1 数据与服务 2 数据字典 3 规则引擎 4 权限表达式")
    private String resourceType;

    /**
     * 关联类型
     */
    @Column(name="ASSOCIATION_TYPE")
    @Schema(title = "关联类型",description = "R 只读关联，用于导入导出， W 可写关联")
    private String associationType="R";

    /**
     * 分配时间
     */
    @Column(name="allot_time")
    @Schema(title = "分配时间",description = "分配时间")
    private Date allotTime;

    /**
     *分配人
     */
    @Column(name="allot_user")
    @Schema(title = "分配人",description = "分配人")
    private String allotUser;

    /**
     * 是否为默认关系数据库
     */
    @Column(name="as_default")
    @Schema(title = "是否为默认关系数据库",description = "是否为默认关系数据库")
    private String asDefault="F";

}
