/*
 * Serves the HTTP endpoints under /page/info for page drafts and published page definitions:
 * listing, creating, updating, reading, publishing, recycling, recovering and permanently deleting
 * drafts, and fetching definition JSON. Most handlers first resolve the session user. They then
 * check developer rights, either by id through ApplicationManager or ModuleManager, or through
 * SecurityMetadata against the stored draft's top unit and application id. Only after that do they
 * call PageDefineManager. Publish, recycle, recover and permanent delete each write an
 * OperationLog entry with the user code, top unit and client address, while the two definition
 * endpoints choose PC or mobile JSON from the request's device type.
 */
package net.evnerix.platform.page.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.ResourceBaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.page.po.PageDefine;
import net.evnerix.platform.page.po.PageDraft;
import net.evnerix.platform.page.service.PageDefineManager;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 页面控制器
 * <p>
 * 提供页面维护相关的API接口，包括页面草稿的创建、修改、发布、回收站管理以及页面定义的查询等功能。
 * 页面是业务功能的载体，通过描述页面元素和交互逻辑，构建用户界面。
 * </p>
 */
@Tag(name = "页面管理", description = "页面的新建、维护、发布、模版创建")
@Controller
@RequestMapping("/page/info")
public class PageController extends ResourceBaseController {

    /**
     * All persistence goes through this manager. The controller only adds user resolution,
     * permission checks and operation logging around its calls.
     */
    @Autowired
    private PageDefineManager pageDefineManager;

    /**
     * Used for application-level developer checks in the filtered draft query and the recycle-bin
     * listing, with the application id taken from the request parameters.
     */
    @Autowired
    private ApplicationManager applicationManager;

    /**
     * Checks the module id supplied by the caller, in the by-module listing and in the filtered
     * query.
     */
    @Autowired // 开发者检测
    private ModuleManager moduleManager;

    /**
     * 根据模块查询页面草稿列表
     *
     * @param moduleId 模块ID
     * @return 页面草稿列表
     */
    @Operation(summary = "根据模块查询页面草稿列表", description = "查询指定模块下的所有页面草稿")
    @GetMapping("/draft/module/{moduleId}")
    @WrapUpResponseBody
    public List<PageDraft> listPageDraftsByModule(
        @Parameter(description = "模块ID", required = true)
        @PathVariable String moduleId, HttpServletRequest request) {
        // The session user is resolved first because the module developer check needs the caller's
        // user code.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // 检查当前用户是否是开发者
        moduleManager.checkModuleDeveloper(moduleId, currentUser.getUserCode());

        // Reached only when checkModuleDeveloper returns normally, so an exception thrown there
        // ends the request before any drafts are read.
        return pageDefineManager.listPageDraftsByModule(moduleId);
    }

    /**
     * 条件查询页面草稿列表
     *
     * @param pageDesc 分页参数
     * @param request  HTTP请求
     * @return 分页结果
     */
    @Operation(summary = "条件查询页面草稿列表", description = "根据自定义条件查询页面草稿")
    @GetMapping("/draft/query")
    @WrapUpResponseBody
    public PageQueryResult<PageDraft> listPageDrafts(PageDesc pageDesc, HttpServletRequest request) {
        // Every request parameter, not only applicationId and moduleId, ends up in this map, and
        // the whole map is passed unchanged to listPageDrafts together with pageDesc.
        Map<String, Object> filterMap = BaseController.collectRequestParameters(request);
        // castObjectToString turns the raw parameter value into a string, so the blank checks
        // below work on text.
        String applicationId = StringBaseOpt.castObjectToString(filterMap.get("applicationId"));
        String moduleId = StringBaseOpt.castObjectToString(filterMap.get("moduleId"));
        // At least one scope id is required. For example, ?moduleId=m1 alone passes, while
        // ?pageName=x alone fails with code 701 before the session user is even read.
        if (StringUtils.isBlank(moduleId) && StringUtils.isBlank(applicationId)) {
            throw new ObjectException(701,
                I18nSupport.getMessage("error.611.module_id_required"));
        }
        // The user is fetched only after the scope check, so a request without a scope fails on
        // code 701 regardless of login state.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The two checks are independent. When both applicationId and moduleId are given, both
        // run, and either one can reject the request.
        if (StringUtils.isNotBlank(applicationId)) {
            applicationManager.checkApplicationDeveloper(applicationId, currentUser.getUserCode());
        }
        if (StringUtils.isNotBlank(moduleId)) {
            moduleManager.checkModuleDeveloper(moduleId, currentUser.getUserCode());
        }

        // The same pageDesc object goes to the query and then to createResult, which pairs the
        // returned list with that paging descriptor.
        List<PageDraft> pageDrafts = pageDefineManager.listPageDrafts(filterMap, pageDesc);

        return PageQueryResult.createResult(pageDrafts, pageDesc);
    }

