/*
 * Exposes REST endpoints under /app/info for creating, updating, deleting and reading
 * applications, and for managing their resources, requirement text, front-end config and project
 * manager. Most handlers follow one sequence. They get the session user, load the application when
 * its tenant is needed, and assert a permission. Then they delegate to ApplicationManager,
 * ApplicationResourcesManager or WorkGroupManager. Permission comes either from a
 * @CertificateFilter annotation or from an explicit SecurityMetadata or checkApplicationDeveloper
 * call. Audit logging likewise comes either from @RecordOperationLog or from a manual
 * OperationLogCenter entry built after the change. A missing application is reported as
 * ObjectException code 701.
 */
package net.evnerix.platform.application.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ApplicationResources;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ApplicationResourcesManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.dictionary.DictionaryMapUtils;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.WorkGroupManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 应用维护控制器
 * 提供应用的创建、更新、删除、查询等功能
 */
@Tag(name = "应用信息、资源维护", description = "应用信息、资源分配")
@Controller
@RequestMapping("/app/info")
public class ApplicationController extends BaseController {

    /**
     * Used only for the resource endpoints: configuring, deleting, and computing per-application
     * statistics.
     */
    @Autowired
    private ApplicationResourcesManager applicationResourcesManager;

    /**
     * Main collaborator for most handlers: loads applications, checks developer rights, and
     * performs the writes and paged resource listings.
     */
    @Autowired
    private ApplicationManager applicationManager;

    /**
     * Used only to look up members holding the "manager" role in getApplicationManager.
     */
    @Autowired
    private WorkGroupManager workGroupManager;

    /**
     * 创建新的应用
     *
     * @param applicationInfo 应用信息
     * @param request HTTP请求
     * @return 创建的应用ID
     */
    @Operation(summary = "新增应用", description = "创建新的应用项目，包括项目组成员和内置模块")
    @PostMapping
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin", topUnit = "applicationInfo.topUnit")
    @RecordOperationLog(content = "创建应用：{applicationInfo.appName}", module = "application", method = "create", topUnit = "applicationInfo.topUnit")
    public String createApplication(@Parameter(description = "应用信息")
                                    @RequestBody ApplicationInfo applicationInfo,
                                    HttpServletRequest request) {

        // Access is enforced before the body runs by @CertificateFilter, requiring the tenantAdmin
        // group role on the topUnit taken from the request body; here only the acting user is
        // needed for the manager call.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The returned string is the new application's ID, as produced by the manager; the audit
        // entry comes from @RecordOperationLog rather than a manual log call.
        return applicationManager.createApplication(applicationInfo, userInfo);
    }

    /**
     * 更新应用基本信息
     * 只有应用开发者可以更新应用信息
     *
     * @param applicationInfo 应用信息
     * @param request HTTP请求
     */
    @Operation(summary = "修改应用基本信息", description = "更新应用的基本信息")
    @PutMapping
    @WrapUpResponseBody
    @RecordOperationLog(content = "修改应用：{applicationInfo.appName}", module = "application", method = "update", topUnit = "applicationInfo.topUnit")
    public void updateApplication(@Parameter(description = "应用信息")
                                  @RequestBody ApplicationInfo applicationInfo,
                                  HttpServletRequest request) {

        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The check uses the overload taking the whole ApplicationInfo from the body and runs
        // before the update, so a user failing the developer check changes nothing.
        applicationManager.checkApplicationDeveloper(applicationInfo, userInfo.getUserCode());
        // Logging for this endpoint is declared by @RecordOperationLog on the method; no manual
        // log entry is written.
        applicationManager.updateApplicationInfo(applicationInfo, userInfo);
    }

