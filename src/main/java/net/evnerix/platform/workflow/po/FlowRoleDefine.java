/*
 * JPA entity for table f_flow_role_define, keyed by module and role code like the organize
 * definition but with an extra FORMULA_CODE column. Lombok @Data generates its accessors and
 * value-based equality.
 */
package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import java.util.Date;

@Data
@Entity
@Table(name = "f_flow_role_define")
@Schema(title = "流程角色定义", description = "流程角色定义")
public class FlowRoleDefine {
    @Id
    @Column(name="MODULE_ID")
    @Schema(title = "业务模块ID", description = "关联的流程业务id")
    private String moduleId;

    @Id
    @Column(name="ROLE_CODE")
    @Schema(title = "办件角色code", description = "办件角色code")
    private String roleCode;

    @Column(name="ROLE_NAME")
    @Schema(title = "办件角色名称", description = "办件角色名称")
    private String roleName;

    /**
     * Stored as an opaque code: its schema title calls it the role's constraint scope, but nothing
     * in this class reads or checks it.
     */
    @Column(name="FORMULA_CODE")
    @Schema(title = "办件角色的约束范围", description = "办件角色的约束范围")
    private String formulaCode;

    @Column(name="ROLE_ORDER")
    @Schema(title = "办件角色排序", description = "办件角色排序")
    private Long roleOrder;

    @Column(name = "last_updator")
    @Schema(title = "更新人")
    private String lastUpdator;
    @Column(name = "last_update_time")
    @Schema(title ="最后更新时间", description = "最后更新时间")
    private Date lastUpdateTime;
}
