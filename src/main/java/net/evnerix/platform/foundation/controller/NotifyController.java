/*
 * Serves system notices under /sys/notice through two groups of endpoints. User endpoints take the
 * user code from the session user and pass it to SystemNoticeManager with each notice id or
 * filter, so callers never supply a user code themselves. Admin endpoints take tenant and
 * application from request parameters, require the developer group role on that application, and
 * may name any user's code. List endpoints hand PageDesc to the manager first and then wrap the
 * returned rows with that same object.
 */
package net.evnerix.platform.foundation.controller;

import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.foundation.po.SystemNotice;
import net.evnerix.platform.foundation.service.SystemNoticeManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 系统通知控制器
 * 提供系统通知的维护功能
 */
@Tag(name = "系统通知", description = "系统通知维护接口")
@Controller
@RequestMapping("/sys/notice")
public class NotifyController extends BaseController {

    @Autowired
    private SystemNoticeManager systemNoticeManager;

    @Operation(summary = "获取用户未读通知数量", description = "用于显示角标")
    @GetMapping("/unread/count")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit")
    public int countUserUnreadNotice(
        @RequestParam String topUnit,
        @RequestParam(required = false) String application,
        HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The count is scoped to the tenant, the optional application and the session user's code,
        // and feeds the unread badge.
        return systemNoticeManager.countUserUnreadNotice(topUnit, application, currentUser.getUserCode());
    }

    @Operation(summary = "获取用户通知列表", description = "分页查询用户通知")
    @GetMapping("/list")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit")
    public PageQueryResult<SystemNotice> listUserNotice(
        @RequestParam String topUnit,
        @RequestParam(required = false) String application,
        @RequestParam(defaultValue = "U") String noticeStatus,
        PageDesc pageDesc,
        HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // noticeStatus defaults to "U" when absent. The result is built from the same pageDesc
        // after the query, so any paging values the manager sets on it appear in the response.
        List<SystemNotice> notices = systemNoticeManager.listUserNotice(
            topUnit, application, currentUser.getUserCode(), noticeStatus, pageDesc);
        return PageQueryResult.createResult(notices, pageDesc);
    }

    @Operation(summary = "获取用户通知详情")
    @GetMapping("/detail/{noticeId}")
    @WrapUpResponseBody
    @CertificateFilter
    public SystemNotice getNoticeDetail(
        @PathVariable String noticeId,
        HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The lookup is keyed by the notice id together with the session user's code, not by the
        // id alone.
        return systemNoticeManager.getSystemNoticeById(noticeId, currentUser.getUserCode());
    }

    @Operation(summary = "删除用户通知")
    @DeleteMapping("/delete/{noticeId}")
    @WrapUpResponseBody
    @CertificateFilter
    public void deleteUserNotice(
        @PathVariable String noticeId,
        HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The delete passes the same id and session-user pair that getNoticeDetail uses.
        systemNoticeManager.deleteSystemNotice(noticeId, currentUser.getUserCode());
    }

    @Operation(summary = "更新用户通知状态", description = "标记为已读或未读")
    @PutMapping("/status/{noticeId}")
    @WrapUpResponseBody
    public void updateNoticeStatus(
        @PathVariable String noticeId,
        @RequestParam String noticeStatus,
        HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The new status is passed through as given. The manager receives the id, the session
        // user's code and the status, in that order.
        systemNoticeManager.updateNoticeStatus(noticeId, currentUser.getUserCode(), noticeStatus);
    }

    @Operation(summary = "管理员查询通知", description = "查询应用下发送失败和未发送的通知")
    @GetMapping("/admin/list")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", projectId = "applicationId", groupRole = "developer")
    public PageQueryResult<SystemNotice> listApplicationNotice(
        @RequestParam String topUnit,
        @RequestParam String applicationId,
        @RequestParam(required = false) String sendType,
        @RequestParam(defaultValue = "F") String noticeStatus,
        PageDesc pageDesc) {
        // Unlike the user listing, this query is not tied to any user. noticeStatus defaults to
        // "F", and sendType is optional.
        List<SystemNotice> notices = systemNoticeManager.listApplicationNotice(
            topUnit, applicationId, sendType, noticeStatus, pageDesc);
        return PageQueryResult.createResult(notices, pageDesc);
    }

    @Operation(summary = "管理员删除通知", description = "管理员根据通知ID和用户代码删除通知")
    @DeleteMapping("/admin/delete/{noticeId}/{userCode}")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", projectId = "applicationId", groupRole = "developer")
    public void adminDeleteNotice(
        @PathVariable String noticeId,
        @PathVariable String userCode,
        @RequestParam String topUnit,
        @RequestParam String applicationId) {
        // The notice is fetched by id and the target user's code. It is deleted only when its
        // tenant and application equal the request parameters, compared case-sensitively. This
        // makes the role check on applicationId cover the notice actually removed. On a mismatch
        // the call returns normally without deleting anything or reporting it.
        SystemNotice notice = systemNoticeManager.getSystemNoticeById(noticeId, userCode);
        if (Strings.CS.equals(notice.getTopUnit(), topUnit)
                && Strings.CS.equals(notice.getApplicationId(), applicationId)) {
            systemNoticeManager.deleteSystemNotice(noticeId, userCode);
        }
    }
}
