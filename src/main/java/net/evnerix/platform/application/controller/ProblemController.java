/*
 * Serves the /app/problem endpoints that record, query and delete compile problem records. Each
 * record belongs to an application and, for some queries, to a related object ID. Every endpoint
 * resolves the session user and then calls checkDeveloperPermission, which loads the application
 * and demands admin or developer rights in its tenant, so plain tenant members get no access here.
 * The application ID comes from the request body on create, from a path or query parameter on list
 * and delete, and from the stored record when one problem is read.
 */
package net.evnerix.platform.application.controller;

import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.CompileProblems;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ProblemManager;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 应用问题记录Controller，提供应用的编译问题的增删查
 * <p>
 * problem通常是 页面、接口、流程的配置问题
 */
@Tag(name = "应用编译问题", description = "记录应用的编译问题，包括：页面、接口、流程的配置问题")
@Controller
@RequestMapping("/app/problem")
public class ProblemController extends BaseController {

    @Autowired
    private ProblemManager problemManager;

    @Autowired
    private ApplicationManager applicationManager;

    /**
     * 校验应用开发者权限
     * @param applicationId 应用ID
     * @param userInfo 当前用户
     */
    private void checkDeveloperPermission(String applicationId, UserInfo userInfo) {
        // The tenant for the rights check comes from the stored application, so an unknown
        // application ID fails with code 611 before any rights are checked.
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(applicationId);
        if (applicationInfo == null) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }
        // Every endpoint in this controller calls this method, so each one needs admin or
        // developer rights on the named application.
        SecurityMetadata.assertAdminOrDeveloper(
                applicationInfo.getTopUnit(), applicationId, userInfo.getUserCode());
    }

    /**
     * 创建编译问题
     *
     * @param problem 问题信息
     * @param request HTTP请求
     * @return 创建后的问题信息
     */
    @Operation(summary = "新建编译问题", description = "创建一个新的编译问题记录")
    @PostMapping
    @WrapUpResponseBody
    public CompileProblems createProblem(
            @Parameter(description = "编译问题信息") @RequestBody CompileProblems problem,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The applicationId in the submitted body decides which application's developers may
        // create the record.
        checkDeveloperPermission(problem.getApplicationId(), currentUser);
        // This controller passes the body to the manager unchanged; unlike package creation, it
        // sets no creator.
        return problemManager.createProblem(problem);
    }

    /**
     * 根据关联对象查询编译问题
     *
     * @param relationId  关联对象ID
     * @param applicationId 应用ID
     * @param pageDesc    分页参数
     * @param request     HTTP请求
     * @return 问题列表
     */
    @Operation(summary = "根据关联对象查询问题列表", description = "根据关联对象ID查询相关的编译问题")
    @GetMapping("/relation/{relationId}")
    @WrapUpResponseBody
    public PageQueryResult<CompileProblems> listByRelationId(
            @Parameter(description = "关联对象ID", required = true) @PathVariable String relationId,
            @Parameter(description = "应用ID", required = true) @RequestParam String applicationId,
            PageDesc pageDesc, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // applicationId is a required query parameter, so Spring rejects a request that omits it
        // before this method runs. The same ID drives both the rights check and the manager query.
        checkDeveloperPermission(applicationId, currentUser);
        List<CompileProblems> problems = problemManager.listByRelationId(applicationId, relationId, pageDesc);
        // The PageDesc given to the manager is reused for the result, so it carries whatever
        // paging state the manager set.
        return PageQueryResult.createResult(problems, pageDesc);
    }

    /**
     * 根据应用查询问题列表
     * @param applicationId  应用ID
     * @param pageDesc   分页参数
     * @param request     HTTP请求
     * @return 问题列表
     */
    @Operation(summary = "根据应用查询问题列表", description = "根据应用ID查询所有编译问题")
    @GetMapping("/application/{applicationId}")
    @WrapUpResponseBody
    public PageQueryResult<CompileProblems> listByApplicationId(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            PageDesc pageDesc,HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        checkDeveloperPermission(applicationId, currentUser);
        // Lists the application's problems page by page, with no relation filter.
        List<CompileProblems> problems = problemManager.listByApplicationId(applicationId, pageDesc);
        return PageQueryResult.createResult(problems, pageDesc);
    }

    /**
     * 查询问题详情
     *
     * @param problemId 问题ID
     * @param request   HTTP请求
     * @return 问题详情
     */
    @Operation(summary = "查询问题详情", description = "根据问题ID获取详细信息")
    @GetMapping("/{problemId}")
    @WrapUpResponseBody
    public CompileProblems getProblemById(
            @Parameter(description = "问题ID", required = true) @PathVariable String problemId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // The problem is loaded first because its stored applicationId decides which developers
        // may read it. A missing ID fails with code 611.
        CompileProblems problem = problemManager.getProblemById(problemId);
        if (problem == null) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.604.problem_not_found"));
        }
        // Because the check runs after loading, an unknown ID reports not-found even to callers
        // who would fail the rights check.
        checkDeveloperPermission(problem.getApplicationId(), currentUser);

        return problem;
    }

    /**
     * 删除关联对象的所有问题
     *
     * @param relationId  关联对象ID
     * @param applicationId 应用ID
     * @param request     HTTP请求
     * @return 删除结果
     */
    @Operation(summary = "删除关联对象的所有问题", description = "删除与指定对象相关的所有编译问题")
    @DeleteMapping("/relation/{relationId}")
    @WrapUpResponseBody
    public ResponseData deleteByRelationId(
            @Parameter(description = "关联对象ID", required = true) @PathVariable String relationId,
            @Parameter(description = "应用ID", required = true) @RequestParam String applicationId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Rights are checked against the applicationId from the query, and that same ID is passed
        // with the relation ID to the manager.
        checkDeveloperPermission(applicationId, currentUser);
        problemManager.deleteByRelationId(applicationId, relationId);
        return ResponseData.makeSuccessResponse();
    }
}
