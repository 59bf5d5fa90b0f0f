/*
 * Declares the notice operations. Callers can save one recipient row, or change and delete a row
 * by its noticeId and userCode pair. They can also read notices either for one user's inbox, with
 * an unread count, or for an application, filtered by send type and status and paged through
 * PageDesc.
 */
package net.evnerix.platform.foundation.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.foundation.po.SystemNotice;

/**
 * 系统通知：保存、用户收件箱和应用的通知管理
 */
public interface SystemNoticeManager {

    void saveSystemNotice(SystemNotice systemNotice);

    void updateNoticeStatus(String noticeId, String userCode, String noticeStatus);

    void deleteSystemNotice(String noticeId, String userCode);

    int countUserUnreadNotice(String topUnit, String application, String userCode);

    List<SystemNotice> listUserNotice(String topUnit, String application, String userCode,
                                      String noticeStatus, PageDesc pageDesc);

    SystemNotice getSystemNoticeById(String noticeId, String userCode);

    List<SystemNotice> listApplicationNotice(String topUnit, String applicationId,
                                             String sendType, String noticeStatus, PageDesc pageDesc);
}
