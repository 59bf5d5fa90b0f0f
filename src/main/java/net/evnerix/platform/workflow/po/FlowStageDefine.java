/*
 * Maps one row of the F_FLOW_STAGE_DEFINE table to a mutable JPA entity that describes a workflow
 * stage inside a business module: its name, order, time limit, timeout action, timeout API,
 * warning parameter and last updater. Because the mapping annotations sit on the fields, the
 * persistence provider reads and writes the fields directly, while callers go through the plain
 * getters and setters. Equality, hashing and the text form are written out by hand over all ten
 * fields, so two instances match only when every field matches, not just the key.
 */
package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

/**
 * 流程阶段定义
 */
@Entity
@Table(name="F_FLOW_STAGE_DEFINE")
@Schema(title="流程阶段定义")
public class FlowStageDefine{
    @Id
    @Column(name = "MODULE_ID")
    @Schema(title="业务模块ID")
    private String moduleId;

    @Id
    @Column(name = "STAGE_CODE")
    @Schema(title="阶段代码")
    private String stageCode;

    @Column(name = "STAGE_NAME")
    @Schema(title="阶段名称")
    private String stageName;

    /**
     * Kept as free text rather than a number, so any parsing of the limit happens in the code that
     * reads it.
     */
    @Column(name = "Time_Limit")
    @Schema(title="时间限制")
    private String timeLimit;

    @Column(name = "Expire_Opt")
    @Schema(title="超时操作")
    private String expireOpt;

    /**
     * A boxed Long, so null is allowed here, and equals and hashCode both treat null as a value of
     * its own.
     */
    @Column(name = "STAGE_ORDER")
    @Schema(title="阶段排序")
    private Long stageOrder;

    @Column(name = "EXPIRE_CALL_API")
    @Schema(title="超时调用API")
    private String expireCallApi;

    @Column(name = "Warning_Param")
    @Schema(title="预警参数")
    private String warningParam;

    @Column(name = "last_updator")
    @Schema(title="更新人")
    private String lastUpdator;

    /**
     * java.util.Date is mutable and the getter hands back this same instance, so changing it in
     * place also changes this entity's equals and hashCode.
     */
    @Column(name = "last_update_time")
    @Schema(title = "最后更新时间",description ="最后更新时间" )
    private Date lastUpdateTime;

    /**
     * JPA needs a no-argument constructor to build instances when loading rows.
     */
    public FlowStageDefine() {
    }

    public String getModuleId() {
        return this.moduleId;
    }

    public String getStageCode() {
        return this.stageCode;
    }

    public String getStageName() {
        return this.stageName;
    }

    public String getTimeLimit() {
        return this.timeLimit;
    }

    public String getExpireOpt() {
        return this.expireOpt;
    }

    public Long getStageOrder() {
        return this.stageOrder;
    }

    public String getExpireCallApi() {
        return this.expireCallApi;
    }

    public String getWarningParam() {
        return this.warningParam;
    }

    public String getLastUpdator() {
        return this.lastUpdator;
    }

    public Date getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    /**
     * One half of the row key; set it together with stageCode before persisting, since neither
     * alone identifies the row.
     */
    public void setModuleId(final String moduleId) {
        this.moduleId = moduleId;
    }

    public void setStageCode(final String stageCode) {
        this.stageCode = stageCode;
    }

    public void setStageName(final String stageName) {
        this.stageName = stageName;
    }

