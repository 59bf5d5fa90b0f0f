/*
 * Flow operation that sends a notice message and records it as system notices. Subject and content
 * are required, and the message is built once with context metadata and reused for every send.
 * With userType system, each listed receiver gets its own notice row: it is sent through the
 * notification center and marked S or F when a channel for sendType is registered, or just saved
 * as U when no channel is registered. With userType extra, one notice with user code extra is
 * saved as U, provided extraParams is set. The response combines the success and failure counts
 * with the joined failure messages.
 */
package net.evnerix.platform.dde.engine.bizopt.system;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;

import java.util.List;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.foundation.po.SystemNotice;
import net.evnerix.platform.foundation.service.SystemNoticeManager;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.notification.NoticeMessage;
import net.evnerix.platform.framework.notification.NotificationCenter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * 通知发送操作
 * 使用NotificationCenter发送消息并保存到系统通知表
 */
@Service("notificationOperation")
public class NotificationOperation implements BizOperation {
    private static final Logger logger = LoggerFactory.getLogger(NotificationOperation.class);

    @Autowired
    private NotificationCenter notificationCenter;
    @Autowired
    private SystemNoticeManager systemNoticeManager;
    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform modelTransform = new BizModelJSONTransform(bizModel);
        // sendType selects the notification center channel and is also stored on each notice; it
        // defaults to inner.
        String sendType = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "sendType", "inner");
        // Only system and extra are handled below; any other value sends and saves nothing, yet
        // still returns code 0 with zero successes.
        String userType = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "userType", "system");
        String subject = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "subject", null);
        if (StringUtils.isBlank(subject)) {
            return ResponseData.makeErrorMessage(701,
                messageSource.getMessage("error.701.field_is_blank", new Object[]{"subject"}, dataOptContext.getLocale()));
        }
        String content = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "content", null);
        if (StringUtils.isBlank(content)) {
            return ResponseData.makeErrorMessage(701,
                messageSource.getMessage("error.701.field_is_blank", new Object[]{"content"}, dataOptContext.getLocale()));
        }
        String msgType = OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "msgType", "text");
        String topUnit = dataOptContext.fetchTopUnit();
        // The sender code becomes the creator of every notice and the sender passed to each
        // channel send.
        String sender = dataOptContext.getCurrentUserCode();

        // This one message instance is passed to every receiver's send, so all receivers get
        // identical subject, content and metadata.
        NoticeMessage message = NoticeMessage.create()
                .typeOf(msgType).subject(subject).content(content)
                .topUnit(topUnit)
                .module(dataOptContext.getOptApiInfo().getModuleId())
                .application(dataOptContext.getOptApiInfo().getApplicationId())
                .method(dataOptContext.getOptApiInfo().getOptApiId())
                .tag(OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "optTag", null))
                .extParams(OptNodeParamUtil.getStringParam(bizOptNode, modelTransform, "extraParams", null));
        // This notice object is saved in the "extra" branch; the "system" branch builds a fresh
        // one, with its own noticeId, for each receiver.
        SystemNotice notify = createSystemNotify(sender, message);
        notify.setSendType(sendType);

        int successed = 0;
        int errorCount = 0;
        StringBuilder errorMsg = new StringBuilder();
        if ("system".equals(userType)) {
            // The receivers list is checked only in this branch; an empty or missing list returns
            // 701 before any notice is saved.
            List<String> receivers = OptNodeParamUtil.getStringListParam(bizOptNode, modelTransform, "receivers");
            if (receivers == null || receivers.isEmpty()) {
                return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"receivers"}, dataOptContext.getLocale()));
            }
            for (String receiver : receivers) {
                notify = createSystemNotify(sender, message);
                notify.setSendType(sendType);
                notify.setUserCode(receiver);
                // When no channel is registered under sendType, the notice is only stored with
                // status U, and it still counts as a success.
                if (notificationCenter.isRegistered(sendType)) {
                    ResponseData responseData = notificationCenter.sendMessageAppointedType(sendType, sender, receiver, message);
                    // Only response code 0 counts as delivered; any other code marks the notice F
                    // and appends the channel's message, so two failures give two
                    // semicolon-terminated entries.
                    if (responseData.getCode() == 0) {
                        successed++;
                        notify.setNoticeStatus("S");
                    } else {
                        errorCount++;
                        notify.setNoticeStatus("F");
                        errorMsg.append("给：").append(receiver).append("发送消息时失败：").append(responseData.getMessage()).append(";");
                    }
                } else {
                    // 通知模块未注册，通知内容保存到数据库
                    notify.setNoticeStatus("U");
                    successed++;
                }
                // The notice is saved for every receiver whatever the send result, so failed sends
                // remain stored as F rows.
                systemNoticeManager.saveSystemNotice(notify);
            }
        } else if ("extra".equals(userType)) {
            // This branch counts exactly one success and sends nothing through the notification
            // center.
            successed = 1;
            notify.setUserCode("extra");
            // The check reads extraParams back from the built message, not from the node
            // parameter.
            if (StringUtils.isBlank(message.getExtraParams())) {
                return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank", new Object[]{"extraParams"}, dataOptContext.getLocale()));
            }
            // 通知内容保存到数据库
            notify.setNoticeStatus("U");
            systemNoticeManager.saveSystemNotice(notify);
        }
        // The code is 0 when no receiver failed, else 700.
        return BizOptUtil.createResponseData(successed, errorCount, errorCount == 0 ? 0 : 700, errorMsg.toString());
    }

    /**
     * Each call gives the notice a new UUID-based id, stamps both its create time and notice time
     * with the current time, and copies the message fields into it.
     */
    private SystemNotice createSystemNotify(String creator, NoticeMessage message) {
        SystemNotice notify = new SystemNotice();
        notify.setNoticeId(UuidOpt.getUuidAsString22());
        notify.setCreator(creator);
        notify.copyFromMsg(message);
        notify.setCreateTime(DatetimeOpt.currentUtilDate());
        notify.setNoticeTime(DatetimeOpt.currentUtilDate());
        return notify;
    }
}
