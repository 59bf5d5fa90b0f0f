/*
 * Exposes API metadata both as documentation and as MCP tool descriptions. The listing endpoints
 * take the tenant from a parameter and the user from the session, and leave the filtering to
 * ApiMetaDataServiceImpl. The single-item endpoints first load the API, application or module,
 * then run checkApiDocPermission with the owner's tenant and application before delegating.
 * updateApiDocument instead requires an admin or developer role through SecurityMetadata. Most
 * failed lookups surface as 403 errors with a not-found message, while getUserTool answers with a
 * null tool instead.
 */
package net.evnerix.platform.dde.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.service.OptApiInfoManager;
import net.evnerix.platform.dde.service.impl.ApiMetaDataServiceImpl;
import net.evnerix.platform.dde.utils.McpToolBuilder;
import net.evnerix.platform.dde.vo.ApiDocView;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * DDE API 元数据控制器
 * 提供接口文档 + MCP工具描述服务
 */
@Tag(name = "DDE 接口信息管理", description = "用于接口文档 和 AI的MCP服务")
@Controller
@RequestMapping("/dde/meta")
public class ApiMetaController extends BaseController {

    /**
     * The service builds the user-scoped listings, documents and exports; the three managers below
     * only load single records so that permissions can be checked first.
     */
    @Autowired private ApiMetaDataServiceImpl apiMetaDataService;
    @Autowired private OptApiInfoManager optApiInfoManager;
    @Autowired private ApplicationManager applicationManager;
    @Autowired private ModuleManager moduleManager;

    // ==================== MCP Tool 相关接口 ====================

