/*
 * Base class for controllers that run published APIs. returnObject is the entry point: it loads
 * the API from OptApiInfoCache, rejects deleted APIs and mismatched request types, runs
 * judgePower, builds the execution context with makeDataOptContext, calls RunOptApi and writes the
 * result as JSON. Subclasses such as ApiGatewayController supply the API id, run type, task type
 * and URL parameters. The cache, manager and runner fields are protected so subclasses can use
 * them directly.
 */
package net.evnerix.platform.dde.controller;

import com.alibaba.fastjson2.JSON;
import com.centit.support.common.ObjectException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.RunOptApi;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.DataOptResult;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.service.OptApiInfoManager;
import net.evnerix.platform.dde.service.impl.OptApiInfoCache;
import net.evnerix.platform.framework.certification.ApiClientAuthenticationContext;
import net.evnerix.platform.framework.certification.ApiClientAuthorization;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.JsonResultUtils;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.dto.ApiClientPrincipal;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 运行已发布接口的基类：校验请求方式和权限，由请求构建执行上下文，运行接口并把结果写回
 */
public abstract class DoApiController extends BaseController {

    @Autowired
    protected OptApiInfoCache optApiInfoCache;

    @Autowired
    protected OptApiInfoManager optApiInfoManager;

    @Autowired
    protected RunOptApi runOptApi;

    /**
     * 运行接口；成功时返回 {code:0, data:结果}，失败时返回错误代码和信息
     */
    protected void returnObject(String optApiId, String runType, String taskType, List<String> urlParams,
                                HttpServletRequest request, HttpServletResponse response) throws IOException {
        OptApiInfo optApiInfo = optApiInfoCache.get(optApiId);
        // A deleted API is treated the same as a missing one and gives 604.
        if (optApiInfo == null || optApiInfo.isDeleted()) {
            throw new ObjectException(604, getI18nMessage("dde.604.api_not_found", request, optApiId));
        }
        // An API whose task type is "T" accepts any request type. Otherwise the types must be
        // equal; for example, API type "P" with request type "U" gives 405.
        if (!taskType.equals(optApiInfo.getTaskType()) && !"T".equals(optApiInfo.getTaskType())) {
            throw new ObjectException(405, getI18nMessage("dde.405.request_type_not_match", request, optApiId));
        }
        // The user is null for calls without a logged-in session, and judgePower decides whether
        // that is allowed.
        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        // The API's own tenant is passed in, so the role checks run against the tenant that owns
        // the API.
        judgePower(optApiInfo.getTopUnit(), optApiInfo, userInfo, request);
        DataOptContext dataOptContext = makeDataOptContext(userInfo, optApiInfo, runType, taskType, urlParams, request);
        DataOptResult result = runOptApi.callOptApi(optApiInfo, dataOptContext);
        // Errors reported inside the result are written out as an error response rather than
        // thrown. Successful results are wrapped with ResponseData.
        JsonResultUtils.writeOriginalObject(result.hasErrors() ? result.makeErrorResponse() :
            ResponseData.makeResponseData(result.getResultObject()), response);
    }

