/*
 * Data access for role records on the framework's generic DAO: both queries pass a
 * property-to-value map to listObjectsByProperties, filtering either by tenant and role type or by
 * application.
 */
package net.evnerix.platform.system.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.List;

import net.evnerix.platform.system.po.RoleInfo;

import org.springframework.stereotype.Repository;

/**
 * F_ROLE_INFO DAO
 */
@Repository("roleInfoDao")
public class RoleInfoDao extends BaseDaoImpl<RoleInfo, String> {

    /** roleType 为空时列出租户的所有角色 */
    public List<RoleInfo> listAllRoleByTenant(String topUnit, String roleType) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit, "roleType", roleType));
    }

    /**
     * Returns every role whose application id equals the given one, across tenants.
     */
    public List<RoleInfo> listAllRoleByApplication(String applicationId) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("applicationId", applicationId));
    }
}
