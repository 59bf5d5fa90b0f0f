/*
 * Serves workflow module definitions (roles, variables, stages and organization definitions) by
 * handing each read, insert, update and delete to the matching DAO, with a key built from the
 * module id. The four ForMap lookups share one pattern: load the module through the module DAO,
 * read the module's own definitions, then append those of the common module that the module DAO
 * returns for the module's application. Write methods run under Spring's @Transactional, while the
 * list methods declare no transaction. The class keeps no state apart from the injected DAOs.
 */
package net.evnerix.platform.workflow.service.impl;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.workflow.dao.FlowOrganizeDefineDao;
import net.evnerix.platform.workflow.dao.FlowRoleDefineDao;
import net.evnerix.platform.workflow.dao.FlowStageDefineDao;
import net.evnerix.platform.workflow.dao.FlowVariableDefineDao;
import net.evnerix.platform.workflow.po.FlowOrganizeDefine;
import net.evnerix.platform.workflow.po.FlowRoleDefine;
import net.evnerix.platform.workflow.po.FlowStageDefine;
import net.evnerix.platform.workflow.po.FlowVariableDefine;
import net.evnerix.platform.workflow.service.FlowModuleManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 工作流模块定义
 */
@Service
public class FlowModuleManagerImpl implements FlowModuleManager {


    // 公共、业务应用定义
    @Autowired
    private ModuleInfoDao moduleInfoDao;

    // 工作流变量定义
    @Autowired
    private FlowVariableDefineDao flowVariableDefineDao;

    // 工作流角色定义
    @Autowired
    private FlowRoleDefineDao flowRoleDefineDao;

    // 工作流环节定义
    @Autowired
    private FlowStageDefineDao flowStageDefineDao;

    /**
     * Organization definition DAO; its rows are looked up by module id like the other definition
     * tables and are merged with the common module in the same way.
     */
    @Autowired
    private FlowOrganizeDefineDao flowOrganizeDefineDao;


    /**
     * {@inheritDoc}
     */
    @Override
    public List<FlowRoleDefine> listFlowRoleDefines(String moduleId) {
        // Map.of rejects null keys and values, so a null moduleId throws NullPointerException
        // before the DAO is reached; this holds for every lookup and delete in this class.
        return flowRoleDefineDao.listObjectsByProperties(Map.of("moduleId", moduleId));
    }