    /**
     * 删除应用
     * 只有应用所属租户管理员可以删除应用
     *
     * @param applicationId 应用ID
     * @param request       HTTP请求
     */
    @Operation(summary = "删除应用", description = "删除指定的应用项目")
    @DeleteMapping("/{applicationId}")
    @WrapUpResponseBody
    public void deleteApplication(@Parameter(description = "应用ID", required = true)
                                  @PathVariable String applicationId,
                                  HttpServletRequest request) {

        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Loaded before deletion so that topUnit and appName remain available for the permission
        // check and the log entry after the record is gone.
        ApplicationInfo application = applicationManager.getApplicationInfoById(applicationId);
        if (null == application) {
            // Message key and numeric code differ (604 in the key, 701 in the exception); the same
            // pairing is repeated in every not-found branch of this controller.
            throw new ObjectException(701, I18nSupport.getMessage("error.604.application_not_found"));
        }
        // 只允许租户管理员删除
        SecurityMetadata.assertTenantAdmin(application.getTopUnit(), userInfo.getUserCode());
        // Only reached once the tenant-admin assertion has passed for the application's own
        // tenant, not a tenant supplied by the caller.
        applicationManager.deleteApplication(applicationId, userInfo);

        // Written after deleteApplication returns, so the entry is recorded only when deletion
        // completed without throwing; content combines name and ID, e.g. "删除应用：Demo(app01)".
        OperationLogCenter.log(OperationLog.create()
            .module("application").method("delete")
            .user(userInfo.getUserCode())
            .topUnit(application.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("删除应用：" + application.getAppName() + "(" + applicationId + ")")
        );
    }

    /**
     * 分页获取应用列表
     *
     * @param topUnit  租户代码
     * @param pageDesc 分页信息
     * @param request  HTTP请求
     * @return 应用列表
     */
    @Operation(summary = "获取应用列表", description = "分页获取应用列表")
    @GetMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit")
    public PageQueryResult<Object> listApplications(@Parameter(description = "租户代码")
                                  String topUnit,
                                  @Parameter(description = "分页信息")
                                  PageDesc pageDesc,
                                  HttpServletRequest request) {
        // Every request parameter is copied into the filter map, so extra query parameters act as
        // search conditions for the manager.
        Map<String, Object> searchParam = BaseController.collectRequestParameters(request);
        // Put after collecting parameters, so the session user code overwrites any "userCode" the
        // client sent as a query parameter.
        searchParam.put("userCode", SessionDataUtils.getSessionUserCode(request));
        JSONArray applications = applicationManager.listApplications(topUnit, pageDesc, searchParam);
        // Wraps the JSON array together with the same pageDesc passed to the manager, which
        // carries the paging totals back to the caller.
        return PageQueryResult.createJSONArrayResult(applications, pageDesc);
    }

    /**
     * 获取应用详情, 包括所有信息，用于开发只有开发人员可以调用
     *
     * @param applicationId 应用ID
     * @param request       HTTP请求
     * @return 应用详情
     */
    @Operation(summary = "获取应用详情, 包括所有信息，用于开发只有开发人员可以调用", description = "根据应用ID获取详细信息")
    @GetMapping("/detail/{applicationId}")
    @WrapUpResponseBody
    public ApplicationInfo getApplicationDetail(@Parameter(description = "应用ID", required = true)
                                                @PathVariable String applicationId,
                                                HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Uses the full record lookup, unlike getApplicationRunningInfo, which uses
        // getAppRunningInfoById.
        ApplicationInfo app = applicationManager.getApplicationInfoById(applicationId);
        if (null == app) {
            throw new ObjectException(701, I18nSupport.getMessage("error.604.application_not_found"));
        }
        // Either a tenant admin or a developer of this application passes; both IDs come from the
        // loaded record, not from the path alone.
        SecurityMetadata.assertAdminOrDeveloper(app.getTopUnit(), app.getApplicationId(), userInfo.getUserCode());
        return app;
    }

    /**
     * 获取应用运行时详情, 用于运行时没有权限限制
     *
     * @param applicationId 应用ID
     * @return 应用详情
     */
    @Operation(summary = "获取应用运行时详情, 用于运行时没有权限限制", description = "根据应用ID获取详细信息")
    @GetMapping("/{applicationId}")
    @WrapUpResponseBody
    public ApplicationInfo getApplicationRunningInfo(@Parameter(description = "应用ID", required = true)
                                                     @PathVariable String applicationId) {
        // No session user or permission check is made here, matching the doc comment that runtime
        // info has no permission restriction.
        ApplicationInfo application = applicationManager.getAppRunningInfoById(applicationId);
        if (null == application) {
            throw new ObjectException(701, I18nSupport.getMessage("error.604.application_not_found"));
        }
        return application;
    }

    /**
     * 获取应用项目经理
     *
     * @param applicationId 应用ID
     * @param request       HTTP请求
     * @return 项目经理信息
     */
    @Operation(summary = "获取应用项目经理", description = "获取应用项目经理")
    @GetMapping("/manager/{applicationId}")
    @WrapUpResponseBody
    public Object getApplicationManager(@Parameter(description = "应用ID", required = true)
                                        @PathVariable String applicationId,
                                        HttpServletRequest request) {
        // Uses the runtime lookup, then requires only that the caller be a user of the
        // application's tenant.
        ApplicationInfo application = applicationManager.getAppRunningInfoById(applicationId);
        if (null == application) {
            throw new ObjectException(701, I18nSupport.getMessage("error.604.application_not_found"));
        }
        // The user code comes from the assert-style session helper, so the caller must be logged
        // in before membership is checked.
        SecurityMetadata.assertTenantUser(application.getTopUnit(), SessionDataUtils.assertGetSessionUserCode(request));
        // 获取项目经理信息
        List<WorkGroup> managers = workGroupManager.listMembersByRole(applicationId, "manager");

        // When several members hold the "manager" role, only the first in the list returned by
        // workGroupManager is reported.
        if (managers != null && !managers.isEmpty()) {
            // Converted with the application's topUnit, so dictionary-coded fields of the
            // WorkGroup are resolved in that tenant's context.
            return DictionaryMapUtils.objectToJSON(application.getTopUnit(), managers.get(0));
        }

        // No manager found yields a null payload rather than an error.
        return null;
    }

    /**
     * 更新应用前端配置
     *
     * @param applicationId  应用ID
     * @param frontendConfig 前端配置
     * @param request        HTTP请求
     */
    @Operation(summary = "修改应用前端配置", description = "更新应用的前端相关配置信息")
    @PutMapping("/config/{applicationId}")
    @WrapUpResponseBody
    public void updateApplicationFrontendConfig(@Parameter(description = "应用ID", required = true)
                                                @PathVariable String applicationId,
                                                @Parameter(description = "前端配置信息")
                                                @RequestBody String frontendConfig,
                                                HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Fetched before the permission check only to supply topUnit for the log entry; a null
        // result is tolerated below.
        ApplicationInfo app = applicationManager.getApplicationInfoById(applicationId);
        // Uses the ID-based overload, unlike updateApplication, which passes the whole
        // ApplicationInfo.
        applicationManager.checkApplicationDeveloper(applicationId, userInfo.getUserCode());

        // The request body is taken as a raw string and forwarded unparsed, so the controller
        // imposes no structure on the config.
        applicationManager.updateApplicationFrontendConfig(applicationId, frontendConfig, userInfo);
        // If the lookup above returned null, the entry is still written with a null topUnit.
        OperationLogCenter.log(OperationLog.create()
            .module("application").method("update")
            .user(userInfo.getUserCode())
            .topUnit(null != app ? app.getTopUnit() : null)
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("修改应用前端配置：" + applicationId)
        );
    }

    /**
     * 更换应用负责人（项目经理）
     *
     * @param applicationId 应用ID
     * @param params  新应用负责人ID  参数中传递newManagerId
     * @param request       HTTP请求
     */
    @Operation(summary = "更换应用负责人", description = "更换应用的项目经理")
    @PutMapping("/chgPM/{applicationId}")
    @WrapUpResponseBody
    public void changeApplicationManager(@Parameter(description = "应用ID", required = true)
                                         @PathVariable String applicationId,
                                         @RequestBody
                                         JSONObject params,
                                         HttpServletRequest request) {
        // The application is loaded first because the tenant-admin check needs its topUnit.
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(applicationId);
        if (null == applicationInfo) {
            throw new ObjectException(701, I18nSupport.getMessage("error.604.application_not_found"));
        }
        // 只允许租户管理员更换
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertTenantAdmin(applicationInfo.getTopUnit(), userInfo.getUserCode());

        // The new manager ID is read from the JSON body key "newManagerId"; fastjson2 getString
        // returns null when the key is absent, and that value is passed on as is.
        boolean result = applicationManager.changeApplicationManager(applicationId, params.getString("newManagerId"), userInfo);

        // A log entry is written only when the manager reports a change; a false result returns
        // normally with no entry.
        if (result) {
            OperationLogCenter.log(OperationLog.create()
                .module("application").method("changePM")
                .user(userInfo.getUserCode())
                .topUnit(applicationInfo.getTopUnit())
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("更换应用负责人：" + applicationId)
            );
        }
    }

    /**
     * 配置应用资源
     *
     * @param applicationResources 资源配置信息
     * @param request      HTTP请求
     */
    @Operation(summary = "配置项目资源", description = "为应用分配项目资源")
    @PostMapping("/resources")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "resourceAdmin", topUnit = "applicationResources.topUnit")
    @RecordOperationLog(content = "配置项目资源：{applicationResources.applicationId}", module = "application", method = "configResources", topUnit = "applicationResources.topUnit")
    public void configureApplicationResources(@Parameter(description = "资源配置信息")
                                              @RequestBody ApplicationResources applicationResources,
                                              HttpServletRequest request) {

        // Authorization is declared by @CertificateFilter, requiring the resourceAdmin group role
        // on the topUnit in the body; auditing comes from @RecordOperationLog.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.configureApplicationResources(applicationResources, userInfo);
    }

