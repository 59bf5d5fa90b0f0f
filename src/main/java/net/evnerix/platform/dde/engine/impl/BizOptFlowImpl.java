/*
 * Runs a business flow described as JSON nodes and edges. run builds fresh OptNode objects for
 * each call and counts each node's incoming edges into its indegree. walk then takes ready nodes,
 * runs each one through the operation registered for its type, and stores results in the shared
 * BizModel keyed by node id. reachNode passes control along out-edges and decides whether a
 * successor runs or is skipped. A cycle node is handled by runCycle, which resets indegrees inside
 * the loop body and calls walk again for each row.
 */
package net.evnerix.platform.dde.engine.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.compiler.VariableFormula;

import jakarta.annotation.PostConstruct;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.engine.BizOptFlow;
import net.evnerix.platform.dde.engine.IOptApiInfo;
import net.evnerix.platform.dde.engine.bizopt.data.EsWriteOperation;
import net.evnerix.platform.dde.engine.bizopt.data.QuerySqlOperation;
import net.evnerix.platform.dde.engine.bizopt.data.RunSqlOperation;
import net.evnerix.platform.dde.engine.bizopt.data.WriteSqlOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.CheckRuleOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.DefineDataOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.DesensitizeOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.FilterDataOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.HtmlParseOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.IntersectSetOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.RunScriptOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.SortAsTreeOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.SortDataOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.ToTreeOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.UnionSetOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.DataOptResult;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.po.CallApiLog;
import net.evnerix.platform.dde.po.CallApiLogDetail;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.transaction.AbstractSourceConnectThreadHolder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 业务流程执行引擎。流程定义为 {nodes:[{id,type,name,callParams,...}], edges:[{sourceNodeId,targetNodeId,expression}]}：
 * 从 start 节点出发按拓扑顺序运行节点（入度减到 0 时运行），branch 节点只走第一条 expression 为真的边，
 * 未走到的路径上的节点被跳过；运行到 results 节点时返回它的 data 参数，没有 results 节点时返回所有节点的数据。
 * 调试运行（debugId 或 breakStepNo）在目标节点运行之后暂停，返回当前节点和全部数据。
 */
@Service
public class BizOptFlowImpl implements BizOptFlow {

    /**
     * Shared by every run and looked up in runNode; a concurrent map lets registerOperation add
     * types while flows are running.
     */
    private final Map<String, BizOperation> allOperations = new ConcurrentHashMap<>();

    @Autowired
    private DefineDataOperation defineDataOperation;

    @Autowired
    private HtmlParseOperation htmlParseOperation;

    @Autowired
    private QuerySqlOperation querySqlOperation;

    @Autowired
    private RunSqlOperation runSqlOperation;

    @Autowired
    private WriteSqlOperation writeSqlOperation;

    @Autowired
    private EsWriteOperation esWriteOperation;

    @Autowired
    private CheckRuleOperation checkRuleOperation;

    /**
     * Called once after injection. A node type not registered here or through registerOperation
     * makes runNode throw error 611.
     */
    @PostConstruct
    public void registerLogicOperations() {
        registerOperation("define", defineDataOperation);
        registerOperation("htmlParse", htmlParseOperation);
        registerOperation("filter", new FilterDataOperation());
        registerOperation("sort", new SortDataOperation());
        registerOperation("sortAsTree", new SortAsTreeOperation());
        registerOperation("toTree", new ToTreeOperation());
        registerOperation("union", new UnionSetOperation());
        registerOperation("intersect", new IntersectSetOperation());
        registerOperation("desensitize", new DesensitizeOperation());
        registerOperation("sqlS", querySqlOperation);
        registerOperation("sqlE", runSqlOperation);
        registerOperation("sqlW", writeSqlOperation);
        registerOperation("esW", esWriteOperation);
        registerOperation("check", checkRuleOperation);
        registerOperation("js", new RunScriptOperation());
    }

