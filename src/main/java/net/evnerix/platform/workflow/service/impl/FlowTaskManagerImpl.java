/*
 * Builds users' task lists from node instances and manages delegations (RoleRelegate rows).
 * nodes() is the shared query: it loads node instances in one state, joins each to its flow
 * instance (cached per call), applies instance-level filters and sorts newest first. activeTasks
 * sorts each active node into static (assigned user), dynamic (no assigned user, but the user is
 * among the engine's operators) or grant (a delegating grantor could handle it), and page() slices
 * the list in memory. Task moves reassign the user code of matching active nodes.
 */
package net.evnerix.platform.workflow.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.workflow.dao.FlowInstanceDao;
import net.evnerix.platform.workflow.dao.NodeInstanceDao;
import net.evnerix.platform.workflow.dao.RoleRelegateDao;
import net.evnerix.platform.workflow.dto.TaskMove;
import net.evnerix.platform.workflow.dto.UserTask;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.po.RoleRelegate;
import net.evnerix.platform.workflow.service.FlowTaskManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("flowTaskManager")
public class FlowTaskManagerImpl implements FlowTaskManager {

    @Autowired
    private FlowEngineImpl flowEngine;

    @Autowired
    private FlowInstanceDao flowInstanceDao;

    @Autowired
    private NodeInstanceDao nodeInstanceDao;

    @Autowired
    private RoleRelegateDao roleRelegateDao;

    /**
     * Pairs a node with its owning instance so filters and UserTask building see both without
     * reloading.
     */
    private record Node(FlowInstance inst, NodeInstance node) {
    }

    /** 状态为 nodeState、实例在运行中（已办不限）并符合条件的节点实例 */
    private List<Node> nodes(Map<String, Object> filter, String nodeState) {
        // Only these three node-level keys go to the DAO, and only when non-blank; topUnit,
        // applicationId and flowCode are checked against the instance in memory.
        Map<String, Object> nodeFilter = CollectionsOpt.createHashMap("nodeState", nodeState);
        for (String key : List.of("flowInstId", "nodeInstId", "unitCode")) {
            if (StringUtils.isNotBlank(StringBaseOpt.castObjectToString(filter.get(key)))) {
                nodeFilter.put(key, filter.get(key));
            }
        }
        Object inIds = filter.get("flowInstId_in");
        // Accepts an array or a List, e.g. new String[]{"a","b"}; any other type leaves the id set
        // unrestricted.
        List<?> flowInstIds = inIds instanceof Object[] array ? Arrays.asList(array) : inIds instanceof List<?> list ? list : null;
        Map<String, FlowInstance> instances = new HashMap<>();
        List<Node> nodes = new ArrayList<>();
        for (NodeInstance node : nodeInstanceDao.listObjectsByProperties(nodeFilter)) {
            // Each instance is fetched once per call. A null result is not cached by
            // computeIfAbsent, so a missing instance is queried again for each of its nodes, and
            // those nodes are dropped.
            FlowInstance inst = instances.computeIfAbsent(node.getFlowInstId(), flowInstanceDao::getObjectById);
            // Instance state is checked only when listing active nodes, which must belong to a
            // STATE_NORMAL instance; completed nodes are kept whatever their instance state.
            if (inst != null && (flowInstIds == null || flowInstIds.contains(inst.getFlowInstId()))
                && (!NodeInstance.STATE_ACTIVE.equals(nodeState) || FlowInstance.STATE_NORMAL.equals(inst.getInstState()))
                && matches(filter, "topUnit", inst.getTopUnit()) && matches(filter, "applicationId", inst.getApplicationId())
                && matches(filter, "flowCode", inst.getFlowCode())) {
                nodes.add(new Node(inst, node));
            }
        }
        // Descending create time, newest task first.
        nodes.sort((a, b) -> b.node().getCreateTime().compareTo(a.node().getCreateTime()));
        return nodes;
    }

    /**
     * A missing or blank filter value matches everything; otherwise the match must be exact, so a
     * null instance value fails a non-blank filter.
     */
    private static boolean matches(Map<String, Object> filter, String key, String value) {
        String wanted = StringBaseOpt.castObjectToString(filter.get(key));
        return StringUtils.isBlank(wanted) || wanted.equals(value);
    }

    private static UserTask task(Node node, String userCode, String grantor) {
        // Instance fields are copied first and node fields then overwrite any key both share;
        // userCode and grantor are set afterwards.
        JSONObject json = JSONObject.from(node.inst());
        json.putAll(JSONObject.from(node.node()));
        UserTask task = json.to(UserTask.class);
        task.setUserCode(userCode);
        task.setGrantor(grantor);
        return task;
    }

