/*
 * Delivery contract: sends one NoticeMessage from sender to receiver and reports the outcome as
 * ResponseData.
 */
package net.evnerix.platform.framework.notification;

import net.evnerix.platform.framework.common.ResponseData;

/**
 * 消息发送器，按发送方式（IM、email 等）注册到 NotificationCenter
 */
public interface MessageSender {

    ResponseData sendMessage(String sender, String receiver, NoticeMessage message);
}
