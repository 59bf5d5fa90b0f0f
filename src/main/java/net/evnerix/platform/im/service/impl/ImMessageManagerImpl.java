package net.evnerix.platform.im.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.im.dao.ImConversationDao;
import net.evnerix.platform.im.dao.ImGroupMemberDao;
import net.evnerix.platform.im.dao.ImMessageDao;
import net.evnerix.platform.im.dao.MsgPushDeviceDao;
import net.evnerix.platform.im.po.ImConversation;
import net.evnerix.platform.im.po.ImMessage;
import net.evnerix.platform.im.po.MsgPushDevice;
import net.evnerix.platform.im.service.ImMessageManager;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * IM消息管理服务实现
 */
@Service
@Transactional
public class ImMessageManagerImpl implements ImMessageManager {

    @Autowired
    private ImMessageDao imMessageDao;

    @Autowired
    private ImConversationDao imConversationDao;

    @Autowired
    private ImGroupMemberDao imGroupMemberDao;

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private MsgPushDeviceDao msgPushDeviceDao;

    @Override
    public void registerUserDevice(MsgPushDevice device) {
        // 验证用户身份
        UserInfo user = userInfoDao.getUserByCode(device.getUserCode());
        if (user == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.im_user_not_found"));
        }
        msgPushDeviceDao.saveMsgPushDevice(device);
    }

    @Override
    public ImMessage sendChatMessage(ImMessage message) {
        if (StringUtils.isBlank(message.getSender()) || StringUtils.isBlank(message.getReceiver())
                || StringUtils.isBlank(message.getContent())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_sender_receiver_content_required"));
        }

        // 验证发送人和接收人是否存在
        UserInfo senderUser = userInfoDao.getUserByCode(message.getSender());
        UserInfo receiverUser = userInfoDao.getUserByCode(message.getReceiver());

        if (senderUser == null || receiverUser == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_sender_or_receiver_not_found"));
        }
        message.setMsgType("C");
        message.setSenderName(senderUser.getUserName());
        // 设置默认值
        if (StringUtils.isBlank(message.getContentType())) {
            message.setContentType("text");
        }
        message.setMsgState("U");
        message.setSendTime( new Date());

        imMessageDao.saveMessage(message);
        // 双方的会话列表：接收者的未读数加一，发送者的会话没有未读
        mergeConversation(message.getReceiver(), "C", message.getSender(), senderUser.getUserName(), message, true);
        mergeConversation(message.getSender(), "C", message.getReceiver(), receiverUser.getUserName(), message, false);

        return message;
    }

    /**
     * 更新用户的会话：最后一条消息，以及未读数（unread 为真时加一，否则清零）
     */
    private void mergeConversation(String userCode, String conversationType, String targetId, String targetName,
                                   ImMessage message, boolean unread) {
        ImConversation conv = new ImConversation();
        conv.setUserCode(userCode);
        conv.setConversationType(conversationType);
        conv.setTargetId(targetId);
        conv.setTargetName(targetName);
        conv.setLastMsgTime(message.getSendTime());
        conv.setLastMsgType(message.getContentType());
        conv.setLastMsgContent(message.getContent());
        conv.setUnreadCount(unread ? 1 : 0);
        imConversationDao.mergeConversation(conv);
    }

    @Override
    public List<ImMessage> sendGroupMessage(ImMessage gpMessage) {
        if (StringUtils.isBlank(gpMessage.getSender()) || StringUtils.isBlank(gpMessage.getGroupId())
                || StringUtils.isBlank(gpMessage.getContent())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_sender_group_content_required"));
        }

        // 验证发送人是否在群组中
        if (!imGroupMemberDao.isGroupMember(gpMessage.getGroupId(), gpMessage.getSender())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_not_group_member_send"));
        }

        // 验证发送人是否存在
        UserInfo senderUser = userInfoDao.getUserByCode(gpMessage.getSender());
        if (senderUser == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_sender_not_found"));
        }

        // 获取群成员列表
        List<String> memberUserCodes = imGroupMemberDao.listGroupMemberUserCodes(gpMessage.getGroupId());
        List<ImMessage> messages = new ArrayList<>();
        Date now = new Date();

        gpMessage.setContentType( StringUtils.isBlank( gpMessage.getContentType()) ? "text" : gpMessage.getContentType());
        gpMessage.setMsgState("R");
        gpMessage.setSenderName(senderUser.getUserName());
        gpMessage.setReceiver( gpMessage.getSender());
        gpMessage.setSendTime(now);
        gpMessage.setReadTime(now);

        imMessageDao.saveMessage(gpMessage);
        messages.add(gpMessage);
        // 为每个群成员创建一条消息记录（用于记录已读状态）
        for (String memberUserCode : memberUserCodes) {
            if (memberUserCode.equals( gpMessage.getSender())){
                continue; //发送者已经处理过了
            }
            ImMessage message = new ImMessage();
            message.setMsgId( UuidOpt.getUuidAsString32());
            message.setMsgType("G");
            message.setGroupId( gpMessage.getGroupId());
            message.setSender( gpMessage.getSender());
            message.setSenderName(senderUser.getUserName());
            message.setReceiver(memberUserCode);
            message.setContent( gpMessage.getContent());
            message.setContentType(gpMessage.getContentType());
            message.setMsgState("U");
            message.setSendTime(now);

            imMessageDao.saveMessage(message);
            messages.add(message);
        }

        return messages;
    }

