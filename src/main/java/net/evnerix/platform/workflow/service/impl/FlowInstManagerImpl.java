/*
 * Manages per-instance workflow data through DAOs: flow variables keyed by instance, run token and
 * name; work-team members and organizations keyed by instance and role; and the states of flow and
 * node instances. Every variable save ends in the four-argument saveFlowNodeVariable, which picks
 * a value type and a string form and merges one row. State changes load the row, throw
 * ObjectException 604 when it is missing, then set the new state and update. deleteFlowInstById
 * removes the dependent rows before the instance row, in one transaction.
 */
package net.evnerix.platform.workflow.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.dao.FlowInstanceDao;
import net.evnerix.platform.workflow.dao.FlowOrganizeDao;
import net.evnerix.platform.workflow.dao.FlowStageDao;
import net.evnerix.platform.workflow.dao.FlowVariableDao;
import net.evnerix.platform.workflow.dao.FlowWorkTeamDao;
import net.evnerix.platform.workflow.dao.NodeInstanceDao;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.FlowOrganize;
import net.evnerix.platform.workflow.po.FlowVariable;
import net.evnerix.platform.workflow.po.FlowWorkTeam;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowInstManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("flowInstManager")
public class FlowInstManagerImpl implements FlowInstManager {

    /**
     * Run token for instance-level variables, so flow-wide values use the same (flowInstId,
     * runToken, varName) key as node-level ones.
     */
    public static final String FLOW_RUN_TOKEN = "T";

    @Autowired
    private FlowVariableDao flowVariableDao;

    @Autowired
    private FlowWorkTeamDao flowWorkTeamDao;

    @Autowired
    private FlowOrganizeDao flowOrganizeDao;

    @Autowired
    private NodeInstanceDao nodeInstanceDao;

    @Autowired
    private FlowInstanceDao flowInstanceDao;

    @Autowired
    private FlowStageDao flowStageDao;

    @Override
    public void saveFlowVariable(String flowInstId, String varName, Object value) {
        // Reading the value back needs viewNodeVariable(flowInstId, FLOW_RUN_TOKEN, varName).
        saveFlowNodeVariable(flowInstId, FLOW_RUN_TOKEN, varName, value);
    }

    @Override
    public void saveFlowNodeVariable(String nodeInstId, String varName, Object varValue) {
        // The node row supplies both the flow instance id and the run token, so an unknown node id
        // throws before anything is written.
        NodeInstance nodeInst = nodeInstanceDao.getObjectById(nodeInstId);
        if (nodeInst == null) {
            throw new ObjectException(604, I18nSupport.getMessage("error.604.node_instance_not_found"));
        }
        saveFlowNodeVariable(nodeInst.getFlowInstId(), nodeInst.getRunToken(), varName, varValue);
    }

    @Override
    public void saveFlowNodeVariable(String flowInstId, String runToken, String varName, Object value) {
        FlowVariable variable = new FlowVariable();
        variable.setFlowInstId(flowInstId);
        variable.setRunToken(runToken);
        variable.setVarName(varName);
        // Collections and object arrays are stored as JSON text with the collection type, e.g.
        // List.of("a","b") becomes ["a","b"]; other values go through castObjectToString, so the
        // number 5 is stored as "5".
        boolean collection = value instanceof Collection || value instanceof Object[];
        variable.setVarType(collection ? FlowVariable.FLOW_VARIABLE_TYPE_COLLECTION : FlowVariable.FLOW_VARIABLE_TYPE_SINGLE);
        variable.setVarValue(collection ? JSON.toJSONString(value) : StringBaseOpt.castObjectToString(value));
        // The same three fields form the id used by deleteFlowVariable and viewNodeVariable.
        flowVariableDao.mergeObject(variable);
    }

    @Override
    public void deleteFlowVariable(String flowInstId, String runToken, String varName) {
        // The composite id is passed as a JSON object holding its three key parts.
        flowVariableDao.deleteObjectById(JSONObject.of("flowInstId", flowInstId, "runToken", runToken, "varName", varName));
    }

