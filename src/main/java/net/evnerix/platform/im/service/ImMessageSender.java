package net.evnerix.platform.im.service;

import net.evnerix.platform.im.po.ImMessage;

/**
 * IM消息发送接口
 */
public interface ImMessageSender {
    
    /**
     * 发送聊天消息
     * @param message 消息
     */
    void sendChatMessage(ImMessage message);
    
    /**
     * 发送群组消息
     * @param message 消息
     */
    void sendGroupMessage(ImMessage message);
    
    /**
     * 处理已读回执
     * @param message 已读回执消息
     */
    void handleReadMessage(ImMessage message);
}
