/*
 * Serves HTTP endpoints under /dde/info that manage the API drafts of a module: listing them,
 * creating, updating, publishing, moving to and from the recycle bin, permanent deletion, and a
 * tenant-wide API tree. Most handlers first get the session user with
 * SessionDataUtils.assertGetSessionUser, then check rights, and only then delegate to
 * OptApiInfoManager. Rights come from two places: a declarative @CertificateFilter on some
 * handlers, and explicit checks in the body. Module-scoped lists use
 * ModuleManager.checkModuleDeveloper, while handlers addressed by an id call
 * SecurityMetadata.assertAdminOrDeveloper with the topUnit and applicationId of the stored draft.
 */
package net.evnerix.platform.dde.controller;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.dde.po.OptApiDraft;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.service.OptApiInfoManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.ResourceBaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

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

@Tag(name = "接口管理", description = "接口的新建、维护、发布、模版创建")
@Controller
@RequestMapping("/dde/info")
public class OptApiInfoController extends ResourceBaseController {

    /**
     * Every handler in this controller delegates its reading and writing of drafts and published
     * APIs to this manager.
     */
    @Autowired
    private OptApiInfoManager optApiInfoManager;

    /**
     * Used only for the module developer check in the two draft-listing endpoints.
     */
    @Autowired
    private ModuleManager moduleManager;

    /**
     * Access is limited declaratively to the tenantAdmin group role, and the annotation's topUnit
     * attribute names the same identifier as the path variable; this handler reads no session user
     * itself.
     */
    @Operation(summary = "获取租户api接口树，用于全局角色定义")
    @GetMapping("/apiTree/{topUnit}")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin", topUnit = "topUnit")
    public JSONArray listTopUntOptApiTrees(
            @Parameter(description = "租户ID", required = true)
            @PathVariable String topUnit) {
        return optApiInfoManager.listTopUntOptApiTrees(topUnit);
    }

    @Operation(summary = "根据模块查询API草稿列表", description = "查询指定模块下的所有API草稿")
    @GetMapping("/draft/module/{moduleId}")
    @WrapUpResponseBody
    public List<OptApiDraft> listOptApiDraftsByModule(
            @Parameter(description = "模块ID", required = true)
            @PathVariable String moduleId, HttpServletRequest request) {
        // The session user is resolved and the developer check runs before any draft is read, so a
        // caller who fails either check gets no data.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // 权限校验：判断当前用户对模块的开发权限
        moduleManager.checkModuleDeveloper(moduleId, currentUser.getUserCode());

        return optApiInfoManager.listOptApiDraftsByModule(moduleId);
    }

    @Operation(summary = "条件查询API草稿列表", description = "根据自定义条件查询API草稿")
    @GetMapping("/draft/query")
    @WrapUpResponseBody
    public PageQueryResult<OptApiDraft> listOptApiDrafts(PageDesc pageDesc, HttpServletRequest request) {
        // The whole parameter map, not just moduleId, is later handed to the manager as the
        // filter, together with the paging descriptor.
        Map<String, Object> filterMap = BaseController.collectRequestParameters(request);
        String moduleId = StringBaseOpt.castObjectToString(filterMap.get("moduleId"));
        // The rights check below works per module, so a query without a usable moduleId is
        // rejected with code 701 before the session is even read; a value of only spaces counts as
        // blank here too.
        if (StringUtils.isBlank(moduleId)) {
            throw new ObjectException(701, "查询条件中必须有模块代码moduleId");
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // 权限校验：判断当前用户对模块的开发权限
        moduleManager.checkModuleDeveloper(moduleId, currentUser.getUserCode());
        List<OptApiDraft> optApiDrafts = optApiInfoManager.listOptApiDrafts(filterMap, pageDesc);
        // The rows are paired with the same pageDesc object that was passed to the query.
        return PageQueryResult.createResult(optApiDrafts, pageDesc);
    }

    @Operation(summary = "新增API草稿", description = "创建新的API草稿")
    @PostMapping("/draft")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "optApiDraft.topUnit", projectId = "optApiDraft.applicationId", groupRole = "developer")
    public OptApiDraft createOptApiDraft(
            @Parameter(description = "API草稿信息", required = true)
            @RequestBody OptApiDraft optApiDraft, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Creator and last updator are both overwritten with the session user's code, so any
        // values the client sent in the body are ignored.
        optApiDraft.setCreator(currentUser.getUserCode());
        optApiDraft.setLastUpdator(currentUser.getUserCode());
        return optApiInfoManager.createOptApiDraft(optApiDraft);
    }

