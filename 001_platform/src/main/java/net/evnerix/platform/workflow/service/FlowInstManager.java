package net.evnerix.platform.workflow.service;

import java.util.List;
import java.util.Map;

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

    void saveFlowNodeVariable(String flowInstId, String runToken, String varName, Object value);

    void deleteFlowVariable(String flowInstId, String runToken, String varName);

    List<FlowVariable> listFlowVariables(String flowInstId);

    List<FlowVariable> viewFlowVariablesByVarName(String flowInstId, String varName);

    FlowVariable viewNodeVariable(String flowInstId, String runToken, String varName);

    /** 替换角色的成员；空列表清空角色 */
    void assignFlowWorkTeam(String flowInstId, String roleCode, String runToken, List<String> userCodes);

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

    List<FlowOrganize> viewFlowOrganizeList(String flowInstId, String roleCode);
}
