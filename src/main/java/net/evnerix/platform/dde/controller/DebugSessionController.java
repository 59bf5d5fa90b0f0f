/*
 * Serves HTTP endpoints that start, drive, inspect and stop step-by-step debug sessions over API
 * drafts, while DdeDebugSessionManager runs the sessions themselves. Starting a session loads the
 * draft and checks the requested task type against it. It then requires a logged-in,
 * non-API-client admin or developer of the draft's application, and builds a DataOptContext with
 * run type "D" from the draft defaults and the request. Later calls address a session by id
 * together with the caller's user code. Each one re-resolves the draft through the manager and
 * repeats the same permission check before acting.
 */
package net.evnerix.platform.dde.controller;

import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import net.evnerix.platform.dde.debug.DdeDebugCommandRequest;
import net.evnerix.platform.dde.debug.DdeDebugSessionManager;
import net.evnerix.platform.dde.debug.DdeDebugSessionState;
import net.evnerix.platform.dde.debug.DdeDebugStartRequest;
import net.evnerix.platform.dde.engine.IOptApiInfo;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.framework.certification.ApiClientAuthenticationContext;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * DDE 草稿单步调试会话接口
 *
 *	## 接口功能描述
 *	- 调试会话工具通过该接口创建、控制、查询和停止调试会话
 *	## 接口参数说明
 *	- 启动调试请求通过 `DdeDebugStartRequest` 传入，命令请求通过 `DdeDebugCommandRequest` 传入
 *	## 接口返回值结构说明
 *	- 返回 `DdeDebugSessionState` 会话状态
 *
 */
@Tag(name = "DDE调试会话接口", description = "DDE草稿单步调试会话")
@Controller
@RequestMapping("/dde/debug")
public class DebugSessionController extends DoApiController {

    /**
     * Holds the running sessions; every lookup passes the caller's user code along with the
     * session id.
     */
    @Autowired
    private DdeDebugSessionManager debugSessionManager;

    @PostMapping("/start")
    @Operation(summary = "启动DDE草稿调试会话")
    @WrapUpResponseBody
    public DdeDebugSessionState startDebugSession(@RequestBody DdeDebugStartRequest startRequest, HttpServletRequest request) {
        // A null request or blank optApiId is rejected with 614 before any lookup.
        if (startRequest == null || StringUtils.isBlank(startRequest.getOptApiId())) {
            throw new ObjectException(614, "optApiId is required");
        }
        // Debugging always runs against the draft version of the API.
        IOptApiInfo optApiInfo = optApiInfoManager.getOptApiDraft(startRequest.getOptApiId());
        if (optApiInfo == null) {
            throw new ObjectException(604,
                    getI18nMessage("dde.604.api_not_found", request, startRequest.getOptApiId()));
        }
        // If the request gives neither a task type nor a method, the draft's own type is used and
        // the check below passes. For example, a draft of type "G" started with method "post"
        // resolves to "P" and fails with 405, while a draft of type "T" accepts any resolved type.
        String taskType = resolveTaskType(startRequest, optApiInfo);
        if (!taskType.equals(optApiInfo.getTaskType()) && !"T".equals(optApiInfo.getTaskType())) {
            throw new ObjectException(405,
                    getI18nMessage("dde.405.request_type_not_match", request, startRequest.getOptApiId()));
        }

        UserInfo userDetails = SessionDataUtils.getSessionUser(request);
        // This check also rejects a null session user (302), so the user code used below is never
        // read from null.
        judgeDebugSessionPower(optApiInfo.getTopUnit(), optApiInfo, userDetails, request);

        DataOptContext dataOptContext = this.makeSessionDataOptContext(userDetails, optApiInfo, startRequest, request);
        // The user code binds the new session to its owner, and later command, query and stop
        // calls look it up with the same code.
        return debugSessionManager.start(optApiInfo, dataOptContext, userDetails.getUserCode(), startRequest);
    }

