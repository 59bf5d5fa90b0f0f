/*
 * Drives workflow instances over a flow graph read from the published flow JSON. Creating an
 * instance walks from its start node, and submitting a node walks from that node. Each walk is a
 * Run holding the instance, its graph, a variable translator and the caller's options. leave picks
 * outgoing lines through outLines, arrive acts on the node type, and arriveRouter handles split,
 * join and multi-instance routers. Run tokens mark parallel branches: a split appends ".n" and a
 * join strips the last segment. Rollback, reclaim, hand-built nodes, delegation checks and reset
 * work directly on node instance rows through the DAOs.
 */
package net.evnerix.platform.workflow.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.DateTimeSpan;
import com.centit.support.common.ObjectException;
import com.centit.support.compiler.VariableFormula;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryUtil;
import net.evnerix.platform.resource.service.RoleFormulaManager;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.workflow.commons.CreateFlowOptions;
import net.evnerix.platform.workflow.commons.FlowOptParamOptions;
import net.evnerix.platform.workflow.commons.SubmitOptOptions;
import net.evnerix.platform.workflow.dao.FlowInstanceDao;
import net.evnerix.platform.workflow.dao.FlowStageDao;
import net.evnerix.platform.workflow.dao.FlowStageDefineDao;
import net.evnerix.platform.workflow.dao.FlowVariableDao;
import net.evnerix.platform.workflow.dao.FlowWorkTeamDao;
import net.evnerix.platform.workflow.dao.NodeInstanceDao;
import net.evnerix.platform.workflow.dao.RoleRelegateDao;
import net.evnerix.platform.workflow.po.FlowInfo;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.FlowStage;
import net.evnerix.platform.workflow.po.FlowStageDefine;
import net.evnerix.platform.workflow.po.NodeInfo;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowDefine;
import net.evnerix.platform.workflow.service.FlowEngine;
import net.evnerix.platform.workflow.service.FlowInstManager;
import net.evnerix.platform.workflow.service.utils.FlowVariableTranslate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程引擎。节点的走向：离开一个节点时取从它出发、条件成立的连线，普通节点和分支路由（D）走第一条，
 * 并行路由（H）走所有成立的连线并给每个分支一个新令牌（父令牌.序号）；汇聚路由（E）等到同一次并行的
 * 分支都没有待办节点后用父令牌继续；多实例路由（G）为下一个业务节点的每个办理人各建一个节点实例；
 * 子流程节点（S）等子流程办结后继续；自动节点（D）直接继续；到结束节点（F）流程办结。
 */
@Service("flowEngine")
public class FlowEngineImpl implements FlowEngine {

    /**
     * Supplies flow definitions by code and version, used to build graphs and to look up the
     * module id for stages and delegations.
     */
    @Autowired
    private FlowDefine flowDefine;

    /**
     * Stores flow variables, work team members and flow organizes, and reads the organizes back
     * for unit expressions.
     */
    @Autowired
    private FlowInstManager flowInstManager;

    @Autowired
    private FlowInstanceDao flowInstanceDao;

    @Autowired
    private NodeInstanceDao nodeInstanceDao;

    @Autowired
    private FlowVariableDao flowVariableDao;

    /**
     * Read only for the BJ role type, giving the instance's own work team for a role code.
     */
    @Autowired
    private FlowWorkTeamDao flowWorkTeamDao;

    @Autowired
    private FlowStageDao flowStageDao;

    @Autowired
    private FlowStageDefineDao flowStageDefineDao;

    /**
     * Read only by isRelegated, filtered by grantor and grantee.
     */
    @Autowired
    private RoleRelegateDao roleRelegateDao;

    @Autowired
    private UserUnitDao userUnitDao;

    @Autowired
    private UserRoleDao userRoleDao;

    @Autowired
    private RoleFormulaManager roleFormulaManager;

    /** 一个流程版本的图 */
    private record FlowGraph(FlowInfo flowInfo, Map<String, NodeInfo> nodes, List<JSONObject> lines) {
        /**
         * Returns null for an id not in the graph, and arrive treats a null node as the end of
         * that path.
         */
        NodeInfo node(String nodeId) {
            return nodes.get(nodeId);
        }
    }

    /** 一次流转：dryRun 时只收集到达的节点 */
    private final class Run {
        final FlowInstance inst;
        final FlowGraph graph;
        final FlowVariableTranslate translate;
        final FlowOptParamOptions options;
        final boolean dryRun;
        /**
         * Ids of pending business node instances created by this walk, which submitOpt returns.
         * Auto and sub-flow waiting nodes pass null to createNodeInst and are not listed here.
         */
        final List<String> created = new ArrayList<>();
        /**
         * Filled only in a dry run, in the order nodes are first reached.
         */
        final Set<NodeInfo> reached = new LinkedHashSet<>();

        Run(FlowInstance inst, String runToken, FlowOptParamOptions options, boolean dryRun) {
            this.inst = inst;
            // The graph is rebuilt from the instance's own version, so an instance keeps walking
            // the version it started on even after createInstance has moved on to a newer one.
            this.graph = graph(inst.getFlowCode(), inst.getFlowVersion());
            // The translator sees the variables already stored for this instance plus the caller's
            // variables, and outLines evaluates line conditions against it. In submitOpt the
            // caller's variables are also stored before the Run is built.
            this.translate = new FlowVariableTranslate(inst, runToken,
                flowVariableDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", inst.getFlowInstId())),
                options.getVariables());
            this.options = options;
            this.dryRun = dryRun;
        }
    }

