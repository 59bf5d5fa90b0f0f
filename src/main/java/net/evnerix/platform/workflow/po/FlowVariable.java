/*
 * JPA entity for f_flow_variable; because the key includes the run token, the same name can hold
 * different values on different branches of one instance.
 */
package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * 流程变量：runToken 为 T 时是流程级，为节点的令牌时只在该分支可见；集合变量的值为 JSON 字符串数组
 */
@Data
@Entity
@Table(name = "f_flow_variable")
@Schema(title = "流程变量")
public class FlowVariable {
    /**
     * Values for varType: with E the value column holds a JSON array of strings, with S a single
     * value.
     */
    public static final String FLOW_VARIABLE_TYPE_COLLECTION = "E";
    public static final String FLOW_VARIABLE_TYPE_SINGLE = "S";

    @Id
    @Column(name = "FLOW_INST_ID")
    private String flowInstId;

    @Id
    @Column(name = "RUN_TOKEN")
    private String runToken;

    @Id
    @Column(name = "VAR_NAME")
    private String varName;

    @Column(name = "VAR_TYPE")
    @Schema(title = "E 集合 S 单值")
    private String varType;

    @Column(name = "VAR_VALUE")
    private String varValue;
}
