/*
 * Maps AI design endpoints to three managers. AiDesignManager handles workflows, module lists,
 * table structures, permission expressions and formulas. DdeAgentManager handles business
 * operation flows, and Text2SqlManager handles parameter-driven SQL. Each POST handler passes the
 * request body straight to its manager and returns the result without change. Clearing history
 * skips the managers and goes to the ChatMemory bean by conversation id.
 */
package net.evnerix.platform.ai.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import net.evnerix.platform.ai.dto.SimpleRequest;
import net.evnerix.platform.ai.dto.Text2SqlRequest;
import net.evnerix.platform.ai.service.AiDesignManager;
import net.evnerix.platform.ai.service.DdeAgentManager;
import net.evnerix.platform.ai.service.Text2SqlManager;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;

import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * AI生成规范 RESTful API
 */
@Controller
@RequestMapping("/ai/design")
@Tag(name = "AI设计服务", description = "提供需求文档和工作流设计生成能力")
public class AiDesignController extends BaseController {
    /**
     * Used only by clearHistory, which erases the stored messages for one conversation id.
     */
    @Autowired
    private ChatMemory chatMemory;

    @Autowired
    private AiDesignManager aiDesignManager;

    @Autowired
    private DdeAgentManager ddeAgentManager;

    @Autowired
    private Text2SqlManager text2SqlManager;

    /**
     * 生成工作流描述
     *
     * @param request 请求参数
     * @return 工作流JSON对象
     */
    @PostMapping("/gen-flow")
    @WrapUpResponseBody
    @Operation(summary = "生成工作流描述", description = "根据流程文字描述生成符合规范的工作流JSON")
    public Object generateWorkflow(
        @RequestBody SimpleRequest request) {
        // The JSON-producing endpoints return Object, so whatever structure the manager builds is
        // passed back as is.
        return aiDesignManager.generateWorkflow(request);
    }

    /**
     * 生成应用模块列表
     *
     * @param request 请求参数
     * @return 模块JSON对象
     */
    @PostMapping("/gen-modules")
    @WrapUpResponseBody
    @Operation(summary = "生成应用模块列表", description = "根据应用文字描述生成模块描述JSON")
    public Object generateModules(
            @RequestBody SimpleRequest request) {
        return aiDesignManager.generateModules(request);
    }

    /**
     * 生成表结构设计
     *
     * @param request 请求参数
     * @return 表结构JSON对象
     */
    @PostMapping("/gen-tables")
    @WrapUpResponseBody
    @Operation(summary = "生成表结构设计", description = "根据模块功能描述生成符合规范的表结构JSON")
    public Object generateTableStruct(
            @RequestBody SimpleRequest request) {
        return aiDesignManager.generateTableStruct(request);
    }
    
    /**
     * 生成权限表达式
     *
     * @param request 请求参数
     * @return 权限表达式
     */
    @PostMapping("/gen-role-express")
    @WrapUpResponseBody
    @Operation(summary = "生成权限表达式", description = "根据提示生成权限表达式")
    public String generatePermissionExpression(
            @RequestBody SimpleRequest request) {
        // This endpoint and gen-formula return the generated expression as a String, unlike the
        // JSON endpoints.
        return aiDesignManager.generatePermissionExpression(request);
    }

    /**
     * 生成四则运算表达式
     *
     * @param request 请求参数
     * @return 运算表达式
     */
    @PostMapping("/gen-formula")
    @WrapUpResponseBody
    @Operation(summary = "生成四则运算表达式", description = "根据提示生成复杂表达式")
    public String generateFormula(
        @RequestBody SimpleRequest request) {
        return aiDesignManager.generateFormula(request);
    }

    /**
     * 生成业务操作流
     * @param request AI 请求
     * @return 业务操作流JSON对象
     */
    @PostMapping("/gen-api")
    @WrapUpResponseBody
    @Operation(summary = "生成业务操作流", description = "根据业务描述生成可运行的业务操作流程JSON")
    public Object generateOptFlow(
        @RequestBody SimpleRequest request) {
        // Business operation flows come from DdeAgentManager, not AiDesignManager, although they
        // share the design path.
        return ddeAgentManager.generateOptFlow(request);
    }

    /**
     * 生成参数驱动SQL与参数列表
     * @param request AI 请求
     * @return 参数驱动SQL与参数列表
     */
    @PostMapping("/gen-sql")
    @WrapUpResponseBody
    @Operation(summary = "生成参数驱动SQL", description = "根据任务描述生成参数驱动SQL与参数列表")
    public Object generateParamDriverSql(
                                                            @RequestBody Text2SqlRequest request) {
        // The only endpoint that takes a Text2SqlRequest instead of a SimpleRequest.
        return text2SqlManager.generateParamsDriverSql(request);
    }

    /**
     * 清除会话历史
     *
     * @param conversationId 会话ID
     */
    @DeleteMapping("/history/{conversationId}")
    @WrapUpResponseBody
    @Operation(summary = "清除设计历史", description = "清除指定会话的设计记忆")
    public void clearHistory(
            @Parameter(description = "会话ID", required = true)
            @PathVariable String conversationId) {
        // Clears memory straight through ChatMemory rather than through a manager method, unlike
        // the chat controller's history endpoint.
        chatMemory.clear(conversationId);
    }
}