    /**
     * 删除应用资源
     *
     * @param applicationId 应用ID
     * @param resourceId    资源ID
     * @param request       HTTP请求
     */
    @Operation(summary = "配置项目资源", description = "为应用分配项目资源")
    @DeleteMapping("/resources/{applicationId}/{resourceId}")
    @WrapUpResponseBody
    public void deleteApplicationResources(@Parameter(description = "应用ID", required = true)
                                           @PathVariable String applicationId,
                                           @Parameter(description = "资源ID", required = true)
                                           @PathVariable String resourceId,
                                           HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Only a developer check is made here, keyed by the path applicationId; the application is
        // not loaded first.
        applicationManager.checkApplicationDeveloper(applicationId, userInfo.getUserCode());

        // The resource is identified by the pair of application ID and resource ID from the path.
        applicationResourcesManager.deleteApplicationResource(applicationId, resourceId);
    }

    /**
     * 统计应用信息
     *
     * @param applicationId 应用ID
     * @param request       HTTP请求
     * @return 统计信息
     */
    @Operation(summary = "统计应用信息", description = "统计应用中的模块和接口数量信息")
    @GetMapping("/{applicationId}/statistics")
    @WrapUpResponseBody
    public Map<String, Object> getApplicationStatistics(@Parameter(description = "应用ID", required = true)
                                                        @PathVariable String applicationId,
                                                        HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Loaded to obtain its topUnit for the tenant check below.
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(applicationId);
        if (null == applicationInfo) {
            throw new ObjectException(701, I18nSupport.getMessage("error.604.application_not_found"));
        }
        // Any user of the application's tenant may read statistics; developer rights are not
        // required.
        SecurityMetadata.assertTenantUser(applicationInfo.getTopUnit(), userInfo.getUserCode());

        // Per the operation description, the result counts modules and interfaces in the
        // application.
        return applicationResourcesManager.getApplicationStatistics(applicationId);
    }

