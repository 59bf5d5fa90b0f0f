/*
 * A JPA entity, mapped to table f_role_relegate, that records one grant of a role from a grantor
 * to a grantee. Each grant carries a status, a start and expiry time, its scope (unit,
 * application, module, tenant) and audit fields. The class only holds and compares data and runs
 * no rules of its own. copy overwrites the fifteen persistent fields from another instance.
 * equals, hashCode and toString all read those same fifteen fields through the getters, so any
 * field added later must be added to copy and to all three of these methods to stay consistent.
 */
package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * The table name is bound here, and each column name below is taken exactly as written, including
 * the mixed-case grant_Desc and the lower-case audit columns.
 */
@Entity
@Table(name = "f_role_relegate")
@Schema(title = "行政角色委托（用于工作流）", description = "这里的role 为框架的行政角色不是 办件的 flow_role")
public class RoleRelegate {


    /**
     * relegateId is the primary key, and it has no generation strategy. The caller must set it
     * before persisting, and two rows with the same id clash in the table.
     */
    @Id
    @Column(name = "RELEGATE_ID")
    @Schema(title = "委托ID")
    private String relegateId;

    @Column(name = "GRANTOR")
    @Schema(title = "委托人")
    private String grantor;

    @Column(name = "GRANTEE")
    @Schema(title = "被委托人")
    private String grantee;

    /**
     * The status is a free String that this class never checks. Any value, including null, is
     * stored as given, and only code outside this class can give the values their meaning.
     */
    @Column(name = "RELEGATE_STATUS")
    @Schema(title = "委托状态", description = "T-有效/启用 F-无效/禁用")
    private String relegateStatus;

    @Column(name = "RELEGATE_TIME")
    @Schema(title = "委托时间")
    private Date relegateTime;

    /**
     * Nothing here requires expireTime to come after relegateTime, or either one to be non-null.
     * Any check on the time window has to be done by the callers.
     */
    @Column(name = "EXPIRE_TIME")
    @Schema(title = "过期时间")
    private Date expireTime;

    @Column(name = "UNIT_CODE")
    @Schema(title = "机构代码")
    private String unitCode;

    @Column(name = "ROLE_TYPE")
    @Schema(title = "角色类型", description = "XZ-行政角色 GW-岗位角色 BJ-项目/办件角色 EN-角色表达式 SF-预存表达式 RO-系统功能权限角色 OP-整模块委托")
    private String roleType;

    @Column(name = "ROLE_CODE")
    @Schema(title = "角色代码" )
    private String roleCode;

    @Column(name = "grant_Desc")
    @Schema(title = "委托描述" )
    private String grantDesc;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用ID" )
    private String applicationId;

    @Column(name = "MODULE_ID")
    @Schema(title = "业务模块" )
    private String moduleId;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户代码" )
    private String topUnit;

    @Column(name = "last_updator")
    @Schema(title = "最后更新人")
    private String lastUpdator;

    @Column(name = "last_update_time")
    @Schema(title = "最后更新时间")
    private Date lastUpdateTime;

    /**
     * JPA builds instances through a no-argument constructor when it loads rows, so this
     * constructor must stay even if other constructors are added.
     */
    public RoleRelegate(){

    }

    /**
     * Assigns every persistent field from the source, including relegateId and the audit fields,
     * so afterwards this.equals(roleRelegate) is true. The three Date fields share the source's
     * Date objects, because the getters return the fields directly, so mutating a Date on either
     * instance changes both. A null argument throws NullPointerException at the first getter call,
     * before any field has changed.
     */
    public void copy(RoleRelegate roleRelegate){
        this.relegateId = roleRelegate.getRelegateId();
        this.topUnit = roleRelegate.getTopUnit();
        this.grantor = roleRelegate.getGrantor();
        this.grantee = roleRelegate.getGrantee();
        this.relegateStatus = roleRelegate.getRelegateStatus();
        this.relegateTime = roleRelegate.getRelegateTime();
        this.expireTime = roleRelegate.getExpireTime();
        this.unitCode = roleRelegate.getUnitCode();
        this.roleType = roleRelegate.getRoleType();
        this.roleCode = roleRelegate.getRoleCode();
        this.grantDesc = roleRelegate.getGrantDesc();
        this.lastUpdator = roleRelegate.getLastUpdator();
        this.lastUpdateTime = roleRelegate.getLastUpdateTime();
        this.applicationId = roleRelegate.getApplicationId();
        this.moduleId = roleRelegate.getModuleId();
    }

    /**
     * equals, hashCode and toString read through these getters and not the fields. A subclass that
     * overrides a getter therefore changes equality, hashing and the text form as well.
     */
    public String getRelegateId() {
        return relegateId;
    }

    public String getGrantor() {
        return grantor;
    }

    public String getGrantee() {
        return grantee;
    }

    public String getRelegateStatus() {
        return relegateStatus;
    }

