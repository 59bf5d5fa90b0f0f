/*
 * Queries and deletes role-to-API permission rows in F_ROLE_POWER, whose key type is a JSONObject.
 * The reads gather the scope codes a set of roles holds on one API, the ids of an application's
 * published APIs that a set of roles may use, and the roles holding one API. The deletes remove
 * all rows of one role, or the rows of every API an application has in F_OPT_API_INFO.
 */
package net.evnerix.platform.dde.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.dde.po.RolePower;

import org.springframework.stereotype.Repository;

@Repository
public class RolePowerDao extends BaseDaoImpl<RolePower, JSONObject> {

    /**
     * OPT_SCOPE_CODES holds comma-separated codes, and every row is split and merged into one set,
     * skipping empty parts; for example rows "A,B" and "B,,C" give {A, B, C}.
     */
    public Set<String> listRolePowerScopeByApiId(List<String> roleCodes, String apiId) {
        String sqlSen = "select OPT_SCOPE_CODES from F_ROLE_POWER where OPT_API_ID = :apiId " +
            " and ROLE_CODE in (:roleCodes) and OPT_SCOPE_CODES is not null";
        List<Object[]> objs = DatabaseOptUtils.listObjectsByNamedSql(
            this, sqlSen, CollectionsOpt.createHashMap("apiId", apiId, "roleCodes", roleCodes)
        );
        if (objs == null) {
            // Unlike listApiIdsByRoleCodesAndAppId, a null query result here yields null rather
            // than an empty set.
            return null;
        }
        Set<String> scopeCodes = new HashSet<>();
        for (Object[] obj : objs) {
            if (obj == null || obj.length <= 0) {
                continue;
            }
            String scopeCode = StringBaseOpt.castObjectToString(obj[0]);
            if (scopeCode == null || scopeCode.isEmpty()) {
                continue;
            }
            String[] scopes = scopeCode.split(",");
            for (String scope : scopes) {
                if (scope == null || scope.isEmpty()) {
                    continue;
                }
                scopeCodes.add(scope);
            }
        }
        return scopeCodes;
    }

    /**
     * 根据角色代码列表和应用ID查询有权限的API ID集合
     */
    public Set<String> listApiIdsByRoleCodesAndAppId(List<String> roleCodes, String applicationId) {
        // An empty role list returns an empty set before querying, so no empty IN list reaches the
        // SQL; each no-result path of this method yields an empty set rather than null.
        if (roleCodes == null || roleCodes.isEmpty()) {
            return new HashSet<>();
        }

        // The join on F_OPT_API_INFO limits results to APIs of this application in the published
        // table; DISTINCT and the set both drop repeats when several roles grant the same API.
        String sqlSen = "select distinct rp.OPT_API_ID from F_ROLE_POWER rp " +
            "inner join F_OPT_API_INFO api on rp.OPT_API_ID = api.OPT_API_ID " +
            "where rp.ROLE_CODE in (:roleCodes) and api.APPLICATION_ID = :applicationId";

        List<Object[]> objs = DatabaseOptUtils.listObjectsByNamedSql(
            this, sqlSen, CollectionsOpt.createHashMap(
                "roleCodes", roleCodes, "applicationId", applicationId
            )
        );

        if (objs == null) {
            return new HashSet<>();
        }

        Set<String> apiIds = new HashSet<>();
        for (Object[] obj : objs) {
            if (obj == null || obj.length <= 0) {
                continue;
            }
            String apiId = StringBaseOpt.castObjectToString(obj[0]);
            if (apiId != null && !apiId.isEmpty()) {
                apiIds.add(apiId);
            }
        }
        return apiIds;
    }

    /**
     * 根据角色代码删除RolePower
     */
    public void deleteRolePowersByRole(String roleCode) {
        // Map.of rejects a null roleCode with a NullPointerException before any SQL runs.
        this.deleteObjectsByProperties(Map.of("roleCode", roleCode));
    }

    /**
     * 删除应用中所有接口的权限
     */
    public void deleteRolePowersByApp(String applicationId) {
        // The subquery has no IS_DELETED filter, so permissions on soft-deleted APIs of the
        // application are removed too; only API ids present in F_OPT_API_INFO are covered.
        DatabaseOptUtils.doExecuteSql(this, "delete from F_ROLE_POWER where OPT_API_ID in "
            + "(select OPT_API_ID from F_OPT_API_INFO where APPLICATION_ID = ?)", new Object[]{applicationId});
    }

    /**
     *  根据API ID查询有权限的角色
     */
    public List<String> listRoleCodesByApiId(String apiId) {
        String sqlSen =
            "select ROLE_CODE from F_ROLE_POWER where OPT_API_ID = ?";
        List<Object[]> objs = DatabaseOptUtils.listObjectsBySql(
            this, sqlSen, new Object[]{apiId}
        );
        // A null query result returns null; otherwise the first column of each row becomes one
        // role code in query order.
        if (objs == null) {
            return null;
        }
        return CollectionsOpt.mapCollectionToList(objs, obj ->
            StringBaseOpt.castObjectToString(obj[0]));
    }
}