    @Override
    public ImMessage sendSystemMessage(String receiver, String content) {
        if (StringUtils.isBlank(receiver) || StringUtils.isBlank(content)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.im_receiver_content_required"));
        }

        ImMessage message = new ImMessage();
        message.setMsgId( UuidOpt.getUuidAsString32());
        message.setMsgType("S");
        message.setSender("SYSTEM");
        message.setSenderName("系统消息");
        message.setReceiver( receiver);
        message.setContent( content);
        message.setContentType("text");
        message.setMsgState("U");
        message.setSendTime( new Date());

        imMessageDao.saveMessage(message);
        return message;
    }

    @Override
    public void markMessageAsRead(String msgId) {
        if (StringUtils.isBlank(msgId)) {
            return;
        }
        imMessageDao.updateMessageState(msgId,  "R");
    }

    @Override
    public void markChatMessagesAsRead(String receiver, String sender) {
        if (StringUtils.isBlank(receiver) || StringUtils.isBlank(sender)) {
            return;
        }
        imMessageDao.markMessagesAsRead(receiver,sender, new Date());
        imConversationDao.resetUnreadCount(receiver, "C", sender);
    }

    @Override
    public void markGroupMessagesAsRead(String groupId, String userCode) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(userCode)) {
            return;
        }
        imMessageDao.markGroupMessagesAsRead(groupId, userCode,new Date());

        // 更新群成员最后阅读时间
        imGroupMemberDao.updateLastReadTime(groupId, userCode, new Date());
    }

    @Override
    public JSONArray listChatMessages(String user1, String user2, PageDesc pageDesc) {
        if (StringUtils.isBlank(user1) || StringUtils.isBlank(user2)) {
            return new JSONArray();
        }
        return imMessageDao.listChatMessages(user1, user2, pageDesc);
    }

    @Override
    public List<ImMessage> listGroupMessages(String groupId, String receiver, PageDesc pageDesc) {
        if (StringUtils.isBlank(groupId)) {
            return new ArrayList<>();
        }
        return imMessageDao.listGroupMessages(groupId, receiver, pageDesc);
    }

    @Override
    public int countAllUnreadMessages(String receiver) {
        return imMessageDao.countAllUnreadMessages(receiver);
    }

    @Override
    public JSONArray listConversations(String userCode, PageDesc pageDesc) {
        return imConversationDao.listConversations(userCode, pageDesc);
    }

    @Override
    public List<ImMessage> listUnreadMessages(String userCode) {
        if (StringUtils.isBlank(userCode)) {
            return new ArrayList<>();
        }
        return imMessageDao.listUnreadMessages(userCode);
    }

    @Override
    public int countUnreadMessages(String userCode, String sender) {
        if (StringUtils.isBlank(userCode) || StringUtils.isBlank(sender)) {
            return 0;
        }
        return imMessageDao.countUnreadMessages(userCode, sender);
    }

    @Override
    public int countUnreadGroupMessages(String groupId, String userCode) {
        if (StringUtils.isBlank(groupId) || StringUtils.isBlank(userCode)) {
            return 0;
        }
        return imMessageDao.countUnreadGroupMessages(groupId, userCode);
    }

    @Override
    public Object getLastMessage(String user1, String user2) {
        if (StringUtils.isBlank(user1) || StringUtils.isBlank(user2)) {
            return null;
        }
        return imMessageDao.getLastMessage(user1, user2);
    }

    @Override
    public ImMessage getLastGroupMessage(String groupId) {
        if (StringUtils.isBlank(groupId)) {
            return null;
        }
        return imMessageDao.getLastGroupMessage(groupId);
    }

    @Override
    public ImMessage getMessageById(String msgId) {
        if (StringUtils.isBlank(msgId)) {
            return null;
        }
        return imMessageDao.getObjectById(msgId);
    }
}
