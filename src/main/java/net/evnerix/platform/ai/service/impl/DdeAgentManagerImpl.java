/*
 * Turns a business description into a flow JSON of nodes and edges by asking a chat model in
 * stages, then validates the reply and asks for repairs until it passes. generateOptFlow first
 * asks the model, under a separate "-plan" conversation id, to pick operation node types from the
 * list loaded from the classpath at construction. Those picks narrow the node summary and
 * callParams templates placed into the generation prompt. The reply is parsed and checked by
 * validateFlow, and while errors remain, up to MAX_REPAIR_ATTEMPTS repair prompts carry the error
 * list and the latest JSON back to the model. Every model call goes through callAgent, which
 * changes the shared SimpleRequest and keys chat memory by its conversation id.
 */
package net.evnerix.platform.ai.service.impl;

import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.evnerix.platform.ai.dto.SimpleRequest;
import net.evnerix.platform.ai.service.DdeAgentManager;
import net.evnerix.platform.ai.utils.AiRequestUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.SimpleLoggerAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * Spring singleton whose resource text and node-type map are loaded once in the constructor, so a
 * failure reading or parsing them fails bean creation rather than a single request.
 */
@Service
public class DdeAgentManagerImpl implements DdeAgentManager {
    private static final Logger logger = LoggerFactory.getLogger(DdeAgentManagerImpl.class);

    private static final String AGENT_SYSTEM_PROMPT =
        "你是低代码平台业务逻辑编排Agent，擅长将业务描述生成可运行的业务操作流程JSON。";

    private static final String FLOW_SPEC_RESOURCE = "template/optNodeSpecification.json";
    private static final String FLOW_EXAMPLE_RESOURCE = "template/optFlowExample.json";
    private static final String NODE_LIST_RESOURCE = "template/optNodeList.json";
    private static final String NODE_CALL_PARAMS_DIR = "template/nodeCallParams/";
    /**
     * Counts repair calls only, so one generation makes at most four model calls: one plan, one
     * generate and two repairs.
     */
    private static final int MAX_REPAIR_ATTEMPTS = 2;

    /**
     * Used twice: in DEFAULT_OPTIONS, and by callAgent to fill in a request whose temperature is
     * null.
     */
    private static final double DDE_TEMPERATURE = 0.4;

    /** 默认选项，请求没有给出温度时也用它 */
    private static final DashScopeChatOptions DEFAULT_OPTIONS = DashScopeChatOptions.builder().temperature(DDE_TEMPERATURE).build();

    private static final String CONTROL_NODE_GUIDE =
        "控制节点类型：start、results、branch、cycle、jumpCycle、finishCycle。" +
            "start/results 必须存在；branch 后的边必须包含 expression；cycle/jumpCycle/finishCycle 参考示例的 callParams。";

    /**
     * Accepted by isValidNodeType without being in the node list, and used as the type list when
     * building control-node callParams templates; a type with no template file is simply skipped
     * there.
     */
    private static final List<String> CONTROL_NODE_TYPES = List.of(
        "start", "results", "branch", "cycle", "jumpCycle", "finishCycle", "callModule"
    );

    private final ChatClient chatClient;
    private final ChatMemory chatMemory;
    private final String optNodeSpecification;
    private final String optFlowExample;
    /**
     * Keys are the only operation types the planner may return and, besides the control types, the
     * only types validation accepts; the map keeps the key order of the node list file.
     */
    private final Map<String, String> nodeTypeDescriptions;
    /**
     * Precomputed "- type: description" lines for every operation type, used in the plan prompt
     * and as the fallback summary whenever the selection is empty.
     */
    private final String nodeTypeSummary;