    @PostMapping("/{sessionId}/command")
    @Operation(summary = "发送DDE草稿调试命令")
    @WrapUpResponseBody
    public DdeDebugSessionState sendDebugCommand(@PathVariable String sessionId,
                                                  @RequestBody DdeDebugCommandRequest commandRequest,
                                                  HttpServletRequest request) {
        // Commands are sent only after the caller passes the same checks as at start.
        UserInfo userDetails = authorizeDebugSession(sessionId, request);
        return debugSessionManager.command(sessionId, userDetails.getUserCode(), commandRequest);
    }

    @GetMapping("/{sessionId}")
    @Operation(summary = "查询DDE草稿调试会话")
    @WrapUpResponseBody
    public DdeDebugSessionState getDebugSession(@PathVariable String sessionId, HttpServletRequest request) {
        UserInfo userDetails = authorizeDebugSession(sessionId, request);
        // A null from the manager is turned into a 604 error here.
        DdeDebugSessionState state = debugSessionManager.get(sessionId, userDetails.getUserCode());
        if (state == null) {
            throw new ObjectException(604, "debug session not found: " + sessionId);
        }
        return state;
    }

    @DeleteMapping("/{sessionId}")
    @Operation(summary = "停止DDE草稿调试会话")
    @WrapUpResponseBody
    public DdeDebugSessionState stopDebugSession(@PathVariable String sessionId, HttpServletRequest request) {
        UserInfo userDetails = authorizeDebugSession(sessionId, request);
        // Returns the session's final state; a null result becomes 604.
        DdeDebugSessionState state = debugSessionManager.stop(sessionId, userDetails.getUserCode());
        if (state == null) {
            throw new ObjectException(604, "debug session not found: " + sessionId);
        }
        return state;
    }

    /**
     * Resolves the draft behind a session through the manager, scoped to the caller, and applies
     * the admin-or-developer check to that draft's top unit and application.
     */
    private UserInfo authorizeDebugSession(String sessionId, HttpServletRequest request) {
        UserInfo userDetails = SessionDataUtils.getSessionUser(request);
        assertDebugSessionUser(userDetails, request);
        IOptApiInfo optApiInfo = debugSessionManager.getOptApiInfo(sessionId, userDetails.getUserCode());
        judgeDebugSessionPower(optApiInfo.getTopUnit(), optApiInfo, userDetails, request);
        return userDetails;
    }

    private void judgeDebugSessionPower(String topUnit, IOptApiInfo optApiInfo, UserInfo userDetails, HttpServletRequest request) {
        assertDebugSessionUser(userDetails, request);
        SecurityMetadata.assertAdminOrDeveloper(topUnit, optApiInfo.getApplicationId(), userDetails.getUserCode());
    }

    private void assertDebugSessionUser(UserInfo userDetails, HttpServletRequest request) {
        // API-client principals are refused first, so such callers get 403 even when a session
        // user is also present.
        if (ApiClientAuthenticationContext.getPrincipal(request) != null) {
            throw new ObjectException(403,
                    getI18nMessage("dde.403.api_client_not_supported", request));
        }
        if (userDetails == null) {
            throw new ObjectException(302,
                    getI18nMessage("error.302.user_not_login", request));
        }
    }

