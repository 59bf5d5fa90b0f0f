/*
 * Exposes per-object Git history under /app/git, delegating each operation to GitVersionService:
 * listing commits, reading an object's content at a commit, diffing two commits, rolling back and
 * committing. Every handler resolves the session user first. It then calls
 * SecurityMetadata.assertAdminOrDeveloper with the topUnit and applicationId taken from the
 * request's GitObjectVersion, and only then reaches the service. Read endpoints bind
 * GitObjectVersion from request parameters. The two write endpoints bind it from a JSON body,
 * stamp the caller as creator and write an OperationLog entry only after the service call returns.
 */
package net.evnerix.platform.application.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.application.service.GitVersionService;
import net.evnerix.platform.application.vo.GitObjectVersion;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "Git版本管理", description = "基于Git的对象版本历史管理，替代HistoryVersion")
@Controller
@RequestMapping("/app/git")
public class GitVersionController extends BaseController {

    /**
     * Holds all the Git work; this controller only checks access, fills in the creator and logs.
     */
    @Autowired
    private GitVersionService gitVersionService;

    /**
     * 获取对象的Git版本历史
     */
    @Operation(summary = "获取对象版本历史", description = "获取页面/接口/流程等对象的Git提交历史列表，不含内容")
    @GetMapping("/history")
    @WrapUpResponseBody
    public List<GitObjectVersion> getHistory(
        GitObjectVersion query,
        @Parameter(description = "最大返回数量，默认50") @RequestParam(defaultValue = "50") int maxCount,
        HttpServletRequest request) throws Exception {
        // maxCount falls back to 50 when the parameter is missing and is passed to
        // getObjectHistory unchanged; no other bound is applied here.
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertAdminOrDeveloper(
            query.getTopUnit(), query.getApplicationId(), user.getUserCode());
        return gitVersionService.getObjectHistory(query, maxCount);
    }

    /**
     * 获取对象在指定版本的内容
     */
    @Operation(summary = "获取指定版本内容", description = "获取对象在指定Git提交版本的完整内容")
    @GetMapping("/content")
    @WrapUpResponseBody
    public GitObjectVersion getContent(
        GitObjectVersion query,
        HttpServletRequest request) throws Exception {
        // The query carries both the object's identity and the topUnit and applicationId used for
        // the access check; the service's GitObjectVersion is returned as is.
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertAdminOrDeveloper(
            query.getTopUnit(), query.getApplicationId(), user.getUserCode());
        return gitVersionService.getObjectContentAtVersion(query);
    }

    /**
     * 获取两个版本之间的差异 (diff)
     */
    @Operation(summary = "对比两个版本差异", description = "获取对象在两个Git提交版本之间的unified diff格式差异")
    @GetMapping("/diff")
    @WrapUpResponseBody
    public String getDiff(
        GitObjectVersion query,
        @Parameter(description = "旧版本commit SHA", required = true) @RequestParam String commitId1,
        @Parameter(description = "新版本commit SHA", required = true) @RequestParam String commitId2,
        HttpServletRequest request) throws Exception {
        // By their parameter descriptions, commitId1 is the older and commitId2 the newer commit.
        // Both are required and are passed in that order, and the diff comes back as a single
        // string.
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertAdminOrDeveloper(
            query.getTopUnit(), query.getApplicationId(), user.getUserCode());
        return gitVersionService.diffObjectVersions(query, commitId1, commitId2);
    }

    /**
     * 回滚对象到指定版本
     */
    @Operation(summary = "回滚到指定版本", description = "将对象回滚到指定Git提交版本（前进式回滚，创建新提交）")
    @PostMapping("/rollback")
    @WrapUpResponseBody
    public GitObjectVersion rollback(
        @RequestBody GitObjectVersion query,
        HttpServletRequest request) throws Exception {
        // creator is overwritten with the session user after the access check, so a creator sent
        // in the body is never used.
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertAdminOrDeveloper(
            query.getTopUnit(), query.getApplicationId(), user.getUserCode());
        query.setCreator(user.getUserCode());
        GitObjectVersion result = gitVersionService.rollbackObjectToVersion(query);
        // The entry is written only after rollbackObjectToVersion returns, so if it throws,
        // nothing is logged. The content records the object type and id, and the request's client
        // address is stored as the login IP.
        OperationLogCenter.log(OperationLog.create()
            .module("gitVersion").method("rollback")
            .user(user.getUserCode()).topUnit(query.getTopUnit())
            .application(query.getApplicationId())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("回滚版本：" + query.getObjectType() + "(" + query.getObjectId() + ")"));
        return result;
    }

    /**
     * 手动提交当前对象内容到Git（手动保存版本）
     */
    @Operation(summary = "手动提交当前版本", description = "将对象当前内容提交到Git（手动保存版本）")
    @PostMapping("/commit")
    @WrapUpResponseBody
    public GitObjectVersion commit(
        @RequestBody GitObjectVersion query,
        HttpServletRequest request) throws Exception {
        // Same shape as rollback: access check, creator forced to the caller, service call, then a
        // log entry with method commit; the service's result is returned only after logging.
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertAdminOrDeveloper(
            query.getTopUnit(), query.getApplicationId(), user.getUserCode());
        query.setCreator(user.getUserCode());
        GitObjectVersion result = gitVersionService.commitObjectVersion(query);
        OperationLogCenter.log(OperationLog.create()
            .module("gitVersion").method("commit")
            .user(user.getUserCode()).topUnit(query.getTopUnit())
            .application(query.getApplicationId())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("手动提交版本：" + query.getObjectType() + "(" + query.getObjectId() + ")"));
        return result;
    }

}
