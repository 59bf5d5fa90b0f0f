/*
 * A data validation rule mapped to F_DATA_CHECK_RULE. It holds a formula that must be true for a
 * value to pass, the message shown when it fails, and the tenant that owns it.
 */
package net.evnerix.platform.resource.po;

import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

/**
 * 数据校验规则，租户自己的规则和 system 的公共规则
 */
@Entity
@Data
@Table(name = "F_DATA_CHECK_RULE")
@Schema(title = "数据校验规则")
public class DataCheckRule {

    /**
     * The ORM's UUID22 strategy generates this when the rule is first saved.
     */
    @Id
    @Column(name = "RULE_ID")
    @Schema(title = "规则id")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String ruleId;

    @Column(name = "RULE_NAME")
    @Schema(title = "规则名称")
    private String ruleName;

    @Column(name = "RULE_FORMULA")
    @Schema(title = "规则表达式", description = "为真时通过，checkValue 为被校验的值，如 isMobile(checkValue)")
    private String ruleFormula;

    @Column(name = "FAULT_MESSAGE")
    @Schema(title = "出错信息")
    private String faultMessage;

    @Column(name = "TOP_UNIT")
    @Schema(title = "所属租户", description = "system 为公共规则")
    private String topUnit;

    @Column(name = "SOURCE_ID")
    @Schema(title = "源追溯ID")
    private String sourceId;

    @Column(name = "LAST_UPDATOR")
    @Schema(title = "更新人")
    private String lastUpdator;

    /**
     * Unlike ruleId this has no generator, so it holds a value only when a caller sets one.
     */
    @Column(name = "LAST_UPDATE_TIME")
    @Schema(title = "最后更新时间")
    private Date lastUpdateTime;
}