    /**
     * 分页获取应用数据服务资源列表
     * 按请求参数serviceType筛选服务类型，默认按A类服务
     *
     * @param applicationId 应用ID
     * @param pageDesc      分页信息
     * @param request       HTTP请求
     * @return 服务列表
     */
    @Operation(summary = "获取应用数据服务资源列表", description = "获取应用配置的数据服务资源列表")
    @GetMapping("/resources/services/{applicationId}")
    @WrapUpResponseBody
    public PageQueryResult<Object> listApplicationDataServices(@Parameter(description = "应用ID", required = true)
                                                               @PathVariable String applicationId,
                                                               @Parameter(description = "分页信息")
                                                               PageDesc pageDesc,
                                                               HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Every resource listing below runs the developer check before reading, so listings are
        // limited to developers of that application.
        applicationManager.checkApplicationDeveloper(applicationId, userInfo.getUserCode());

        // Read straight from the request, since serviceType is not a bound method parameter.
        String servicesType = request.getParameter("serviceType");
        // Missing, empty or whitespace-only values fall back to type "A", e.g. "?serviceType= "
        // gives "A", while "?serviceType=B" keeps "B".
        if (StringUtils.isBlank(servicesType)) {
            servicesType = "A";
        }
        // The resolved type is passed with pageDesc; the manager does the filtering and paging.
        JSONArray services = applicationManager.listApplicationDataServices(applicationId, servicesType, pageDesc);
        return PageQueryResult.createJSONArrayResult(services, pageDesc);
    }

