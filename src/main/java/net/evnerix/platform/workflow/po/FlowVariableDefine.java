/*
 * Maps rows of the f_flow_variable_define table to a JPA entity that describes a workflow variable
 * for a business module; Lombok's @Data generates getters, setters, equals and hashCode over all
 * fields.
 */
package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import java.util.Date;

@Entity
@Table(name = "f_flow_variable_define")
@Schema(title = "流程变量定义")
@Data
public class FlowVariableDefine{
    /**
     * Together with varName this forms the key, so each module holds a given variable name at most
     * once.
     */
    @Id
    @Column(name="MODULE_ID")
    @Schema(title = "业务模块ID", description = "关联的流程业务id")
    private String moduleId;

    @Id
    @Column(name="VAR_NAME")
    @Schema(title = "变量名", description = "变量名")
    private String varName;

    @Column(name = "VAR_DESC")
    @Schema(title="变量中文描述", description="变量中文描述")
    private String varDesc;

    @Column(name="VAR_TYPE")
    @Schema(title = "变量类型：E:集合 S:单值", description = "变量类型：E:集合 S:单值")
    private String varType;

    /**
     * Stored as text regardless of varType.
     */
    @Column(name = "DEFAULT_VALUE")
    @Schema(title="变量默认值", description="变量默认值")
    private String defaultValue;

    @Column(name="last_updator")
    @Schema(title = "更新人")
    private String lastUpdator;

    @Column(name="last_update_time")
    @Schema(title = "最后更新时间", description = "最后更新时间")
    private Date lastUpdateTime;

}