    private FlowGraph graph(String flowCode, int version) {
        FlowInfo flowInfo = flowDefine.getFlowInfo(flowCode, version);
        // A missing flow or flow JSON gives an empty graph with no nodes and no lines, so any walk
        // over it does nothing.
        JSONObject json = flowInfo == null || flowInfo.getFlowJsonDesc() == null ? new JSONObject() : flowInfo.getFlowJsonDesc();
        Map<String, NodeInfo> nodes = new LinkedHashMap<>();
        JSONArray nodeList = json.getJSONArray("nodeList");
        if (nodeList != null) {
            // Nodes are keyed by nodeId in JSON order; when an id repeats, the later node replaces
            // the earlier one.
            nodeList.toJavaList(NodeInfo.class).forEach(node -> nodes.put(node.getNodeId(), node));
        }
        JSONArray lineList = json.getJSONArray("lineList");
        return new FlowGraph(flowInfo, nodes, lineList == null ? List.of() : lineList.toJavaList(JSONObject.class));
    }

    /**
     * Pairs a numeric error code with the localized message for the key.
     */
    private static ObjectException error(int code, String key, Object... args) {
        return new ObjectException(code, I18nSupport.getMessage(key, args));
    }

    @Override
    public FlowInstance getFlowInstById(String flowInstId) {
        return flowInstanceDao.getObjectById(flowInstId);
    }

    @Override
    public NodeInstance getNodeInstById(String nodeInstId) {
        return nodeInstanceDao.getObjectById(nodeInstId);
    }

    private NodeInstance assertNodeInst(String nodeInstId) {
        NodeInstance nodeInst = nodeInstanceDao.getObjectById(nodeInstId);
        if (nodeInst == null) {
            throw error(604, "error.604.node_instance_not_found");
        }
        return nodeInst;
    }

    @Override
    @Transactional
    public FlowInstance createInstance(CreateFlowOptions options) {
        // New instances always use the latest published version; a missing flow or a disabled flow
        // fails with 611.
        FlowInfo flowInfo = flowDefine.getLastVersionFlowInfo(options.getFlowCode());
        if (flowInfo == null) {
            throw error(611, "workflow.611.flow_not_published", options.getFlowCode());
        }
        if (FlowInfo.FLOW_STATE_DISABLED.equals(flowInfo.getFlowState())) {
            throw error(611, "workflow.611.flow_disabled", options.getFlowCode());
        }
        Date now = DatetimeOpt.currentUtilDate();
        FlowInstance inst = new FlowInstance();
        inst.setFlowInstId(UuidOpt.getUuidAsString22());
        inst.setFlowCode(flowInfo.getFlowCode());
        inst.setFlowVersion(flowInfo.getFlowVersion());
        inst.setFlowOptId(options.getFlowOptId());
        inst.setFlowOptTag(options.getFlowOptTag());
        inst.setFlowOptName(options.getFlowOptName());
        inst.setInstState(FlowInstance.STATE_NORMAL);
        inst.setUserCode(options.fetchUserCode());
        inst.setUnitCode(options.getUnitCode());
        // A blank top unit in the options falls back to the flow's own top unit.
        inst.setTopUnit(StringUtils.defaultIfBlank(options.getTopUnit(), flowInfo.getTopUnit()));
        inst.setApplicationId(flowInfo.getApplicationId());
        inst.setParentFlowInstId(options.getParentFlowInstId());
        inst.setParentNodeInstId(options.getParentNodeInstId());
        inst.setCreateTime(now);
        inst.setLastUpdateTime(now);
        // The instance row is written before any variables, work team members or node instances
        // that carry its id. finishInstance later updates this same row.
        flowInstanceDao.saveNewObject(inst);
        if (options.getGlobalVariables() != null) {
            // Global variables are saved first, then the options variables in saveOptions, both
            // through saveFlowVariable.
            options.getGlobalVariables().forEach((name, value) -> flowInstManager.saveFlowVariable(inst.getFlowInstId(), name, value));
        }
        saveOptions(inst.getFlowInstId(), options);

        // The walk starts at the first type A node in graph order, with no previous node, so the
        // first units come from the instance. A graph with no A node leaves the instance with no
        // node instances.
        Run run = new Run(inst, FlowInstManagerImpl.FLOW_RUN_TOKEN, options, false);
        run.graph.nodes().values().stream().filter(node -> "A".equals(node.getNodeType())).findFirst()
            .ifPresent(start -> leave(run, start, null, FlowInstManagerImpl.FLOW_RUN_TOKEN));
        return inst;
    }

    /** 操作参数中的流程变量、办件角色成员和流程机构 */
    private void saveOptions(String flowInstId, FlowOptParamOptions options) {
        if (options.getVariables() != null) {
            options.getVariables().forEach((name, value) -> flowInstManager.saveFlowVariable(flowInstId, name, value));
        }
        if (options.getFlowRoleUsers() != null) {
            options.getFlowRoleUsers().forEach((role, users) ->
                flowInstManager.assignFlowWorkTeam(flowInstId, role, FlowInstManagerImpl.FLOW_RUN_TOKEN, users));
        }
        if (options.getFlowOrganizes() != null) {
            options.getFlowOrganizes().forEach((role, units) -> flowInstManager.assignFlowOrganize(flowInstId, role, units));
        }
    }

