/*
 * Membership request for a tenant, either a user's application or the tenant's invitation, stored
 * in f_tenant_member_apply. The key is user code plus tenant, so a user has at most one row per
 * tenant and any new request for the same pair addresses that row. Besides type and state, the row
 * keeps both remarks, the inviter, and the unit and positions attached to the request.
 */
package net.evnerix.platform.system.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "f_tenant_member_apply")
@Schema(title = "租户成员申请与邀请")
public class TenantMemberApply {

    /**
     * First part of the composite key with topUnit.
     */
    @Id
    @Column(name = "user_code")
    @Schema(title = "用户代码")
    private String userCode;

    @Id
    @Column(name = "top_unit")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "apply_type")
    @Schema(title = "类型", description = "U 用户申请加入，T 租户邀请")
    private String applyType;

    @Column(name = "apply_time")
    @Schema(title = "申请时间")
    private Date applyTime;

    /**
     * One-letter state code; the letters are listed in the schema description.
     */
    @Column(name = "apply_state")
    @Schema(title = "状态", description = "A 申请中，C 取消，R 拒绝，D 同意")
    private String applyState;

    @Column(name = "apply_remark")
    @Schema(title = "申请说明")
    private String applyRemark;

    @Column(name = "approve_remark")
    @Schema(title = "审批说明")
    private String approveRemark;

    @Column(name = "inviter_user_code")
    @Schema(title = "邀请人")
    private String inviterUserCode;

    @Column(name = "unit_code")
    @Schema(title = "机构")
    private String unitCode;

    @Column(name = "user_station")
    @Schema(title = "岗位")
    private String userStation;

    @Column(name = "user_rank")
    @Schema(title = "职务")
    private String userRank;

    @Column(name = "POST_RANK")
    @Schema(title = "职级")
    private String postRank;
}
