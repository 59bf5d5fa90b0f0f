/*
 * Builds read-only views of a flow instance from three sources: the instance row, the flow
 * definition JSON looked up by the instance's flow code and version, and the instance's node
 * instances. One view lists the C-type nodes of the definition, each with its node instances.
 * Another returns the definition, the instance and its node instances together. A third counts
 * node instances per flow code, node and state over the instances that match a filter. flowJson
 * falls back to an empty JSON object when something is missing, so the first two views still
 * answer for an unknown instance.
 */
package net.evnerix.platform.workflow.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.workflow.dao.FlowInstanceDao;
import net.evnerix.platform.workflow.dao.NodeInstanceDao;
import net.evnerix.platform.workflow.po.FlowInfo;
import net.evnerix.platform.workflow.po.FlowInstance;
import net.evnerix.platform.workflow.po.NodeInstance;
import net.evnerix.platform.workflow.service.FlowDefine;
import net.evnerix.platform.workflow.service.FlowInstManager;
import net.evnerix.platform.workflow.service.ViewFlowManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("viewFlowManager")
public class ViewFlowManagerImpl implements ViewFlowManager {

    @Autowired
    private FlowDefine flowDefine;

    @Autowired
    private FlowInstManager flowInstManager;

    @Autowired
    private FlowInstanceDao flowInstanceDao;

    @Autowired
    private NodeInstanceDao nodeInstanceDao;

    @SuppressWarnings("unchecked")
    private List<NodeInstance> nodeInstances(String flowInstId) {
        // The manager returns an untyped list, which is cast to node instances here.
        return (List<NodeInstance>) flowInstManager.listFlowInstNodes(flowInstId);
    }

    private JSONObject flowJson(FlowInstance inst) {
        FlowInfo flowInfo = inst == null ? null : flowDefine.getFlowInfo(inst.getFlowCode(), inst.getFlowVersion());
        // Returns an empty object when the instance, its definition or the definition's JSON
        // description is missing.
        return flowInfo == null || flowInfo.getFlowJsonDesc() == null ? new JSONObject() : flowInfo.getFlowJsonDesc();
    }

    @Override
    public JSONArray viewFlowNodes(String flowInstId) {
        FlowInstance inst = flowInstanceDao.getObjectById(flowInstId);
        // Node instances are still listed by id even when the instance row is missing.
        List<NodeInstance> instances = nodeInstances(flowInstId);
        JSONArray nodes = new JSONArray();
        JSONArray nodeList = flowJson(inst).getJSONArray("nodeList");
        // A definition without nodeList yields an empty result.
        for (Object item : nodeList == null ? new JSONArray() : nodeList) {
            JSONObject node = JSONObject.from(item);
            // Only nodes of type C are returned. All other node types are dropped.
            if ("C".equals(node.getString("nodeType"))) {
                // Node instances are matched to a definition node by nodeId. A node that never ran
                // gets an empty list.
                node.put("instances", instances.stream().filter(n -> node.getString("nodeId").equals(n.getNodeId())).toList());
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public JSONObject viewFlowNodeInstance(String flowInstId) {
        FlowInstance inst = flowInstanceDao.getObjectById(flowInstId);
        // The instance entry may be null while the flow entry is an empty object.
        return JSONObject.of("flow", flowJson(inst), "instance", inst, "nodeInstances", nodeInstances(flowInstId));
    }

    @Override
    public ResponseData statNodeInstance(Map<String, Object> filterMap, PageDesc pageDesc) {
        // Only these four keys are taken from filterMap, and blank values are dropped. With none
        // present, every instance is scanned.
        Map<String, Object> instFilter = CollectionsOpt.createHashMap();
        for (String key : List.of("flowInstId", "flowCode", "applicationId", "topUnit")) {
            if (StringUtils.isNotBlank(StringBaseOpt.castObjectToString(filterMap.get(key)))) {
                instFilter.put(key, filterMap.get(key));
            }
        }
        // LinkedHashMap keeps the entries in the order they were first seen.
        Map<String, JSONObject> stats = new LinkedHashMap<>();
        for (FlowInstance inst : flowInstanceDao.listObjectsByProperties(instFilter)) {
            for (NodeInstance node : nodeInstanceDao.listObjectsByProperties(CollectionsOpt.createHashMap("flowInstId", inst.getFlowInstId()))) {
                // Keyed by flowCode/nodeId/nodeState. Two instances of flow F that each have node
                // N in state X share one entry with count 2. The node code and name come from the
                // first node instance seen for that key.
                stats.computeIfAbsent(inst.getFlowCode() + "/" + node.getNodeId() + "/" + node.getNodeState(),
                    k -> JSONObject.of("flowCode", inst.getFlowCode(), "nodeCode", node.getNodeCode(), "nodeName", node.getNodeName(),
                        "nodeState", node.getNodeState(), "count", 0))
                    .compute("count", (k, count) -> (Integer) count + 1);
            }
        }
        return ResponseData.makeResponseData(new JSONArray(stats.values()));
    }
}
