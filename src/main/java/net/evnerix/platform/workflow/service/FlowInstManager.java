/*
 * Contract for the runtime data an instance keeps alongside its nodes: FlowVariable rows per
 * branch token, FlowWorkTeam members per role and FlowOrganize units per role, plus admin state
 * changes and deletion of whole instances. A variable write takes either an explicit token, a node
 * instance whose token is used, or the flow-level token T.
 */
package net.evnerix.platform.workflow.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.po.FlowOrganize;
import net.evnerix.platform.workflow.po.FlowVariable;
import net.evnerix.platform.workflow.po.FlowWorkTeam;

/**
 * 流程实例的运行数据：流程变量（按分支令牌）、办件角色成员和流程机构
 */
public interface FlowInstManager {

    /** 流程级变量（令牌 T）；集合的值存为 JSON 数组 */
    void saveFlowVariable(String flowInstId, String varName, Object value);

    /** 节点所在分支的变量 */
    void saveFlowNodeVariable(String nodeInstId, String varName, Object varValue);

    /**
     * Explicit-token form; FlowScriptRunTime writes every script assignment through this method,
     * using the node instance's runToken.
     */
    void saveFlowNodeVariable(String flowInstId, String runToken, String varName, Object value);

    /**
     * runToken is part of the variable key, so removing a name under one token leaves the same
     * name on other branches.
     */
    void deleteFlowVariable(String flowInstId, String runToken, String varName);

    List<FlowVariable> listFlowVariables(String flowInstId);

    /**
     * Returns every row with this name across all tokens, while viewNodeVariable reads the row for
     * a single token.
     */
    List<FlowVariable> viewFlowVariablesByVarName(String flowInstId, String varName);

    FlowVariable viewNodeVariable(String flowInstId, String runToken, String varName);

    /** 给角色加入成员，角色已有的成员保留 */
    void assignFlowWorkTeam(String flowInstId, String roleCode, String runToken, List<String> userCodes);

    /**
     * Without userCode the role's members are cleared as a whole; the overload with userCode
     * targets one member.
     */
    void deleteFlowWorkTeam(String flowInstId, String roleCode);

    void deleteFlowWorkTeam(String flowInstId, String roleCode, String userCode);

    List<FlowWorkTeam> viewFlowWorkTeam(String flowInstId);

    List<FlowWorkTeam> viewFlowWorkTeam(String flowInstId, String roleCode);

    /** 替换角色的机构 */
    void assignFlowOrganize(String flowInstId, String roleCode, List<String> unitCodes);

    void assignFlowOrganize(String flowInstId, String roleCode, String unitCode);

    void deleteFlowOrganize(String flowInstId, String roleCode);

    void deleteFlowOrganize(String flowInstId, String roleCode, String unitCode);

    Map<String, List<String>> viewFlowOrganize(String flowInstId);

    /**
     * List form of the flow organize data, limited to one role.
     */
    List<FlowOrganize> viewFlowOrganizeList(String flowInstId, String roleCode);

    /** 把节点交给 userCode 办理 */
    void assignNodeTask(String nodeInstId, String userCode, UserInfo mgrUser, String authDesc);

    /** 终止（F）、暂停（S）、恢复（N）实例 */
    void stopInstance(String flowInstId, UserInfo mgrUser, String adminDesc);

    void suspendInstance(String flowInstId, UserInfo mgrUser, String adminDesc);

    void activateInstance(String flowInstId, UserInfo mgrUser, String adminDesc);

    /** 暂停（S）、恢复（N）节点 */
    void suspendNodeInstance(String nodeInstId, UserInfo mgrUser);

    void activizeNodeInstance(String nodeInstId, UserInfo mgrUser);

    void updateNodeState(String nodeInstId, String newState, UserInfo mgrUser);

    /** 删除实例和它的节点、变量、办件角色、机构和阶段；实例不存在时为 false */
    boolean deleteFlowInstById(String flowInstId, String userCode);

    JSONArray listFlowInstance(Map<String, Object> filterMap, PageDesc pageDesc);

    /** 实例的节点实例，按创建时间 */
    Object listFlowInstNodes(String flowInstId);
}