    private DataOptContext makeSessionDataOptContext(UserInfo userDetails, IOptApiInfo optApiInfo,
                                                     DdeDebugStartRequest startRequest, HttpServletRequest request) {
        // Locale is taken from the current request, so messages produced during the run follow the
        // caller's language.
        DataOptContext dataOptContext = new DataOptContext(WebOptUtils.getCurrentLocale(request));
        dataOptContext.setOptApiInfo(optApiInfo);
        dataOptContext.setRunType("D");

        // Order sets precedence: draft defaults go in first and caller query params overwrite
        // equal keys, e.g. default {page:1} plus query {page:2} gives page 2.
        Map<String, Object> requestParams = new LinkedHashMap<>();
        if (optApiInfo.getApiDefaultParams() != null) {
            requestParams.putAll(optApiInfo.getApiDefaultParams());
        }
        Map<String, Object> queryParams = startRequest.effectiveQueryParams();
        if (queryParams != null) {
            requestParams.putAll(queryParams);
        }
        // Written after the caller's params, so these two keys always replace any values the
        // caller supplied. getSession() creates an HTTP session if none exists.
        requestParams.put("accessToken", request.getSession().getId());
        requestParams.put("__local_lang", WebOptUtils.getCurrentLang(request));
        dataOptContext.setStackData("__request_params", requestParams);

        // The body is stored only when present, so a start request without one leaves no
        // "__request_body" entry.
        Object requestBody = startRequest.effectiveBody();
        if (requestBody != null) {
            dataOptContext.setStackData("__request_body", requestBody);
        }
        // URL params are stored only when non-empty.
        if (startRequest.getUrlParams() != null && !startRequest.getUrlParams().isEmpty()) {
            dataOptContext.setStackData("__request_url_params", startRequest.getUrlParams());
        }

        // Headers of the real HTTP request come first, and headers given in the start request
        // override those with the same name. The map is stored only if something ended up in it.
        Map<String, String> requestHeaders = new LinkedHashMap<>();
        Map<String, String> httpHeaders = WebOptUtils.fetchRequestHeaders(request);
        if (httpHeaders != null) {
            requestHeaders.putAll(httpHeaders);
        }
        if (startRequest.getHeaders() != null) {
            requestHeaders.putAll(startRequest.getHeaders());
        }
        if (!requestHeaders.isEmpty()) {
            dataOptContext.setStackData("__request_headers", requestHeaders);
        }

        // Cookies are merged the same way: real request cookies first, then the start request's
        // cookies override equal names.
        Map<String, String> requestCookies = new LinkedHashMap<>();
        Map<String, String> httpCookies = WebOptUtils.fetchRequestCookies(request);
        if (httpCookies != null) {
            requestCookies.putAll(httpCookies);
        }
        if (startRequest.getCookies() != null) {
            requestCookies.putAll(startRequest.getCookies());
        }
        if (!requestCookies.isEmpty()) {
            dataOptContext.setStackData("__request_cookies", requestCookies);
        }

        // Login info is added only alongside a session user and only when the session has it.
        if (userDetails != null) {
            dataOptContext.setStackData("__session_user", userDetails);
            LoginInfo loginInfo = SessionDataUtils.getSessionLoginInfo(request);
            if (loginInfo != null) {
                dataOptContext.setStackData("__session_login", loginInfo);
            }
        }
        return dataOptContext;
    }

    /**
     * Precedence is the explicit taskType field, then the method field, then the draft's own type.
     */
    private String resolveTaskType(DdeDebugStartRequest startRequest, IOptApiInfo optApiInfo) {
        String taskType = methodToTaskType(startRequest.getTaskType());
        if (StringUtils.isNotBlank(taskType)) {
            return taskType;
        }
        taskType = methodToTaskType(startRequest.getMethod());
        return StringUtils.isNotBlank(taskType) ? taskType : optApiInfo.getTaskType();
    }

    /**
     * Maps HTTP verbs and their one-letter codes to the letter form, and returns null for blank
     * input so the next source is tried. Any other value comes back trimmed and upper-cased, e.g.
     * " patch " becomes "PATCH", which then fails the start check unless the draft type equals it
     * or is "T".
     */
    private String methodToTaskType(String method) {
        if (StringUtils.isBlank(method)) {
            return null;
        }
        return switch (method.trim().toUpperCase()) {
            case "GET", "G" -> "G";
            case "POST", "P" -> "P";
            case "PUT", "U" -> "U";
            case "DELETE", "D" -> "D";
            default -> method.trim().toUpperCase();
        };
    }
}