    public void setTimeLimit(final String timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setExpireOpt(final String expireOpt) {
        this.expireOpt = expireOpt;
    }

    public void setStageOrder(final Long stageOrder) {
        this.stageOrder = stageOrder;
    }

    public void setExpireCallApi(final String expireCallApi) {
        this.expireCallApi = expireCallApi;
    }

    public void setWarningParam(final String warningParam) {
        this.warningParam = warningParam;
    }

    public void setLastUpdator(final String lastUpdator) {
        this.lastUpdator = lastUpdator;
    }

    public void setLastUpdateTime(final Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Compares every field, including audit fields such as lastUpdator and lastUpdateTime, so the
     * same stage loaded before and after an update is not equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof FlowStageDefine)) return false;
        final FlowStageDefine other = (FlowStageDefine) o;
        // Asking the other object through canEqual keeps equality symmetric when a subclass
        // overrides canEqual to reject plain FlowStageDefine instances.
        if (!other.canEqual((Object) this)) return false;
        // stageOrder is checked first; each pair of fields counts as equal when both are null or
        // when equals agrees, and the first mismatch returns false.
        final Object this$stageOrder = this.getStageOrder();
        final Object other$stageOrder = other.getStageOrder();
        if (this$stageOrder == null ? other$stageOrder != null : !this$stageOrder.equals(other$stageOrder))
            return false;
        final Object this$moduleId = this.getModuleId();
        final Object other$moduleId = other.getModuleId();
        if (this$moduleId == null ? other$moduleId != null : !this$moduleId.equals(other$moduleId)) return false;
        final Object this$stageCode = this.getStageCode();
        final Object other$stageCode = other.getStageCode();
        if (this$stageCode == null ? other$stageCode != null : !this$stageCode.equals(other$stageCode)) return false;
        final Object this$stageName = this.getStageName();
        final Object other$stageName = other.getStageName();
        if (this$stageName == null ? other$stageName != null : !this$stageName.equals(other$stageName)) return false;
        final Object this$timeLimit = this.getTimeLimit();
        final Object other$timeLimit = other.getTimeLimit();
        if (this$timeLimit == null ? other$timeLimit != null : !this$timeLimit.equals(other$timeLimit)) return false;
        final Object this$expireOpt = this.getExpireOpt();
        final Object other$expireOpt = other.getExpireOpt();
        if (this$expireOpt == null ? other$expireOpt != null : !this$expireOpt.equals(other$expireOpt)) return false;
        final Object this$expireCallApi = this.getExpireCallApi();
        final Object other$expireCallApi = other.getExpireCallApi();
        if (this$expireCallApi == null ? other$expireCallApi != null : !this$expireCallApi.equals(other$expireCallApi))
            return false;
        final Object this$warningParam = this.getWarningParam();
        final Object other$warningParam = other.getWarningParam();
        if (this$warningParam == null ? other$warningParam != null : !this$warningParam.equals(other$warningParam))
            return false;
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
     * A subclass that adds state overrides this to return true only for its own type, which makes
     * equals fail in both directions against the base class.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof FlowStageDefine;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result * 59 + fieldHash, with 43 used for null; for example, a
        // null stageOrder first gives 1 * 59 + 43 = 102, and int overflow on later steps wraps
        // silently. Because every field is mixed in, keep fields unchanged while an instance is
        // held in a hash set or used as a map key.
        final int PRIME = 59;
        int result = 1;
        final Object $stageOrder = this.getStageOrder();
        result = result * PRIME + ($stageOrder == null ? 43 : $stageOrder.hashCode());
        final Object $moduleId = this.getModuleId();
        result = result * PRIME + ($moduleId == null ? 43 : $moduleId.hashCode());
        final Object $stageCode = this.getStageCode();
        result = result * PRIME + ($stageCode == null ? 43 : $stageCode.hashCode());
        final Object $stageName = this.getStageName();
        result = result * PRIME + ($stageName == null ? 43 : $stageName.hashCode());
        final Object $timeLimit = this.getTimeLimit();
        result = result * PRIME + ($timeLimit == null ? 43 : $timeLimit.hashCode());
        final Object $expireOpt = this.getExpireOpt();
        result = result * PRIME + ($expireOpt == null ? 43 : $expireOpt.hashCode());
        final Object $expireCallApi = this.getExpireCallApi();
        result = result * PRIME + ($expireCallApi == null ? 43 : $expireCallApi.hashCode());
        final Object $warningParam = this.getWarningParam();
        result = result * PRIME + ($warningParam == null ? 43 : $warningParam.hashCode());
        final Object $lastUpdator = this.getLastUpdator();
        result = result * PRIME + ($lastUpdator == null ? 43 : $lastUpdator.hashCode());
        final Object $lastUpdateTime = this.getLastUpdateTime();
        result = result * PRIME + ($lastUpdateTime == null ? 43 : $lastUpdateTime.hashCode());
        return result;
    }

    /**
     * Builds the text from the getters in declaration order. Null fields print as "null", and
     * lastUpdateTime uses Date's default formatting.
     */
    public String toString() {
        return "FlowStageDefine(moduleId=" + this.getModuleId() + ", stageCode=" + this.getStageCode() + ", stageName=" + this.getStageName() + ", timeLimit=" + this.getTimeLimit() + ", expireOpt=" + this.getExpireOpt() + ", stageOrder=" + this.getStageOrder() + ", expireCallApi=" + this.getExpireCallApi() + ", warningParam=" + this.getWarningParam() + ", lastUpdator=" + this.getLastUpdator() + ", lastUpdateTime=" + this.getLastUpdateTime() + ")";
    }
}