    @Override
    public List<FlowVariable> listFlowVariables(String flowInstId) {
        // Returns the variables of every run token of the instance, flow-level and node-level
        // alike.
        return flowVariableDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId));
    }

    @Override
    public List<FlowVariable> viewFlowVariablesByVarName(String flowInstId, String varName) {
        // A name saved both at flow level and in several nodes yields one row per run token.
        return flowVariableDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId, "varName", varName));
    }

    @Override
    public FlowVariable viewNodeVariable(String flowInstId, String runToken, String varName) {
        return flowVariableDao.getObjectById(JSONObject.of("flowInstId", flowInstId, "runToken", runToken, "varName", varName));
    }

    @Override
    @Transactional
    public void assignFlowWorkTeam(String flowInstId, String roleCode, String runToken, List<String> userCodes) {
        // Members are only added; existing members of the role stay, unlike assignFlowOrganize. An
        // empty list writes nothing, and the transaction rolls back earlier merges if a later one
        // throws.
        for (String userCode : userCodes) {
            FlowWorkTeam member = new FlowWorkTeam();
            member.setFlowInstId(flowInstId);
            member.setRoleCode(roleCode);
            member.setUserCode(userCode);
            member.setRunToken(runToken);
            flowWorkTeamDao.mergeObject(member);
        }
    }

    @Override
    public void deleteFlowWorkTeam(String flowInstId, String roleCode) {
        // Removes every member of the role, whatever the user or run token.
        flowWorkTeamDao.deleteObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId, "roleCode", roleCode));
    }

    @Override
    public void deleteFlowWorkTeam(String flowInstId, String roleCode, String userCode) {
        flowWorkTeamDao.deleteObjectById(JSONObject.of("flowInstId", flowInstId, "roleCode", roleCode, "userCode", userCode));
    }

    @Override
    public List<FlowWorkTeam> viewFlowWorkTeam(String flowInstId) {
        return flowWorkTeamDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId));
    }

    @Override
    public List<FlowWorkTeam> viewFlowWorkTeam(String flowInstId, String roleCode) {
        return flowWorkTeamDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId, "roleCode", roleCode));
    }

    @Override
    @Transactional
    public void assignFlowOrganize(String flowInstId, String roleCode, List<String> unitCodes) {
        // Replace semantics: the role's old units are deleted first, so the list becomes the
        // complete set, and an empty list clears the role. The delete and the inserts commit
        // together.
        deleteFlowOrganize(flowInstId, roleCode);
        unitCodes.forEach(unitCode -> assignFlowOrganize(flowInstId, roleCode, unitCode));
    }

    @Override
    public void assignFlowOrganize(String flowInstId, String roleCode, String unitCode) {
        FlowOrganize organize = new FlowOrganize();
        organize.setFlowInstId(flowInstId);
        organize.setRoleCode(roleCode);
        organize.setUnitCode(unitCode);
        flowOrganizeDao.mergeObject(organize);
    }

    @Override
    public void deleteFlowOrganize(String flowInstId, String roleCode) {
        flowOrganizeDao.deleteObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId, "roleCode", roleCode));
    }

    @Override
    public void deleteFlowOrganize(String flowInstId, String roleCode, String unitCode) {
        flowOrganizeDao.deleteObjectById(JSONObject.of("flowInstId", flowInstId, "roleCode", roleCode, "unitCode", unitCode));
    }

    @Override
    public Map<String, List<String>> viewFlowOrganize(String flowInstId) {
        // LinkedHashMap keeps roles in the order the rows arrive, e.g. rows
        // (r1,u1),(r2,u2),(r1,u3) give {r1:[u1,u3], r2:[u2]}.
        Map<String, List<String>> organizes = new LinkedHashMap<>();
        for (FlowOrganize organize : flowOrganizeDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId))) {
            organizes.computeIfAbsent(organize.getRoleCode(), k -> new ArrayList<>()).add(organize.getUnitCode());
        }
        return organizes;
    }

    @Override
    public List<FlowOrganize> viewFlowOrganizeList(String flowInstId, String roleCode) {
        return flowOrganizeDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId, "roleCode", roleCode));
    }

    /**
     * Shared lookup that turns a missing node into ObjectException 604.
     */
    private NodeInstance assertNodeInst(String nodeInstId) {
        NodeInstance nodeInst = nodeInstanceDao.getObjectById(nodeInstId);
        if (nodeInst == null) {
            throw new ObjectException(604, I18nSupport.getMessage("error.604.node_instance_not_found"));
        }
        return nodeInst;
    }

    /**
     * Load, modify, update: also stamps the last update time, and throws 604 with the
     * flow-instance message when the instance is absent.
     */
    private void setInstanceState(String flowInstId, String state) {
        FlowInstance inst = flowInstanceDao.getObjectById(flowInstId);
        if (inst == null) {
            throw new ObjectException(604, I18nSupport.getMessage("error.604.flow_instance_not_found"));
        }
        inst.setInstState(state);
        inst.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        flowInstanceDao.updateObject(inst);
    }

    @Override
    public void assignNodeTask(String nodeInstId, String userCode, UserInfo mgrUser, String authDesc) {
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        // Sets the node's assigned user; FlowTaskManagerImpl lists a node with a non-null user
        // code as a static task of that user.
        nodeInst.setUserCode(userCode);
        nodeInstanceDao.updateObject(nodeInst);
    }

    @Override
    public void stopInstance(String flowInstId, UserInfo mgrUser, String adminDesc) {
        // Goes through setInstanceState, so a missing instance throws 604.
        setInstanceState(flowInstId, "F");
    }

    @Override
    public void suspendInstance(String flowInstId, UserInfo mgrUser, String adminDesc) {
        setInstanceState(flowInstId, "S");
    }

    @Override
    public void activateInstance(String flowInstId, UserInfo mgrUser, String adminDesc) {
        // STATE_NORMAL is the only instance state under which FlowTaskManagerImpl lists active
        // nodes as tasks.
        setInstanceState(flowInstId, FlowInstance.STATE_NORMAL);
    }

    @Override
    public void suspendNodeInstance(String nodeInstId, UserInfo mgrUser) {
        updateNodeState(nodeInstId, "S", mgrUser);
    }

    @Override
    public void activizeNodeInstance(String nodeInstId, UserInfo mgrUser) {
        updateNodeState(nodeInstId, NodeInstance.STATE_ACTIVE, mgrUser);
    }

    @Override
    public void updateNodeState(String nodeInstId, String newState, UserInfo mgrUser) {
        // The current state is not checked, so any transition and any state string is written as
        // given.
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        nodeInst.setNodeState(newState);
        nodeInstanceDao.updateObject(nodeInst);
    }

    @Override
    @Transactional
    public boolean deleteFlowInstById(String flowInstId, String userCode) {
        // A missing instance returns false and leaves dependent rows untouched.
        if (flowInstanceDao.getObjectById(flowInstId) == null) {
            return false;
        }
        Map<String, Object> filter = CollectionsOpt.createHashMap("flowInstId", flowInstId);
        // Rows keyed by flowInstId go first and the instance row last, all inside this
        // transaction, so a failure leaves everything in place.
        nodeInstanceDao.deleteObjectsByProperties(filter);
        flowVariableDao.deleteObjectsByProperties(filter);
        flowWorkTeamDao.deleteObjectsByProperties(filter);
        flowOrganizeDao.deleteObjectsByProperties(filter);
        flowStageDao.deleteObjectsByProperties(filter);
        flowInstanceDao.deleteObjectById(flowInstId);
        return true;
    }

    @Override
    public JSONArray listFlowInstance(Map<String, Object> filterMap, PageDesc pageDesc) {
        // Paging is done by the DAO, whereas FlowTaskManagerImpl pages its task lists in memory.
        return flowInstanceDao.listObjectsByPropertiesAsJson(filterMap, pageDesc);
    }

    @Override
    public Object listFlowInstNodes(String flowInstId) {
        List<NodeInstance> nodes = nodeInstanceDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId));
        // Oldest first, the reverse of the newest-first order that FlowTaskManagerImpl uses.
        nodes.sort(Comparator.comparing(NodeInstance::getCreateTime));
        return nodes;
    }
}