    /**
     * 接口授权给的角色中含 anonymous 时任何人可调用，含 logged 时登录用户可调用，否则需要拥有其中的角色；
     * 租户管理员和应用开发者总可以调用。API 客户端（M2M）按 ApiClientAuthorization 判定
     */
    protected void judgePower(String topUnit, OptApiInfo optApiInfo, UserInfo userInfo, HttpServletRequest request) {
        List<String> needRoles = SecurityMetadata.getApiRoleList(optApiInfo.getOptApiId());
        ApiClientPrincipal apiClient = ApiClientAuthenticationContext.getPrincipal(request);
        // API clients are judged only by ApiClientAuthorization. The anonymous and logged rules
        // and the session user are never consulted for them.
        if (apiClient != null) {
            if (!ApiClientAuthorization.isAllowed(apiClient, topUnit, optApiInfo.getApplicationId(), needRoles)) {
                throw new ObjectException(403, getI18nMessage("error.403.no_power", request, optApiInfo.getOptApiId()));
            }
            return;
        }
        // This check comes before the login check, so "anonymous" lets callers without a session
        // through.
        if (needRoles.contains("anonymous")) {
            return;
        }
        if (userInfo == null) {
            // A caller without a session on a non-anonymous API gets 302 rather than 403.
            throw new ObjectException(302, getI18nMessage("error.302.user_not_login", request));
        }
        String userCode = userInfo.getUserCode();
        if (needRoles.contains("logged") || SecurityMetadata.isTenantAdmin(topUnit, userCode)
            || SecurityMetadata.isApplicationDeveloper(topUnit, optApiInfo.getApplicationId(), userCode)) {
            return;
        }
        List<String> userRoles = SecurityMetadata.getUserRolesByTopUnit(topUnit, userCode);
        // A null role list counts as no roles. One shared role is enough: needRoles [R1, R2] with
        // user roles [R2] passes, while [R3] gets 403.
        if (userRoles == null || userRoles.stream().noneMatch(needRoles::contains)) {
            throw new ObjectException(403, getI18nMessage("error.403.no_power", request, optApiInfo.getOptApiId()));
        }
    }

    /**
     * 调用栈：__request_params（接口默认参数、查询参数、accessToken、__local_lang）、POST/PUT 的 __request_body、
     * __request_url_params、__request_headers、__request_cookies、__session_user、__session_login
     */
    protected DataOptContext makeDataOptContext(UserInfo userInfo, OptApiInfo optApiInfo, String runType,
                                                String taskType, List<String> urlParams, HttpServletRequest request)
        throws IOException {
        DataOptContext dataOptContext = new DataOptContext(WebOptUtils.getCurrentLocale(request));
        dataOptContext.setOptApiInfo(optApiInfo);
        dataOptContext.setRunType(runType);
        dataOptContext.setLogLevel(optApiInfo.getLogLevel());
        // Defaults are copied first and request parameters are put over them, so a query parameter
        // overrides a default of the same name; for example, default size=10 with ?size=20 gives
        // 20. accessToken and __local_lang are put last and override any request parameter of
        // those names.
        Map<String, Object> requestParams = new LinkedHashMap<>(optApiInfo.getApiDefaultParams());
        requestParams.putAll(collectRequestParameters(request));
        // request.getSession() creates a session when none exists, so every call ends up with a
        // session id here.
        requestParams.put("accessToken", request.getSession().getId());
        requestParams.put("__local_lang", WebOptUtils.getCurrentLang(request));
        dataOptContext.setStackData("__request_params", requestParams);
        // The body is read only for task types "P" and "U", and doing so consumes the input
        // stream. A blank body is skipped. A trimmed body starting with "{" or "[" is parsed as
        // JSON; any other body is stored as a plain string.
        if ("P".equals(taskType) || "U".equals(taskType)) {
            String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(body)) {
                dataOptContext.setStackData("__request_body",
                    StringUtils.startsWithAny(body.trim(), "{", "[") ? JSON.parse(body) : body);
            }
        }
        // The key is set only when there are URL parameters, so a missing key means there are
        // none.
        if (urlParams != null && !urlParams.isEmpty()) {
            dataOptContext.setStackData("__request_url_params", urlParams);
        }
        dataOptContext.setStackData("__request_headers", WebOptUtils.fetchRequestHeaders(request));
        dataOptContext.setStackData("__request_cookies", WebOptUtils.fetchRequestCookies(request));
        // Session user and login info are added only for a logged-in user, and the login info has
        // its own null check.
        if (userInfo != null) {
            dataOptContext.setStackData("__session_user", userInfo);
            LoginInfo loginInfo = SessionDataUtils.getSessionLoginInfo(request);
            if (loginInfo != null) {
                dataOptContext.setStackData("__session_login", loginInfo);
            }
        }
        return dataOptContext;
    }
}