    @Override
    public void registerOperation(String type, BizOperation operation) {
        // A second registration for the same type replaces the first.
        allOperations.put(type, operation);
    }

    @Override
    public DataOptResult run(IOptApiInfo optApiInfo, DataOptContext dataOptContext) throws Exception {
        JSONObject flow = optApiInfo.getDataOptDescJson();
        // Nodes are created anew on each run, so the indegree counts kept on them belong to this
        // run only. The LinkedHashMap keeps definition order, which is the order start nodes are
        // queued, and a repeated id replaces the earlier node.
        Map<String, OptNode> nodes = new LinkedHashMap<>();
        JSONArray nodeArray = flow.getJSONArray("nodes");
        for (int i = 0; nodeArray != null && i < nodeArray.size(); i++) {
            OptNode node = new OptNode(nodeArray.getJSONObject(i));
            nodes.put(node.getId(), node);
        }
        Map<String, List<JSONObject>> outEdges = new LinkedHashMap<>();
        JSONArray edgeArray = flow.getJSONArray("edges");
        for (int i = 0; edgeArray != null && i < edgeArray.size(); i++) {
            JSONObject edge = edgeArray.getJSONObject(i);
            OptNode target = nodes.get(edge.getString("targetNodeId"));
            // Edges naming an unknown source or target are dropped. Each kept edge adds one to its
            // target's indegree, so a node with two incoming edges waits until both predecessors
            // have been run or skipped.
            if (target != null && nodes.containsKey(edge.getString("sourceNodeId"))) {
                outEdges.computeIfAbsent(edge.getString("sourceNodeId"), k -> new ArrayList<>()).add(edge);
                target.setIndegree(target.getIndegree() + 1);
            }
        }

        BizModel bizModel = new BizModel(dataOptContext);
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        Deque<OptNode> readyNodes = new ArrayDeque<>();
        for (OptNode node : nodes.values()) {
            // Only start nodes are seeded; a node of any other type with no incoming edge is never
            // queued and never runs.
            if ("start".equals(node.getType())) {
                readyNodes.add(node);
            }
        }
        try {
            DataOptResult result = walk(readyNodes, new HashSet<>(), nodes, outEdges, bizModel, varTrans, dataOptContext);
            // A null result means no results node, error or breakpoint stopped the walk, so the
            // data of all nodes is returned.
            return result != null ? result : resultOf(bizModel.getBizData());
        } finally {
            // Connections held for this thread are released even when a node throws.
            AbstractSourceConnectThreadHolder.releaseConnects();
        }
    }

