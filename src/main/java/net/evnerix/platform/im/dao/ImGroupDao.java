/*
 * Data access for IM groups stored in f_im_group, built on the framework's BaseDaoImpl with a
 * String group id as key. Save, update, delete and get delegate straight to the base class, and
 * paged listing filters by tenant (topUnit). Three SQL queries list a user's groups through
 * different link tables, work groups, organisation units and explicit membership, each limited to
 * rows with is_deleted 'F' and the given tenant. Name uniqueness and member counts use scalar
 * COUNT queries.
 */
package net.evnerix.platform.im.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.im.po.ImGroup;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * IM群组数据访问接口
 */
@Repository("imGroupDao")
public class ImGroupDao extends BaseDaoImpl<ImGroup, String> {

    @Override
    public Map<String, String> getFilterField() {
        Map<String, String> filterField = super.getFilterField();
        // Adds a "userCode" filter that turns into a subquery on f_im_group_member, so a property
        // listing with userCode returns only groups the user belongs to.
        filterField.put("userCode", "GROUP_ID IN (SELECT gm.GROUP_ID FROM f_im_group_member gm WHERE gm.USER_CODE = :userCode) ");
        return filterField;
    }

    /**
     * 创建群组
     */
    @Transactional
    public void saveGroup(ImGroup group) {
        super.saveNewObject(group);
    }

    /**
     * 更新群组信息
     */
    @Transactional
    public void updateGroup(ImGroup group) {
        super.updateObject(group);
    }

    /**
     * 按群组ID删除群组
     */
    @Transactional
    public void deleteGroup(String groupId) {
        super.deleteObjectById(groupId);
    }

    /**
     * 根据群组ID查询群组信息
     */
    public ImGroup getGroupById(String groupId) {
        return super.getObjectById(groupId);
    }

    /**
     * 分页查询租户下所有群组
     */
    public List<ImGroup> listGroupsByTopUnit(String topUnit, PageDesc pageDesc) {
        // Only the tenant is filtered here; the result includes groups whatever their is_deleted
        // flag, unlike the SQL queries below.
        Map<String, Object> filterMap = CollectionsOpt.createHashMap("topUnit", topUnit);
        return super.listObjectsByProperties(filterMap, pageDesc);
    }

    /**
     * 查询用户的所有工作组群组
     */
    public List<ImGroup> listWorkGroupsByUser(String topUnit, String userCode) {
        // Positional parameters bind in order: topUnit to TOP_UNIT, then userCode to the work
        // group's user_code.
        String sql = "select a.*  from f_im_group a join f_work_group b " +
                "on a.GROUP_ID = b.GROUP_ID  where a.is_deleted= 'F' and  a.TOP_UNIT = ? and b.user_code = ?";
        return listObjectsBySql(sql, new Object[]{topUnit, userCode});
    }

    /**
     * 查询用户的所有组织机构群组
     */
    public List<ImGroup> listUnitGroupsByUser(String topUnit, String userCode) {
        // Here the group id is matched against the unit code, so a unit group shares its id with
        // an organisation unit; DISTINCT collapses repeated F_USER_UNIT rows for the same user and
        // unit into one group.
        String sql = "select distinct a.*  from f_im_group a join F_USER_UNIT b " +
                "on a.GROUP_ID = b.UNIT_CODE  where a.is_deleted= 'F' and  a.TOP_UNIT = ? and b.USER_CODE = ?";
        return listObjectsBySql(sql, new Object[]{topUnit, userCode});
    }

    /**
     * 查询用户的所有群组
     */
    public List<ImGroup> listGroupsByUser(String topUnit, String userCode) {
        String sql = "select a.*  from f_im_group a join f_im_group_member b " +
                "on a.GROUP_ID = b.GROUP_ID  where a.is_deleted= 'F' and  a.TOP_UNIT = ? and b.USER_CODE = ?";
        return listObjectsBySql(sql, new Object[]{topUnit, userCode});
    }

    /**
     * 模糊匹配搜索群组
     */
    public List<ImGroup> searchGroupsByName(String groupName, String topUnit, PageDesc pageDesc) {
        // The search term is wrapped in % wildcards, e.g. "dev" becomes "%dev%", so it is matched
        // anywhere in the name within the tenant.
        Map<String, Object> filterMap = CollectionsOpt.createHashMap(
            "topUnit", topUnit,
            "groupName", "%" + groupName + "%"
        );
        return super.listObjectsByProperties(filterMap, pageDesc);
    }

    /**
     * 检查名称是否重复
     */
    public boolean isGroupNameExists(String groupName, String topUnit, String excludeGroupId) {
        StringBuilder sql = new StringBuilder(
            "SELECT COUNT(*) FROM f_im_group WHERE GROUP_NAME = ? AND TOP_UNIT = ?"
        );
        Object[] params;
        // When editing, the group's own id is excluded so keeping its current name is not a clash;
        // e.g. group G1 named "Ops" checked with exclude G1 counts only other "Ops" groups in the
        // tenant.
        if (StringUtils.isNotBlank(excludeGroupId)) {
            sql.append(" AND GROUP_ID != ?");
            params = new Object[]{groupName, topUnit, excludeGroupId};
        } else {
            params = new Object[]{groupName, topUnit};
        }
        Object count = DatabaseOptUtils.getScalarObjectQuery(this, sql.toString(), params);
        // COUNT returns a numeric type that depends on the driver, so it is read through Number; a
        // null result counts as no duplicate.
        return count != null && ((Number) count).intValue() > 0;
    }

    /**
     * 查询群组成员数量
     */
    public int countGroupMembers(String groupId) {
        String sql = "SELECT COUNT(*) FROM f_im_group_member WHERE GROUP_ID = ?";
        Object count = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{groupId});
        // A group with no member rows, or an unknown id, gives 0.
        return count != null ? ((Number) count).intValue() : 0;
    }
}
