/*
 * Stores one notice per recipient in F_SYSTEM_NOTICE, keyed by noticeId and userCode, so a notice
 * sent to several users becomes several rows that share a noticeId. Message fields come from a
 * NoticeMessage through copyFromMsg, while keys, sendType, status, sender and times are set
 * separately by the caller.
 */
package net.evnerix.platform.foundation.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

import net.evnerix.platform.framework.notification.NoticeMessage;

/**
 * 系统通知，按 noticeId + userCode 每个接收人一条
 */
@Data
@Entity
@Table(name = "F_SYSTEM_NOTICE")
@Schema(title = "系统通知")
public class SystemNotice {

    @Id
    @Column(name = "NOTICE_ID")
    @Schema(title = "通知id")
    private String noticeId;

    @Id
    @Column(name = "USER_CODE")
    @Schema(title = "接收人")
    private String userCode;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用")
    private String applicationId;

    @Column(name = "MODULE_ID")
    @Schema(title = "模块")
    private String moduleId;

    @Column(name = "OPT_METHOD")
    @Schema(title = "操作方法")
    private String optMethod;

    @Column(name = "OPT_TAG")
    @Schema(title = "业务标记")
    private String optTag;

    @Column(name = "SEND_TYPE")
    @Schema(title = "发送方式", description = "inner 站内消息、email 邮件")
    private String sendType;

    @Column(name = "MSG_SUBJECT")
    @Schema(title = "标题")
    private String msgSubject;

    @Column(name = "MSG_CONTENT")
    @Schema(title = "内容")
    private String msgContent;

    @Column(name = "CONTENT_TYPE")
    @Schema(title = "内容类型")
    private String contentType;

    @Column(name = "EXTRA_PARAMS")
    @Schema(title = "附加参数")
    private String extraParams;

    @Column(name = "NOTICE_STATUS")
    @Schema(title = "状态", description = "U 未读、S 已发送（已读）、F 发送失败")
    private String noticeStatus;

    @Column(name = "CREATOR")
    @Schema(title = "发送人")
    private String creator;

    @Column(name = "CREATE_TIME")
    @Schema(title = "创建时间")
    private Date createTime;

    @Column(name = "NOTICE_TIME")
    @Schema(title = "通知时间")
    private Date noticeTime;

    /**
     * Copies content and routing fields only; noticeId, userCode, sendType, noticeStatus, creator
     * and both times are left untouched and must be filled before saving. Every copied field is
     * overwritten even when the message's value is null, so earlier values on this object are
     * lost.
     */
    public void copyFromMsg(NoticeMessage message) {
        this.msgSubject = message.getMsgSubject();
        this.msgContent = message.getMsgContent();
        this.contentType = message.getContentType();
        this.topUnit = message.getTopUnit();
        this.moduleId = message.getModuleId();
        this.optMethod = message.getOptMethod();
        this.applicationId = message.getApplicationId();
        this.optTag = message.getOptTag();
        this.extraParams = message.getExtraParams();
    }
}
