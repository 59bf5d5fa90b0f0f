/*
 * Receives STOMP chat, read-receipt and presence messages under the "/chat" mapping and acts for
 * the authenticated user. Every handler first requires a non-null Principal; a missing one is only
 * logged and the message is dropped. Private and group messages get their sender from the
 * principal and their target from the destination path, then go to ImMessageSender. Group messages
 * also need the sender to be a member according to ImGroupManager. Validation failures go back to
 * the sender on their user error queue, while online/offline handlers return a presence message
 * that is broadcast to "/topic/online".
 */
package net.evnerix.platform.im.controller;

import com.alibaba.fastjson2.JSONObject;

import java.security.Principal;
import java.util.Date;

import net.evnerix.platform.im.po.ImMessage;
import net.evnerix.platform.im.service.ImGroupManager;
import net.evnerix.platform.im.service.ImMessageSender;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;

/**
 * IM WebSocket控制器
 * 处理WebSocket消息路由
 */
@Controller
@MessageMapping("/chat")
public class ImWebSocketController {

    private static final Logger logger = LoggerFactory.getLogger(ImWebSocketController.class);

    @Autowired
    private ImMessageSender imMessageSender;
    @Autowired
    private ImGroupManager imGroupManager;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Builds an "E"-type message holding only the error text and delivers it to the given user's
     * "/queue/errors" destination, which Spring resolves per user through the user destination
     * prefix; only sessions of that user receive it.
     */
    private void sendError(String userCode, String errorMsg) {
        ImMessage err = new ImMessage();
        err.setMsgType("E");
        err.setContent(errorMsg);
        simpMessagingTemplate.convertAndSendToUser(userCode, "/queue/errors", err);
    }
    /**
     * 处理私聊消息
     */
    @MessageMapping("/send/{receiver}")
    public void handleChatMessage(@DestinationVariable String receiver,
                                  @Payload ImMessage message,
                                  SimpMessageHeaderAccessor headerAccessor,
                                  Principal principal) {
        // 未认证的连接 principal 为 null，直接拒绝处理
        if (principal == null) {
            // Only metadata is logged (type, content type and length), never the message body; the
            // null-safe helpers keep this line working even when the payload is null.
            logger.error("IM WebSocket 私聊消息未认证，拒绝处理: receiver={}, msgType={}, contentType={}, contentLength={}",
                    receiver, msgType(message), contentType(message), contentLength(message));
            return;
        }
        // The sender identity comes from the authenticated principal, so any sender value the
        // client placed in the payload is overwritten below.
        String sender = principal.getName();



        // A blank receiver path segment or a principal with a blank name stops the message here;
        // the error is sent back to the sender name as it stands.
        if (StringUtils.isBlank(sender) || StringUtils.isBlank(receiver)) {
            logger.error("IM WebSocket 私聊消息发送者或接收者为空: sender={}, receiver={}", sender, receiver);
            sendError(sender, "发送者或接收者为空");
            return;
        }

        // 设置发送者和接收者
        message.setSender(sender);
        // Receiver comes from the {receiver} destination variable, e.g. a message sent to
        // "/chat/send/u002" is delivered with receiver "u002".
        message.setReceiver(receiver);

        // 发送消息
        imMessageSender.sendChatMessage(message);
    }

    /**
     * 处理群聊消息
     */
    @MessageMapping("/group/{groupId}")
    public void handleGroupMessage(@DestinationVariable String groupId,
                                   @Payload ImMessage message,
                                   SimpMessageHeaderAccessor headerAccessor,
                                   Principal principal) {
        // 未认证的连接 principal 为 null，直接拒绝处理
        if (principal == null) {
            logger.error("IM WebSocket 群聊消息未认证，拒绝处理: groupId={}, msgType={}, contentType={}, contentLength={}",
                    groupId, msgType(message), contentType(message), contentLength(message));
            return;
        }
        String sender = principal.getName();
        // Group id comes from the {groupId} destination variable and must be non-blank before the
        // membership check.
        if (StringUtils.isBlank(sender) || StringUtils.isBlank(groupId)) {
            logger.error("IM WebSocket 群聊消息发送者或群组ID为空: sender={}, groupId={}", sender, groupId);
            sendError(sender, "发送者或群组ID为空");
            return;
        }

        // 校验用户是否为群成员
        if (!imGroupManager.isGroupMember(groupId, sender)) {
            // Non-members are rejected before any field of the message is touched, so nothing
            // reaches the group.
            logger.error("IM WebSocket 用户不是群成员，无法发送消息: user={}, groupId={}", sender, groupId);
            sendError(sender, "您不是该群成员，无法发送消息");
            return;
        }

        // 设置群组ID和发送者
        message.setGroupId(groupId);
        // Group id and sender are overwritten from the path and principal, so the forwarded
        // message always carries the values that passed the membership check.
        message.setSender(sender);

        // 发送消息
        imMessageSender.sendGroupMessage(message);
    }

