/*
 * Serves the /app/module endpoints that create, read, update and delete application modules, edit
 * each module's requirement text and table-design JSON, and list modules by application or by
 * parent module. Endpoints keyed by a module ID go through checkModuleAndPower, which loads the
 * module and then its owning application, and checks the caller against that application's tenant.
 * Writes and the single-module read demand admin or developer rights, while the requirement,
 * table-design and sub-module reads need only tenant membership. Create, update and delete write
 * an operation log entry after the manager call returns.
 */
package net.evnerix.platform.application.controller;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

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
 * 模块管理Controller，提供模块的增删改查
 */
@Tag(name = "应用模块管理", description = "应用模块信息维护、设计文档、表结构设计")
@Controller
@RequestMapping("/app/module")
public class ModuleController extends BaseController {

    @Autowired
    private ModuleManager moduleManager;

    /**
     * Resolves a module's owning application, which carries the tenant ID, and checks developer
     * rights on create.
     */
    @Autowired
    private ApplicationManager applicationManager;

    /**
     * 根据模块ID检查模块是否存在及权限
     *
     * @param moduleId   模块ID
     * @param currentUser 当前用户
     * @param needDeveloper 是否需要开发者权限
     * @return 模块信息
     */
    private ModuleInfo checkModuleAndPower(String moduleId, UserInfo currentUser, boolean needDeveloper) {
        // The tenant is not read from the module itself. The module is loaded first, then its
        // application, and the application's topUnit drives the check, so both records must exist.
        ModuleInfo moduleInfo = moduleManager.getModuleById(moduleId);
        if (moduleInfo == null) {
            // An unknown module ID fails with code 611 before the application lookup runs.
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.604.module_not_found"));
        }
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(
                moduleInfo.getApplicationId());
        if (applicationInfo == null) {
            // A module whose application record is missing is also rejected, because no tenant
            // would be available for the check.
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }
        // True requires admin or developer rights on this specific application. False only
        // requires the caller to belong to the application's tenant.
        if (needDeveloper) {
            SecurityMetadata.assertAdminOrDeveloper(
                    applicationInfo.getTopUnit(), moduleInfo.getApplicationId(), currentUser.getUserCode());
        } else {
            SecurityMetadata.assertTenantUser(applicationInfo.getTopUnit(), currentUser.getUserCode());
        }
        // Callers reuse the stored module as the current database state for updates, deletes and
        // log text.
        return moduleInfo;
    }

