/*
 * A message sender that dispatches to other senders registered by send type, with a default type
 * used by plain sendMessage. The two constants name the email and inner types.
 */
package net.evnerix.platform.framework.notification;

import net.evnerix.platform.framework.common.ResponseData;

public interface NotificationCenter extends MessageSender{
    String SEND_TYPE_MAIL = "email";
    String SEND_TYPE_INNER = "inner";

    boolean isRegistered(String sendType);

    void registerMessageSender(String sendType, MessageSender messageSender);

    void setDefaultSendType(String sendType);

    ResponseData sendMessageAppointedType(String sendType, String sender, String receiver, NoticeMessage message);
}