    /**
     * 从就绪的节点走下去：走到 results 节点、节点出错或断点时返回结果；走完（或在循环体中走到 finishCycle）时返回 null
     */
    private DataOptResult walk(Deque<OptNode> readyNodes, Set<String> reachedNodes, Map<String, OptNode> nodes,
                               Map<String, List<JSONObject>> outEdges, BizModel bizModel,
                               BizModelJSONTransform varTrans, DataOptContext dataOptContext) throws Exception {
        while (!readyNodes.isEmpty()) {
            OptNode node = readyNodes.poll();
            // A results node ends the whole run at once, even inside a cycle, and nodes still
            // waiting in the queue are not run.
            if ("results".equals(node.getType())) {
                return resultOf(OptNodeParamUtil.getParam(node, varTrans, "data"));
            }
            if ("finishCycle".equals(node.getType())) {
                // A finishCycle node ends one pass of a loop body; its out-edges are followed by
                // the walk that handled the cycle node, not here.
                continue;
            }
            if ("cycle".equals(node.getType())) {
                OptNode finish = findFinishCycle(node, nodes, outEdges);
                DataOptResult result = runCycle(node, finish, nodes, outEdges, bizModel, varTrans, dataOptContext);
                if (result != null) {
                    return result;
                }
                // Walking continues from the finishCycle node, so the cycle node's own out-edges
                // are used only inside runCycle, and the edges leaving finishCycle lead on.
                node = finish;
            } else if (!"start".equals(node.getType()) && !"branch".equals(node.getType())) {
                ResponseData response = runNode(bizModel, node, dataOptContext);
                // An error response stops the run only when the node marks exceptions as errors;
                // otherwise the flow continues after a failed node.
                if (response.getCode() != ResponseData.RESULT_OK && node.isExceptionAsError()) {
                    return DataOptResult.createExceptionResult(response);
                }
                // Checked after the node has run, so the debug data already contains this node's
                // output.
                if (isBreakPoint(node, dataOptContext)) {
                    return resultOf(makeDebugData(bizModel, node, dataOptContext));
                }
            }
            List<JSONObject> edges = outEdges.getOrDefault(node.getId(), List.of());
            JSONObject branchEdge = "branch".equals(node.getType()) ? takenBranch(edges, varTrans) : null;
            for (JSONObject edge : edges) {
                // For a branch, every edge except the chosen one is passed as not taken, but its
                // target still has its indegree lowered so join nodes are not left waiting. For
                // example, if branch B leads to X and Y and X is chosen, Y is skipped and Y's
                // successors are lowered in turn.
                boolean taken = !"branch".equals(node.getType()) || edge == branchEdge;
                reachNode(nodes, outEdges, nodes.get(edge.getString("targetNodeId")), taken, reachedNodes, readyNodes);
            }
        }
        return null;
    }

    /** 分支走第一条表达式成立的出边，都不成立时走表达式为 else 的出边 */
    private static JSONObject takenBranch(List<JSONObject> edges, BizModelJSONTransform varTrans) {
        // Edges are tested in stored order and the first true expression wins, even if an else
        // edge comes earlier. With no true expression and no else edge the result is null, and
        // every target is skipped.
        JSONObject elseEdge = null;
        for (JSONObject edge : edges) {
            // Matching is case-insensitive and ignores surrounding spaces, so Else and else both
            // count.
            if ("else".equalsIgnoreCase(StringUtils.trimToEmpty(edge.getString("expression")))) {
                elseEdge = edge;
            } else if (BooleanBaseOpt.castObjectToBoolean(
                    VariableFormula.calculate(edge.getString("expression"), varTrans), false)) {
                return edge;
            }
        }
        return elseEdge;
    }

    /** 循环体：从 cycle 节点出发、不经过 finishCycle 能走到的节点 */
    private Set<String> cycleBody(OptNode cycle, Map<String, OptNode> nodes, Map<String, List<JSONObject>> outEdges) {
        Set<String> body = new HashSet<>();
        Deque<String> next = new ArrayDeque<>(List.of(cycle.getId()));
        while (!next.isEmpty()) {
            for (JSONObject edge : outEdges.getOrDefault(next.poll(), List.of())) {
                String target = edge.getString("targetNodeId");
                // The search stops at finishCycle nodes, and a false result from body.add prevents
                // revisiting, so a loop back inside the body still ends.
                if (!"finishCycle".equals(nodes.get(target).getType()) && body.add(target)) {
                    next.add(target);
                }
            }
        }
        return body;
    }

    private OptNode findFinishCycle(OptNode cycle, Map<String, OptNode> nodes, Map<String, List<JSONObject>> outEdges) {
        Set<String> body = cycleBody(cycle, nodes, outEdges);
        body.add(cycle.getId());
        // body is a HashSet, so when more than one finishCycle is reachable, the one returned
        // depends on set iteration order rather than edge order.
        for (String id : body) {
            for (JSONObject edge : outEdges.getOrDefault(id, List.of())) {
                OptNode target = nodes.get(edge.getString("targetNodeId"));
                if ("finishCycle".equals(target.getType())) {
                    return target;
                }
            }
        }
        throw new ObjectException(611, "cycle " + cycle.getId() + " has no finishCycle");
    }

