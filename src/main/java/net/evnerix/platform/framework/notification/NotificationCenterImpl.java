/*
 * Routes notices to MessageSender instances kept in a HashMap keyed by send type, plus a
 * separately held default sender. sendMessage uses the default, and sendMessageAppointedType looks
 * up a sender by type. Both pass through realSendMessage, which turns a missing sender or a
 * RuntimeException into an error ResponseData instead of throwing. The default is null until
 * initDummyMsgSenders, setDefaultSendType or setDefaultMsgSender sets it.
 */
package net.evnerix.platform.framework.notification;

import java.util.HashMap;
import java.util.Map;

import net.evnerix.platform.framework.common.ResponseData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class NotificationCenterImpl  implements NotificationCenter {
    private static final Logger logger = LoggerFactory.getLogger(NotificationCenterImpl.class);
    /**
     * 消息发送器，按发送方式注册
     */
    protected Map<String, MessageSender> msgSenders;
    /**
     * 默认消息发送器
     */
    protected MessageSender defaultMsgSender;

    public NotificationCenterImpl(){
        msgSenders = new HashMap<>();
    }

    public void initDummyMsgSenders() {
        msgSenders.put("dummy", DummyMessageSenderImpl.instance);
        defaultMsgSender = DummyMessageSenderImpl.instance;
    }

    @Override
    public boolean isRegistered(String sendType) {
        return this.msgSenders.containsKey(sendType);
    }

    @Override
    public void registerMessageSender(String sendType, MessageSender messageSender) {
        // Refusing to register itself keeps dispatch from looping back into this center.
        // Registering again under the same type replaces the earlier sender.
        if(messageSender != this)
            this.msgSenders.put(sendType, messageSender);
    }

    @Override
    public void setDefaultSendType(String sendType) {
        // An unregistered type leaves the current default unchanged, without any error.
        MessageSender ms = this.msgSenders.get(sendType);
        if(ms != null)
            defaultMsgSender = ms;
    }

    @Override
    public ResponseData sendMessageAppointedType(String noticeType, String sender, String receiver, NoticeMessage message) {
        // An unregistered type yields null here, which realSendMessage reports as code 712.
        MessageSender messageSender = msgSenders.get(noticeType);
        return realSendMessage(messageSender, sender, receiver, message);
    }


    @Override
    public ResponseData sendMessage(String sender, String receiver, NoticeMessage message) {
        return realSendMessage(defaultMsgSender, sender, receiver, message);
    }

    protected static ResponseData realSendMessage(MessageSender messageSender, String sender, String receiver,
                                                  NoticeMessage message) {
        // Only RuntimeException is caught. The error text names the sender class and is returned
        // with code 500.
        if (null != messageSender) {
            try {
                return messageSender.sendMessage(sender, receiver, message);
            } catch (RuntimeException e) {
                String errorText = messageSender.getClass().getName() + "发送通知失败，异常信息 " + e.getMessage();
                logger.error(errorText, e);
                return ResponseData.makeErrorMessage(500, errorText);
            }
        }
        String errorText = "找不到消息发送器，请检查Spring中的配置和数据字典 WFNotice中的配置是否一致";
        logger.error(errorText);
        return ResponseData.makeErrorMessage(712, errorText);
    }

    public void setDefaultMsgSender(final MessageSender defaultMsgSender) {
        this.defaultMsgSender = defaultMsgSender;
    }

}
