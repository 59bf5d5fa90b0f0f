/*
 * Fallback MessageSender that only writes sender, receiver, subject and content to the info log
 * and returns the shared success response without delivering anything; instance gives one reusable
 * object.
 */
package net.evnerix.platform.framework.notification;

import net.evnerix.platform.framework.common.ResponseData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 没有配置发送方式时使用的发送器：只在日志中记录消息
 */
public class DummyMessageSenderImpl implements MessageSender {

    private static final Logger logger = LoggerFactory.getLogger(DummyMessageSenderImpl.class);

    public static final DummyMessageSenderImpl instance = new DummyMessageSenderImpl();

    @Override
    public ResponseData sendMessage(String sender, String receiver, NoticeMessage message) {
        logger.info("{} -> {}: {} {}", sender, receiver, message.getMsgSubject(), message.getMsgContent());
        return ResponseData.successResponse;
    }
}
