/*
 * Generates low-code design results (workflow JSON, module plans, table structures, permission
 * expressions and formulas) by sending a built prompt to one shared ChatClient. Each public method
 * trims and checks the description, builds a user prompt from it plus template text loaded once in
 * the constructor, and calls the model. Each call passes its own system prompt, the request's
 * conversation id for chat memory, and options built from the request and DEFAULT_OPTIONS.
 * AiRequestUtils cleans the reply; JSON results are parsed with fastjson2, text results are
 * returned as strings, and a blank reply raises an exception.
 */
package net.evnerix.platform.ai.service.impl;

import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;
import com.alibaba.fastjson2.JSON;
import com.centit.support.common.ObjectException;

import net.evnerix.platform.ai.dto.SimpleRequest;
import net.evnerix.platform.ai.service.AiDesignManager;
import net.evnerix.platform.ai.utils.AiRequestUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.SimpleLoggerAdvisor;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AiDesignManagerImpl implements AiDesignManager {

    /** 默认选项，请求没有给出温度时也用它 */
    private static final DashScopeChatOptions DEFAULT_OPTIONS = DashScopeChatOptions.builder().temperature(0.7).topP(0.2).build();

    private static final String DESIGN_SYSTEM_PROMPT = "你是低代码平台的需求分析与流程设计专家，擅长将业务描述转为结构化JSON。";
    private static final String WORKFLOW_SYSTEM_PROMPT = "你是工作流设计专家，擅长将业务流程描述转换为结构化JSON。";
    private static final String MODULES_SYSTEM_PROMPT = "你是业务需求分析专家，需要结合公开资料（请联网检索）给出模块规划与说明。";
    private static final String WORKFLOW_SPEC_RESOURCE = "template/workflowSpecification.json";
    private static final String WORKFLOW_EXAMPLE_RESOURCE = "template/workflowExample.json";
    private static final String MODULES_SPEC_RESOURCE = "template/modules.json";
    private static final String TABLE_STRUCT_PROMPT_RESOURCE = "prompt/tableDesignJson.md";
    private static final String ROLE_FORMULA_PROMPT_RESOURCE = "prompt/roleFormula.md";
    private static final String FORMULA_FUNC_DESC_RESOURCE = "prompt/funcDesc.md";
    private static final String FORMULA_SYSTEM_PROMPT = "你是表达式生成专家，擅长根据需求生成可执行的复杂表达式。";

    /**
     * Built once and shared by every method; its memory advisor keys stored history by the
     * conversation id each call supplies, so calls with the same id see earlier turns.
     */
    private final ChatClient chatClient;

    /**
     * Template and prompt texts are read from classpath resources at construction, so changes to
     * those files take effect only after the bean is created again.
     */
    private final String workflowSpecification;
    private final String workflowExample;
    private final String modulesSpecification;
    private final String tableStructSystemPrompt;
    private final String roleFormulaSystemPrompt;
    private final String formulaFuncDesc;

    @Autowired
    public AiDesignManagerImpl(ChatClient.Builder chatClientBuilder, ChatMemory chatMemory) {
        // The memory advisor precedes the logger in the default chain; the default system prompt
        // is replaced by the system text that each method below passes per call.
        this.chatClient = chatClientBuilder.defaultSystem(DESIGN_SYSTEM_PROMPT)
            .defaultAdvisors(new Advisor[]{MessageChatMemoryAdvisor.builder(chatMemory).build(), new SimpleLoggerAdvisor()})
            .defaultOptions(DEFAULT_OPTIONS)
            .build();
        this.workflowSpecification = AiRequestUtils.readPromptFromResource(WORKFLOW_SPEC_RESOURCE);
        this.workflowExample = AiRequestUtils.readPromptFromResource(WORKFLOW_EXAMPLE_RESOURCE);
        this.modulesSpecification = AiRequestUtils.readPromptFromResource(MODULES_SPEC_RESOURCE);
        this.tableStructSystemPrompt = AiRequestUtils.readPromptFromResource(TABLE_STRUCT_PROMPT_RESOURCE);
        this.roleFormulaSystemPrompt = AiRequestUtils.readPromptFromResource(ROLE_FORMULA_PROMPT_RESOURCE);
        this.formulaFuncDesc = AiRequestUtils.readPromptFromResource(FORMULA_FUNC_DESC_RESOURCE);
    }

    @Override
    public Object generateWorkflow(SimpleRequest request) {
        // trimToEmpty turns null into an empty string, so a missing description fails the blank
        // check with IllegalArgumentException rather than a NullPointerException; the trimmed text
        // is what enters the prompt.
        String description = StringUtils.trimToEmpty(request.getDescription());
        if (StringUtils.isBlank(description)) {
            throw new IllegalArgumentException("流程描述不能为空");
        }
        String prompt = buildWorkflowPrompt(description);

        // The per-call options come from AiRequestUtils.buildChatOptions, which is given both the
        // request and DEFAULT_OPTIONS.
        String response = chatClient.prompt()
                .advisors(advisor -> advisor.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()))
                .system(WORKFLOW_SYSTEM_PROMPT)
                .user(prompt)
                .options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS))
                .call()
                .content();

        // Model output goes through cleanJsonOutput before parsing; a blank result is reported as
        // IllegalStateException instead of reaching the parser.
        String cleaned = AiRequestUtils.cleanJsonOutput(response);
        if (StringUtils.isBlank(cleaned)) {
            throw new IllegalStateException("AI未返回有效的工作流JSON");
        }
        // fastjson2 JSON.parse yields a JSONObject, JSONArray or scalar depending on the text, and
        // throws if the text is not valid JSON.
        return JSON.parse(cleaned);
    }

    @Override
    public Object generateModules(SimpleRequest request) {
        String description = StringUtils.trimToEmpty(request.getDescription());
        if (StringUtils.isBlank(description)) {
            throw new IllegalArgumentException("应用描述不能为空");
        }
        // Web search is forced on by writing to the caller's own request object before it reaches
        // buildChatOptions, so the caller sees useWebSearch as true afterwards.
        request.setUseWebSearch(true);
        String prompt = buildModulesPrompt(description);

        String response = chatClient.prompt()
                .advisors(advisor -> advisor.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()))
                .system(MODULES_SYSTEM_PROMPT)
                .user(prompt)
                .options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS))
                .call()
                .content();

        String cleaned = AiRequestUtils.cleanJsonOutput(response);
        if (StringUtils.isBlank(cleaned)) {
            throw new IllegalStateException("AI未返回有效的模块JSON");
        }
        return JSON.parse(cleaned);
    }

    @Override
    public Object generateTableStruct(SimpleRequest request) {
        String description = StringUtils.trimToEmpty(request.getDescription());
        if (StringUtils.isBlank(description)) {
            throw new IllegalArgumentException("模块功能描述不能为空");
        }
        // As in generateModules, web search is forced on, which changes the caller's request.
        request.setUseWebSearch(true);
        String prompt = buildTableStructPrompt(description);

        // The system prompt is the text loaded from prompt/tableDesignJson.md; unlike the workflow
        // and modules prompts, the user prompt appends no format specification.
        String response = chatClient.prompt()
                .advisors(advisor -> advisor.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()))
                .system(tableStructSystemPrompt)
                .user(prompt)
                .options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS))
                .call()
                .content();

        String cleaned = AiRequestUtils.cleanJsonOutput(response);
        if (StringUtils.isBlank(cleaned)) {
            // Blank output here throws ObjectException with code 605, unlike the
            // IllegalStateException used by the workflow and modules methods.
            throw new ObjectException(605,"AI未返回有效的表结构JSON");
        }
        return JSON.parse(cleaned);
    }

    @Override
    public String generatePermissionExpression(SimpleRequest request) {
        String prompt = StringUtils.trimToEmpty(request.getDescription());
        if (StringUtils.isBlank(prompt)) {
            throw new IllegalArgumentException("权限表达式提示不能为空");
        }
        // The role-formula resource text is the system prompt, and the user message is only the
        // trimmed description under a heading, so nothing in the user message constrains the
        // output form.
        String content = chatClient.prompt()
                .advisors(advisor -> advisor.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()))
                .system(roleFormulaSystemPrompt)
                .user(buildPermissionExpressionPrompt(prompt))
                .options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS))
                .call()
                .content();
        // Text results are cleaned with cleanTextOutput and returned as strings, not parsed.
        String cleaned = AiRequestUtils.cleanTextOutput(content);
        if (StringUtils.isBlank(cleaned)) {
            throw new ObjectException(605, "AI未返回有效的权限表达式");
        }
        return cleaned;
    }

    @Override
    public String generateFormula(SimpleRequest request) {
        String prompt = StringUtils.trimToEmpty(request.getDescription());
        if (StringUtils.isBlank(prompt)) {
            throw new IllegalArgumentException("表达式提示不能为空");
        }
        // Unlike generatePermissionExpression, the system prompt is a fixed constant and the
        // function descriptions travel in the user message built by buildFormulaPrompt.
        String content = chatClient.prompt()
                .advisors(advisor -> advisor.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()))
                .system(FORMULA_SYSTEM_PROMPT)
                .user(buildFormulaPrompt(prompt))
                .options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS))
                .call()
                .content();
        String cleaned = AiRequestUtils.cleanTextOutput(content);
        if (StringUtils.isBlank(cleaned)) {
            throw new ObjectException(605, "AI未返回有效的表达式");
        }
        return cleaned;
    }

    /**
     * The order is instruction, description, format specification, then example, with blank lines
     * between them; the example is named as the reference for field names, notably LineAttrs.
     */
    private String buildWorkflowPrompt(String description) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("请根据下面的流程描述生成工作流JSON，只输出JSON，不要任何解释或代码块。\n");
        prompt.append("流程描述:\n").append(description).append("\n\n");
        prompt.append("工作流格式说明(必须遵循):\n").append(workflowSpecification).append("\n\n");
        prompt.append("参考示例(字段命名和结构对齐，LineAttrs使用示例中的字段名):\n");
        prompt.append(workflowExample).append("\n");
        return prompt.toString();
    }

    /**
     * For the description "CRM" the result is the instruction line, the search hint, "CRM" under
     * its heading, then the modules specification text.
     */
    private String buildModulesPrompt(String description) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("请根据下面的应用描述生成模块描述JSON，只输出JSON，不要任何解释或代码块。\n");
        prompt.append("要求：尽量结合公开资料进行分析（如无法检索，基于常识合理推断）。\n");
        prompt.append("应用描述:\n").append(description).append("\n\n");
        prompt.append("模块JSON格式说明(必须遵循):\n").append(modulesSpecification).append("\n");
        return prompt.toString();
    }

    /**
     * No template text is appended; the requirements ask for upper-case underscore field names,
     * explicit keys, matching tableId/tableName across modules.tables, relations and
     * tables.tableInfo, and numeric relation coordinates.
     */
    private String buildTableStructPrompt(String description) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("请根据下面的模块功能描述生成表结构JSON，只输出JSON，不要任何解释或代码块。\n");
        prompt.append("模块功能描述:\n").append(description).append("\n\n");
        prompt.append("要求：设计与该模块相关的核心表与关系；字段命名使用大写下划线；主键与外键明确；");
        prompt.append("modules.tables、relations 与 tables.tableInfo 中的 tableId/tableName 保持一致；");
        prompt.append("关系坐标可使用简单的递增数值，但必须是有效数字。\n");
        return prompt.toString();
    }

    /**
     * For the input "admins only" this returns the heading line, then "admins only" and a newline.
     */
    private String buildPermissionExpressionPrompt(String prompt) {
        StringBuilder sb = new StringBuilder();
        sb.append("需求描述:\n").append(prompt).append("\n");
        return sb.toString();
    }

    /**
     * Lists six numbered rules on allowed operators and output form, then appends the loaded
     * function descriptions so the model knows which built-in calls exist.
     */
    private String buildFormulaPrompt(String prompt) {
        StringBuilder sb = new StringBuilder();
        sb.append("需求描述:\n").append(prompt).append("\n\n");
        sb.append("生成要求:\n");
        sb.append("1) 仅输出表达式本身，不要解释或代码块。\n");
        sb.append("2) 表达式可以包含 + - * / 四则运算。\n");
        sb.append("3) 表达式可以包含比较运算符 (>, >=, <, <=, <>)。\n");
        sb.append("4) 表达式可以包含逻辑运算符 &&、||、!。\n");
        sb.append("5) 表达式可以包含内置函数调用。\n");
        sb.append("6) 可以使用括号控制优先级，优先使用需求中提到的变量或字段。\n\n");
        sb.append("内置函数说明:\n").append(formulaFuncDesc).append("\n");
        return sb.toString();
    }

}