    @Autowired
    public DdeAgentManagerImpl(ChatClient.Builder chatClientBuilder, ChatMemory chatMemory) {
        this.chatMemory = chatMemory;
        // The memory advisor stores each prompt and reply under the conversation id that callAgent
        // passes per call, so later calls with the same id see earlier turns.
        this.chatClient = chatClientBuilder
            .defaultSystem(AGENT_SYSTEM_PROMPT)
            .defaultAdvisors(
                MessageChatMemoryAdvisor.builder(chatMemory).build(),
                new SimpleLoggerAdvisor()
            )
            .defaultOptions(DEFAULT_OPTIONS)
            .build();
        // All prompt resources are read eagerly here; the per-type callParams templates, by
        // contrast, are read from the classpath on every prompt build.
        this.optNodeSpecification = AiRequestUtils.readPromptFromResource(FLOW_SPEC_RESOURCE);
        this.optFlowExample = AiRequestUtils.readPromptFromResource(FLOW_EXAMPLE_RESOURCE);
        this.nodeTypeDescriptions = readNodeTypeDescriptions(NODE_LIST_RESOURCE);
        this.nodeTypeSummary = buildNodeTypeSummary(nodeTypeDescriptions);
    }

    @Override
    public Object generateOptFlow(SimpleRequest request) {
        // Trimming before the blank check means a null or whitespace-only description is rejected
        // before any model call is made.
        String description = StringUtils.trimToEmpty(request.getDescription());
        if (StringUtils.isBlank(description)) {
            throw new IllegalArgumentException("业务描述不能为空");
        }
        // 第一步：分析业务描述，选择需要的节点类型
        List<String> selectedTypes = planNodeTypes(description, request);

        // An empty selection is still valid here; the prompt then falls back to the full type
        // summary and shows no operation templates.
        String prompt = buildFlowPrompt(description, selectedTypes);
        // Uses the request's own conversation id, so generation and repairs share memory with
        // earlier turns of that conversation, while planning turns live under the "-plan" id.
        String response = callAgent(request, AGENT_SYSTEM_PROMPT, prompt);
        return parseAndRepairFlow(request, description, response, selectedTypes);
    }

    @Override
    public void clearHistory(String conversationId) {
        // Both ids must be cleared because planNodeTypes stores its turns under the suffixed id,
        // which a single clear would leave behind.
        chatMemory.clear(conversationId);
        chatMemory.clear(conversationId + "-plan");
    }

    /**
     * 根据业务描述，让 AI 选择需要的节点类型（仅操作节点类型）
     */
    private List<String> planNodeTypes(String description, SimpleRequest request) {
        String planPrompt = "请根据业务描述选择需要的操作节点类型，仅输出JSON数组，例如：[\"sqlQuery\",\"filter\"]。\n" +
            "只能从下列操作节点类型中选择，不要输出控制节点：\n" + nodeTypeSummary + "\n" +
            "业务描述:\n" + description + "\n";
        // The id is swapped only for the planning call and then restored, so that later calls in
        // generateOptFlow use the original id; a null id is concatenated into the literal
        // "null-plan".
        String conversationId = request.getConversationId();
        request.setConversationId(conversationId + "-plan");
        String response = callAgent(request, AGENT_SYSTEM_PROMPT, planPrompt);
        request.setConversationId(conversationId);

        String cleaned = AiRequestUtils.cleanJsonOutput(response);
        List<String> types = new ArrayList<>();
        try {
            JSONArray array = JSON.parseArray(cleaned);
            for (int i = 0; i < array.size(); i++) {
                String type = StringUtils.trimToEmpty(array.getString(i));
                // Drops names not in the node list and repeats while keeping the model's order,
                // e.g. ["sqlQuery","foo","sqlQuery"] becomes ["sqlQuery"] when only sqlQuery is
                // registered.
                if (nodeTypeDescriptions.containsKey(type) && !types.contains(type)) {
                    types.add(type);
                }
            }
        } catch (Exception ex) {
            logger.warn("Failed to parse selected types, fall back to empty list. content={}", cleaned, ex);
        }
        return types;
    }

    /**
     * Each repair prompt is built from the most recent reply and its errors, not the first one.
     * For example, if the first reply and both repairs fail, attempts reaches 2 and the errors of
     * the last reply are thrown; a valid first reply makes no repair call.
     */
    private Object parseAndRepairFlow(SimpleRequest request, String description, String response, List<String> selectedTypes) {
        String cleaned = AiRequestUtils.cleanJsonOutput(response);
        JSONObject flow = tryParseFlow(cleaned);
        ValidationResult result = validateFlow(flow);
        int attempts = 0;
        while (result.hasError() && attempts < MAX_REPAIR_ATTEMPTS) {
            String repairPrompt = buildRepairPrompt(description, cleaned, result.errors, selectedTypes);
            response = callAgent(request, AGENT_SYSTEM_PROMPT, repairPrompt);
            cleaned = AiRequestUtils.cleanJsonOutput(response);
            flow = tryParseFlow(cleaned);
            result = validateFlow(flow);
            attempts++;
        }
        if (result.hasError()) {
            // Error code 610, with every remaining error joined by "; " into one message.
            throw new ObjectException(610,
                "AI生成的业务操作流不符合规范: " + String.join("; ", result.errors));
        }
        return flow;
    }

