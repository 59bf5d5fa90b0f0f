package net.evnerix.platform.im.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.im.po.ImMessage;
import net.evnerix.platform.im.po.MsgPushDevice;

/**
 * IM消息管理服务接口
 */
public interface ImMessageManager {

    /**
     * 注册推送设备
     * @param device 注册信息
     */
    void registerUserDevice(MsgPushDevice device);

    /**
     * 发送聊天消息
     * @param message 消息信息
     * @return 发送后的消息
     */
    ImMessage sendChatMessage(ImMessage message);
    
    /**
     * 发送群组消息
     * @param gpMessage 群组消息信息
     * @return 消息列表
     */
    List<ImMessage> sendGroupMessage(ImMessage gpMessage);
    
    /**
     * 发送系统消息
     * @param receiver 接收人
     * @param content 消息内容
     * @return 消息
     */
    ImMessage sendSystemMessage(String receiver, String content);
    
    /**
     * 标记消息为已读
     * @param msgId 消息ID
     */
    void markMessageAsRead(String msgId);
    
    /**
     * 标记聊天消息为已读
     * @param receiver 接收人
     * @param sender 发送人
     */
    void markChatMessagesAsRead(String receiver, String sender);
    
    /**
     * 标记群组消息为已读
     * @param groupId 群组ID
     * @param userCode 用户编码
     */
    void markGroupMessagesAsRead(String groupId, String userCode);
    
    /**
     * 查询聊天消息历史
     * @param user1 用户1
     * @param user2 用户2
     * @param pageDesc 分页信息
     * @return 消息列表
     */
    JSONArray listChatMessages(String user1, String user2, PageDesc pageDesc);
    
    /**
     * 查询群组消息历史
     * @param groupId 群组ID
     * @param receiver 接收者（当前用户）
     * @param pageDesc 分页信息
     * @return 消息列表
     */
    List<ImMessage> listGroupMessages(String groupId, String receiver, PageDesc pageDesc);

    /**
     * 统计用户所有未读消息总数
     */
    int countAllUnreadMessages(String receiver);

    /**
     * 分页查询用户的会话列表
     */
    JSONArray listConversations(String userCode, PageDesc pageDesc);
    
    /**
     * 获取未读消息
     * @param userCode 用户编码
     * @return 未读消息列表
     */
    List<ImMessage> listUnreadMessages(String userCode);
    
    /**
     * 获取聊天未读消息数量
     * @param userCode 用户编码
     * @param sender 发送人
     * @return 未读消息数量
     */
    int countUnreadMessages(String userCode, String sender);
    
    /**
     * 获取群组未读消息数量
     * @param groupId 群组ID
     * @param userCode 用户编码
     * @return 未读消息数量
     */
    int countUnreadGroupMessages(String groupId, String userCode);
    
    /**
     * 获取聊天最新消息
     * @param user1 用户1
     * @param user2 用户2
     * @return 最新消息
     */
    Object getLastMessage(String user1, String user2);
    
    /**
     * 获取群组最新消息
     * @param groupId 群组ID
     * @return 最新消息
     */
    ImMessage getLastGroupMessage(String groupId);
    
    /**
     * 根据消息ID获取消息
     * @param msgId 消息ID
     * @return 消息
     */
    ImMessage getMessageById(String msgId);
}
