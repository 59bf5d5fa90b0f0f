/*
 * Exposes create, update, delete, detail and list endpoints for history version records under
 * /app/history, passing each one through HistoryManager. Create and update are gated by
 * @CertificateFilter on the topUnit and applicationId in the request body. Update, delete, detail
 * and list also load stored records and call SecurityMetadata.assertAdminOrDeveloper with their
 * topUnit and applicationId for the session user. Each endpoint's result is wrapped by
 * @WrapUpResponseBody.
 */
package net.evnerix.platform.application.controller;

import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.application.po.HistoryVersion;
import net.evnerix.platform.application.service.HistoryManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.PageQueryResult;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 历史版本管理控制器
 *
 * 提供历史版本的增删改查功能
 * 支持通过关联ID关联页面、流程等对象
 *
 * 本类是对历史版本的总控制点，验证动作都在这里。
 * 本类验证权限使用 @CertificateFilter 或 SecurityMetadata，按登陆用户的角色验证。
 */
@Tag(name = "历史版本", description = "页面、接口、流程的历史版本，类似于git")
@Controller
@RequestMapping("/app/history")
public class HistoryVersionController extends BaseController {

    /**
     * Sole source of stored versions; every endpoint reads or writes through it, and the
     * permission checks depend on the records it returns.
     */
    @Autowired
    private HistoryManager historyManager;

    /**
     * 保存历史版本
     *
     * @param historyVersion 历史版本信息
     * @param request HTTP请求对象
     */
    @Operation(summary = "保存历史版本", description = "创建新的历史版本记录")
    @PostMapping("/")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "historyVersion.topUnit", projectId = "historyVersion.applicationId", groupRole="developer")
    public void saveHistoryVersion(
            @Parameter(description = "历史版本信息", required = true)
            @RequestBody HistoryVersion historyVersion,
            HttpServletRequest request) {

        // The creator comes from the session user rather than the request, so any creator value
        // sent in the body is overwritten before saving.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        historyVersion.setCreator(currentUser.getUserCode());
        historyManager.saveHistoryVersion(historyVersion);

    }

    /**
     * 更新历史版本
     *
     * @param historyVersion 历史版本信息
     */
    @Operation(summary = "更新历史版本", description = "更新历史版本的标签、备注等信息")
    @PutMapping("/")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "historyVersion.topUnit", projectId = "historyVersion.applicationId", groupRole="developer")
    public void updateHistoryVersion(
            @Parameter(description = "历史版本信息", required = true)
            @RequestBody HistoryVersion historyVersion,
            HttpServletRequest request) {
        // Permission is checked by @CertificateFilter on the body's topUnit and applicationId. The
        // stored record's owner is also checked before the record is handed to the manager.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The stored record is looked up by the body's versionId, so this second check uses the
        // saved topUnit and applicationId, not the values the client sent; the manager still
        // receives the body object, not storedVersion.
        HistoryVersion storedVersion = historyManager.getHistoryVersion(historyVersion.getVersionId());
        SecurityMetadata.assertAdminOrDeveloper(storedVersion.getTopUnit(), storedVersion.getApplicationId(), currentUser.getUserCode());
        // Runs only after both the annotation check and the stored-record check have passed.
        historyManager.updateHistoryVersion(historyVersion);
    }

    /**
     * 删除历史版本
     *
     * @param versionId 版本ID
     * @param request HTTP请求对象
     */
    @Operation(summary = "删除历史版本", description = "根据版本ID删除历史版本")
    @DeleteMapping("/{versionId}")
    @WrapUpResponseBody
    public void deleteHistoryVersion(
            @Parameter(description = "版本ID", required = true, example = "version123")
            @PathVariable String versionId,
            HttpServletRequest request) {
        // No @CertificateFilter is on this endpoint, so the session user fetched here feeds the
        // only permission check.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // The path carries only the id, so the record must be loaded first to learn its topUnit
        // and applicationId for the check.
        HistoryVersion historyVersion = historyManager.getHistoryVersion(versionId);
        SecurityMetadata.assertAdminOrDeveloper(historyVersion.getTopUnit(), historyVersion.getApplicationId(), currentUser.getUserCode());
        // Deletion happens only after the assert on the loaded record returns without throwing.
        historyManager.deleteHistoryVersion(versionId);

    }

    /**
     * 查询历史版本详情
     *
     * @param versionId 版本ID
     * @param request HTTP请求对象
     * @return 历史版本详情
     */
    @Operation(summary = "获取历史版本详情", description = "根据版本ID获取历史版本详细信息")
    @GetMapping("/{versionId}")
    @WrapUpResponseBody
    public HistoryVersion getHistoryVersion(
            @Parameter(description = "版本ID", required = true, example = "version123")
            @PathVariable String versionId,
            HttpServletRequest request) {
        // As with delete, the only permission check is the one made below with this user.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // The record is fetched before the check, but it is returned to the caller only if the
        // assert that follows does not throw.
        HistoryVersion historyVersion = historyManager.getHistoryVersion(versionId);
        SecurityMetadata.assertAdminOrDeveloper(historyVersion.getTopUnit(), historyVersion.getApplicationId(), currentUser.getUserCode());
        return historyVersion;

    }

    /**
     * 根据关联ID查询历史版本列表
     *
     * @param relationId 关联ID
     * @param pageDesc 分页信息
     * @param request HTTP请求对象
     * @return 历史版本列表
     */
    @Operation(summary = "查询历史版本列表", description = "根据关联ID查询历史版本列表，支持分页")
    @GetMapping("/list/{relationId}")
    @WrapUpResponseBody
    public PageQueryResult<HistoryVersion> listHistoryVersions(
            @Parameter(description = "关联ID，如页面ID、流程ID等", required = true, example = "page123")
            @PathVariable String relationId,
            PageDesc pageDesc,
            HttpServletRequest request) {

        // The query runs before any permission check, because relationId alone does not carry the
        // topUnit or application to check against.
        List<HistoryVersion> versions = historyManager.listHistoryVersions(relationId, pageDesc);
        // With a null or empty list, no session user is read and no check runs, so the caller gets
        // an empty result.
        if(versions !=null && !versions.isEmpty()){
            // 以第一条记录所属的应用校验权限
            HistoryVersion historyVersion = versions.get(0);
            // The session user is needed only once there is a record whose application can be
            // checked.
            UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
            SecurityMetadata.assertAdminOrDeveloper(historyVersion.getTopUnit(), historyVersion.getApplicationId(), currentUser.getUserCode());
        }
        // Wraps the list together with the same pageDesc object that was passed to the manager for
        // the query.
        return PageQueryResult.createResult(versions, pageDesc);
    }
}