    /**
     * 对 cycle 节点 data 参数的每一行运行一次循环体，运行时 cycle 节点的数据为当前行；finishCycle 节点的数据为
     * 每一轮结束时走到它的那个节点的数据
     */
    private DataOptResult runCycle(OptNode cycle, OptNode finish, Map<String, OptNode> nodes,
                                   Map<String, List<JSONObject>> outEdges, BizModel bizModel,
                                   BizModelJSONTransform varTrans, DataOptContext dataOptContext) throws Exception {
        Object data = OptNodeParamUtil.getParam(cycle, varTrans, "data");
        // A collection is iterated as is; null gives zero passes and any other single value gives
        // one pass.
        Collection<?> rows = data instanceof Collection<?> collection ? collection : data == null ? List.of() : List.of(data);
        Set<String> body = cycleBody(cycle, nodes, outEdges);
        Set<String> sources = new HashSet<>(body);
        sources.add(cycle.getId());
        List<Object> collected = new ArrayList<>();
        for (Object row : rows) {
            bizModel.putDataSet(cycle.getId(), row);
            // Indegrees inside the loop are reset and recounted only from edges that leave the
            // cycle node or the body. Edges from outside the loop therefore cannot hold body nodes
            // back, and each pass starts from the same counts.
            for (String id : body) {
                nodes.get(id).setIndegree(0);
            }
            finish.setIndegree(0);
            // Records which nodes feed finishCycle, in the iteration order of sources, so the
            // row's contribution can be picked after the pass.
            List<String> finishSources = new ArrayList<>();
            for (String source : sources) {
                for (JSONObject edge : outEdges.getOrDefault(source, List.of())) {
                    OptNode target = nodes.get(edge.getString("targetNodeId"));
                    target.setIndegree(target.getIndegree() + 1);
                    if (target == finish) {
                        finishSources.add(source);
                    }
                }
            }
            Deque<OptNode> readyNodes = new ArrayDeque<>();
            // A fresh reached set per pass means a node reached for an earlier row does not count
            // as reached now.
            Set<String> reachedNodes = new HashSet<>();
            for (JSONObject edge : outEdges.getOrDefault(cycle.getId(), List.of())) {
                reachNode(nodes, outEdges, nodes.get(edge.getString("targetNodeId")), true, reachedNodes, readyNodes);
            }
            DataOptResult result = walk(readyNodes, reachedNodes, nodes, outEdges, bizModel, varTrans, dataOptContext);
            // A results node, an error stop or a breakpoint inside the body ends the loop and is
            // returned to the outer walk unchanged.
            if (result != null) {
                return result;
            }
            // Keeps the sources reached in this pass, or the cycle node itself, and takes the data
            // of the last one in finishSources; if none was reached, the row contributes null. For
            // example, if A and B feed finishCycle and a branch reached only A, A's data is
            // collected.
            collected.add(finishSources.stream().filter(id -> reachedNodes.contains(id) || id.equals(cycle.getId()))
                .reduce((first, last) -> last).map(bizModel::getDataSet).orElse(null));
        }
        // finishCycle's data is a list with one entry per row, or an empty list when there were no
        // rows; the cycle node keeps the last row.
        bizModel.putDataSet(finish.getId(), collected);
        return null;
    }