    private static List<UserTask> page(List<UserTask> tasks, PageDesc pageDesc) {
        // Without a page size the full list comes back and totalRows is not set.
        if (pageDesc == null || pageDesc.getPageSize() <= 0) {
            return tasks;
        }
        pageDesc.setTotalRows(tasks.size());
        // E.g. 25 tasks, pageSize 10: pageNo 3 gives from=20 and 5 tasks, pageNo 4 gives from=25
        // and an empty page, and pageNo 0 clamps to from=0.
        int from = Math.min(tasks.size(), Math.max(0, (pageDesc.getPageNo() - 1) * pageDesc.getPageSize()));
        return new ArrayList<>(tasks.subList(from, Math.min(tasks.size(), from + pageDesc.getPageSize())));
    }

    /** 待办中 userCode 能办理的：指定给他的（statics）、他的角色能办的（dynamics）、委托给他的（grants） */
    private List<UserTask> activeTasks(Map<String, Object> filter, boolean statics, boolean dynamics, boolean grants) {
        String userCode = StringBaseOpt.castObjectToString(filter.get("userCode"));
        List<UserTask> tasks = new ArrayList<>();
        // Delegations are loaded only for grant listing with a known user, and only those with
        // status "T", the default that saveRelegate writes.
        List<RoleRelegate> relegates = grants && userCode != null
            ? roleRelegateDao.listObjectsByProperties(CollectionsOpt.createHashMap("grantee", userCode, "relegateStatus", "T"))
            : List.of();
        for (Node node : nodes(filter, NodeInstance.STATE_ACTIVE)) {
            String assigned = node.node().getUserCode();
            // 没有指定用户时列出所有指定了办理人的待办
            Predicate<String> can = user -> assigned != null ? user == null || user.equals(assigned)
                : user != null && flowEngine.listNodeOperators(node.inst(), node.node()).contains(user);
            // The branches exclude each other, so a node appears at most once. E.g. a node
            // assigned to u2, with u1 as the user and a delegation from u2: the static test fails
            // for u1, then u2 passes can.test and isRelegated, so u1 gets the task with grantor
            // u2.
            if (statics && assigned != null && can.test(userCode)) {
                tasks.add(task(node, assigned, null));
            } else if (dynamics && assigned == null && can.test(userCode)) {
                tasks.add(task(node, userCode, null));
            } else {
                // Grantors are deduplicated and the first one that qualifies wins, in the order
                // the DAO returns the delegations.
                relegates.stream().map(RoleRelegate::getGrantor).distinct()
                    .filter(grantor -> can.test(grantor) && flowEngine.isRelegated(grantor, userCode, node.inst(), node.node()))
                    .findFirst().ifPresent(grantor -> tasks.add(task(node, userCode, grantor)));
            }
        }
        return tasks;
    }

    @Override
    public List<UserTask> listNodeOperators(String nodeInstId) {
        NodeInstance nodeInst = nodeInstanceDao.getObjectById(nodeInstId);
        // A missing node or instance gives an empty list rather than the 604 exception thrown in
        // FlowInstManagerImpl.
        FlowInstance inst = nodeInst == null ? null : flowInstanceDao.getObjectById(nodeInst.getFlowInstId());
        if (inst == null) {
            return List.of();
        }
        Node node = new Node(inst, nodeInst);
        return flowEngine.listNodeOperators(inst, nodeInst).stream().map(user -> task(node, user, null)).toList();
    }

    @Override
    public List<UserTask> listFlowActiveNodeOperators(String flowInstId) {
        List<UserTask> tasks = new ArrayList<>();
        // One task per engine-computed operator per active node; nodes of instances not in
        // STATE_NORMAL are skipped by nodes().
        nodes(CollectionsOpt.createHashMap("flowInstId", flowInstId), NodeInstance.STATE_ACTIVE).forEach(node ->
            flowEngine.listNodeOperators(node.inst(), node.node()).forEach(user -> tasks.add(task(node, user, null))));
        return tasks;
    }

    @Override
    public List<UserTask> listUserAllTask(Map<String, Object> filterMap, PageDesc pageDesc) {
        // Flags are statics, dynamics, grants; the other list methods below pass subsets of them.
        return page(activeTasks(filterMap, true, true, true), pageDesc);
    }

    @Override
    public List<UserTask> listUserStaticTask(Map<String, Object> filterMap, PageDesc pageDesc) {
        return page(activeTasks(filterMap, true, false, false), pageDesc);
    }

    @Override
    public List<UserTask> listUserGrantorTask(Map<String, Object> filterMap, PageDesc pageDesc) {
        return page(activeTasks(filterMap, false, false, true), pageDesc);
    }

    @Override
    public List<UserTask> listUserDynamicTask(Map<String, Object> filterMap, PageDesc pageDesc) {
        return page(activeTasks(filterMap, false, true, false), pageDesc);
    }

    @Override
    public List<UserTask> listUserStaticAndGrantorTask(Map<String, Object> filterMap, PageDesc pageDesc) {
        return page(activeTasks(filterMap, true, false, true), pageDesc);
    }