    /** 条件为空或成立的连线；普通节点和分支路由只取第一条 */
    private List<JSONObject> outLines(Run run, NodeInfo from) {
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : run.graph.lines()) {
            if (!from.getNodeId().equals(line.getString("from"))) {
                continue;
            }
            JSONObject attrs = line.getJSONObject("lineAttrs");
            String condition = attrs == null ? null : attrs.getString("condition");
            if (StringUtils.isBlank(condition)
                || BooleanBaseOpt.castObjectToBoolean(VariableFormula.calculate(condition, run.translate), false)) {
                lines.add(line);
                if (!("R".equals(from.getNodeType()) && "H".equals(from.getRouterType()))) {
                    break;
                }
            }
        }
        return lines;
    }

    private void leave(Run run, NodeInfo from, NodeInstance prev, String token) {
        List<JSONObject> lines = outLines(run, from);
        boolean parallel = "R".equals(from.getNodeType()) && "H".equals(from.getRouterType());
        for (int i = 0; i < lines.size(); i++) {
            // In a parallel split, token "T" with three matching lines gives "T.1", "T.2" and
            // "T.3", numbered by position among the matching lines only. A line whose target id is
            // unknown reaches a null node and is ignored.
            arrive(run, run.graph.node(lines.get(i).getString("to")), prev, parallel ? token + "." + (i + 1) : token);
        }
    }

    private void arrive(Run run, NodeInfo node, NodeInstance prev, String token) {
        if (node == null) {
            return;
        }
        // A dry run records the first non-router node on each path and stops there. Routers are
        // still passed through, so nodes beyond a split or join are reported.
        if (run.dryRun && !"R".equals(node.getNodeType())) {
            run.reached.add(node);
            return;
        }
        switch (node.getNodeType()) {
            // With no user given, createNodeInst picks the operator from the role, and the new id
            // is recorded for the caller.
            case "C" -> createNodeInst(run.inst, node, prev, token, null, run.created);
            case "F" -> finishInstance(run.inst);
            // The auto node is created for the acting user and closed at once. The walk then
            // continues from it with the same token, so the next nodes take it as their previous
            // node and unit.
            case "D" -> {
                NodeInstance auto = createNodeInst(run.inst, node, prev, token, run.options.fetchUserCode(), null);
                closeNodeInst(auto, NodeInstance.STATE_COMPLETE, run.options.fetchUserCode());
                leave(run, node, auto, token);
            }
            case "S" -> {
                // The waiting state is saved before the child is created. If the child runs
                // straight through to its end node, finishInstance finds this node waiting and
                // resumes the parent from here.
                NodeInstance wait = createNodeInst(run.inst, node, prev, token, run.options.fetchUserCode(), null);
                wait.setNodeState(NodeInstance.STATE_WAITING);
                nodeInstanceDao.updateObject(wait);
                CreateFlowOptions sub = CreateFlowOptions.create().flow(node.getSubFlowCode());
                sub.user(run.options.fetchUserCode()).unit(wait.getUnitCode()).tenant(run.inst.getTopUnit());
                sub.setParentFlowInstId(run.inst.getFlowInstId());
                sub.setParentNodeInstId(wait.getNodeInstId());
                // Runs in the same transaction, and fails with 611 if the sub-flow is not
                // published or is disabled.
                createInstance(sub);
            }
            case "R" -> arriveRouter(run, node, prev, token);
            // Other node types, including a start node reached again, are passed straight through.
            default -> leave(run, node, prev, token);
        }
    }

    private void arriveRouter(Run run, NodeInfo router, NodeInstance prev, String token) {
        // Multi-instance: for the first matching line, one instance is created per operator of the
        // target node, each with its own branch token. Example: operators u1, u2 and u3 under
        // token "T" give "T.1", "T.2" and "T.3". No operators means no instances and the walk
        // stops.
        if ("G".equals(router.getRouterType())) {
            for (JSONObject line : outLines(run, router)) {
                NodeInfo next = run.graph.node(line.getString("to"));
                if (run.dryRun) {
                    run.reached.add(next);
                    continue;
                }
                int i = 0;
                for (String user : resolveOperators(run.inst, next, resolveUnit(run.inst, next, prev))) {
                    createNodeInst(run.inst, next, prev, token + "." + (++i), user, run.created);
                }
            }
            return;
        }
        // Join: only dotted tokens are joined, and an undotted token passes through unchanged.
        // Token "T.2" has parent "T", and "T.1.3" has parent "T.1".
        if ("E".equals(router.getRouterType()) && token.contains(".")) {
            String parent = token.substring(0, token.lastIndexOf('.'));
            // Waits while any instance of this flow in the same split (token starts with the
            // parent and ".") is still active or waiting. The submitting node is already closed by
            // then, so the last branch to arrive continues with the parent token. A dry run skips
            // this check.
            if (!run.dryRun && nodeInstanceDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", run.inst.getFlowInstId()))
                .stream().anyMatch(n -> n.getRunToken().startsWith(parent + ".") && (NodeInstance.STATE_ACTIVE.equals(n.getNodeState())
                    || NodeInstance.STATE_WAITING.equals(n.getNodeState())))) {
                return;
            }
            token = parent;
        }
        leave(run, router, prev, token);
    }

    /**
     * Marks the instance complete. Node instances still pending elsewhere in the instance are not
     * touched here.
     */
    private void finishInstance(FlowInstance inst) {
        inst.setInstState(FlowInstance.STATE_COMPLETE);
        inst.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        flowInstanceDao.updateObject(inst);
        // 子流程办结后父流程从子流程节点继续
        if (StringUtils.isNotBlank(inst.getParentNodeInstId())) {
            NodeInstance parentNode = nodeInstanceDao.getObjectById(inst.getParentNodeInstId());
            FlowInstance parent = parentNode == null ? null : flowInstanceDao.getObjectById(parentNode.getFlowInstId());
            // The parent resumes only if its sub-flow node is still waiting, so a parent node that
            // has been reset or closed meanwhile is not continued. The resumed walk acts as the
            // child's creator, and the ids it creates are not returned to anyone.
            if (parent != null && NodeInstance.STATE_WAITING.equals(parentNode.getNodeState())) {
                closeNodeInst(parentNode, NodeInstance.STATE_COMPLETE, inst.getUserCode());
                Run run = new Run(parent, parentNode.getRunToken(), FlowOptParamOptions.create().user(inst.getUserCode()), false);
                leave(run, run.graph.node(parentNode.getNodeId()), parentNode, parentNode.getRunToken());
            }
        }
    }

    /** 新的待办节点实例：只有一个办理人时直接指定，否则由角色决定谁能办理 */
    private NodeInstance createNodeInst(FlowInstance inst, NodeInfo node, NodeInstance prev, String token, String userCode,
                                        List<String> created) {
        Date now = DatetimeOpt.currentUtilDate();
        NodeInstance nodeInst = new NodeInstance();
        nodeInst.setNodeInstId(UuidOpt.getUuidAsString22());
        nodeInst.setFlowInstId(inst.getFlowInstId());
        nodeInst.setNodeId(node.getNodeId());
        nodeInst.setNodeCode(node.getNodeCode());
        nodeInst.setNodeName(node.getNodeName());
        nodeInst.setNodeState(NodeInstance.STATE_ACTIVE);
        nodeInst.setInstType("N");
        nodeInst.setRunToken(token);
        nodeInst.setPrevNodeInstId(prev == null ? null : prev.getNodeInstId());
        nodeInst.setUnitCode(resolveUnit(inst, node, prev));
        nodeInst.setRoleType(node.getRoleType());
        nodeInst.setRoleCode(node.getRoleCode());
        nodeInst.setStageCode(node.getStageCode());
        nodeInst.setCreateTime(now);
        if (userCode == null) {
            Set<String> users = resolveOperators(inst, node, nodeInst.getUnitCode());
            userCode = users.size() == 1 ? users.iterator().next() : null;
        }
        nodeInst.setUserCode(userCode);
        nodeInstanceDao.saveNewObject(nodeInst);
        // A null list is passed for auto, sub-flow waiting and hand-built nodes, so only business
        // nodes created by a walk are reported.
        if (created != null) {
            created.add(nodeInst.getNodeInstId());
        }
        // The stage is entered on each node creation, but enterStage writes a row only for the
        // first node in that stage.
        enterStage(inst, node.getStageCode());
        return nodeInst;
    }

    private void enterStage(FlowInstance inst, String stageCode) {
        // One stage row per instance and stage code. An existing row is kept, so the begin time
        // stays at the first entry into the stage.
        if (StringUtils.isBlank(stageCode) || flowStageDao.getObjectById(
            JSONObject.of("flowInstId", inst.getFlowInstId(), "stageCode", stageCode)) != null) {
            return;
        }
        FlowStage stage = new FlowStage();
        stage.setFlowInstId(inst.getFlowInstId());
        stage.setStageCode(stageCode);
        FlowInfo flowInfo = flowDefine.getFlowInfo(inst.getFlowCode(), inst.getFlowVersion());
        stage.setModuleId(flowInfo == null ? null : flowInfo.getModuleId());
        stage.setBeginTime(DatetimeOpt.currentUtilDate());
        stage.setLastUpdateTime(stage.getBeginTime());
        // 阶段定义的时限（如 2D4H）定出期限，预警参数是期限前多久预警
        FlowStageDefine define = stage.getModuleId() == null ? null : flowStageDefineDao.getObjectById(
            JSONObject.of("moduleId", stage.getModuleId(), "stageCode", stageCode));
        if (define != null && StringUtils.isNotBlank(define.getTimeLimit())) {
            // Example: a limit of two days and four hours gives (2*24+4)*60 = 3120 minutes after
            // the begin time. A warning of one day then puts the warning time 1440 minutes before
            // that deadline.
            stage.setDeadlineTime(DatetimeOpt.addMinutes(stage.getBeginTime(), spanMinutes(define.getTimeLimit())));
            stage.setWarningTime(StringUtils.isBlank(define.getWarningParam()) ? null
                : DatetimeOpt.addMinutes(stage.getDeadlineTime(), -spanMinutes(define.getWarningParam())));
            // The timer status is set only when a time limit exists; otherwise the stage has no
            // deadline or warning time.
            stage.setTimerStatus("T");
        }
        flowStageDao.saveNewObject(stage);
    }

    private static int spanMinutes(String span) {
        DateTimeSpan timeSpan = new DateTimeSpan(span);
        // Only days, hours and minutes are counted, in int minutes.
        return (timeSpan.getDays() * 24 + timeSpan.getHours()) * 60 + timeSpan.getMinutes();
    }

    /** 办理机构：unitExp 见流程图说明中的 insideUnitExps，也可以是流程机构角色；默认为上一节点的机构 */
    private String resolveUnit(FlowInstance inst, NodeInfo node, NodeInstance prev) {
        // The unit of the previous node, or the instance's unit when there is no previous node or
        // it has no unit. A blank expression behaves as L.
        String last = prev == null || prev.getUnitCode() == null ? inst.getUnitCode() : prev.getUnitCode();
        String exp = StringUtils.defaultIfBlank(node.getUnitExp(), "L");
        switch (exp) {
            case "F":
                return inst.getUnitCode();
            case "L":
                return last;
            case "P": {
                // Parent of the previous unit, looked up within the top unit; an unknown unit
                // gives null.
                UnitInfo unit = last == null ? null : CodeRepositoryUtil.getUnitInfoByCode(inst.getTopUnit(), last);
                return unit == null ? null : unit.getParentUnit();
            }
            case "C":
                // The creator's unit entries within the top unit, with relation type T entries
                // sorted ahead. It falls back to the instance's unit when the creator has none.
                return CodeRepositoryUtil.listUserUnits(inst.getTopUnit(), inst.getUserCode()).stream()
                    .sorted((a, b) -> "T".equals(a.getRelType()) ? -1 : "T".equals(b.getRelType()) ? 1 : 0)
                    .map(UserUnit::getUnitCode).findFirst().orElse(inst.getUnitCode());
            case "T":
                return inst.getTopUnit();
            default: {
                // Any other expression is read as a flow organize role. The first assigned unit
                // wins, and an empty assignment falls back to the previous unit.
                List<String> units = flowInstManager.viewFlowOrganize(inst.getFlowInstId()).get(exp);
                return units == null || units.isEmpty() ? last : units.get(0);
            }
        }
    }

    /** 节点的办理人：按角色类型和代码；没有角色时为流程的创建人 */
    private Set<String> resolveOperators(FlowInstance inst, NodeInfo node, String unitCode) {
        // Insertion order is kept and duplicate user codes collapse.
        Set<String> users = new LinkedHashSet<>();
        String roleCode = node.getRoleCode();
        switch (StringUtils.defaultString(node.getRoleType())) {
            // A node without a role type is handled by the instance's creator.
            case "" -> users.add(inst.getUserCode());
            case "BJ" -> flowWorkTeamDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", inst.getFlowInstId(),
                "roleCode", roleCode)).forEach(member -> users.add(member.getUserCode()));
            // Unit members whose rank equals the role code; GW below matches the station instead.
            case "XZ" -> userUnitDao.listUnitUsersByUnitCode(unitCode).stream().filter(u -> roleCode.equals(u.getUserRank()))
                .forEach(u -> users.add(u.getUserCode()));
            case "GW" -> userUnitDao.listUnitUsersByUnitCode(unitCode).stream().filter(u -> roleCode.equals(u.getUserStation()))
                .forEach(u -> users.add(u.getUserCode()));
            // Holders of a system role, kept only if they belong to the instance's top unit.
            case "RO" -> userRoleDao.listRoleUsers(roleCode).stream()
                .filter(r -> userUnitDao.isInTenant(inst.getTopUnit(), r.getUserCode())).forEach(r -> users.add(r.getUserCode()));
            // Formula results are evaluated for the creator and the given unit, and each is read
            // as a JSON object for its userCode.
            case "EN" -> roleFormulaManager.viewFormulaUsers(roleCode, inst.getUserCode(), unitCode)
                .forEach(u -> users.add(JSONObject.from(u).getString("userCode")));
            case "SF" -> roleFormulaManager.viewRoleFormulaUsers(roleCode, inst.getUserCode(), unitCode)
                .forEach(u -> users.add(JSONObject.from(u).getString("userCode")));
            // An unknown role type yields no operators.
            default -> { }
        }
        return users;
    }

    /** 能办理节点的人：指定了办理人时就是他，否则由节点的角色决定 */
    public Set<String> listNodeOperators(FlowInstance inst, NodeInstance nodeInst) {
        // A fixed user, whether set at creation or by lockNodeTask, overrides the role. Otherwise
        // operators are resolved at call time from the node's stored role and unit, so role
        // membership changes made after creation count.
        if (nodeInst.getUserCode() != null) {
            return Set.of(nodeInst.getUserCode());
        }
        NodeInfo node = new NodeInfo();
        node.setRoleType(nodeInst.getRoleType());
        node.setRoleCode(nodeInst.getRoleCode());
        return resolveOperators(inst, node, nodeInst.getUnitCode());
    }

    private boolean canAct(FlowInstance inst, NodeInstance nodeInst, String userCode) {
        // A null user can never act.
        return userCode != null && listNodeOperators(inst, nodeInst).contains(userCode);
    }

    /**
     * 委托人把节点委托给了被委托人：委托有效（状态 T，在委托时间和失效时间之间），且应用、模块、机构和角色
     * （角色类型为 OP 时委托整个模块）没有限定或与节点相同
     */
    public boolean isRelegated(String grantor, String grantee, FlowInstance inst, NodeInstance nodeInst) {
        Date now = DatetimeOpt.currentUtilDate();
        FlowInfo flowInfo = flowDefine.getFlowInfo(inst.getFlowCode(), inst.getFlowVersion());
        String moduleId = flowInfo == null ? null : flowInfo.getModuleId();
        // A delegation matches only when it has status T and has started (start inclusive) but not
        // expired (expiry exclusive). Each of application, module and unit must be blank or equal
        // the node's value. By && precedence, the role test passes when it is blank, OP, or both
        // the role type and the role code equal the node's.
        return roleRelegateDao.listObjectsByProperties(CollectionsOpt.createHashMap("grantor", grantor, "grantee", grantee))
            .stream().anyMatch(r -> "T".equals(r.getRelegateStatus())
                && (r.getRelegateTime() == null || !r.getRelegateTime().after(now))
                && (r.getExpireTime() == null || r.getExpireTime().after(now))
                && (StringUtils.isBlank(r.getApplicationId()) || r.getApplicationId().equals(inst.getApplicationId()))
                && (StringUtils.isBlank(r.getModuleId()) || r.getModuleId().equals(moduleId))
                && (StringUtils.isBlank(r.getUnitCode()) || r.getUnitCode().equals(nodeInst.getUnitCode()))
                && (StringUtils.isBlank(r.getRoleType()) || "OP".equals(r.getRoleType())
                    || r.getRoleType().equals(nodeInst.getRoleType()) && StringUtils.equals(r.getRoleCode(), nodeInst.getRoleCode())));
    }

    /** 代委托人办理：委托人能办理该节点，且委托给了办理人 */
    private boolean actsForGrantor(FlowInstance inst, NodeInstance nodeInst, String grantor, String userCode) {
        // The grantor must be able to handle the node and must have delegated it to this user; a
        // blank grantor never applies.
        return StringUtils.isNotBlank(grantor) && canAct(inst, nodeInst, grantor) && isRelegated(grantor, userCode, inst, nodeInst);
    }

    private NodeInstance assertActiveNode(String nodeInstId) {
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        // Anything not active, such as waiting, complete, back or disabled, fails with 611.
        if (!NodeInstance.STATE_ACTIVE.equals(nodeInst.getNodeState())) {
            throw error(611, "workflow.611.node_not_active", nodeInstId);
        }
        return nodeInst;
    }

    @Override
    @Transactional
    public List<String> submitOpt(SubmitOptOptions options) {
        NodeInstance nodeInst = assertActiveNode(options.getNodeInstId());
        FlowInstance inst = flowInstanceDao.getObjectById(nodeInst.getFlowInstId());
        String userCode = options.fetchUserCode();
        // The user may act directly or on behalf of the grantor named in the options; otherwise
        // the call fails with 403.
        if (!canAct(inst, nodeInst, userCode) && !actsForGrantor(inst, nodeInst, options.getGrantor(), userCode)) {
            throw error(403, "workflow.403.not_node_operator", userCode, nodeInst.getNodeInstId());
        }
        // Options are stored before the walk, so variables and role assignments given here take
        // part in line conditions and operator resolution.
        saveOptions(inst.getFlowInstId(), options);
        nodeInst.setNodeOptTag(options.getNodeOptTag());
        nodeInst.setNodeOptDesc(options.getNodeOptDesc());
        nodeInst.setGrantor(options.getGrantor());
        // Closed before the walk, so a join reached from here no longer counts this node as
        // pending.
        closeNodeInst(nodeInst, NodeInstance.STATE_COMPLETE, userCode);
        // Isolated nodes end on completion without moving the flow.
        if ("I".equals(nodeInst.getInstType())) {
            return List.of();
        }
        if ("P".equals(nodeInst.getInstType())) {
            // 前置节点办完，等待它的节点重新成为待办
            NodeInstance waiting = nodeInstanceDao.getObjectById(nodeInst.getPrevNodeInstId());
            waiting.setNodeState(NodeInstance.STATE_ACTIVE);
            nodeInstanceDao.updateObject(waiting);
            return List.of(waiting.getNodeInstId());
        }
        Run run = new Run(inst, nodeInst.getRunToken(), options, false);
        // Walks on from this node's graph node with its own token and returns the business nodes
        // created.
        leave(run, run.graph.node(nodeInst.getNodeId()), nodeInst, nodeInst.getRunToken());
        return run.created;
    }

    @Override
    public Set<NodeInfo> viewNextNode(SubmitOptOptions options) {
        // Works for a node in any state and checks no operator. The caller's variables steer the
        // conditions but are not stored.
        NodeInstance nodeInst = assertNodeInst(options.getNodeInstId());
        Run run = new Run(flowInstanceDao.getObjectById(nodeInst.getFlowInstId()), nodeInst.getRunToken(), options, true);
        leave(run, run.graph.node(nodeInst.getNodeId()), nodeInst, nodeInst.getRunToken());
        return run.reached;
    }

    @Override
    public Set<String> viewNextNodeOperator(String nextNodeId, SubmitOptOptions options) {
        NodeInstance nodeInst = assertNodeInst(options.getNodeInstId());
        FlowInstance inst = flowInstanceDao.getObjectById(nodeInst.getFlowInstId());
        // Any node id in the graph is accepted, whether or not it is reachable from this node, and
        // an unknown id fails with 611.
        NodeInfo next = graph(inst.getFlowCode(), inst.getFlowVersion()).node(nextNodeId);
        if (next == null) {
            throw error(611, "workflow.611.node_not_found_in_flow", nextNodeId);
        }
        // The unit is resolved as if the given node instance were the previous node.
        return resolveOperators(inst, next, resolveUnit(inst, next, nodeInst));
    }

    /** 把已办节点重新建为待办，办理人为原来办理它的人 */
    private NodeInstance recreate(NodeInstance done, String userCode) {
        // The JSON round trip copies every field, including token, unit, role, type and previous
        // node id, before the handling fields are reset. No stage entry or operator resolution
        // happens, unlike createNodeInst.
        NodeInstance copy = JSONObject.from(done).to(NodeInstance.class);
        copy.setNodeInstId(UuidOpt.getUuidAsString22());
        copy.setNodeState(NodeInstance.STATE_ACTIVE);
        copy.setUserCode(userCode);
        copy.setNodeOptTag(null);
        copy.setNodeOptDesc(null);
        copy.setLastUpdator(null);
        copy.setLastUpdateTime(null);
        copy.setCreateTime(DatetimeOpt.currentUtilDate());
        nodeInstanceDao.saveNewObject(copy);
        return copy;
    }

    /**
     * Used for complete, back and disabled states alike; the acting user is stored as the last
     * updator.
     */
    private void closeNodeInst(NodeInstance nodeInst, String state, String userCode) {
        nodeInst.setNodeState(state);
        nodeInst.setLastUpdator(userCode);
        nodeInst.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        nodeInstanceDao.updateObject(nodeInst);
    }

    @Override
    @Transactional
    public String rollBackNode(String nodeInstId, UserInfo mgrUser) {
        // Only an active node can be rolled back, and only onto a completed previous node that has
        // a node code.
        NodeInstance nodeInst = assertActiveNode(nodeInstId);
        NodeInstance prev = nodeInst.getPrevNodeInstId() == null ? null : nodeInstanceDao.getObjectById(nodeInst.getPrevNodeInstId());
        if (prev == null || !NodeInstance.STATE_COMPLETE.equals(prev.getNodeState()) || prev.getNodeCode() == null) {
            throw error(611, "workflow.611.node_cannot_rollback", nodeInstId);
        }
        closeNodeInst(nodeInst, NodeInstance.STATE_BACK, mgrUser == null ? null : mgrUser.getUserCode());
        // Example: A completed by u1 leads to B; rolling back B marks it back and issues a fresh
        // active copy of A to u1. The copy keeps A's previous node, so rolling back again goes one
        // step further.
        return recreate(prev, StringUtils.defaultIfBlank(prev.getLastUpdator(), prev.getUserCode())).getNodeInstId();
    }

    private List<NodeInstance> successors(NodeInstance nodeInst) {
        return nodeInstanceDao.listObjectsByProperties(CollectionsOpt.createHashMap("prevNodeInstId", nodeInst.getNodeInstId()));
    }

    @Override
    public boolean nodeCanBeReclaim(String nodeInstId) {
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        List<NodeInstance> next = successors(nodeInst);
        return NodeInstance.STATE_COMPLETE.equals(nodeInst.getNodeState()) && !next.isEmpty()
            && next.stream().allMatch(n -> NodeInstance.STATE_ACTIVE.equals(n.getNodeState()) && n.getLastUpdator() == null);
    }

    @Override
    @Transactional
    public NodeInstance reclaimNode(String nodeInstId, String userCode) {
        if (!nodeCanBeReclaim(nodeInstId)) {
            throw error(611, "workflow.611.node_cannot_reclaim", nodeInstId);
        }
        NodeInstance nodeInst = nodeInstanceDao.getObjectById(nodeInstId);
        // Every successor is marked back, and the node is reissued to the caller rather than to
        // whoever first handled it.
        successors(nodeInst).forEach(n -> closeNodeInst(n, NodeInstance.STATE_BACK, userCode));
        return recreate(nodeInst, userCode);
    }

    private NodeInfo businessNode(FlowInstance inst, String nodeCode) {
        // The first business node with this code in graph order; no match fails with 611.
        return graph(inst.getFlowCode(), inst.getFlowVersion()).nodes().values().stream()
            .filter(n -> "C".equals(n.getNodeType()) && nodeCode.equals(n.getNodeCode())).findFirst()
            .orElseThrow(() -> error(611, "workflow.611.node_not_found_in_flow", nodeCode));
    }

    private FlowInstance assertFlowInst(String flowInstId) {
        FlowInstance inst = flowInstanceDao.getObjectById(flowInstId);
        if (inst == null) {
            throw error(604, "error.604.flow_instance_not_found");
        }
        return inst;
    }

    @Override
    public Map<String, String> listFlowNodeForCreate(String flowInstId) {
        FlowInstance inst = assertFlowInst(flowInstId);
        Map<String, String> nodes = new LinkedHashMap<>();
        // Maps node code to name for business nodes with a code. A repeated code keeps its first
        // position but takes the later node's name.
        graph(inst.getFlowCode(), inst.getFlowVersion()).nodes().values().stream()
            .filter(n -> "C".equals(n.getNodeType()) && StringUtils.isNotBlank(n.getNodeCode()))
            .forEach(n -> nodes.put(n.getNodeCode(), n.getNodeName()));
        return nodes;
    }

    /** 手工建的节点：办理人和机构由调用方指定 */
    private NodeInstance createByHand(String flowInstId, String prevNodeInstId, String nodeCode, String createUser,
                                      String userCode, String unitCode, String instType, String token) {
        FlowInstance inst = assertFlowInst(flowInstId);
        NodeInstance prev = prevNodeInstId == null ? null : nodeInstanceDao.getObjectById(prevNodeInstId);
        NodeInstance nodeInst = createNodeInst(inst, businessNode(inst, nodeCode), prev,
            token != null ? token : prev == null ? FlowInstManagerImpl.FLOW_RUN_TOKEN : prev.getRunToken(), userCode, null);
        nodeInst.setInstType(instType);
        nodeInst.setNodeParam(StringUtils.isBlank(createUser) ? null : "createUser:" + createUser);
        if (StringUtils.isNotBlank(unitCode)) {
            nodeInst.setUnitCode(unitCode);
        }
        nodeInstanceDao.updateObject(nodeInst);
        return nodeInst;
    }

    @Override
    @Transactional
    public NodeInstance createIsolatedNodeInst(String flowInstId, String curNodeInstId, String nodeCode, String createUser,
                                               String userCode, String unitCode) {
        // Type I, so submitting it closes the node without moving the flow.
        return createByHand(flowInstId, curNodeInstId, nodeCode, createUser, userCode, unitCode, "I", null);
    }

    @Override
    @Transactional
    public NodeInstance duplicateMultiNodeInst(String flowInstId, String nodeCode, String createUser, String userCode,
                                               String unitCode) {
        // Uses the first active instance of this node code as the sample and gives the copy the
        // same previous node.
        NodeInstance sample = listNodeInstanceByNodeCode(flowInstId, nodeCode).stream()
            .filter(n -> NodeInstance.STATE_ACTIVE.equals(n.getNodeState())).findFirst()
            .orElseThrow(() -> error(611, "workflow.611.node_not_found_in_flow", nodeCode));
        // Example: sample token "T.2" gives "T." followed by a new uuid, a sibling in the same
        // split, so a join also waits for it. An undotted token is reused as is.
        String token = sample.getRunToken().contains(".")
            ? sample.getRunToken().substring(0, sample.getRunToken().lastIndexOf('.')) + "." + UuidOpt.getUuidAsString22()
            : sample.getRunToken();
        return createByHand(flowInstId, sample.getPrevNodeInstId(), nodeCode, createUser, userCode, unitCode, "N", token);
    }

    @Override
    @Transactional
    public NodeInstance createPrepNodeInst(String flowInstId, String curNodeInstId, String nodeCode, String createUser,
                                           String userCode, String unitCode) {
        NodeInstance current = assertActiveNode(curNodeInstId);
        // The current node waits, so it cannot be submitted, until submitOpt completes the new P
        // node and reactivates it.
        current.setNodeState(NodeInstance.STATE_WAITING);
        nodeInstanceDao.updateObject(current);
        return createByHand(flowInstId, curNodeInstId, nodeCode, createUser, userCode, unitCode, "P", null);
    }

    @Override
    public void updateNodeInstanceParam(String nodeInstId, String nodeParam) {
        // Replaces the whole parameter, including any creator note set by createByHand.
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        nodeInst.setNodeParam(nodeParam);
        nodeInstanceDao.updateObject(nodeInst);
    }

    @Override
    public void lockNodeTask(String nodeInstId, String userCode) {
        // Any state is accepted. Setting null returns the node to role-based operators in
        // listNodeOperators.
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        nodeInst.setUserCode(userCode);
        nodeInstanceDao.updateObject(nodeInst);
    }

    @Override
    public void updateFlowInstParentNode(String flowInstId, String parentFlowInstId, String parentNodeInstId) {
        // finishInstance reads the parent node id set here to decide which waiting node to resume.
        FlowInstance inst = assertFlowInst(flowInstId);
        inst.setParentFlowInstId(parentFlowInstId);
        inst.setParentNodeInstId(parentNodeInstId);
        flowInstanceDao.updateObject(inst);
    }

    /** 停用同一次并行（同一父令牌）中其他分支的待办节点 */
    @Override
    @Transactional
    public void disableOtherBranchNodes(String nodeInstId, String optUserCode) {
        // Example: token "T.2" gives prefix "T.", which disables active "T.1" and "T.3.1" but not
        // "T.2" or "T.2.1". Waiting nodes are left as they are, and an undotted token does
        // nothing. Disabled nodes no longer hold back a join.
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        String token = nodeInst.getRunToken();
        if (!token.contains(".")) {
            return;
        }
        String parent = token.substring(0, token.lastIndexOf('.')) + ".";
        nodeInstanceDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", nodeInst.getFlowInstId())).stream()
            .filter(n -> NodeInstance.STATE_ACTIVE.equals(n.getNodeState()) && n.getRunToken().startsWith(parent)
                && !(n.getRunToken().equals(token) || n.getRunToken().startsWith(token + ".")))
            .forEach(n -> closeNodeInst(n, NodeInstance.STATE_DISABLED, optUserCode));
    }

    /** 重新激活节点；closeNodeType 为 A 时关闭实例中其他的待办节点 */
    @Override
    @Transactional
    public void resetFlowToThisNode(String nodeInstId, String closeNodeType, UserInfo mgrUser) {
        // The node is reactivated whatever its state. With A, every active node in the instance is
        // first marked back; the target is saved after that, so it ends active.
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        String userCode = mgrUser == null ? null : mgrUser.getUserCode();
        if ("A".equals(closeNodeType)) {
            nodeInstanceDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", nodeInst.getFlowInstId(),
                "nodeState", NodeInstance.STATE_ACTIVE)).forEach(n -> closeNodeInst(n, NodeInstance.STATE_BACK, userCode));
        }
        nodeInst.setNodeState(NodeInstance.STATE_ACTIVE);
        nodeInstanceDao.updateObject(nodeInst);
        FlowInstance inst = flowInstanceDao.getObjectById(nodeInst.getFlowInstId());
        // The instance is set back to normal even if it had completed.
        inst.setInstState(FlowInstance.STATE_NORMAL);
        inst.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        flowInstanceDao.updateObject(inst);
    }

    @Override
    public List<NodeInstance> listNodeInstanceByNodeCode(String flowInstId, String nodeCode) {
        // Returns nodes of every state.
        return nodeInstanceDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", flowInstId, "nodeCode", nodeCode));
    }

    @Override
    public FlowStage getFlowStageByNodeInstId(String nodeInstId) {
        // Null when the node has no stage code or the stage row does not exist.
        NodeInstance nodeInst = assertNodeInst(nodeInstId);
        return nodeInst.getStageCode() == null ? null
            : flowStageDao.getObjectById(JSONObject.of("flowInstId", nodeInst.getFlowInstId(), "stageCode", nodeInst.getStageCode()));
    }
}