    @Operation(summary = "获取当前用户权限内业务 API 的 MCP Tool 描述")
    @GetMapping("/mcp-tools")
    @WrapUpResponseBody
    @CertificateFilter
    public Map<String, Object> listUserTools(
            @io.swagger.v3.oas.annotations.Parameter(description = "租户", required = true)
            @RequestParam String topUnit,
            @RequestParam(required = false) String applicationId,
            @RequestParam(required = false) String moduleId,
            @RequestParam(required = false) String apiTag,
            @RequestParam(required = false) String taskType,
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "summary") String detail,
            @RequestParam(required = false) String cursor,
            HttpServletRequest request) {

        // A session user is required; the user code limits which APIs the service returns.
        String userCode = SessionDataUtils.assertGetSessionUserCode(request);

        // All filters are optional and passed through unchanged; cursor continues from a previous
        // page.
        JSONArray apis = apiMetaDataService.listUserApis(
                topUnit, userCode,
                applicationId, moduleId, apiTag,
                taskType, keyword, cursor);

        List<JSONObject> tools = new ArrayList<>(apis.size());
        for (Object row : apis) {
            // Each row becomes a tool at the requested detail level, which is summary unless the
            // caller asks otherwise.
            tools.add(McpToolBuilder.buildByDetail((JSONObject) row, detail));
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tools", tools);
        // totalCount is the size of this page only, not of everything the user can see.
        result.put("totalCount", tools.size());
        // nextCursor is the optApiId of the last row (rows A, B, C give C) and is meant to be sent
        // back as cursor. It is set whenever the page is non-empty, so the end shows up as an
        // empty page without nextCursor.
        if (!apis.isEmpty()) {
            result.put("nextCursor", ((JSONObject) apis.get(apis.size() - 1)).getString("optApiId"));
        }

        return result;
    }

    @Operation(summary = "获取单个 API 的完整 MCP Tool 描述")
    @GetMapping("/mcp-tools/{optApiId}")
    @WrapUpResponseBody
    @CertificateFilter
    public JSONObject getUserTool(
            @PathVariable String optApiId,
            @RequestParam(defaultValue = "full") String detail,
            HttpServletRequest request) {

        OptApiInfo apiInfo = optApiInfoManager.getOptApiInfo(optApiId);
        // A missing API yields {tool: null} instead of an error, unlike the document endpoints
        // below.
        if (apiInfo == null) {
            return JSONObject.of("tool", null);
        }
        // Permission uses the API's own tenant and application, so callers cannot widen access
        // through request parameters.
        checkApiDocPermission(apiInfo.getTopUnit(), apiInfo.getApplicationId(), request);
        JSONObject apiRow = apiMetaDataService.getApiById(optApiId);
        // The service may find no row even when the definition exists; that case is also reported
        // as a null tool.
        if (apiRow == null) {
            return JSONObject.of("tool", null);
        }
        // The default is full; only summary, in any letter case, gives the short form, and any
        // other value gives full.
        return "summary".equalsIgnoreCase(detail)
                ? McpToolBuilder.buildSummary(apiRow)
                : McpToolBuilder.buildFull(apiRow);
    }

    /**
     * The literal path /mcp-tools/applications wins over /mcp-tools/{optApiId} because Spring
     * ranks patterns without variables as more specific.
     */
    @Operation(summary = "获取当前用户可访问的应用目录",
            description = "关联应用名 + 可见接口数")
    @GetMapping("/mcp-tools/applications")
    @WrapUpResponseBody
    @CertificateFilter
    public JSONArray listUserApplications(
            @io.swagger.v3.oas.annotations.Parameter(description = "租户", required = true)
            @RequestParam String topUnit, HttpServletRequest request) {

        String userCode = SessionDataUtils.assertGetSessionUserCode(request);
        // Rows are limited by the tenant and the user code handed to the service.
        return apiMetaDataService.listUserApplications(topUnit, userCode);
    }


    /** 仅同租户用户 和 isPublicApiDoc 应用允许访问接口文档相关接口 */
    private void checkApiDocPermission(String topUnit, String appId, HttpServletRequest request) {
        // This may be null for an anonymous caller, which skips the tenant test and falls through
        // to the application check.
        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        // 1. 登录且同租户 → 放行
        if (userInfo != null && SecurityMetadata.isTenantUser(topUnit, userInfo.getUserCode())) {
            return;
        }
        // 2. 未登录，或跨租户用户，检查应用 isPublicApiDoc
        ApplicationInfo app = applicationManager.getApplicationInfoById(appId);
        // An unknown application id is denied, just like an application without public docs.
        if (app != null && app.isPublicApiDoc()) {
            return;
        }
        // Every remaining case ends in 403.
        throw new ObjectException(403, I18nSupport.getMessage("dde.403.api_doc_access_denied"));
    }

// ==================== 接口文档管理接口 ====================

    @Operation(summary = "获取接口文档",
            description = "返回 ApiDocView：参数/请求体/响应/试调地址/校验告警。"
                    + "权限：登录且同租户放行，否则要求应用 isPublicApiDoc=true")
    @GetMapping("/{optApiId}")
    @WrapUpResponseBody
    public ApiDocView getApiDocument(
            @io.swagger.v3.oas.annotations.Parameter(description = "接口ID", required = true)
            @PathVariable String optApiId,
            HttpServletRequest request) {
        OptApiInfo apiInfo = optApiInfoManager.getOptApiInfo(optApiId);
        if (apiInfo == null) {
            // A missing API is reported as 403 with a not-found message, the same status a denied
            // caller gets.
            throw new ObjectException(403, I18nSupport.getMessage("dde.604.api_not_found", optApiId));
        }
        checkApiDocPermission(apiInfo.getTopUnit(), apiInfo.getApplicationId(), request);
        // The ApiDocView is built from the definition that was already loaded and checked.
        return apiMetaDataService.getApiDocument(apiInfo);
    }

    @Operation(summary = "应用接口文档（按模块分组）",
            description = "聚合应用下已发布接口，按 ModuleInfo 分组。"
                    + "权限：登录且同租户放行，否则要求应用 isPublicApiDoc=true")
    @GetMapping("/applications/{applicationId}/doc")
    @WrapUpResponseBody
    public JSONObject getAppDoc(
            @io.swagger.v3.oas.annotations.Parameter(description = "应用ID", required = true)
            @PathVariable String applicationId,
            HttpServletRequest request) {
        ApplicationInfo app = applicationManager.getApplicationInfoById(applicationId);
        if (app == null) {
            throw new ObjectException(403, I18nSupport.getMessage("dde.604.application_not_found", applicationId));
        }
        // The check uses the stored application's tenant, not anything taken from the request.
        checkApiDocPermission(app.getTopUnit(), app.getApplicationId(), request);
        return apiMetaDataService.getAppDoc(app);
    }

    @Operation(summary = "模块接口文档",
            description = "应用内单模块的接口文档。"
                    + "权限：登录且同租户放行，否则要求应用 isPublicApiDoc=true")
    @GetMapping("/modules/{moduleId}/doc")
    @WrapUpResponseBody
    public JSONObject getModuleDoc(
            @io.swagger.v3.oas.annotations.Parameter(description = "模块ID", required = true)
            @PathVariable String moduleId,
            HttpServletRequest request) {

        ModuleInfo moduleInfo = moduleManager.getModuleById(moduleId);
        if (moduleInfo == null) {
            throw new ObjectException(403, I18nSupport.getMessage("dde.604.module_not_found", moduleId));
        }
        // 模块的 topUnit 取其所属应用的 topUnit
        ApplicationInfo app = applicationManager.getApplicationInfoById(moduleInfo.getApplicationId());
        // A module whose application does not resolve is also refused with 403.
        if (app == null) {
            throw new ObjectException(403, I18nSupport.getMessage("dde.604.application_not_found", moduleInfo.getApplicationId()));
        }
        // Access to a module's document follows the rules of its application.
        checkApiDocPermission(app.getTopUnit(), app.getApplicationId(), request);
        return apiMetaDataService.getModuleDoc(moduleInfo);
    }

    @Operation(summary = "导出接口 Postman Collection（v2.1）",
            description = "单接口 Postman 导出，接口展示页按钮用。"
                    + "权限：登录且同租户放行，否则要求应用 isPublicApiDoc=true")
    @GetMapping("/{optApiId}/postman")
    @WrapUpResponseBody
    public JSONObject exportPostman(
            @io.swagger.v3.oas.annotations.Parameter(description = "接口ID", required = true)
            @PathVariable String optApiId,
            HttpServletRequest request) {
        OptApiInfo apiInfo = optApiInfoManager.getOptApiInfo(optApiId);
        if (apiInfo == null) {
            throw new ObjectException(403, I18nSupport.getMessage("dde.604.api_not_found", optApiId));
        }
        checkApiDocPermission(apiInfo.getTopUnit(), apiInfo.getApplicationId(), request);
        // Export runs only after the same read permission check as the document view.
        return apiMetaDataService.exportPostman(apiInfo);
    }
    @Operation(summary = "保存接口文档(extProps + fakeData)",
            description = "整体保存 extProps，返回校验 warnings")
    @PutMapping("/{optApiId}")
    @WrapUpResponseBody
    public List<String> updateApiDocument(
            @io.swagger.v3.oas.annotations.Parameter(description = "接口ID", required = true)
            @PathVariable String optApiId,
            @io.swagger.v3.oas.annotations.Parameter(description = "接口文档内容: {extProps:{...}, fakeData:\"...\"}", required = true)
            @RequestBody JSONObject payload,
            HttpServletRequest request) {
        // Writing needs a logged-in user; an anonymous call fails here before the API is looked
        // up.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // extProps must be a JSON object, while fakeData is passed on with whatever JSON type it
        // has; a missing key reaches the service as null.
        JSONObject extProps = payload.getJSONObject("extProps");
        Object fakeData = payload.get("fakeData");

        OptApiInfo apiInfo = optApiInfoManager.getOptApiInfo(optApiId);
        if (apiInfo == null) {
            throw new ObjectException(403, I18nSupport.getMessage("dde.604.api_not_found", optApiId));
        }
        // Write access needs an admin or developer role in the API's tenant and application; a
        // public document setting grants reading only.
        SecurityMetadata.assertAdminOrDeveloper(apiInfo.getTopUnit(), apiInfo.getApplicationId(), userInfo.getUserCode());

        // Returns the service's validation warnings for the saved content as the response body.
        return apiMetaDataService.updateApiDocument(optApiId, extProps, fakeData);
    }

}
