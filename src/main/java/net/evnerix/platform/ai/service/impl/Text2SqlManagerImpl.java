/*
 * Turns a task description into a parameter-driven SQL answer by calling a chat model, returning
 * the model's JSON reply as parsed data. generateParamsDriverSql uses the table IDs given in the
 * request. When none are usable, it loads the database's table summaries and asks the model
 * (resolveTableIds) which tables apply, then maps that answer back to known IDs. The table
 * metadata is then embedded in a second prompt. Both model calls go through one shared ChatClient
 * with memory and share the request's conversation ID.
 */
package net.evnerix.platform.ai.service.impl;

import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.ai.dto.Text2SqlRequest;
import net.evnerix.platform.ai.service.Text2SqlManager;
import net.evnerix.platform.ai.utils.AiRequestUtils;
import net.evnerix.platform.resource.dao.MetaTableDao;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.SimpleLoggerAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Text2SqlManagerImpl implements Text2SqlManager {

    /** 默认选项，请求没有给出温度时也用它 */
    private static final DashScopeChatOptions DEFAULT_OPTIONS = DashScopeChatOptions.builder().temperature(0.4d).build();

    /**
     * Read once in the constructor and kept in a final field, so changing the resource needs a new
     * instance to take effect.
     */
    private static final String PARAM_DRIVER_SQL_PROMPT_RESOURCE = "prompt/ParamDriverSql.md";
    private static final String TABLE_PICK_SYSTEM_PROMPT = "你是数据库分析助手，负责根据任务描述在表摘要中选择相关表。";

    /**
     * Built once with a memory advisor and a logging advisor that wrap every call. Both calls pass
     * the same conversation ID, so the table-selection exchange is stored in the history the SQL
     * call sees.
     */
    private final ChatClient chatClient;
    private final String paramDriverSqlPrompt;

    /**
     * Supplies the table summaries for model selection and the detailed table metadata placed in
     * the SQL prompt.
     */
    @Autowired
    private MetaTableDao metaTableDao;

    @Autowired
    public Text2SqlManagerImpl(ChatClient.Builder chatClientBuilder, ChatMemory chatMemory) {
        this.chatClient = chatClientBuilder
            .defaultSystem("你是SQL助手。")
            .defaultAdvisors(
                MessageChatMemoryAdvisor.builder(chatMemory).build(),
                new SimpleLoggerAdvisor())
            .defaultOptions(DEFAULT_OPTIONS)
            .build();
        this.paramDriverSqlPrompt = AiRequestUtils.readPromptFromResource(PARAM_DRIVER_SQL_PROMPT_RESOURCE);
    }

    @Override
    public Object generateParamsDriverSql(Text2SqlRequest request) {
        String description = StringUtils.trimToEmpty(request.getDescription());
        if (StringUtils.isBlank(description)) {
            throw new IllegalArgumentException("任务描述不能为空");
        }

        // An all-blank list such as [" ", ""] normalizes to null, so it falls into the
        // database-summary path instead of querying with empty IDs.
        String[] tableIds = normalizeTableIds(request.getTableIds());
        if (tableIds == null || tableIds.length == 0) {
            String databaseId = StringUtils.trimToEmpty(request.getDatabaseId());
            if (StringUtils.isBlank(databaseId)) {
                throw new IllegalArgumentException("数据库ID不能为空");
            }

            // Each summary entry is expected to carry tableId and tableName keys, which
            // resolveTableIds reads to check the model's answer.
            JSONArray tableSummary = metaTableDao.listTableSummary(databaseId);
            if (tableSummary == null || tableSummary.isEmpty()) {
                throw new ObjectException(605, "数据库表摘要为空");
            }

            tableIds = resolveTableIds(description, tableSummary, request);
        }

        JSONArray metaTables = metaTableDao.listMetaTable4Ai(tableIds);
        if (metaTables == null || metaTables.isEmpty()) {
            throw new ObjectException(605, "未获取到表结构信息");
        }

        // The description and the table metadata JSON go in the user message, while the loaded
        // prompt resource is the system text.
        String response = chatClient.prompt()
            .advisors(advisorSpec -> advisorSpec.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()))
            .system(paramDriverSqlPrompt)
            .user(buildSqlPrompt(description, metaTables))
            .options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS))
            .call()
            .content();

        // A blank reply after cleanup is reported as 605, and a reply that does not parse is
        // reported as 610.
        String cleaned = AiRequestUtils.cleanJsonOutput(response);
        if (StringUtils.isBlank(cleaned)) {
            throw new ObjectException(605, "AI未返回有效的参数驱动SQL");
        }
        try {
            // Any JSON value is returned as parsed, whether object, array or scalar; no shape is
            // enforced here.
            return JSON.parse(cleaned);
        } catch (Exception ex) {
            throw new ObjectException(610, "AI返回的参数驱动SQL格式无法解析", ex);
        }
    }

    /**
     * Result order follows the model's answer and duplicates are kept. For example, with a summary
     * of {T1, "users"} and {T2, "Orders"}, the answer ["T1","orders","x"] yields [T1, T2], and "x"
     * is silently dropped.
     */
    private String[] resolveTableIds(String description, JSONArray tableSummary, Text2SqlRequest request) {
        String response = chatClient.prompt()
            .advisors(advisorSpec -> advisorSpec.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()))
            .system(TABLE_PICK_SYSTEM_PROMPT)
            .user(buildTableSelectionPrompt(description, tableSummary))
            .options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS))
            .call()
            .content();

        String cleaned = AiRequestUtils.cleanJsonOutput(response);
        if (StringUtils.isBlank(cleaned)) {
            throw new ObjectException(605, "AI未返回有效的表选择结果");
        }

        JSONArray selected;
        try {
            // Any parse failure, including a reply that is not an array, is rethrown as 610 with
            // the cause attached.
            selected = JSON.parseArray(cleaned);
        } catch (Exception ex) {
            throw new ObjectException(610, "AI返回的表选择结果无法解析", ex);
        }
        if (selected == null || selected.isEmpty()) {
            throw new ObjectException(605, "未选择到相关表");
        }

        Set<String> availableIds = new HashSet<>();
        Map<String, String> nameIndex = new HashMap<>();
        // Entries with a blank tableId are left out of both lookups, so a name alone can never
        // resolve.
        for (int i = 0; i < tableSummary.size(); i++) {
            JSONObject item = tableSummary.getJSONObject(i);
            if (item == null) {
                continue;
            }
            String tableId = StringUtils.trimToEmpty(item.getString("tableId"));
            if (StringUtils.isNotBlank(tableId)) {
                availableIds.add(tableId);
            }
            String tableName = StringUtils.trimToEmpty(item.getString("tableName"));
            if (StringUtils.isNotBlank(tableName) && StringUtils.isNotBlank(tableId)) {
                // Names are keyed in lower case. If two tables share a name ignoring case, the
                // later entry wins.
                nameIndex.put(tableName.toLowerCase(Locale.ROOT), tableId);
            }
        }

        // The model may answer with table names instead of IDs; map those back case-insensitively.
        List<String> resolved = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            String candidate = StringUtils.trimToEmpty(selected.getString(i));
            if (StringUtils.isBlank(candidate)) {
                continue;
            }
            // Exact, case-sensitive ID matches are tried first; only then is the candidate looked
            // up as a name.
            if (availableIds.contains(candidate)) {
                resolved.add(candidate);
                continue;
            }
            String byName = nameIndex.get(candidate.toLowerCase(Locale.ROOT));
            if (StringUtils.isNotBlank(byName)) {
                resolved.add(byName);
            }
        }

        // This is reached when every candidate was blank or unknown.
        if (resolved.isEmpty()) {
            throw new ObjectException(605, "未解析出有效的表ID");
        }
        return resolved.toArray(new String[0]);
    }

    /**
     * Trims each ID and drops blanks. It returns null rather than an empty array, so the caller's
     * null check covers both the missing case and the all-blank case.
     */
    private static String[] normalizeTableIds(String[] tableIds) {
        if (tableIds == null || tableIds.length == 0) {
            return null;
        }
        List<String> normalized = new ArrayList<>();
        for (String tableId : tableIds) {
            String trimmed = StringUtils.trimToEmpty(tableId);
            if (StringUtils.isNotBlank(trimmed)) {
                normalized.add(trimmed);
            }
        }
        return normalized.isEmpty() ? null : normalized.toArray(new String[0]);
    }

    /**
     * Embeds the whole summary array verbatim and asks for a JSON array of table IDs only, which
     * is the shape resolveTableIds parses.
     */
    private static String buildTableSelectionPrompt(String description, JSONArray tableSummary) {
        return "请根据任务描述，从下列表摘要中选择相关表，只输出JSON数组，元素为TABLE_ID。\n"
            + "任务描述:\n"
            + description
            + "\n\n表摘要(JSON数组):\n"
            + tableSummary.toJSONString()
            + "\n";
    }

    /**
     * Embeds the full metadata array verbatim, so prompt size grows with the number and width of
     * the selected tables.
     */
    private static String buildSqlPrompt(String description, JSONArray metaTables) {
        return "请根据任务描述和表结构信息生成参数驱动SQL。\n"
            + "任务描述:\n"
            + description
            + "\n\n表结构信息(JSON数组):\n"
            + metaTables.toJSONString()
            + "\n";
    }
}
