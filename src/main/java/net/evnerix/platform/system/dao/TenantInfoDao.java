/*
 * Runs direct SQL against F_TENANT_INFO for tenant queries that the inherited BaseDaoImpl methods
 * do not cover. It lists the tenants a user belongs to by joining on F_USER_UNIT through TOP_UNIT.
 * It checks whether a top unit already exists as a tenant, and counts the tenants a user created
 * or owns. It also writes file-space statistics for a tenant.
 */
package net.evnerix.platform.system.dao;

import com.alibaba.fastjson2.JSONArray;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.NumberBaseOpt;

import net.evnerix.platform.system.po.TenantInfo;

import org.springframework.stereotype.Repository;

@Repository
public class TenantInfoDao extends BaseDaoImpl<TenantInfo, String> {

    public JSONArray listUserTenants(String userCode){
        // DISTINCT is needed because a user with several F_USER_UNIT rows under one top unit would
        // otherwise repeat that tenant once per row.
        String sql = " SELECT DISTINCT A.TOP_UNIT, A.tenant_name, A.tenant_route, A.OWN_USER, A.tenant_desc, A.LOGO_FILE_ID, A.creator " +
            "FROM F_TENANT_INFO A JOIN F_USER_UNIT B ON A.TOP_UNIT = B.TOP_UNIT " +
            "WHERE B.USER_CODE = ?";
        return DatabaseOptUtils.listObjectsBySqlAsJson(this, sql, new Object[]{userCode});
    }

    public boolean isExistTopUnit(String topUnit) {
        Object isExistTopUnit = DatabaseOptUtils.getScalarObjectQuery(this,
            "select count(*) as unitSum from F_TENANT_INFO where TOP_UNIT = ?",
            new Object[]{topUnit});
        // A null or non-numeric count falls back to 0, which reads as "not existing".
        return NumberBaseOpt.castObjectToInteger(isExistTopUnit, 0)>0;
    }

    public int countUserCreateTenant(String userCode) {
        // A tenant where the user is both creator and owner matches once per row, so it counts as
        // 1, not 2.
        Object tenantSum = DatabaseOptUtils.getScalarObjectQuery(this,
            "select count(*) as tenantSum from F_TENANT_INFO where creator = ? or own_user = ? ",
            new Object[]{userCode, userCode});
        // With no matching rows, or a result that cannot be cast, the count is 0.
        return NumberBaseOpt.castObjectToInteger(tenantSum, 0);
    }

    public void updateTenantFileSpace(String topUnit, long fileSizeSum) {
        // The size and its statistics time are written together, so the time marks when this size
        // was computed.
        DatabaseOptUtils.doExecuteSql(this,
            "update F_TENANT_INFO set FILE_SPACE_SIZE = ?, FILE_SPACE_STAT_TIME = ? where TOP_UNIT = ? ",
            new Object[]{fileSizeSum, DatetimeOpt.currentUtilDate(), topUnit});
    }
}
