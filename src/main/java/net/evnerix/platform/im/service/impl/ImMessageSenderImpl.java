package net.evnerix.platform.im.service.impl;

import java.util.List;

import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.notification.MessageSender;
import net.evnerix.platform.framework.notification.NoticeMessage;
import net.evnerix.platform.im.po.ImMessage;
import net.evnerix.platform.im.service.ImMessageManager;
import net.evnerix.platform.im.service.ImMessageSender;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * IM消息发送实现
 * 功能范围：
 *  1. 私聊消息发送
 *  2. 群聊消息发送
 *  3. 标记消息为已读
 */
@Service("imMessageSender")
@Transactional
public class ImMessageSenderImpl implements ImMessageSender, MessageSender {

    private static final Logger logger = LoggerFactory.getLogger(ImMessageSenderImpl.class);

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private ImMessageManager imMessageManager;

    @Autowired
    private SimpUserRegistry simpUserRegistry;

    @Autowired
    private OfflineMessagePusher offlineMessagePusher;

    /**
     * Online means the receiver has a live session in SimpUserRegistry. Online users get an
     * ImMessage over the socket, and offline users get a mobile push, whose result is returned.
     */
    @Override
    public ResponseData sendMessage(String sender, String receiver, NoticeMessage message) {
        // 实现发ImMessage
        if(this.simpUserRegistry.getUser(receiver) == null){
            return offlineMessagePusher.sendMessage(sender, receiver, message);
        } else {
            // Sender and receiver are set from the arguments, overriding whatever the notice
            // produced.
            ImMessage imMessage = ImMessage.fromNoticeMessage(message);
            imMessage.setSender(sender);
            imMessage.setReceiver(receiver);
            this.simpMessagingTemplate.convertAndSendToUser(receiver, "/queue/messages", imMessage);
        }
        return ResponseData.successResponse;
    }

    @Override
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void sendChatMessage(ImMessage message) {
        // The message is saved before any push, so a failed save means nobody receives it. Any
        // exception is reported to the sender on /queue/errors and not rethrown.
        try {
            // 1. 保存消息（使用Manager统一处理）
            imMessageManager.sendChatMessage(message);

            // 2. 实时推送给接收者
            sendOrPushUserMessage(message.getReceiver(), message);

            // 3. 回执给发送者
            simpMessagingTemplate.convertAndSendToUser(message.getSender(),
                "/queue/messages", message);

            logger.info("私聊消息发送成功: {} -> {}", message.getSender(), message.getReceiver());
        } catch (Exception e) {
            logger.error("处理私聊消息失败", e);
            sendErrorFeedbackMessage(message, e);
        }
    }

    @Override
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void sendGroupMessage(ImMessage message) {
        try {
            // 1. 保存并扩散消息给所有成员（使用Manager统一处理）
            // Manager会处理扩散逻辑，返回扩散后的消息列表
            List<ImMessage> savedMessages = imMessageManager.sendGroupMessage(message);
            // Each saved copy carries its own receiver. Each group member is routed on their own,
            // so online and offline members can be mixed.
            for (ImMessage savedMessage : savedMessages) {
                sendOrPushUserMessage(savedMessage.getReceiver(), savedMessage);
            }
            logger.info("群聊消息发送成功: {} -> group {}", message.getSender(), message.getGroupId());
        } catch (Exception e) {
            logger.error("处理群聊消息失败", e);
            sendErrorFeedbackMessage(message, e);
        }
    }

    @Override
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void handleReadMessage(ImMessage message) {
        // Group reads send no receipt. Failures here are only logged, and the sender gets no error
        // feedback.
        try {
            // 1. 更新消息已读状态
            if (StringUtils.isNotBlank(message.getGroupId())) {
                // 群聊
                imMessageManager.markGroupMessagesAsRead(message.getGroupId(), message.getReceiver());
            } else {
                // 私聊
                imMessageManager.markChatMessagesAsRead(message.getReceiver(), message.getSender());

                // 2. 如果发送者在线，发送已读回执给发送者
                if (simpUserRegistry.getUser(message.getSender()) != null) {
                    // The incoming message is changed in place and sent back as the receipt, so
                    // the sender keeps the original msgId.
                    message.setMsgType("R");  // 标记为已读回执
                    message.setContent("已读");
                    simpMessagingTemplate.convertAndSendToUser(message.getSender(),
                        "/queue/receipts", message);
                }
            }
            logger.info("标记消息已读: reader={}, msgId={}", message.getReceiver(), message.getMsgId());
        } catch (Exception e) {
            logger.error("处理消息已读状态失败", e);
            // 已读回执失败不影响主流程
        }
    }

    /**
     * 发送错误反馈消息给发送者
     */
    private void sendErrorFeedbackMessage(ImMessage message, Exception error) {
        ImMessage errorMessage = new ImMessage();
        errorMessage.setMsgType("E");  // 错误类型
        errorMessage.setContent("消息发送失败: " + error.getMessage());

        // With a blank sender there is no user to address, so the error is dropped.
        if (StringUtils.isNotBlank(message.getSender())) {
            simpMessagingTemplate.convertAndSendToUser(message.getSender(),
                "/queue/errors", errorMessage);
        }
    }

    /**
     * Same online or offline routing as sendMessage, applied to an already built ImMessage.
     */
    private void sendOrPushUserMessage(String receiver, ImMessage message) {
        if(this.simpUserRegistry.getUser(receiver) == null) {
            NoticeMessage noticeMessage = message.toNoticeMessage();
            this.offlineMessagePusher.sendMessage(message.getSender(), receiver, noticeMessage);
        } else {
            simpMessagingTemplate.convertAndSendToUser(receiver, "/queue/messages", message);
        }
    }
}
