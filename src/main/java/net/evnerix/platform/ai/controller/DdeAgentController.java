/*
 * Exposes two HTTP endpoints under /ai/apiAgent, and both hand their input straight to one
 * injected agent manager. A POST turns a request body into a generated operation flow, and a
 * DELETE clears the stored agent context for one conversation id. Both methods carry the
 * framework's WrapUpResponseBody marker. The controller keeps no state of its own beyond the
 * manager.
 */
package net.evnerix.platform.ai.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import net.evnerix.platform.ai.dto.SimpleRequest;
import net.evnerix.platform.ai.service.DdeAgentManager;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * DDE智能编排控制器
 */
@Controller
@RequestMapping("/ai/apiAgent")
@Tag(name = "DDE接口API生成agent", description = "DDE接口API生成agent，根据要求生成api接口逻辑编排")
public class DdeAgentController extends BaseController {

    /**
     * Spring injects this field, and every endpoint delegates to it, so it is the only state
     * shared between requests.
     */
    @Autowired
    private DdeAgentManager ddeAgentManager;

    /**
     * Spring binds the JSON request body to SimpleRequest and passes it on unchanged; whatever the
     * manager returns becomes the response payload.
     */
    @PostMapping("/gen-api")
    @WrapUpResponseBody
    @Operation(summary = "生成业务操作流", description = "根据业务描述生成可运行的业务操作流程JSON")
    public Object generateOptFlow(@RequestBody SimpleRequest request) {
        return ddeAgentManager.generateOptFlow(request);
    }


    @DeleteMapping("/history/{conversationId}")
    @WrapUpResponseBody
    @Operation(summary = "清除Agent历史", description = "清除指定会话的Agent上下文")
    public void clearHistory(@Parameter(description = "会话ID", required = true)
                             @PathVariable String conversationId) {
        // The id is taken from the URL path and is required, so a DELETE without it does not match
        // this mapping.
        ddeAgentManager.clearHistory(conversationId);
    }
}