    /**
     * 处理已读消息
     */
    @MessageMapping("/read")
    public void handleReadMessage(@Payload JSONObject readInfo,
                                  Principal principal) {
        // 已读回执绑定到已认证用户，未认证时拒绝处理
        if (principal == null) {
            // Logs the payload's sender and groupId through readString, which tolerates a null
            // payload.
            logger.error("IM WebSocket 已读消息未认证，拒绝处理: sender={}, groupId={}",
                    readString(readInfo, "sender"), readString(readInfo, "groupId"));
            return;
        }
        String reader = principal.getName();
        // The read notification records who read (receiver, from the principal) and whose messages
        // or which group were read (sender and groupId, taken from the payload as given).
        ImMessage readNotification = new ImMessage();
        readNotification.setSender(readInfo.getString("sender"));
        readNotification.setReceiver(reader);
        readNotification.setGroupId(readInfo.getString("groupId"));

        imMessageSender.handleReadMessage(readNotification);
    }

    /**
     * 处理用户上线消息
     */
    @SendTo("/topic/online")
    @MessageMapping("/online")
    public ImMessage handleUserOnline(@Payload ImMessage message, Principal principal) {
        // 上线通知广播到 /topic/online，仅限已认证用户触发
        if (principal == null) {
            logger.error("IM WebSocket 上线消息未认证，拒绝处理");
            // Returning null from a @SendTo method makes Spring skip the broadcast, so
            // unauthenticated clients trigger no presence message.
            return null;
        }
        String userCode = principal.getName();
        // The incoming payload is ignored; the presence message is built only from the principal
        // name and the server clock.
        ImMessage onlineMessage = new ImMessage();
        // "O" marks online; the offline handler uses "F" on the same topic, so subscribers
        // distinguish the two by msgType.
        onlineMessage.setMsgType("O");  // O代表在线
        onlineMessage.setSender(userCode);
        onlineMessage.setContent("用户上线");
        onlineMessage.setSendTime(new java.util.Date());
        return onlineMessage;
    }

    /**
     * 处理用户下线消息
     */
    @SendTo("/topic/online")
    @MessageMapping("/offline")
    public ImMessage handleUserOffline(@Payload ImMessage message, Principal principal) {
        // 下线通知广播到 /topic/online，仅限已认证用户触发
        if (principal == null) {
            logger.error("IM WebSocket 下线消息未认证，拒绝处理");
            return null;
        }
        String userCode = principal.getName();
        ImMessage offlineMessage = new ImMessage();
        offlineMessage.setMsgType("F");  // F代表离线
        offlineMessage.setSender(userCode);
        offlineMessage.setContent("用户下线");
        offlineMessage.setSendTime(new java.util.Date());
        return offlineMessage;
    }

    /**
     * Null-safe accessors used only for log arguments on rejected messages.
     */
    private String msgType(ImMessage message) {
        return message == null ? null : message.getMsgType();
    }

    private String contentType(ImMessage message) {
        return message == null ? null : message.getContentType();
    }

    /**
     * Yields 0 both for a null message and for a message with null content, e.g. content "hi"
     * gives 2.
     */
    private int contentLength(ImMessage message) {
        return message == null || message.getContent() == null ? 0 : message.getContent().length();
    }

    private String readString(JSONObject readInfo, String key) {
        return readInfo == null ? null : readInfo.getString(key);
    }
}
