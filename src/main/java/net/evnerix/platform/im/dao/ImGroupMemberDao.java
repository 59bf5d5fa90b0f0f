/*
 * Data access for group memberships in f_im_group_member, keyed by a composite of groupId and
 * userCode passed to BaseDaoImpl as a map. Filter fields give equality matches on either column
 * for property listings. Single-row operations go through the base class, while last read time,
 * member count, bulk removal and the plain user code list use direct SQL against the same table.
 */
package net.evnerix.platform.im.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.im.po.ImGroupMember;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * IM群组成员数据访问接口
 */
@Repository("imGroupMemberDao")
public class ImGroupMemberDao extends BaseDaoImpl<ImGroupMember, JSONObject> {

    @Override
    public Map<String, String> getFilterField() {
        Map<String, String> filterField = super.getFilterField();
        // Maps the groupId and userCode properties to equality conditions used by
        // listObjectsByProperties.
        filterField.put("groupId", "GROUP_ID = :groupId");
        filterField.put("userCode", "USER_CODE = :userCode");
        return filterField;
    }

    /**
     * 添加群组成员
     */
    @Transactional
    public void addGroupMember(ImGroupMember member) {
        super.saveNewObject(member);
    }

    /**
     * 移除群组成员（按复合主键删除）
     */
    @Transactional
    public void removeGroupMember(String groupId, String userCode) {
        // The composite key is built with Map.of, which rejects null, so both groupId and userCode
        // must be non-null here and in the other key lookups.
        super.deleteObjectById(Map.of("groupId", groupId, "userCode", userCode));
    }

    /**
     * 更新成员信息
     */
    @Transactional
    public void updateGroupMember(ImGroupMember member) {
        super.updateObject(member);
    }

    /**
     * 更新群成员最后阅读时间
     */
    @Transactional
    public void updateLastReadTime(String groupId, String userCode, Date lastReadTime) {
        String sql = "UPDATE f_im_group_member SET LAST_READ_TIME = ? " +
                "WHERE GROUP_ID = ? AND USER_CODE = ?";
        // Touches only LAST_READ_TIME; if the pair has no membership row the UPDATE matches
        // nothing and no row is created.
        DatabaseOptUtils.doExecuteSql(this, sql, new Object[]{lastReadTime, groupId, userCode});
    }

    /**
     * 查询成员信息
     */
    public ImGroupMember getGroupMember(String groupId, String userCode) {
        return super.getObjectById(Map.of("groupId", groupId, "userCode", userCode));
    }

    /**
     * 查询群组所有成员
     */
    public List<ImGroupMember> listGroupMembers(String groupId) {
        Map<String, Object> filterMap = CollectionsOpt.createHashMap("groupId", groupId);
        // Uses the groupId filter field, so the query is GROUP_ID = :groupId with no paging.
        return super.listObjectsByProperties(filterMap);
    }

    /**
     * 检查用户是否为群成员
     */
    public boolean isGroupMember(String groupId, String userCode) {
        // Membership means a row exists for the exact group and user key; no other column is
        // checked.
        ImGroupMember member = super.getObjectById(Map.of("groupId", groupId, "userCode", userCode));
        return member != null;
    }

    /**
     * 查询群组成员数量
     */
    public int countGroupMembers(String groupId) {
        String sql = "SELECT COUNT(*) FROM f_im_group_member WHERE GROUP_ID = ?";
        Object count = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{groupId});
        return count != null ? ((Number) count).intValue() : 0;
    }

    /**
     * 批量移除群成员（清空群）
     */
    @Transactional
    public void removeAllGroupMembers(String groupId) {
        String sql = "DELETE FROM f_im_group_member WHERE GROUP_ID = ?";
        // Deletes every member row of the group in one statement; the group row itself is left in
        // place.
        DatabaseOptUtils.doExecuteSql(this, sql, new Object[]{groupId});
    }

    /**
     * 查询群组成员用户编码列表
     */
    public List<String> listGroupMemberUserCodes(String groupId) {
        String sql = "SELECT USER_CODE FROM f_im_group_member WHERE GROUP_ID = ?";
        List<Object[]> objects = DatabaseOptUtils.listObjectsBySql(this, sql, new Object[]{groupId});
        // Each result row is an Object array whose first element is USER_CODE, converted to
        // String.
        return CollectionsOpt.mapCollectionToList(objects, obj -> StringBaseOpt.castObjectToString(obj[0]));
    }
}
