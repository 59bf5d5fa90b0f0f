/*
 * Contract for inspecting one instance or computing statistics across instances; results come back
 * as fastjson structures or a ResponseData rather than entity types.
 */
package net.evnerix.platform.workflow.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.utils.PageDesc;

import java.util.Map;

import net.evnerix.platform.framework.common.ResponseData;

/**
 * 流程实例的查看：业务节点和它们的节点实例、带实例状态的流程图、节点实例的统计
 */
public interface ViewFlowManager {

    JSONArray viewFlowNodes(String flowInstId);

    /** {flow: 流程图, instance: 实例, nodeInstances: 节点实例} */
    JSONObject viewFlowNodeInstance(String flowInstId);

    /** 按节点和状态统计节点实例数；条件 flowInstId、flowCode、applicationId、topUnit */
    ResponseData statNodeInstance(Map<String, Object> filterMap, PageDesc pageDesc);
}