    @Operation(summary = "修改API草稿", description = "更新已有的API草稿")
    @PutMapping("/draft")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "optApiDraft.topUnit", projectId = "optApiDraft.applicationId", groupRole = "developer")
    public OptApiDraft updateOptApiDraft(
            @Parameter(description = "API草稿信息", required = true)
            @RequestBody OptApiDraft optApiDraft, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Rights are checked against the stored draft's topUnit and applicationId rather than the
        // body's, so a body cannot name another application to pass this check; the annotation's
        // check on the body values comes on top of it.
        OptApiDraft storedDraft = optApiInfoManager.getOptApiDraft(optApiDraft.getOptApiId());
        SecurityMetadata.assertAdminOrDeveloper(storedDraft.getTopUnit(), storedDraft.getApplicationId(),
                currentUser.getUserCode());
        // Only the last updator is reset here, and the creator stays whatever the body carries.
        optApiDraft.setLastUpdator(currentUser.getUserCode());
        return optApiInfoManager.updateOptApiDraft(optApiDraft);
    }

    @Operation(summary = "发布API草稿", description = "将草稿发布为正式API")
    @PostMapping("/publish/{optApiId}")
    @WrapUpResponseBody
    public OptApiInfo publishOptApiDraft(
            @Parameter(description = "API草稿ID", required = true)
            @PathVariable String optApiId, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Publishing uses the same pattern: the draft is loaded, rights on its stored tenant and
        // application are asserted, and then the publisher's user code is passed on to the
        // manager.
        OptApiDraft optApiDraft = optApiInfoManager.getOptApiDraft(optApiId);
        SecurityMetadata.assertAdminOrDeveloper(optApiDraft.getTopUnit(), optApiDraft.getApplicationId(),
                currentUser.getUserCode());
        return optApiInfoManager.publishOptApiDraft(optApiId, currentUser.getUserCode());
    }


    @Operation(summary = "移动API到回收站", description = "将API草稿和已发布信息移动到回收站")
    @PostMapping("/recycle/{optApiId}")
    @WrapUpResponseBody
    public void moveOptApiToRecycleBin(
            @Parameter(description = "API ID", required = true)
            @PathVariable String optApiId, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Rights are checked against the stored draft before the API is moved to the recycle bin.
        OptApiDraft optApiDraft = optApiInfoManager.getOptApiDraft(optApiId);
        SecurityMetadata.assertAdminOrDeveloper(optApiDraft.getTopUnit(), optApiDraft.getApplicationId(),
                currentUser.getUserCode());
        optApiInfoManager.moveToRecycleBin(optApiId);
    }

    @Operation(summary = "从回收站恢复API", description = "从回收站恢复API草稿和已发布信息")
    @PostMapping("/recover/{optApiId}")
    @WrapUpResponseBody
    public void recoverOptApiFromRecycleBin(
            @Parameter(description = "API ID", required = true)
            @PathVariable String optApiId, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Recovery repeats the stored-draft rights check before the API is restored from the
        // recycle bin.
        OptApiDraft optApiDraft = optApiInfoManager.getOptApiDraft(optApiId);
        SecurityMetadata.assertAdminOrDeveloper(optApiDraft.getTopUnit(), optApiDraft.getApplicationId(),
                currentUser.getUserCode());
        optApiInfoManager.recoverFromRecycleBin(optApiId);
    }

    @Operation(summary = "从回收站删除API", description = "永久删除回收站中的API")
    @DeleteMapping("/recycle/{optApiId}")
    @WrapUpResponseBody
    @CertificateFilter
    public void deleteOptApiFromRecycleBin(
            @Parameter(description = "API ID", required = true)
            @PathVariable String optApiId, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The draft is loaded first both for the rights check and because the delete call needs
        // its applicationId.
        OptApiDraft optApiDraft = optApiInfoManager.getOptApiDraft(optApiId);
        SecurityMetadata.assertAdminOrDeveloper(optApiDraft.getTopUnit(), optApiDraft.getApplicationId(),
                currentUser.getUserCode());
        // The manager takes a list of ids per application, so the single path id is wrapped in a
        // one-element immutable list.
        optApiInfoManager.deleteFromRecycleBin(optApiDraft.getApplicationId(), List.of(optApiId));
    }
}
