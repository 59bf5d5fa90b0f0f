/*
 * JPA entity for f_flow_instance: one row per started flow, tied to a definition by flowCode and
 * flowVersion and optionally to a node of a parent flow.
 */
package net.evnerix.platform.workflow.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import java.util.Date;

/**
 * 流程实例：按某个发布版本运行；状态 N 运行、C 办结、S 暂停、F 终止
 */
@Data
@Entity
@Table(name = "f_flow_instance")
@Schema(title = "流程实例")
public class FlowInstance {
    /**
     * Constants cover only the instState values N and C; the S and F states named in the class
     * comment have none here.
     */
    public static final String STATE_NORMAL = "N";
    public static final String STATE_COMPLETE = "C";

    @Id
    @Column(name = "FLOW_INST_ID")
    @Schema(title = "流程实例ID")
    private String flowInstId;

    @Column(name = "FLOW_CODE")
    @Schema(title = "流程代码")
    private String flowCode;

    /**
     * Together with flowCode, this picks the FlowInfo row the instance follows, a published
     * version above 0, since FlowEngine.createInstance uses the latest published version.
     */
    @Column(name = "VERSION")
    @Schema(title = "流程版本")
    private Integer flowVersion;

    @Column(name = "FLOW_OPT_ID")
    @Schema(title = "业务对象ID")
    private String flowOptId;

    @Column(name = "FLOW_OPT_TAG")
    @Schema(title = "业务对象标记")
    private String flowOptTag;

    @Column(name = "FLOW_OPT_NAME")
    @Schema(title = "业务对象名称")
    private String flowOptName;

    @Column(name = "INST_STATE")
    @Schema(title = "实例状态")
    private String instState;

    @Column(name = "USER_CODE")
    @Schema(title = "创建人")
    private String userCode;

    @Column(name = "UNIT_CODE")
    @Schema(title = "所属机构")
    private String unitCode;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用ID")
    private String applicationId;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    /**
     * parentFlowInstId and parentNodeInstId can be rewritten together by
     * FlowEngine.updateFlowInstParentNode.
     */
    @Column(name = "PARENT_FLOW_INST_ID")
    @Schema(title = "父流程实例")
    private String parentFlowInstId;

    @Column(name = "PARENT_NODE_INST_ID")
    @Schema(title = "父流程中的子流程节点实例")
    private String parentNodeInstId;

    @Column(name = "CREATE_TIME")
    @Schema(title = "创建时间")
    private Date createTime;

    @Column(name = "last_update_time")
    @Schema(title = "最后更新时间")
    private Date lastUpdateTime;
}
