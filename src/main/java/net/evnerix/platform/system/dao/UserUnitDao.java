/*
 * Data access for the user-to-unit membership table, where a user may have several rows across
 * units and tenants. Counts and membership tests go through countBySql, which turns a null scalar
 * into 0, and isInTenant reuses countUserUnitByUser. Other queries list memberships by unit, by
 * user within a tenant or by tenant, plus the distinct tenants of a user.
 */
package net.evnerix.platform.system.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.List;

import net.evnerix.platform.system.po.UserUnit;

import org.springframework.stereotype.Repository;

/**
 * F_USER_UNIT DAO：用户与机构（租户）的关系
 */
@Repository("userUnitDao")
public class UserUnitDao extends BaseDaoImpl<UserUnit, String> {

    private int countBySql(String sql, Object... params) {
        // The varargs are passed straight through as the SQL's bound parameters, in order.
        return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(this, sql, params), 0);
    }

    /** 租户中的用户数 */
    public int countUserByTopUnit(String topUnit) {
        // Distinct, because a user in several units of one tenant has several rows but counts
        // once; a user in two units gives 1.
        return countBySql("select count(distinct USER_CODE) from F_USER_UNIT where TOP_UNIT = ?", topUnit);
    }

    public int countUserUnitByUnit(String unitCode) {
        return countBySql("select count(*) from F_USER_UNIT where UNIT_CODE = ?", unitCode);
    }

    public int countUserUnitByUser(String topUnit, String userCode) {
        return countBySql("select count(*) from F_USER_UNIT where TOP_UNIT = ? and USER_CODE = ?", topUnit, userCode);
    }

    public void deleteUserUnitByUser(String topUnit, String userCode) {
        DatabaseOptUtils.doExecuteSql(this, "delete from F_USER_UNIT where TOP_UNIT = ? and USER_CODE = ?",
            new Object[]{topUnit, userCode});
    }

    /**
     * True when the user has at least one unit row in the tenant.
     */
    public boolean isInTenant(String topUnit, String userCode) {
        return countUserUnitByUser(topUnit, userCode) > 0;
    }

    public boolean isInUnit(String unitCode, String userCode) {
        // Checks one unit only, whatever its tenant.
        return countBySql("select count(*) from F_USER_UNIT where UNIT_CODE = ? and USER_CODE = ?", unitCode, userCode) > 0;
    }

    public List<UserUnit> listUnitUsersByUnitCode(String unitCode) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("unitCode", unitCode));
    }

    public List<UserUnit> listUserUnits(String topUnit, String userCode) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit, "userCode", userCode));
    }

    public List<UserUnit> listUserUnitsByTenant(String topUnit) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit));
    }

    /** 用户所在的租户 */
    public List<String> listUserTenantCodes(String userCode) {
        // Each result row is an array whose first element is the tenant code; the list that toList
        // returns cannot be modified.
        return DatabaseOptUtils.listObjectsBySql(this,
                "select distinct TOP_UNIT from F_USER_UNIT where USER_CODE = ?", new Object[]{userCode})
            .stream().map(row -> StringBaseOpt.castObjectToString(row[0])).toList();
    }
}