    @Override
    public List<UserTask> listUserCompleteTasks(Map<String, Object> filterMap, PageDesc pageDesc) {
        // Without a userCode every completed node matching the filter is returned.
        String userCode = StringBaseOpt.castObjectToString(filterMap.get("userCode"));
        return page(nodes(filterMap, NodeInstance.STATE_COMPLETE).stream()
            .filter(node -> userCode == null || userCode.equals(node.node().getLastUpdator()))
            .map(node -> task(node, node.node().getLastUpdator(), node.node().getGrantor())).toList(), pageDesc);
    }

    @Override
    public List<UserTask> listUnitTask(Map<String, Object> filterMap, PageDesc pageDesc) {
        // Lists every active node matching the filter; a userCode in the filter is ignored, and
        // unassigned nodes give tasks with a null user.
        return page(nodes(filterMap, NodeInstance.STATE_ACTIVE).stream()
            .map(node -> task(node, node.node().getUserCode(), null)).toList(), pageDesc);
    }

    @Override
    public void saveRelegate(RoleRelegate roleRelegate) {
        // Blank fields get defaults (generated id, status "T", current time), while the last
        // update time is always reset before the insert.
        if (StringUtils.isBlank(roleRelegate.getRelegateId())) {
            roleRelegate.setRelegateId(UuidOpt.getUuidAsString22());
        }
        if (StringUtils.isBlank(roleRelegate.getRelegateStatus())) {
            roleRelegate.setRelegateStatus("T");
        }
        if (roleRelegate.getRelegateTime() == null) {
            roleRelegate.setRelegateTime(DatetimeOpt.currentUtilDate());
        }
        roleRelegate.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        roleRelegateDao.saveNewObject(roleRelegate);
    }

    @Override
    public void updateRelegate(RoleRelegate roleRelegate) {
        roleRelegate.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        roleRelegateDao.updateObject(roleRelegate);
    }

    @Override
    public void changeRelegateValid(RoleRelegate roleRelegate) {
        // Writes only the relegateStatus column of the given row.
        roleRelegateDao.updateObject(new String[]{"relegateStatus"}, roleRelegate);
    }

    @Override
    @Transactional
    public void batchRelegateByModule(RoleRelegate roleRelegate, String relateType, List<String> moduleIds) {
        for (String moduleId : moduleIds) {
            RoleRelegate relegate = new RoleRelegate();
            // The template is copied and its id cleared, so saveRelegate generates a fresh id and
            // each module id gets its own row.
            relegate.copy(roleRelegate);
            relegate.setRelegateId(null);
            relegate.setModuleId(moduleId);
            relegate.setRoleType(relateType);
            saveRelegate(relegate);
        }
    }

    @Override
    public JSONArray listRelegateListByUser(Map<String, Object> filterMap, PageDesc pageDesc) {
        return roleRelegateDao.listObjectsByPropertiesAsJson(filterMap, pageDesc);
    }

    @Override
    public List<RoleRelegate> listRoleRelegates(Map<String, Object> filterMap, PageDesc pageDesc) {
        return roleRelegateDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public void deleteRoleRelegate(String relegateId) {
        roleRelegateDao.deleteObjectById(relegateId);
    }

    /** 把 fromUser 的静态待办交给 toUser */
    private int move(List<Node> nodes, String fromUser, String toUser) {
        int count = 0;
        for (Node node : nodes) {
            if (fromUser.equals(node.node().getUserCode())) {
                node.node().setUserCode(toUser);
                nodeInstanceDao.updateObject(node.node());
                count++;
            }
        }
        return count;
    }

    @Override
    @Transactional
    public int moveUserTaskTo(TaskMove taskMove, UserInfo mgrUser) {
        // Limited to the application's active nodes in STATE_NORMAL instances; a blank
        // applicationId imposes no limit.
        List<Node> nodes = nodes(CollectionsOpt.createHashMap("applicationId", taskMove.getApplicationId()), NodeInstance.STATE_ACTIVE);
        if (taskMove.getNodeInstIds() != null && !taskMove.getNodeInstIds().isEmpty()) {
            // A non-empty node id list narrows the move to those nodes.
            nodes = nodes.stream().filter(node -> taskMove.getNodeInstIds().contains(node.node().getNodeInstId())).toList();
        }
        return move(nodes, taskMove.getFormUser(), taskMove.getToUser());
    }

    @Override
    @Transactional
    public int moveUserTaskTo(Map<String, Object> nodeFilters, String fromUser, String toUser, UserInfo mgrUser, String moveDesc) {
        // The filter map goes through nodes(), so only its recognised keys take effect.
        return move(nodes(nodeFilters, NodeInstance.STATE_ACTIVE), fromUser, toUser);
    }

    @Override
    @Transactional
    public int moveUserTaskToByOs(String applicationId, String formUser, String toUser, UserInfo mgrUser, String moveDesc) {
        return move(nodes(CollectionsOpt.createHashMap("applicationId", applicationId), NodeInstance.STATE_ACTIVE), formUser, toUser);
    }
}