    /**
     * 创建页面草稿
     *
     * @param pageDraft 页面草稿
     * @param request   HTTP请求
     * @return 创建的页面草稿
     */
    @Operation(summary = "新增页面草稿", description = "创建新的页面草稿")
    @PostMapping("/draft")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "pageDraft.topUnit", projectId = "pageDraft.applicationId", groupRole = "developer")
    @RecordOperationLog(content = "创建页面：{pageDraft.pageName}",
        module = "page", method = "create", topUnit = "pageDraft.topUnit")
    public PageDraft createPageDraft(
        @Parameter(description = "页面草稿信息", required = true)
        @RequestBody PageDraft pageDraft,
        HttpServletRequest request) {
        // The last-updater field is overwritten with the caller's user code, so any value sent in
        // the request body is replaced before the manager stores the draft.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // 设置当前用户为最后更新人
        pageDraft.setLastUpdator(currentUser.getUserCode());
        // 创建页面草稿
        return pageDefineManager.createPageDraft(pageDraft);
    }

    /**
     * 更新页面草稿
     *
     * @param pageDraft 页面草稿
     * @param request   HTTP请求
     * @return 更新后的页面草稿
     */
    @Operation(summary = "修改页面草稿", description = "更新已有的页面草稿")
    @PutMapping("/draft")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "pageDraft.topUnit", projectId = "pageDraft.applicationId", groupRole = "developer")
    public PageDraft updatePageDraft(
        @Parameter(description = "页面草稿信息", required = true)
        @RequestBody PageDraft pageDraft,
        HttpServletRequest request) {
        // The user code serves both the permission test below and the last-updater stamp.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Rights are tested against the stored draft, not the submitted body, so changing topUnit
        // or applicationId in the request does not change whose rights are checked.
        PageDraft storedDraft = pageDefineManager.getPageDraft(pageDraft.getPageId());
        SecurityMetadata.assertAdminOrDeveloper(storedDraft.getTopUnit(), storedDraft.getApplicationId(),
            currentUser.getUserCode());
        // 设置当前用户为最后更新人
        pageDraft.setLastUpdator(currentUser.getUserCode());
        // 更新页面草稿
        return pageDefineManager.updatePageDraft(pageDraft);
    }

    /**
     * 获取页面草稿
     *
     * @param pageId 页面ID
     * @param request HTTP请求
     * @return 页面草稿
     */
    @Operation(summary = "获取页面草稿", description = "根据页面ID获取页面草稿信息")
    @Parameter(name = "pageId", description = "页面ID", required = true)
    @GetMapping("/draft/{pageId}")
    @WrapUpResponseBody
    public PageDraft getPageDraft(@PathVariable String pageId, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // 获取页面草稿
        PageDraft pageDraft = pageDefineManager.getPageDraft(pageId);
        // A missing draft yields code 404 before any permission test runs, so the error does not
        // depend on the caller's rights.
        if (pageDraft == null) {
            throw new ObjectException(404, I18nSupport.getMessage("error.604.resource_not_found"));
        }
        // 检查当前用户是否是超级管理员或开发者，只有超级管理员或开发者才能访问页面草稿
        SecurityMetadata.assertAdminOrDeveloper(pageDraft.getTopUnit(),
            pageDraft.getApplicationId(),
            currentUser.getUserCode());
        // 返回页面草稿
        return pageDraft;
    }

    /**
     * 发布页面草稿
     *
     * @param pageId      页面草稿ID
     * @param request HTTP请求
     * @return 页面定义
     */
    @Operation(summary = "发布页面草稿", description = "将草稿发布为正式页面")
    @PostMapping("/publish/{pageId}")
    @WrapUpResponseBody
    public PageDefine publishPageDraft(
        @Parameter(description = "页面草稿ID", required = true)
        @PathVariable String pageId,
        HttpServletRequest request) {
        // The session user supplies the code for the permission test, the log entry and the
        // publisher passed to the manager.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The stored draft provides the top unit and application id for the permission check, and
        // the page name for the log entry.
        PageDraft pageDraft = pageDefineManager.getPageDraft(pageId);
        // 检查当前用户是否是超级管理员或开发者，只有超级管理员或开发者才能发布页面草稿
        SecurityMetadata.assertAdminOrDeveloper(pageDraft.getTopUnit(),
            pageDraft.getApplicationId(),
            currentUser.getUserCode());
        // The entry is written before publishPageDraft runs, so it records the attempt even if
        // publishing then throws.
        OperationLogCenter.log(OperationLog.create().module("page").method("publish")
            .user(currentUser.getUserCode())
            .topUnit(pageDraft.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("发布页面：" + pageDraft.getPageName() + "(" + pageId+")"));
        // 发布页面草稿
        return pageDefineManager.publishPageDraft(pageId, currentUser.getUserCode());
    }

    /**
     * 将页面草稿和已发布信息移动到回收站
     *
     * @param pageId 页面ID
     */
    @Operation(summary = "移动页面到回收站", description = "将页面草稿和已发布信息移动到回收站")
    @PostMapping("/recycle/{pageId}")
    @WrapUpResponseBody
    public void movePageToRecycleBin(
        @Parameter(description = "页面ID", required = true)
        @PathVariable String pageId,
        HttpServletRequest request) {
        // Follows the same order as publishing: resolve the user, load the draft, check rights,
        // log, then act.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        PageDraft pageDraft = pageDefineManager.getPageDraft(pageId);
        // 检查当前用户是否是超级管理员或开发者，只有超级管理员或开发者才能删除页面草稿
        SecurityMetadata.assertAdminOrDeveloper(pageDraft.getTopUnit(),
            pageDraft.getApplicationId(),
            currentUser.getUserCode());
        // Logged under method "delete" even though the page is only moved to the recycle bin here;
        // permanent removal uses the same method name.
        OperationLogCenter.log(OperationLog.create().module("page").method("delete")
            .user(currentUser.getUserCode())
            .topUnit(pageDraft.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("移动页面到回收站：" + pageDraft.getPageName() + "(" + pageId+")"));
        // Runs only after both the permission check and the log call above have returned.
        pageDefineManager.moveToRecycleBin(pageId);
    }

    /**
     * Lists one application's recycled drafts. Unlike the draft query, applicationId is mandatory
     * and only the application-level developer check applies.
     */
    @Operation(summary = "查询回收站")
    @GetMapping("/recycle")
    @WrapUpResponseBody
    public PageQueryResult<PageDraft> listRecycleBin(PageDesc pageDesc, HttpServletRequest request) {
        // As in the draft query, all request parameters become filters, and deleted is added on
        // top of them below.
        Map<String, Object> filterMap = BaseController.collectRequestParameters(request);
        String applicationId = StringBaseOpt.castObjectToString(filterMap.get("applicationId"));
        // A blank or absent applicationId fails with code 701 before the session is touched.
        if (StringUtils.isBlank(applicationId)) {
            throw new ObjectException(701,
                I18nSupport.getMessage("error.611.application_id_blank"));
        }
        // 检查当前用户是否是超级管理员或开发者，只有超级管理员或开发者才能查看回收站
        applicationManager.checkApplicationDeveloper(applicationId, SessionDataUtils.assertGetSessionUserCode(request));

        // 查询回收站中的页面
        filterMap.put("deleted", true);
        // Because put replaces an existing key, a deleted value sent by the client is always
        // overridden by true before this query runs.
        List<PageDraft> pageDrafts = pageDefineManager.listPageDrafts(filterMap, pageDesc);
        return PageQueryResult.createResult(pageDrafts, pageDesc);
    }
    /**
     * 从回收站恢复页面
     *
     * @param pageId 页面ID
     */
    @Operation(summary = "从回收站恢复页面", description = "从回收站恢复页面草稿和已发布信息")
    @PostMapping("/recover/{pageId}")
    @WrapUpResponseBody
    public void recoverPageFromRecycleBin(
        @Parameter(description = "页面ID", required = true)
        @PathVariable String pageId,
        HttpServletRequest request) {
        // Recovery mirrors the recycle flow: user, stored draft, permission check, log, then the
        // manager call.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        PageDraft pageDraft = pageDefineManager.getPageDraft(pageId);
        // 检查当前用户是否是超级管理员或开发者，只有超级管理员或开发者才能恢复页面草稿
        SecurityMetadata.assertAdminOrDeveloper(pageDraft.getTopUnit(),
            pageDraft.getApplicationId(),
            currentUser.getUserCode());
        // Recovery is logged under method "update", so it is not told apart from ordinary edits by
        // method name.
        OperationLogCenter.log(OperationLog.create().module("page").method("update")
            .user(currentUser.getUserCode())
            .topUnit(pageDraft.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("从回收站恢复页面：" + pageDraft.getPageName() + "(" + pageId+")"));
        // Reached only after the permission check and the log call have both returned.
        pageDefineManager.recoverFromRecycleBin(pageId);
    }

    /**
     * 从回收站删除页面
     *
     * @param pageIds 页面ID
     */
    @Operation(summary = "从回收站删除页面", description = "永久删除回收站中的页面")
    @PostMapping("/clearRecycle")
    @WrapUpResponseBody
    public void deletePageFromRecycleBin(
        @RequestBody JSONArray pageIds, HttpServletRequest request) {
        // The session user is required first, so an unauthenticated call fails even when the id
        // list is empty.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // toJavaList converts each JSON element to a String. For example, ["p1","p2"] becomes a
        // two-element list.
        List<String> pageIdList = pageIds.toJavaList(String.class);
        // An empty array returns without a permission check, deletion or log entry.
        if (pageIdList.isEmpty()) {
            return;
        }
        // Only the first id's draft is loaded, and it supplies the top unit and application id for
        // the permission check, the bulk delete and the log. For ["p1","p2"], p1 alone is read.
        PageDraft pageDraft = pageDefineManager.getPageDraft(pageIdList.get(0));
        // If the first id matches no draft, the whole request ends quietly and nothing is deleted
        // or logged.
        if (pageDraft == null) {
            return;
        }
        // 检查当前用户是否是超级管理员或开发者，只有超级管理员或开发者才能删除页面草稿
        SecurityMetadata.assertAdminOrDeveloper(pageDraft.getTopUnit(),
            pageDraft.getApplicationId(),
            currentUser.getUserCode());
        // Deletion runs before logging, so an exception here leaves no entry, which is the reverse
        // of the order used by publish, recycle and recover.
        pageDefineManager.deleteFromRecycleBin(pageDraft.getApplicationId(), pageIdList);
        // The log content embeds the raw JSON array, so every requested id is recorded, not just
        // the one that was loaded.
        OperationLogCenter.log(OperationLog.create().module("page").method("delete")
            .user(currentUser.getUserCode())
            .topUnit(pageDraft.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("永久删除页面：" + pageIds.toJSONString()));
    }

    /**
     * 获取页面的JSON定义
     *
     * @param pageId 页面ID
     * @param request HTTP请求
     * @return 页面JSON定义
     */
    @Operation(summary = "获取页面定义JSON", description = "根据页面ID获取页面定义的JSON内容，自动根据设备类型返回PC端或移动端页面")
    @Parameter(name = "pageId", description = "页面ID", required = true)
    @GetMapping("/definition/{pageId}")
    @WrapUpResponseBody
    public JSONObject getPageDefinition(@PathVariable String pageId, HttpServletRequest request) {
        // 根据设备类型选择正确的页面定义
        if (WebOptUtils.isMobileDevice(request)) {
            // Device detection is left to WebOptUtils. The same pageId yields the app definition
            // here and the PC definition in the other branch.
            return pageDefineManager.getAppPageDefJson(pageId);
        } else {
            return pageDefineManager.getPcPageDefJson(pageId);
        }
    }
    /**
     * 获取页面草稿的JSON定义
     *
     * @param pageId 页面ID
     * @param request HTTP请求
     * @return 页面JSON定义
     */
    @Operation(summary = "获取页面草稿定义JSON", description = "根据页面ID获取页面草稿定义的JSON内容，自动根据设备类型返回PC端或移动端页面")
    @Parameter(name = "pageId", description = "页面ID", required = true)
    @GetMapping("/draftDefinition/{pageId}")
    @WrapUpResponseBody
    @CertificateFilter
    public JSONObject getPageDraftDefinition(@PathVariable String pageId, HttpServletRequest request) {
        // 根据设备类型选择正确的页面定义
        if (WebOptUtils.isMobileDevice(request)) {
            // Uses the same device split as getPageDefinition but reads draft JSON. The
            // @CertificateFilter on this method carries no expressions, unlike those on create and
            // update.
            return pageDefineManager.getAppPageDraftDefJson(pageId);
        } else {
            return pageDefineManager.getPcPageDraftDefJson(pageId);
        }
    }
}
