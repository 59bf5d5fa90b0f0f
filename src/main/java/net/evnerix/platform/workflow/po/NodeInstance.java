/*
 * JPA entity for f_node_instance. Each row is one visit of a flow chart node within a flow
 * instance; prevNodeInstId links it to the previous visit and runToken to its branch.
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
 * 节点实例：状态 N 待办、C 已办、W 等待（子流程或前置节点）、B 已撤回、D 已停用；
 * runToken 为分支令牌（T 为主干，并行分支和多实例在后面加 .序号）；instType N 正常、I 游离、P 前置
 */
@Data
@Entity
@Table(name = "f_node_instance")
@Schema(title = "节点实例")
public class NodeInstance {
    /**
     * nodeState constants, one per state letter in the class comment; the S state used by
     * FlowInstManager.suspendNodeInstance has no constant here.
     */
    public static final String STATE_ACTIVE = "N";
    public static final String STATE_COMPLETE = "C";
    public static final String STATE_WAITING = "W";
    public static final String STATE_BACK = "B";
    public static final String STATE_DISABLED = "D";

    @Id
    @Column(name = "NODE_INST_ID")
    @Schema(title = "节点实例ID")
    private String nodeInstId;

    @Column(name = "FLOW_INST_ID")
    @Schema(title = "流程实例ID")
    private String flowInstId;

    @Column(name = "NODE_ID")
    @Schema(title = "节点ID")
    private String nodeId;

    @Column(name = "NODE_CODE")
    @Schema(title = "节点代码")
    private String nodeCode;

    @Column(name = "NODE_NAME")
    @Schema(title = "节点名称")
    private String nodeName;

    @Column(name = "NODE_STATE")
    @Schema(title = "节点状态")
    private String nodeState;

    @Column(name = "INST_TYPE")
    @Schema(title = "实例类型")
    private String instType;

    /**
     * Branch token, for example T on the main line and T.1 and T.2 for two parallel branches;
     * FlowScriptRunTime saves script variables under this token.
     */
    @Column(name = "RUN_TOKEN")
    @Schema(title = "分支令牌")
    private String runToken;

    @Column(name = "PREV_NODE_INST_ID")
    @Schema(title = "上一节点实例")
    private String prevNodeInstId;

    @Column(name = "UNIT_CODE")
    @Schema(title = "办理机构")
    private String unitCode;

    /**
     * When null, the task is open to the role given by roleType and roleCode, and FlowTaskManager
     * lists such rows among its dynamic tasks.
     */
    @Column(name = "USER_CODE")
    @Schema(title = "办理人，空时由角色决定")
    private String userCode;

    @Column(name = "ROLE_TYPE")
    @Schema(title = "角色类型")
    private String roleType;

    @Column(name = "ROLE_CODE")
    @Schema(title = "角色代码")
    private String roleCode;

    @Column(name = "STAGE_CODE")
    @Schema(title = "阶段")
    private String stageCode;

    @Column(name = "GRANTOR")
    @Schema(title = "委托人")
    private String grantor;

    /**
     * Free text that FlowEngine.updateNodeInstanceParam overwrites.
     */
    @Column(name = "NODE_PARAM")
    @Schema(title = "节点参数")
    private String nodeParam;

    @Column(name = "NODE_OPT_TAG")
    @Schema(title = "办理标记")
    private String nodeOptTag;

    @Column(name = "NODE_OPT_DESC")
    @Schema(title = "办理意见")
    private String nodeOptDesc;

    @Column(name = "CREATE_TIME")
    @Schema(title = "创建时间")
    private Date createTime;

    @Column(name = "last_updator")
    @Schema(title = "办理人")
    private String lastUpdator;

    @Column(name = "last_update_time")
    @Schema(title = "办理时间")
    private Date lastUpdateTime;
}