    /**
     * 入度减一；走到过的节点入度为 0 时就绪，一次也没走到的节点被跳过，它的后继同样减入度
     */
    private void reachNode(Map<String, OptNode> nodes, Map<String, List<JSONObject>> outEdges, OptNode node,
                           boolean taken, Set<String> reachedNodes, Deque<OptNode> readyNodes) {
        // A node runs once its indegree reaches 0 and at least one incoming edge was taken. For
        // example, join J with indegree 2 first gets a taken edge (2 to 1, marked reached) and
        // then a skipped one (1 to 0). Because J is in reachedNodes, it is queued.
        node.setIndegree(node.getIndegree() - 1);
        if (taken) {
            reachedNodes.add(node.getId());
        }
        if (node.getIndegree() > 0) {
            return;
        }
        if (reachedNodes.contains(node.getId())) {
            readyNodes.add(node);
        } else {
            for (JSONObject edge : outEdges.getOrDefault(node.getId(), List.of())) {
                // A node none of whose incoming edges was taken is skipped, and the skip is pushed
                // recursively to its successors with taken set to false.
                reachNode(nodes, outEdges, nodes.get(edge.getString("targetNodeId")), false, reachedNodes, readyNodes);
            }
        }
    }

    private ResponseData runNode(BizModel bizModel, OptNode node, DataOptContext dataOptContext) throws Exception {
        BizOperation operation = allOperations.get(node.getType());
        if (operation == null) {
            // A type with no registered operation aborts the run with error 611 rather than
            // returning an error response.
            throw new ObjectException(611, "unsupported node type: " + node.getType() + " (" + node.getId() + ")");
        }
        Date runBeginTime = DatetimeOpt.currentUtilDate();
        ResponseData response = operation.runOpt(bizModel, node, dataOptContext);
        // the node's step: numbered after the steps its operation logged, and added to the call's log
        CallApiLogDetail detailLog = BizOptUtil.createLogDetail(node, dataOptContext);
        detailLog.setRunBeginTime(runBeginTime);
        detailLog.setLogType(response.getCode() == ResponseData.RESULT_OK ? "info" : "error");
        detailLog.setLogInfo(response.getMessage());
        // Success and error counts are read from a Map in the response data; any other data, or a
        // missing key, counts as 0.
        Map<?, ?> pieces = response.getData() instanceof Map<?, ?> map ? map : Map.of();
        detailLog.setSuccessPieces(NumberBaseOpt.castObjectToInteger(pieces.get("success"), 0));
        detailLog.setErrorPieces(NumberBaseOpt.castObjectToInteger(pieces.get("error"), 0));
        CallApiLog callApiLog = dataOptContext.getCallApiLog();
        if (callApiLog != null) {
            // Counts are added to the call's totals only when a call log is attached to the
            // context.
            callApiLog.setSuccessPieces(callApiLog.getSuccessPieces() + detailLog.getSuccessPieces());
            callApiLog.setErrorPieces(callApiLog.getErrorPieces() + detailLog.getErrorPieces());
        }
        return response;
    }

    private boolean isBreakPoint(OptNode node, DataOptContext dataOptContext) {
        // Only run type D can break. Because && binds tighter than ||, the null check guards only
        // the step comparison, and a matching debugId breaks on its own.
        return "D".equals(dataOptContext.getRunType()) &&
            (node.getId().equals(dataOptContext.getDebugId()) ||
                dataOptContext.getBreakStepNo() != null && dataOptContext.getStepNo() >= dataOptContext.getBreakStepNo());
    }

    private JSONObject makeDebugData(BizModel bizModel, OptNode node, DataOptContext dataOptContext) {
        // The top-level fields describe the node where the run stopped, while dump holds all node
        // data and the call stack data.
        JSONObject debugData = new JSONObject();
        debugData.put("stepNo", dataOptContext.getStepNo());
        debugData.put("currentNodeId", node.getId());
        debugData.put("currentNodeType", node.getType());
        debugData.put("currentNodeName", node.getName());
        debugData.put("currentNodeData", bizModel.getDataSet(node.getId()));
        JSONObject dump = new JSONObject();
        dump.put("allNodeData", bizModel.getBizData());
        dump.put("stackData", dataOptContext.getCallStackData());
        debugData.put("dump", dump);
        return debugData;
    }

    private static DataOptResult resultOf(Object data) {
        DataOptResult result = new DataOptResult();
        result.setResultObject(data);
        return result;
    }
}
