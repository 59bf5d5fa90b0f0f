/*
 * Read-only lookups that return whole lists scoped by tenant, dictionary name, role, user or
 * operation code. No method here writes data.
 */
package net.evnerix.platform.system.service;

import com.alibaba.fastjson2.JSONArray;

import java.util.List;

import net.evnerix.platform.resource.po.DataDictionary;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserRole;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.po.WorkGroup;

/**
 * 系统服务内部供应方
 */
public interface CachedDataSupplier {


    /**
     * Returns every user of the tenant topUnit as one list, with no paging. The unit and user-unit
     * lookups below are scoped the same way.
     */
    List<UserInfo> listAllUsersByTenant(String topUnit);

    List<UnitInfo> listAllUnitsByTenant(String topUnit);

    List<UserUnit> listUserUnitsByTenant(String topUnit);

    List<DataDictionary> listDataDictionaries(String dictionaryName);

    List<UserRole> listRoleUsersByTenant(String tenantId, String roleCode);

    /**
     * User roles come back as a JSONArray, not typed entities like the other lists, so callers
     * read fields by key.
     */
    JSONArray listUserRolesByTenant(String tenantId, String userCode);

    List<WorkGroup> listUserGroupsByTenant(String tenantId, String userCode);

    List<String> listRoleCodesByApiId(String optCode);
}