    /**
     * 分页获取应用数据字典资源列表
     *
     * @param applicationId 应用ID
     * @param pageDesc      分页信息
     * @param request       HTTP请求
     * @return 字典列表
     */
    @Operation(summary = "获取应用数据字典资源列表", description = "获取应用配置的数据字典资源列表")
    @GetMapping("/resources/dictionaries/{applicationId}")
    @WrapUpResponseBody
    public PageQueryResult<Object> listApplicationDataCatalogs(@Parameter(description = "应用ID", required = true)
                                                               @PathVariable String applicationId,
                                                               @Parameter(description = "分页信息")
                                                               PageDesc pageDesc,
                                                               HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, userInfo.getUserCode());
        // Unlike the service listing, no type filter applies; only the application ID and paging
        // are passed.
        JSONArray catalogs = applicationManager.listApplicationDataCatalogs(applicationId, pageDesc);
        return PageQueryResult.createJSONArrayResult(catalogs, pageDesc);
    }

    /**
     * 分页获取应用规则引擎资源列表
     *
     * @param applicationId 应用ID
     * @param pageDesc      分页信息
     * @param request       HTTP请求
     * @return 规则列表
     */
    @Operation(summary = "获取应用规则引擎资源列表", description = "获取应用配置的规则引擎资源列表")
    @GetMapping("/resources/checkRules/{applicationId}")
    @WrapUpResponseBody
    public PageQueryResult<Object> listApplicationDataCheckRules(@Parameter(description = "应用ID", required = true)
                                                                 @PathVariable String applicationId,
                                                                 @Parameter(description = "分页信息")
                                                                 PageDesc pageDesc,
                                                                 HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, userInfo.getUserCode());
        // Same developer check and paging pattern as the other resource listings, here for check
        // rules.
        JSONArray rules = applicationManager.listApplicationDataCheckRules(applicationId,  pageDesc);
        return PageQueryResult.createJSONArrayResult(rules, pageDesc);
    }

    /**
     * 分页获取应用权限表达式资源列表
     *
     * @param applicationId 应用ID
     * @param pageDesc      分页信息
     * @param request       HTTP请求
     * @return 表达式列表
     */
    @Operation(summary = "获取应用权限表达式资源列表", description = "获取应用配置的权限表达式资源列表")
    @GetMapping("/resources/roleFormulas/{applicationId}")
    @WrapUpResponseBody
    public PageQueryResult<Object> listApplicationRoleFormulas(@Parameter(description = "应用ID", required = true)
                                                               @PathVariable String applicationId,
                                                               @Parameter(description = "分页信息")
                                                               PageDesc pageDesc,
                                                               HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        applicationManager.checkApplicationDeveloper(applicationId, userInfo.getUserCode());
        // Same pattern again for role formulas; the JSON array is wrapped with the same pageDesc.
        JSONArray formulas = applicationManager.listApplicationRoleFormulas(applicationId, pageDesc);
        return PageQueryResult.createJSONArrayResult(formulas, pageDesc);
    }

    /**
     * 获取应用需求文档内容
     *
     * @param applicationId 应用ID
     * @param request       HTTP请求
     * @return 需求文档内容
     */
    @Operation(summary = "获取应用需求文档", description = "获取模块需求描述")
    @GetMapping("/requirement/{applicationId}")
    @WrapUpResponseBody
    public String getRequirementDesc(@Parameter(description = "应用ID", required = true)
                                         @PathVariable String applicationId,
                                     HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Reading the requirement text requires developer rights, not just tenant membership.
        applicationManager.checkApplicationDeveloper(applicationId, userInfo.getUserCode());
        // Returned as a plain string, which @WrapUpResponseBody places in the response envelope.
        return applicationManager.getApplicationRequirementDesc(applicationId);
    }


    /**
     * 更新应用需求文档内容
     *
     * @param applicationId  应用ID
     * @param requirementDesc 需求文档内容
     * @param request        HTTP请求
     */
    @Operation(summary = "修改应用需求文档", description = "更新模块需求描述")
    @PutMapping("/requirement/{applicationId}")
    @WrapUpResponseBody
    public void updateRequirementDesc(@Parameter(description = "应用ID", required = true)
                                          @PathVariable String applicationId,
                                      @Parameter(description = "需求描述")
                                          @RequestBody String requirementDesc,
                                      HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Checked before the update so a non-developer's text is never stored; unlike the
        // front-end config endpoint, no manual log entry is written.
        applicationManager.checkApplicationDeveloper(applicationId, userInfo.getUserCode());
        // The raw request body is stored as the requirement description, with the acting user
        // passed along.
        applicationManager.updateApplicationRequirementDesc(applicationId, requirementDesc, userInfo);
    }

}
