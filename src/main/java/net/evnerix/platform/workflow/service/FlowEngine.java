/*
 * Contract for running flows: it creates instances, submits a node or previews what a submission
 * would do, rolls back or reclaims handled nodes, adds node instances by hand, and reads instances
 * and stages. viewNextNode and viewNextNodeOperator take the same SubmitOptOptions as submitOpt,
 * so a caller can preview a submission before making it.
 */
package net.evnerix.platform.workflow.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.commons.CreateFlowOptions;
import net.evnerix.platform.workflow.commons.SubmitOptOptions;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.FlowStage;
import net.evnerix.platform.workflow.po.NodeInfo;
import net.evnerix.platform.workflow.po.NodeInstance;

/**
 * 流程引擎：按流程图（template/workflowSpecification.json）创建实例、提交节点、回退和调度节点
 */
public interface FlowEngine {

    /** 按最新发布版本创建实例，并创建开始节点之后的节点 */
    FlowInstance createInstance(CreateFlowOptions options);

    /** 提交节点，返回新建的节点实例ID */
    List<String> submitOpt(SubmitOptOptions options);

    /** 提交后会到达的节点（不写数据） */
    Set<NodeInfo> viewNextNode(SubmitOptOptions options);

    /** 提交后 nextNodeId 节点的办理人 */
    Set<String> viewNextNodeOperator(String nextNodeId, SubmitOptOptions options);

    /** 退回上一节点，返回重新创建的上一节点实例ID */
    String rollBackNode(String nodeInstId, UserInfo mgrUser);

    /** 已办节点的后继节点都还没有办理时可以收回 */
    boolean nodeCanBeReclaim(String nodeInstId);

    NodeInstance reclaimNode(String nodeInstId, String userCode);

    /** 可以手工创建的业务节点：nodeCode 到名称 */
    Map<String, String> listFlowNodeForCreate(String flowInstId);

    /**
     * createIsolatedNodeInst and createPrepNodeInst both take the current node instance as an
     * anchor, while duplicateMultiNodeInst works from the flow and nodeCode alone.
     */
    NodeInstance createIsolatedNodeInst(String flowInstId, String curNodeInstId, String nodeCode, String createUser,
                                        String userCode, String unitCode);

    NodeInstance duplicateMultiNodeInst(String flowInstId, String nodeCode, String createUser, String userCode,
                                        String unitCode);

    NodeInstance createPrepNodeInst(String flowInstId, String curNodeInstId, String nodeCode, String createUser,
                                    String userCode, String unitCode);

    void updateNodeInstanceParam(String nodeInstId, String nodeParam);

    void lockNodeTask(String nodeInstId, String userCode);

    void updateFlowInstParentNode(String flowInstId, String parentFlowInstId, String parentNodeInstId);

    void disableOtherBranchNodes(String nodeInstId, String optUserCode);

    void resetFlowToThisNode(String nodeInstId, String closeNodeType, UserInfo mgrUser);

    /**
     * Returns a list because nodeCode is not unique among node instances, so one node code can be
     * visited more than once within an instance.
     */
    List<NodeInstance> listNodeInstanceByNodeCode(String flowInstId, String nodeCode);

    FlowStage getFlowStageByNodeInstId(String nodeInstId);

    FlowInstance getFlowInstById(String flowInstId);

    /**
     * getFlowInstById and getNodeInstById each read one row by its String key.
     */
    NodeInstance getNodeInstById(String nodeInstId);
}
