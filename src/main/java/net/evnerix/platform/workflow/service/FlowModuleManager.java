/*
 * Contract for editing a module's flow context definitions. There are four groups (roles,
 * variables, stages and unit roles), and each has list, list-for-map, save, update and delete
 * operations addressed by module and code.
 */
package net.evnerix.platform.workflow.service;

import java.util.List;

import net.evnerix.platform.workflow.po.FlowOrganizeDefine;
import net.evnerix.platform.workflow.po.FlowRoleDefine;
import net.evnerix.platform.workflow.po.FlowStageDefine;
import net.evnerix.platform.workflow.po.FlowVariableDefine;

/**
 * 业务模块的流程上下文：办件角色、流程变量、阶段和机构角色；ForMap 的列表还包括应用通用模块中的定义
 */
public interface FlowModuleManager {

    List<FlowRoleDefine> listFlowRoleDefines(String moduleId);

    List<FlowRoleDefine> listFlowRoleDefinesForMap(String moduleId);

    void saveFlowRoleDefine(FlowRoleDefine optTeamRole);

    void updateFlowRoleDefine(FlowRoleDefine optTeamRole);

    /**
     * Deletes by the composite key of moduleId and roleCode noted on FlowRoleDefineDao.
     */
    void deleteFlowRoleDefine(String moduleId, String roleCode);

    List<FlowVariableDefine> listFlowVariableDefines(String moduleId);

    List<FlowVariableDefine> listFlowVariableDefinesForMap(String moduleId);

    void saveFlowVariableDefine(FlowVariableDefine optVariableDefine);

    void updateFlowVariableDefine(FlowVariableDefine optVariableDefine);

    /**
     * Deletes by moduleId and varName, the key noted on FlowVariableDefineDao.
     */
    void deleteFlowVariableDefine(String moduleId, String varName);

    List<FlowStageDefine> listFlowStageDefines(String moduleId);

    List<FlowStageDefine> listFlowStageDefinesForMap(String moduleId);

    void saveFlowStageDefine(FlowStageDefine flowStageDefine);

    void updateFlowStageDefine(FlowStageDefine flowStageDefine);

    /**
     * Deletes by moduleId and stageCode, the key noted on FlowStageDefineDao.
     */
    void deleteFlowStageDefineById(String moduleId, String stageCode);

    List<FlowOrganizeDefine> listFlowOrganizeDefines(String moduleId);

    List<FlowOrganizeDefine> listFlowOrganizeDefinesForMap(String moduleId);

    void saveFlowOrganizeDefine(FlowOrganizeDefine flowOrganizeDefine);

    void updateFlowOrganizeDefine(FlowOrganizeDefine flowOrganizeDefine);

    void deleteFlowOrganizeDefineById(String moduleId, String roleCode);
}