    public Date getRelegateTime() {
        return relegateTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public String getUnitCode() {
        return unitCode;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getRoleCode() {
        return roleCode;
    }

    public String getGrantDesc() {
        return grantDesc;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getTopUnit() {
        return topUnit;
    }

    public String getLastUpdator() {
        return lastUpdator;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }


    public void setRelegateId(final String relegateId) {
        this.relegateId = relegateId;
    }

    public void setGrantor(final String grantor) {
        this.grantor = grantor;
    }

    public void setGrantee(final String grantee) {
        this.grantee = grantee;
    }

    public void setRelegateStatus(final String relegateStatus) {
        this.relegateStatus = relegateStatus;
    }

    public void setRelegateTime(final Date relegateTime) {
        this.relegateTime = relegateTime;
    }

    public void setExpireTime(final Date expireTime) {
        this.expireTime = expireTime;
    }

    public void setUnitCode(final String unitCode) {
        this.unitCode = unitCode;
    }

    public void setRoleType(final String roleType) {
        this.roleType = roleType;
    }

    public void setRoleCode(final String roleCode) {
        this.roleCode = roleCode;
    }

    public void setGrantDesc(final String grantDesc) {
        this.grantDesc = grantDesc;
    }

    public void setApplicationId(final String applicationId) {
        this.applicationId = applicationId;
    }

    public void setModuleId(final String moduleId) {
        this.moduleId = moduleId;
    }

    public void setTopUnit(final String topUnit) {
        this.topUnit = topUnit;
    }

    public void setLastUpdator(final String lastUpdator) {
        this.lastUpdator = lastUpdator;
    }

    public void setLastUpdateTime(final Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Equality covers all fifteen fields, not just relegateId. Two rows with the same id but a
     * different lastUpdateTime, for example, are unequal. Because of this, an instance should not
     * be changed while it sits in a HashSet or serves as a HashMap key, since its hash moves with
     * its fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RoleRelegate)) return false;
        final RoleRelegate other = (RoleRelegate) o;
        // The check runs other.canEqual(this) and not the reverse. If a subclass overrides
        // canEqual to accept only its own type, then a plain RoleRelegate and that subclass
        // compare unequal in both directions, which keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$relegateId = this.getRelegateId();
        final Object other$relegateId = other.getRelegateId();
        // Each field follows this null-safe pattern: two nulls match, a null never matches a
        // non-null, and otherwise the field's own equals decides. The first mismatch returns false
        // at once.
        if (this$relegateId == null ? other$relegateId != null : !this$relegateId.equals(other$relegateId)) return false;
        final Object this$grantor = this.getGrantor();
        final Object other$grantor = other.getGrantor();
        if (this$grantor == null ? other$grantor != null : !this$grantor.equals(other$grantor)) return false;
        final Object this$grantee = this.getGrantee();
        final Object other$grantee = other.getGrantee();
        if (this$grantee == null ? other$grantee != null : !this$grantee.equals(other$grantee)) return false;
        final Object this$relegateStatus = this.getRelegateStatus();
        final Object other$relegateStatus = other.getRelegateStatus();
        if (this$relegateStatus == null ? other$relegateStatus != null : !this$relegateStatus.equals(other$relegateStatus))
            return false;
        final Object this$relegateTime = this.getRelegateTime();
        final Object other$relegateTime = other.getRelegateTime();
        // The Date fields compare through Date.equals. A java.sql.Timestamp on one side, however,
        // uses Timestamp.equals, which returns false against a plain Date even when both hold the
        // same instant.
        if (this$relegateTime == null ? other$relegateTime != null : !this$relegateTime.equals(other$relegateTime))
            return false;
        final Object this$expireTime = this.getExpireTime();
        final Object other$expireTime = other.getExpireTime();
        if (this$expireTime == null ? other$expireTime != null : !this$expireTime.equals(other$expireTime))
            return false;
        final Object this$unitCode = this.getUnitCode();
        final Object other$unitCode = other.getUnitCode();
        if (this$unitCode == null ? other$unitCode != null : !this$unitCode.equals(other$unitCode)) return false;
        final Object this$roleType = this.getRoleType();
        final Object other$roleType = other.getRoleType();
        if (this$roleType == null ? other$roleType != null : !this$roleType.equals(other$roleType)) return false;
        final Object this$roleCode = this.getRoleCode();
        final Object other$roleCode = other.getRoleCode();
        if (this$roleCode == null ? other$roleCode != null : !this$roleCode.equals(other$roleCode)) return false;
        final Object this$grantDesc = this.getGrantDesc();
        final Object other$grantDesc = other.getGrantDesc();
        if (this$grantDesc == null ? other$grantDesc != null : !this$grantDesc.equals(other$grantDesc)) return false;
        final Object this$applicationId = this.getApplicationId();
        final Object other$applicationId = other.getApplicationId();
        if (this$applicationId == null ? other$applicationId != null : !this$applicationId.equals(other$applicationId))
            return false;
        final Object this$moduleId = this.getModuleId();
        final Object other$moduleId = other.getModuleId();
        if (this$moduleId == null ? other$moduleId != null : !this$moduleId.equals(other$moduleId)) return false;
        final Object this$topUnit = this.getTopUnit();
        final Object other$topUnit = other.getTopUnit();
        if (this$topUnit == null ? other$topUnit != null : !this$topUnit.equals(other$topUnit)) return false;
        final Object this$lastUpdator = this.getLastUpdator();
        final Object other$lastUpdator = other.getLastUpdator();
        if (this$lastUpdator == null ? other$lastUpdator != null : !this$lastUpdator.equals(other$lastUpdator))
            return false;
        final Object this$lastUpdateTime = this.getLastUpdateTime();
        final Object other$lastUpdateTime = other.getLastUpdateTime();
        if (this$lastUpdateTime == null ? other$lastUpdateTime != null : !this$lastUpdateTime.equals(other$lastUpdateTime))
            return false;
        return true;
    }

    /**
     * Subclasses that add state can override this to refuse comparison with a plain RoleRelegate.
     * equals consults it on the other object.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof RoleRelegate;
    }

    @Override
    public int hashCode() {
        // Every field is folded in as result = result * 59 + h, where h is the field's hashCode,
        // or 43 for null. For example, with relegateId and grantor both null, the steps are
        // 1*59+43 = 102 and then 102*59+43 = 6061. The int arithmetic wraps silently on overflow,
        // which is expected and keeps the result deterministic.
        final int PRIME = 59;
        int result = 1;
        final Object $relegateId = this.getRelegateId();
        // The fields are folded in the same order that equals compares them. Changing the order
        // changes every hash value but not correctness, as long as the same fields are covered.
        result = result * PRIME + ($relegateId == null ? 43 : $relegateId.hashCode());
        final Object $grantor = this.getGrantor();
        result = result * PRIME + ($grantor == null ? 43 : $grantor.hashCode());
        final Object $grantee = this.getGrantee();
        result = result * PRIME + ($grantee == null ? 43 : $grantee.hashCode());
        final Object $relegateStatus = this.getRelegateStatus();
        result = result * PRIME + ($relegateStatus == null ? 43 : $relegateStatus.hashCode());
        final Object $relegateTime = this.getRelegateTime();
        result = result * PRIME + ($relegateTime == null ? 43 : $relegateTime.hashCode());
        final Object $expireTime = this.getExpireTime();
        result = result * PRIME + ($expireTime == null ? 43 : $expireTime.hashCode());
        final Object $unitCode = this.getUnitCode();
        result = result * PRIME + ($unitCode == null ? 43 : $unitCode.hashCode());
        final Object $roleType = this.getRoleType();
        result = result * PRIME + ($roleType == null ? 43 : $roleType.hashCode());
        final Object $roleCode = this.getRoleCode();
        result = result * PRIME + ($roleCode == null ? 43 : $roleCode.hashCode());
        final Object $grantDesc = this.getGrantDesc();
        result = result * PRIME + ($grantDesc == null ? 43 : $grantDesc.hashCode());
        final Object $applicationId = this.getApplicationId();
        result = result * PRIME + ($applicationId == null ? 43 : $applicationId.hashCode());
        final Object $moduleId = this.getModuleId();
        result = result * PRIME + ($moduleId == null ? 43 : $moduleId.hashCode());
        final Object $topUnit = this.getTopUnit();
        result = result * PRIME + ($topUnit == null ? 43 : $topUnit.hashCode());
        final Object $lastUpdator = this.getLastUpdator();
        result = result * PRIME + ($lastUpdator == null ? 43 : $lastUpdator.hashCode());
        final Object $lastUpdateTime = this.getLastUpdateTime();
        result = result * PRIME + ($lastUpdateTime == null ? 43 : $lastUpdateTime.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Every field is printed, including the free-text grantDesc. A null field prints as
        // "null", and the Dates appear in Date.toString form, which uses the JVM's default time
        // zone. Log output of the same row can therefore differ between servers.
        return "RoleRelegate(relegateId=" + this.getRelegateId() + ", grantor=" + this.getGrantor() + ", grantee=" + this.getGrantee() + ", relegateStatus=" + this.getRelegateStatus() + ", relegateTime=" + this.getRelegateTime() + ", expireTime=" + this.getExpireTime() + ", unitCode=" + this.getUnitCode() + ", roleType=" + this.getRoleType() + ", roleCode=" + this.getRoleCode() + ", grantDesc=" + this.getGrantDesc() + ", applicationId=" + this.getApplicationId() + ", moduleId=" + this.getModuleId() + ", topUnit=" + this.getTopUnit() + ", lastUpdator=" + this.getLastUpdator() + ", lastUpdateTime=" + this.getLastUpdateTime() + ")";
    }
}