    /**
     * 创建模块
     *
     * @param moduleInfo 模块信息
     * @param request    HTTP请求
     * @return 创建后的模块信息
     */
    @Operation(summary = "新建模块", description = "创建模块基础信息")
    @PostMapping
    @WrapUpResponseBody
    public ModuleInfo createModule(
            @Parameter(description = "模块信息") @RequestBody ModuleInfo moduleInfo,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The module does not exist yet, so the developer check uses the applicationId from the
        // submitted body.
        applicationManager.checkApplicationDeveloper(moduleInfo.getApplicationId(), currentUser.getUserCode());
        // Loaded only to fill the log's tenant field. When it is null, the log entry carries no
        // tenant and creation still proceeds.
        ApplicationInfo appInfo = applicationManager.getApplicationInfoById(moduleInfo.getApplicationId());
        ModuleInfo result = moduleManager.createModule(moduleInfo, currentUser);
        // Logging runs after createModule, so a creation that throws leaves no log entry. The
        // logged name comes from the request body.
        OperationLogCenter.log(OperationLog.create()
                .module("appModule").method("create").user(currentUser.getUserCode())
                .topUnit(appInfo != null ? appInfo.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("创建模块：" + moduleInfo.getModuleName()));
        return result;
    }

    /**
     * 删除模块
     *
     * @param moduleId   模块ID
     * @param request    HTTP请求
     * @return 删除结果
     */
    @Operation(summary = "删除模块", description = "删除指定模块")
    @DeleteMapping("/{moduleId}")
    @WrapUpResponseBody
    public ResponseData deleteModule(
            @Parameter(description = "模块ID", required = true) @PathVariable String moduleId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Delete requires developer rights. The loaded record is kept so its name is still
        // available for the log after deletion.
        ModuleInfo moduleInfo = checkModuleAndPower(moduleId, currentUser, true);

        moduleManager.deleteModule(moduleInfo);
        // Unlike create and update, this entry sets no tenant. Its content pairs name and ID; for
        // example, module Orders with ID m01 logs as 删除模块：Orders(m01).
        OperationLogCenter.log(OperationLog.create()
                .module("appModule").method("delete").user(currentUser.getUserCode())
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("删除模块：" + moduleInfo.getModuleName() + "(" + moduleId + ")"));
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 查询模块详情
     *
     * @param moduleId   模块ID
     * @param request    HTTP请求
     * @return 模块信息
     */
    @Operation(summary = "获取模块", description = "获取指定模块信息")
    @GetMapping("/{moduleId}")
    @WrapUpResponseBody
    public ModuleInfo getModule(
            @Parameter(description = "模块ID", required = true) @PathVariable String moduleId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Reading one module uses the developer-level check, which is stricter than the
        // tenant-level check on the requirement and table-design reads.
        return checkModuleAndPower(moduleId, currentUser, true);
    }

    /**
     * 更新模块基本信息
     *
     * @param moduleInfo 模块信息
     * @param request    HTTP请求
     * @return 更新结果
     */
    @Operation(summary = "修改模块信息", description = "更新模块的基础信息")
    @PutMapping
    @WrapUpResponseBody
    public ResponseData updateModule(
            @Parameter(description = "模块信息") @RequestBody ModuleInfo moduleInfo,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // The module is found by the ID inside the body. Rights are checked against the stored
        // module's application, not against any applicationId the body carries.
        ModuleInfo dbModule = checkModuleAndPower(moduleInfo.getModuleId(), currentUser, true);

        // The stored and the submitted module are passed together, so the manager gets both the
        // current state and the requested state.
        moduleManager.updateModuleInfo(dbModule, moduleInfo, currentUser);
        // Resolved from the stored module's applicationId only to fill the log's tenant; a null
        // result leaves the tenant empty.
        ApplicationInfo appInfo = applicationManager.getApplicationInfoById(dbModule.getApplicationId());
        OperationLogCenter.log(OperationLog.create()
                .module("appModule").method("update").user(currentUser.getUserCode())
                .topUnit(appInfo != null ? appInfo.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("修改模块：" + moduleInfo.getModuleName()));
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 获取模块需求文档
     *
     * @param moduleId   模块ID
     * @param request    HTTP请求
     * @return 需求描述
     */
    @Operation(summary = "获取模块需求文档", description = "获取模块需求描述")
    @GetMapping("/requirement/{moduleId}")
    @WrapUpResponseBody
    public String getRequirementDesc(
            @Parameter(description = "模块ID", required = true) @PathVariable String moduleId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Only tenant membership is needed to read the requirement text. The returned module is
        // ignored, because the call is made for its checks.
        checkModuleAndPower(moduleId, currentUser, false);
        return moduleManager.getModuleRequirementDesc(moduleId);
    }

    /**
     * 更新模块需求文档
     *
     * @param moduleId       模块ID
     * @param requirementDesc 需求描述
     * @param request        HTTP请求
     * @return 更新结果
     */
    @Operation(summary = "修改模块需求文档", description = "更新模块需求描述")
    @PutMapping("/requirement/{moduleId}")
    @WrapUpResponseBody
    public ResponseData updateRequirementDesc(
            @Parameter(description = "模块ID", required = true) @PathVariable String moduleId,
            @Parameter(description = "需求描述") @RequestBody String requirementDesc,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // Changing the requirement text requires developer rights. The raw request body string is
        // then passed along with the stored module.
        ModuleInfo moduleInfo = checkModuleAndPower(moduleId, currentUser, true);

        moduleManager.updateModuleRequirementDesc(moduleInfo, requirementDesc, currentUser);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 获取模块数据关系图
     *
     * @param moduleId   模块ID
     * @param request    HTTP请求
     * @return 表结构JSON
     */
    @Operation(summary = "获取模块数据关系图", description = "获取模块表结构设计")
    @GetMapping("/tableDesign/{moduleId}")
    @WrapUpResponseBody
    public JSONObject getTableDesignJson(
            @Parameter(description = "模块ID", required = true) @PathVariable String moduleId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Tenant membership is enough to read the table design; the check's return value is
        // discarded.
        checkModuleAndPower(moduleId, currentUser, false);
        return moduleManager.getModuleTableDesignJson(moduleId);
    }

    /**
     * 更新模块数据关系图
     *
     * @param moduleId         模块ID
     * @param tableDesignJson   表结构JSON
     * @param request          HTTP请求
     * @return 更新结果
     */
    @Operation(summary = "修改模块数据关系图", description = "更新模块表结构设计")
    @PutMapping("/tableDesign/{moduleId}")
    @WrapUpResponseBody
    public ResponseData updateTableDesignJson(
            @Parameter(description = "模块ID", required = true) @PathVariable String moduleId,
            @Parameter(description = "表结构设计") @RequestBody JSONObject tableDesignJson,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        ModuleInfo moduleInfo = checkModuleAndPower(moduleId, currentUser, true);

        // The body is bound as a JSONObject and passed as received, together with the stored
        // module and the user.
        moduleManager.updateModuleTableDesignJson(moduleInfo, tableDesignJson, currentUser);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 按应用获取模块列表
     *
     * @param applicationId 应用ID
     * @param onlyMenu      是否只返回菜单
     * @param request       HTTP请求
     * @return 模块列表
     */
    @Operation(summary = "按应用获取模块列表", description = "获取应用下的模块树")
    @GetMapping("/list/{applicationId}")
    @WrapUpResponseBody
    public List<ModuleInfo> listModulesByApp(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            String onlyMenu, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // This endpoint starts from an application ID rather than a module, so it does its own
        // existence and tenant check instead of using checkModuleAndPower.
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(applicationId);
        if (applicationInfo == null) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }
        SecurityMetadata.assertTenantUser(applicationInfo.getTopUnit(), currentUser.getUserCode());
        // onlyMenu is an unannotated query parameter, so it is null when absent.
        // castObjectToBoolean then falls back to the default false.
        return moduleManager.listModulesByApp(
                applicationId, BooleanBaseOpt.castObjectToBoolean(onlyMenu, false));
    }

    /**
     * 获取子模块列表
     *
     * @param parentModuleId 父目录ID
     * @param onlyMenu       是否只返回菜单
     * @param request        HTTP请求
     * @return 子模块列表
     */
    @Operation(summary = "获取指定目录下的子模块列表", description = "获取指定目录下的子模块列表")
    @GetMapping("/subModules/{parentModuleId}")
    @WrapUpResponseBody
    public List<ModuleInfo> listSubModules(
            @Parameter(description = "父目录ID", required = true) @PathVariable String parentModuleId,
            String onlyMenu, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // The parent ID must name an existing module, or the check throws. Only tenant membership
        // is required.
        checkModuleAndPower(parentModuleId, currentUser, false);
        return moduleManager.listSubModules(
                parentModuleId, BooleanBaseOpt.castObjectToBoolean(onlyMenu, false));
    }
}