    /**
     * Returns null rather than an empty list when the id matches no module, so callers must check
     * for null before iterating.
     */
    @Override
    public List<FlowRoleDefine> listFlowRoleDefinesForMap(String moduleId){
        ModuleInfo moduleInfo = moduleInfoDao.getObjectById(moduleId);
        if(moduleInfo == null){
            return null;
        }

        // The module's own roles come first in the result; the common module's roles are appended
        // after them.
        List<FlowRoleDefine> flowRoleDefines = flowRoleDefineDao.listObjectsByProperties(Map.of("moduleId", moduleId));

        ModuleInfo tyModuleInfo = moduleInfoDao.getCommonModule(moduleInfo.getApplicationId());
        // The equality test stops the common module from being merged with itself: if M1 is the
        // application's common module, M1's rows are returned once, not twice.
        if (tyModuleInfo != null && !moduleId.equals(tyModuleInfo.getModuleId())) {
            // Example: module M1 in application A, whose common module is C, yields M1's roles
            // followed by C's roles; no deduplication is done between the two lists.
            List<FlowRoleDefine> commons = flowRoleDefineDao.listObjectsByProperties(Map.of("moduleId", tyModuleInfo.getModuleId()));
            if (commons != null) {
                // addAll changes the list returned by the DAO in place rather than building a new
                // one.
                flowRoleDefines.addAll(commons);
            }
        }
        return flowRoleDefines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void saveFlowRoleDefine(FlowRoleDefine optTeamRole) {
        // Spring's @Transactional rolls back by default on a runtime exception, so a failing
        // insert leaves no partial write.
        flowRoleDefineDao.saveNewObject(optTeamRole);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void updateFlowRoleDefine(FlowRoleDefine optTeamRole) {
        flowRoleDefineDao.updateObject(optTeamRole);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void deleteFlowRoleDefine(String moduleId, String roleCode) {
        // The map passed as the id holds both the module id and the role code, so the same role
        // code in another module is not touched.
        flowRoleDefineDao.deleteObjectById(Map.of("moduleId", moduleId, "roleCode", roleCode));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FlowVariableDefine> listFlowVariableDefines(String moduleId) {
        return flowVariableDefineDao.listObjectsByProperties(Map.of("moduleId", moduleId));
    }

    /**
     * Same lookup and merge rule as the role variant, applied to variable definitions: null for an
     * unknown module, otherwise the module's own rows followed by the common module's rows.
     */
    @Override
    public List<FlowVariableDefine> listFlowVariableDefinesForMap(String moduleId){
        ModuleInfo moduleInfo = moduleInfoDao.getObjectById(moduleId);
        if(moduleInfo == null){
            return null;
        }

        List<FlowVariableDefine> flowVariableDefines = flowVariableDefineDao.listObjectsByProperties(Map.of("moduleId", moduleId));

        ModuleInfo tyModuleInfo = moduleInfoDao.getCommonModule(moduleInfo.getApplicationId());
        if (tyModuleInfo != null && !moduleId.equals(tyModuleInfo.getModuleId())) {
            List<FlowVariableDefine> commons = flowVariableDefineDao.listObjectsByProperties(Map.of("moduleId", tyModuleInfo.getModuleId()));
            if (commons != null) {
                flowVariableDefines.addAll(commons);
            }
        }
        return flowVariableDefines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void saveFlowVariableDefine(FlowVariableDefine optVariableDefine) {
        flowVariableDefineDao.saveNewObject(optVariableDefine);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void updateFlowVariableDefine(FlowVariableDefine optVariableDefine) {
        flowVariableDefineDao.updateObject(optVariableDefine);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void deleteFlowVariableDefine(String moduleId, String varName) {
        // Variable definitions are addressed by module id plus variable name.
        flowVariableDefineDao.deleteObjectById(Map.of("moduleId", moduleId, "varName", varName));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<FlowStageDefine> listFlowStageDefines(String moduleId) {
        return flowStageDefineDao.listObjectsByProperties(Map.of("moduleId", moduleId));
    }

    /**
     * Stage definitions follow the same merge: own stages first, then the common module's, with
     * the common module skipped when it is the requested module.
     */
    @Override
    public List<FlowStageDefine> listFlowStageDefinesForMap(String moduleId){
        ModuleInfo moduleInfo = moduleInfoDao.getObjectById(moduleId);
        if(moduleInfo == null){
            return null;
        }

        List<FlowStageDefine> flowStageDefines = flowStageDefineDao.listObjectsByProperties(Map.of("moduleId",moduleId));

        ModuleInfo tyModuleInfo = moduleInfoDao.getCommonModule(moduleInfo.getApplicationId());
        if (tyModuleInfo != null && !moduleId.equals(tyModuleInfo.getModuleId())) {
            List<FlowStageDefine> commons = flowStageDefineDao.listObjectsByProperties(Map.of("moduleId", tyModuleInfo.getModuleId()));
            if (commons != null) {
                flowStageDefines.addAll(commons);
            }
        }
        return flowStageDefines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void saveFlowStageDefine(FlowStageDefine flowStageDefine) {
        flowStageDefineDao.saveNewObject(flowStageDefine);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void updateFlowStageDefine(FlowStageDefine flowStageDefine) {
        flowStageDefineDao.updateObject(flowStageDefine);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void deleteFlowStageDefineById(String moduleId, String stageCode) {
        // Stages are addressed by module id plus stage code; a missing moduleId or stageCode makes
        // Map.of throw before any delete.
        flowStageDefineDao.deleteObjectById(Map.of("moduleId", moduleId, "stageCode", stageCode));
    }

    /**
     * 获取组织变量定义
     *
     */
    @Override
    public List<FlowOrganizeDefine> listFlowOrganizeDefines(String moduleId){
        return flowOrganizeDefineDao.listObjectsByProperties(Map.of("moduleId",moduleId));
    }
    /**
     * Organization definitions use the same merge: null when the module is unknown, otherwise own
     * rows followed by those of the application's common module.
     */
    @Override
    public List<FlowOrganizeDefine> listFlowOrganizeDefinesForMap(String moduleId){
        ModuleInfo moduleInfo = moduleInfoDao.getObjectById(moduleId);
        if(moduleInfo == null){
            return null;
        }

        List<FlowOrganizeDefine> flowOrganizeDefines = flowOrganizeDefineDao.listObjectsByProperties(Map.of("moduleId",moduleId));
        ModuleInfo tyModuleInfo = moduleInfoDao.getCommonModule(moduleInfo.getApplicationId());
        // As in the other ForMap methods, the common module's rows are only added when it differs
        // from the requested module.
        if (tyModuleInfo != null && !moduleId.equals(tyModuleInfo.getModuleId())) {
            List<FlowOrganizeDefine> commons = flowOrganizeDefineDao.listObjectsByProperties(Map.of("moduleId", tyModuleInfo.getModuleId()));
            if (commons != null) {
                flowOrganizeDefines.addAll(commons);
            }
        }
        return flowOrganizeDefines;
    }
    /**
     * 新增组织变量定义
     */
    @Override
    @Transactional
    public void saveFlowOrganizeDefine(FlowOrganizeDefine flowOrganizeDefine){
        flowOrganizeDefineDao.saveNewObject(flowOrganizeDefine);
    }

    /**
     * 修改组织变量定义
     */
    @Override
    @Transactional
    public void updateFlowOrganizeDefine(FlowOrganizeDefine flowOrganizeDefine){
        flowOrganizeDefineDao.updateObject(flowOrganizeDefine);
    }

    /**
     * 删除组织变量定义
     */
    @Override
    @Transactional
    public void deleteFlowOrganizeDefineById(String moduleId, String roleCode){
        // The id map for organization definitions uses the keys moduleId and roleCode.
        flowOrganizeDefineDao.deleteObjectById(Map.of("moduleId", moduleId, "roleCode", roleCode));
    }
}
