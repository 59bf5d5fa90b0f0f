/*
 * Data access for user-role assignments, keyed by user code and role code together. Single rows
 * are read and deleted through a map holding both key parts, while bulk removals and the joined
 * role listing run raw SQL with bound parameters.
 */
package net.evnerix.platform.system.dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.List;

import net.evnerix.platform.system.po.UserRole;

import org.springframework.stereotype.Repository;

/**
 * F_USER_ROLE DAO：用户的角色
 */
@Repository("userRoleDao")
public class UserRoleDao extends BaseDaoImpl<UserRole, JSONObject> {

    /**
     * 用户在租户中的角色，含角色类型和所属应用
     */
    public JSONArray listUserRoles(String topUnit, String userCode) {
        // Joins each assignment to its role so every JSON row carries the role's name, type and
        // application together with the assignment's tenant; only rows of the given tenant and
        // user are returned.
        return DatabaseOptUtils.listObjectsBySqlAsJson(this,
            "select r.ROLE_CODE, r.ROLE_NAME, r.ROLE_TYPE, r.APPLICATION_ID, ur.TOP_UNIT" +
                " from F_USER_ROLE ur join F_ROLE_INFO r on ur.ROLE_CODE = r.ROLE_CODE" +
                " where ur.TOP_UNIT = ? and ur.USER_CODE = ?",
            new Object[]{topUnit, userCode});
    }

    public List<UserRole> listRoleUsers(String roleCode) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("roleCode", roleCode));
    }

    public UserRole getUserRoleById(String userCode, String roleCode) {
        // The composite key is passed as a map of both parts.
        return super.getObjectById(CollectionsOpt.createHashMap("userCode", userCode, "roleCode", roleCode));
    }

    public void deleteUserRoleById(String userCode, String roleCode) {
        super.deleteObjectById(CollectionsOpt.createHashMap("userCode", userCode, "roleCode", roleCode));
    }

    public void deleteUserRoleByRoleCode(String roleCode) {
        // Removes the role from every user in one statement, in all tenants.
        DatabaseOptUtils.doExecuteSql(this, "delete from F_USER_ROLE where ROLE_CODE = ?", new Object[]{roleCode});
    }

    public void deleteUserRoleByUserCode(String topUnit, String userCode) {
        // Removes all of the user's roles in one tenant only; assignments in other tenants stay.
        DatabaseOptUtils.doExecuteSql(this, "delete from F_USER_ROLE where TOP_UNIT = ? and USER_CODE = ?",
            new Object[]{topUnit, userCode});
    }
}
