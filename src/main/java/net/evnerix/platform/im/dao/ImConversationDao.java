package net.evnerix.platform.im.dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.database.utils.PageDesc;

import java.util.Map;

import net.evnerix.platform.im.po.ImConversation;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The key is the triple of userCode, conversationType and targetId, giving one row per user per
 * conversation.
 */
@Repository("imConversationDao")
public class ImConversationDao extends BaseDaoImpl<ImConversation, JSONObject> {

    /**
     * 根据会话主键查询
     */
    public ImConversation getConversation(String userCode, String conversationType, String targetId) {
        // Map.of rejects null values, so all three key parts must be non-null.
        return super.getObjectById(Map.of("userCode", userCode, "conversationType", conversationType, "targetId", targetId));
    }

    /**
     * 合并会话（不存在则插入，存在则更新）；未读数在原值上加 conv 的未读数，为 0 则清零
     */
    @Transactional
    public void mergeConversation(ImConversation conv) {
        // Inserts or updates by the composite key in one statement, so messages sent at once leave
        // a single row and lose no unread increment.
        String sql = "INSERT INTO f_im_conversation (USER_CODE, CONVERSATION_TYPE, TARGET_ID, TARGET_NAME, " +
                "LAST_MSG_TIME, LAST_MSG_TYPE, LAST_MSG_CONTENT, UNREAD_COUNT) VALUES (?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE TARGET_NAME = VALUES(TARGET_NAME), LAST_MSG_TIME = VALUES(LAST_MSG_TIME), " +
                "LAST_MSG_TYPE = VALUES(LAST_MSG_TYPE), LAST_MSG_CONTENT = VALUES(LAST_MSG_CONTENT), " +
                "UNREAD_COUNT = IF(VALUES(UNREAD_COUNT) = 0, 0, UNREAD_COUNT + VALUES(UNREAD_COUNT))";
        DatabaseOptUtils.doExecuteSql(this, sql, new Object[]{conv.getUserCode(), conv.getConversationType(),
                conv.getTargetId(), conv.getTargetName(), conv.getLastMsgTime(), conv.getLastMsgType(),
                conv.getLastMsgContent(), conv.getUnreadCount()});
    }

    /**
     * 重置未读数为0
     */
    @Transactional
    public void resetUnreadCount(String userCode, String conversationType, String targetId) {
        // Touches only one conversation row. Nothing happens if the row does not exist.
        String sql = "UPDATE f_im_conversation SET UNREAD_COUNT = 0 " +
                "WHERE USER_CODE = ? AND CONVERSATION_TYPE = ? AND TARGET_ID = ?";
        DatabaseOptUtils.doExecuteSql(this, sql, new Object[]{userCode, conversationType, targetId});
    }

    /**
     * 分页查询会话列表（按最后消息时间倒序）
     */
    public JSONArray listConversations(String userCode, PageDesc pageDesc) {
        // Newest conversations come first. countSql must keep the same WHERE clause so that paging
        // totals match the rows listed.
        String sql = "SELECT CONVERSATION_TYPE AS conversationType, TARGET_ID AS targetId, " +
                "TARGET_NAME AS targetName, LAST_MSG_CONTENT AS lastMsgContent, " +
                "LAST_MSG_TIME AS lastMsgTime, LAST_MSG_TYPE AS lastMsgType, UNREAD_COUNT AS unreadCount " +
                "FROM f_im_conversation WHERE USER_CODE = ? ORDER BY LAST_MSG_TIME DESC";
        String countSql = "SELECT COUNT(*) FROM f_im_conversation WHERE USER_CODE = ?";
        return DatabaseOptUtils.listObjectsBySqlAsJson(this, sql, countSql, new Object[]{userCode}, pageDesc);
    }

    /**
     * 统计会话未读总数
     */
    public int sumUnreadCount(String userCode) {
        // COALESCE yields 0 when the user has no conversations. The null check below covers a
        // missing result.
        String sql = "SELECT COALESCE(SUM(UNREAD_COUNT), 0) FROM f_im_conversation WHERE USER_CODE = ?";
        Object result = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{userCode});
        return result != null ? ((Number) result).intValue() : 0;
    }
}
