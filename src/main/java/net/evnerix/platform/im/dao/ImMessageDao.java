package net.evnerix.platform.im.dao;

import com.alibaba.fastjson2.JSONArray;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.im.po.ImMessage;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * IM消息数据访问接口
 */
@Repository("imMessageDao")
public class ImMessageDao extends BaseDaoImpl<ImMessage, String> {

    /**
     * Each filter is an exact match on its column.
     */
    @Override
    public Map<String, String> getFilterField() {
        Map<String, String> filterField = super.getFilterField();
        filterField.put("receiver", "RECEIVER = :receiver");
        filterField.put("sender", "SENDER = :sender");
        filterField.put("msgType", "MSG_TYPE = :msgType");
        filterField.put("groupId", "GROUP_ID = :groupId");
        filterField.put("msgState", "MSG_STATE = :msgState");
        filterField.put("contentType", "CONTENT_TYPE = :contentType");
        return filterField;
    }

    /**
     * 保存消息
     */
    @Transactional
    public void saveMessage(ImMessage message) {
        super.saveNewObject(message);
    }

    /**
     * 更新消息状态
     */
    @Transactional
    public void updateMessageState(String msgId, String msgState) {
        // The state is written as given, with no check on its value.
        String sql = "UPDATE f_im_message SET MSG_STATE = ? WHERE MSG_ID = ?";
        DatabaseOptUtils.doExecuteSql(this, sql, new Object[]{msgState, msgId});
    }

    /**
     * 标记私聊消息为已读
     */
    @Transactional
    public void markMessagesAsRead(String receiver, String sender, Date readTime) {
        // Only unread ('U') rows become read ('R'), so repeated calls keep the first READ_TIME.
        // Here the receiver is the reader and the sender is the other party.
        String sql = "UPDATE f_im_message SET MSG_STATE = 'R', READ_TIME = ? " +
                    "WHERE RECEIVER = ? AND SENDER = ? AND MSG_STATE = 'U'";
        DatabaseOptUtils.doExecuteSql(this, sql, new Object[]{readTime, receiver, sender});
    }

    /**
     * 标记群聊消息为已读
     */
    @Transactional
    public void markGroupMessagesAsRead(String groupId, String receiver, Date readTime) {
        // Rows are matched by RECEIVER as well as GROUP_ID, so each reader marks only the rows
        // addressed to them.
        String sql = "UPDATE f_im_message SET MSG_STATE = 'R', READ_TIME = ? " +
                    "WHERE GROUP_ID = ? AND RECEIVER = ? AND MSG_STATE = 'U'";
        DatabaseOptUtils.doExecuteSql(this, sql, new Object[]{readTime, groupId, receiver});
    }

    /**
     * 查询私聊消息历史
     */
    public JSONArray listChatMessages(String sender, String receiver, PageDesc pageDesc) {
        // Covers both directions between the two users, private messages only ('C'), newest first.
        // The parameters must follow the order sender, receiver, receiver, sender to fill the two
        // pairs.
        String condition = " WHERE ((SENDER = ? AND RECEIVER = ?) OR (SENDER = ? AND RECEIVER = ?)) " +
                "AND MSG_TYPE = 'C' ORDER BY SEND_TIME DESC";
        return listObjectsByFilterAsJson(condition, new Object[]{sender, receiver, receiver, sender}, pageDesc);
    }


    /**
     * 查询群聊消息历史
     */
    public List<ImMessage> listGroupMessages(String groupId, String receiver, PageDesc pageDesc) {
        // The group filter combines with receiver and type 'G', so only this receiver's group rows
        // are listed.
        Map<String, Object> filterMap = CollectionsOpt.createHashMap(
                "groupId", groupId,
                "receiver", receiver,
                "msgType", "G",
                "ORDER_BY", "sendTime");
        return super.listObjectsByProperties(filterMap, pageDesc);
    }

    /**
     * 查询未读消息
     */
    public List<ImMessage> listUnreadMessages(String receiver) {
        // Includes both private and group messages that are still unread.
        Map<String, Object> filterMap = CollectionsOpt.createHashMap(
            "receiver", receiver,
            "msgState", "U"
        );
        return super.listObjectsByProperties(filterMap);
    }

    /**
     * 查询未读私聊消息数量
     */
    public int countUnreadMessages(String receiver, String sender) {
        String sql = "SELECT COUNT(*) FROM f_im_message " +
                "WHERE RECEIVER = ? AND SENDER = ? AND MSG_STATE = 'U'";
        Object count = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{receiver, sender});
        return count != null ? ((Number) count).intValue() : 0;
    }

    /**
     * 查询未读群聊消息数量
     */
    public int countUnreadGroupMessages(String groupId, String receiver) {
        String sql = "SELECT COUNT(*) FROM f_im_message " +
                "WHERE GROUP_ID = ? AND RECEIVER = ? AND MSG_STATE = 'U'";
        Object count = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{groupId, receiver});
        return count != null ? ((Number) count).intValue() : 0;
    }

    /**
     * 查询最后消息（私聊）
     */
    public Object getLastMessage(String sender, String receiver) {
        String condition = " WHERE ((SENDER = ? AND RECEIVER = ?) OR (SENDER = ? AND RECEIVER = ?)) " +
                "AND MSG_TYPE = 'C' ORDER BY SEND_TIME DESC";
        // Same conditions as the history query, but a one-row page, so only the newest message is
        // returned, or null when there is none.
        JSONArray messages = listObjectsByFilterAsJson(condition, new Object[]{sender, receiver, receiver, sender}, new PageDesc(0, 1));
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * 查询最后消息（群聊）
     */
    public ImMessage getLastGroupMessage(String groupId) {
        Map<String, Object> filterMap = CollectionsOpt.createHashMap(
            "groupId", groupId,
            "msgType", "G",
            "ORDER_BY", "sendTime desc"
        );
        List<ImMessage> messages = super.listObjectsByProperties(filterMap, new PageDesc(0, 1));
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * 统计用户所有未读消息总数
     */
    public int countAllUnreadMessages(String receiver) {
        // Counts unread rows of every message type for this receiver.
        String sql = "SELECT COUNT(*) FROM f_im_message WHERE RECEIVER = ? AND MSG_STATE = 'U'";
        Object count = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{receiver});
        return count != null ? ((Number) count).intValue() : 0;
    }
}