    /**
     * A blank reply and one that does not parse as a JSON object both return null, which
     * validateFlow reports as the single error "无法解析JSON".
     */
    private JSONObject tryParseFlow(String content) {
        if (StringUtils.isBlank(content)) {
            return null;
        }
        try {
            return JSON.parseObject(content);
        } catch (Exception ex) {
            logger.warn("Failed to parse flow JSON.", ex);
            return null;
        }
    }

    /**
     * Collects every problem instead of stopping at the first, so the repair prompt can list them
     * all; checks go on even when nodes or edges are missing.
     */
    private ValidationResult validateFlow(JSONObject flow) {
        List<String> errors = new ArrayList<>();
        if (flow == null) {
            errors.add("无法解析JSON");
            return new ValidationResult(errors);
        }

        JSONArray nodes = flow.getJSONArray("nodes");
        JSONArray edges = flow.getJSONArray("edges");
        if (nodes == null || nodes.isEmpty()) {
            errors.add("nodes不能为空");
        }
        if (edges == null || edges.isEmpty()) {
            errors.add("edges不能为空");
        }

        // Holds only nodes with a non-blank id; on a duplicate id the first node is kept, and edge
        // references and reachability are resolved against this map.
        Map<String, JSONObject> nodeIndex = new LinkedHashMap<>();
        Set<String> nodeIds = new HashSet<>();
        Set<String> cycleNodeIds = new HashSet<>();
        Set<String> finishCycleNodeIds = new HashSet<>();
        Set<String> branchNodeIds = new HashSet<>();
        boolean hasStart = false;
        boolean hasResults = false;
        // If several start nodes exist, the last one seen is used as the reachability root and no
        // error is raised for the extras.
        String startNodeId = null;

        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                if (node == null) {
                    errors.add("nodes[" + i + "]为空");
                    continue;
                }
                String id = node.getString("id");
                String type = node.getString("type");
                if (StringUtils.isBlank(id)) {
                    errors.add("nodes[" + i + "].id不能为空");
                } else if (!nodeIds.add(id)) {
                    errors.add("节点id重复: " + id);
                } else {
                    nodeIndex.put(id, node);
                }
                if (StringUtils.isBlank(type)) {
                    errors.add("nodes[" + i + "].type不能为空");
                } else if (!isValidNodeType(type)) {
                    errors.add("nodes[" + i + "].type不合法: " + type + "，必须是控制节点或已注册的操作节点类型");
                }
                // Name and description are only checked for presence, so an empty string passes;
                // exceptionAsError and logLevel likewise pass with any non-null value, including
                // false.
                if (node.getString("name") == null) {
                    errors.add("nodes[" + i + "].name不能为空");
                }
                if (node.getString("description") == null) {
                    errors.add("nodes[" + i + "].description不能为空");
                }
                if (node.get("exceptionAsError") == null) {
                    errors.add("nodes[" + i + "].exceptionAsError不能为空");
                }
                if (node.get("logLevel") == null) {
                    errors.add("nodes[" + i + "].logLevel不能为空");
                }
                // getJSONObject must yield an object, so a callParams or position that is missing
                // or null fails here.
                if (node.getJSONObject("callParams") == null) {
                    errors.add("nodes[" + i + "].callParams必须是对象");
                }
                if (node.getJSONObject("position") == null) {
                    errors.add("nodes[" + i + "].position不能为空");
                }
                if ("start".equals(type)) {
                    hasStart = true;
                    startNodeId = id;
                }
                if ("results".equals(type)) {
                    hasResults = true;
                }
                if ("cycle".equals(type) && id != null) {
                    cycleNodeIds.add(id);
                }
                if ("finishCycle".equals(type) && id != null) {
                    finishCycleNodeIds.add(id);
                }
                if ("branch".equals(type) && id != null) {
                    branchNodeIds.add(id);
                }
            }
        }
        if (!hasStart) {
            errors.add("缺少start节点");
        }
        if (!hasResults) {
            errors.add("缺少results节点");
        }

        // Only requires that some finishCycle exists overall, so two cycle nodes with one
        // finishCycle still pass.
        if (!cycleNodeIds.isEmpty() && finishCycleNodeIds.isEmpty()) {
            errors.add("存在cycle节点但缺少finishCycle节点，循环体必须有结束节点");
        }

        // 构建邻接表用于可达性检查
        Map<String, Set<String>> adjacency = new HashMap<>();
        // 记录branch出边
        Map<String, List<JSONObject>> branchOutEdges = new HashMap<>();
        // Pre-seeding every branch id means a branch with no outgoing edges still reaches the
        // completeness check below, with a count of 0.
        for (String bid : branchNodeIds) { branchOutEdges.put(bid, new ArrayList<>()); }

        if (edges != null) {
            for (int i = 0; i < edges.size(); i++) {
                JSONObject edge = edges.getJSONObject(i);
                if (edge == null) {
                    errors.add("edges[" + i + "]为空");
                    continue;
                }
                if (StringUtils.isBlank(edge.getString("id"))) {
                    errors.add("edges[" + i + "].id不能为空");
                }
                if (edge.get("label") == null) {
                    errors.add("edges[" + i + "].label不能为空");
                }
                // Every edge must carry an expression key, even if it is empty; only edges leaving
                // a branch also need it non-blank.
                if (edge.get("expression") == null) {
                    errors.add("edges[" + i + "].expression不能为空");
                }
                if (edge.get("description") == null) {
                    errors.add("edges[" + i + "].description不能为空");
                }
                Object stepOrder = edge.get("stepOrder");
                if (stepOrder == null) {
                    errors.add("edges[" + i + "].stepOrder不能为空");
                }
                String edgeType = edge.getString("edgeType");
                // Case-sensitive, and a missing edgeType fails as well.
                if (!"P".equals(edgeType) && !"T".equals(edgeType)) {
                    errors.add("edges[" + i + "].edgeType必须是P或T");
                }
                String sourceNodeId = edge.getString("sourceNodeId");
                String targetNodeId = edge.getString("targetNodeId");
                if (StringUtils.isBlank(sourceNodeId)) {
                    errors.add("edges[" + i + "].sourceNodeId不能为空");
                } else if (!nodeIndex.containsKey(sourceNodeId)) {
                    errors.add("edges[" + i + "].sourceNodeId不存在: " + sourceNodeId);
                }
                if (StringUtils.isBlank(targetNodeId)) {
                    errors.add("edges[" + i + "].targetNodeId不能为空");
                } else if (!nodeIndex.containsKey(targetNodeId)) {
                    errors.add("edges[" + i + "].targetNodeId不存在: " + targetNodeId);
                }
                JSONObject layout = edge.getJSONObject("layout");
                if (layout == null) {
                    errors.add("edges[" + i + "].layout不能为空");
                } else {
                    if (layout.getJSONObject("labelPoint") == null) {
                        errors.add("edges[" + i + "].layout.labelPoint不能为空");
                    }
                    if (layout.getJSONArray("pointsList") == null) {
                        errors.add("edges[" + i + "].layout.pointsList不能为空");
                    }
                }
                if (StringUtils.isNotBlank(sourceNodeId)) {
                    JSONObject sourceNode = nodeIndex.get(sourceNodeId);
                    // The source node's type is looked up through nodeIndex, so an edge from a
                    // node whose id was blank or duplicated is judged by the first node kept under
                    // that id.
                    if (sourceNode != null && "branch".equals(sourceNode.getString("type"))) {
                        if (StringUtils.isBlank(edge.getString("expression"))) {
                            errors.add("branch节点后的边必须填写expression");
                        }
                    }
                    // 收集branch出边
                    if (branchOutEdges.containsKey(sourceNodeId)) {
                        branchOutEdges.get(sourceNodeId).add(edge);
                    }
                }
                // Edges are added even when an endpoint id is unknown; those edges were already
                // reported above, and an unknown target cannot add an error during reachability
                // because only nodeIndex ids are checked.
                if (StringUtils.isNotBlank(sourceNodeId) && StringUtils.isNotBlank(targetNodeId)) {
                    adjacency.computeIfAbsent(sourceNodeId, k -> new HashSet<>()).add(targetNodeId);
                }
            }
        }

        // branch分支完备性：至少2条出边，含else兜底
        for (Map.Entry<String, List<JSONObject>> entry : branchOutEdges.entrySet()) {
            List<JSONObject> outEdges = entry.getValue();
            if (outEdges.size() < 2) {
                errors.add("branch节点 " + entry.getKey() + " 应至少有2条出边（含else分支）");
            } else {
                boolean hasElse = outEdges.stream().anyMatch(
                    e -> "else".equalsIgnoreCase(StringUtils.trimToEmpty(e.getString("expression")))
                );
                if (!hasElse) {
                    errors.add("branch节点 " + entry.getKey() + " 建议包含一条expression为\"else\"的兜底分支");
                }
            }
        }

        // 可达性检查：从start出发BFS，检测孤立节点
        if (startNodeId != null && !nodeIndex.isEmpty()) {
            Set<String> reachable = new HashSet<>();
            Queue<String> queue = new LinkedList<>();
            queue.add(startNodeId);
            reachable.add(startNodeId);
            while (!queue.isEmpty()) {
                String current = queue.poll();
                for (String neighbor : adjacency.getOrDefault(current, Collections.emptySet())) {
                    if (reachable.add(neighbor)) {
                        queue.add(neighbor);
                    }
                }
            }
            for (String nodeId : nodeIndex.keySet()) {
                if (!reachable.contains(nodeId)) {
                    errors.add("节点 " + nodeId + " 从start不可达，可能是孤立节点");
                }
            }
        }

        return new ValidationResult(errors);
    }

    /**
     * Also accepts registered operation types that the planner did not select, so the model may
     * use them in its flow.
     */
    private boolean isValidNodeType(String type) {
        if (CONTROL_NODE_TYPES.contains(type)) {
            return true;
        }
        return nodeTypeDescriptions.containsKey(type);
    }

    /**
     * The prompt assembles the control guide, the control templates, the filtered summary, the
     * selected types' templates, the format spec and the example flow, in that order.
     */
    private String buildFlowPrompt(String description, List<String> selectedTypes) {
        String controlContext = buildCallParamsContext(CONTROL_NODE_TYPES);
        String callParamsContext = buildCallParamsContext(selectedTypes);
        String filteredSummary = buildFilteredNodeTypeSummary(selectedTypes);
        return "请根据业务描述生成业务操作流JSON，只输出JSON，不要任何解释或代码块。\n" +
            "业务描述:\n" + description + "\n\n" +
            CONTROL_NODE_GUIDE + "\n\n" +
            "控制节点callParams模板:\n" + controlContext + "\n\n" +
            "操作节点类型说明(必须从中选择):\n" + filteredSummary + "\n\n" +
            "操作节点callParams模板(若无模板则callParams用空对象{}):\n" + callParamsContext + "\n\n" +
            "业务操作流格式说明(必须遵循):\n" + optNodeSpecification + "\n\n" +
            "参考示例(字段命名和结构必须对齐):\n" + optFlowExample + "\n";
    }

    private String buildRepairPrompt(String description, String originalJson, List<String> errors, List<String> selectedTypes) {
        StringBuilder errBuilder = new StringBuilder();
        // Numbers the errors from 1, e.g. ["缺少start节点","edges不能为空"] becomes "1. 缺少start节点\n2.
        // edges不能为空\n".
        for (int i = 0; i < errors.size(); i++) {
            errBuilder.append(i + 1).append(". ").append(errors.get(i)).append('\n');
        }
        String controlContext = buildCallParamsContext(CONTROL_NODE_TYPES);
        String filteredSummary = buildFilteredNodeTypeSummary(selectedTypes);
        return "请修复下面的业务操作流JSON，使其完全符合规范，仅输出修复后的JSON，不要任何解释。\n" +
            "业务描述:\n" + description + "\n\n" +
            "问题列表:\n" + errBuilder + "\n" +
            "原始JSON:\n" + originalJson + "\n\n" +
            CONTROL_NODE_GUIDE + "\n\n" +
            "控制节点callParams模板:\n" + controlContext + "\n\n" +
            "操作节点类型说明(必须从中选择):\n" + filteredSummary + "\n\n" +
            "操作节点callParams模板(若无模板则callParams用空对象{}):\n" + buildCallParamsContext(selectedTypes) + "\n\n" +
            "业务操作流格式说明(必须遵循):\n" + optNodeSpecification + "\n\n" +
            "参考示例(字段命名和结构必须对齐):\n" + optFlowExample + "\n";
    }

    /**
     * Each type with a non-blank template adds a "[type]" header followed by the template text; a
     * null or empty list, or one where no template is found, yields "无".
     */
    private String buildCallParamsContext(List<String> selectedTypes) {
        if (selectedTypes == null || selectedTypes.isEmpty()) {
            return "无";
        }
        StringBuilder builder = new StringBuilder();
        for (String type : selectedTypes) {
            String template = readNodeCallParams(type);
            if (StringUtils.isBlank(template)) {
                continue;
            }
            builder.append("[").append(type).append("]\n");
            builder.append(template).append("\n\n");
        }
        return builder.isEmpty() ? "无" : builder.toString();
    }

    private String readNodeCallParams(String type) {
        if (StringUtils.isBlank(type)) {
            return null;
        }
        // Callers pass only the control types or planner types already filtered against the node
        // list, e.g. "sqlQuery" maps to template/nodeCallParams/sqlQuery.json.
        String path = NODE_CALL_PARAMS_DIR + type + ".json";
        ClassPathResource resource = new ClassPathResource(path);
        // A missing file or a read failure returns null, which buildCallParamsContext treats as
        // "no template" rather than as an error.
        if (!resource.exists()) {
            return null;
        }
        try (InputStream inputStream = resource.getInputStream()) {
            return StreamUtils.copyToString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Failed to load callParams template: {}", path, e);
            return null;
        }
    }

    private String callAgent(SimpleRequest request, String systemPrompt, String userPrompt) {
        // Writes into the caller's request, so the disabled web search and any defaulted
        // temperature stay set for every later call that uses the same object.
        request.setUseWebSearch(false);
        if (request.getTemperature() == null) {
            request.setTemperature(DDE_TEMPERATURE);
        }
        return chatClient.prompt()
            .advisors(advisorSpec -> advisorSpec.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()))
            .system(systemPrompt)
            .user(userPrompt)
            .options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS))
            .call()
            .content();
    }

    /**
     * Keys keep the order of the parsed object, and each value is taken through getString.
     */
    private static Map<String, String> readNodeTypeDescriptions(String resourcePath) {
        String content = AiRequestUtils.readPromptFromResource(resourcePath);
        JSONObject jsonObject = JSON.parseObject(content);
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : jsonObject.keySet()) {
            map.put(key, jsonObject.getString(key));
        }
        return map;
    }

    private static String buildNodeTypeSummary(Map<String, String> descriptions) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : descriptions.entrySet()) {
            builder.append("- ").append(entry.getKey()).append(": ")
                .append(entry.getValue()).append('\n');
        }
        return builder.toString();
    }

    /**
     * Keeps the selection's order and skips unknown types; if nothing matches, the full summary is
     * returned so the prompt never lacks a type list.
     */
    private String buildFilteredNodeTypeSummary(List<String> selectedTypes) {
        if (selectedTypes == null || selectedTypes.isEmpty()) {
            return nodeTypeSummary;
        }
        StringBuilder builder = new StringBuilder();
        for (String type : selectedTypes) {
            String desc = nodeTypeDescriptions.get(type);
            if (desc != null) {
                builder.append("- ").append(type).append(": ").append(desc).append('\n');
            }
        }
        return builder.isEmpty() ? nodeTypeSummary : builder.toString();
    }

    /**
     * Wraps the collected messages; hasError also treats a null list as having no errors.
     */
    private record ValidationResult(List<String> errors) {
        private boolean hasError() {
            return errors != null && !errors.isEmpty();
        }
    }

}
