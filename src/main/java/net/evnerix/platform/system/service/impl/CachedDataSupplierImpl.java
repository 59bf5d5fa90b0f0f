/*
 * Supplies tenant-scoped reference data (users, units, user-unit links, role members, a user's
 * roles and work groups), plus data dictionary entries by catalog and role codes by API id. Each
 * result is read straight from its DAO, and nothing is cached here. Every method except
 * listRoleCodesByApiId turns a null DAO result into an empty collection, so callers can iterate
 * without null checks.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.List;

import net.evnerix.platform.dde.dao.RolePowerDao;
import net.evnerix.platform.resource.dao.DataDictionaryDao;
import net.evnerix.platform.resource.po.DataDictionary;
import net.evnerix.platform.system.dao.UnitInfoDao;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.dao.WorkGroupDao;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserRole;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.CachedDataSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level Transactional runs every read in a transaction; the class holds no state beyond
 * the injected DAOs.
 */
@Service("cachedDataSupplier")
@Transactional
public class CachedDataSupplierImpl implements CachedDataSupplier {

    @Autowired
    private UserInfoDao userInfoDao;
    @Autowired
    private UnitInfoDao unitInfoDao;
    @Autowired
    private UserUnitDao userUnitDao;
    @Autowired
    private UserRoleDao userRoleDao;
    @Autowired
    private RolePowerDao rolePowerDao;
    @Autowired
    private WorkGroupDao workGroupDao;
    @Autowired
    private DataDictionaryDao dataDictionaryDao;

    @Override
    public List<UserInfo> listAllUsersByTenant(String topUnit) {
        // Users come through UserInfoDao's own listUsersByProperties rather than the generic
        // listObjectsByProperties that the other lookups use.
        List<UserInfo> userInfos = userInfoDao.listUsersByProperties(CollectionsOpt.createHashMap("topUnit", topUnit));
        // The empty fallback from List.of() is unmodifiable, so callers should not add to or
        // remove from the returned list.
        return userInfos==null ? List.of(): userInfos;
    }

    @Override
    public List<UnitInfo> listAllUnitsByTenant(String topUnit) {
        List<UnitInfo> unitInfos = unitInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit));
        return unitInfos==null ? List.of(): unitInfos;
    }

    @Override
    public List<UserUnit> listUserUnitsByTenant(String topUnit) {
        List<UserUnit> userUnits = userUnitDao.listUserUnitsByTenant(topUnit);
        return userUnits==null ? List.of(): userUnits;
    }

    @Override
    public List<DataDictionary> listDataDictionaries(String catalogCode) {
        List<DataDictionary> dictionaries = dataDictionaryDao.listObjectsByProperties(
                CollectionsOpt.createHashMap("catalogCode", catalogCode));
        return dictionaries==null ? List.of(): dictionaries;
    }

    @Override
    public List<UserRole> listRoleUsersByTenant(String topUnit, String roleCode) {
        // Both keys filter together, so only UserRole rows that match the tenant and the role code
        // are returned.
        List<UserRole> userRoles = userRoleDao.listObjectsByProperties(CollectionsOpt.createHashMap(
                "topUnit", topUnit, "roleCode", roleCode));
        return userRoles==null ? List.of(): userRoles;
    }

    @Override
    public JSONArray listUserRolesByTenant(String topUnit, String userCode) {
        // Roles come back from the DAO as JSON; a new, modifiable JSONArray replaces null.
        JSONArray userRoles = userRoleDao.listUserRoles(topUnit, userCode);
        return userRoles==null ? new JSONArray(): userRoles;
    }

    @Override
    public List<WorkGroup> listUserGroupsByTenant(String topUnit, String userCode) {
        List<WorkGroup> workGroups = workGroupDao.listObjectsByProperties(CollectionsOpt.createHashMap(
                "topUnit", topUnit, "userCode", userCode));
        return workGroups==null ? List.of(): workGroups;
    }

    @Override
    public List<String> listRoleCodesByApiId(String apiId) {
        // Passes the API id straight to RolePowerDao and returns its result unchanged, without the
        // empty-collection fallback used above.
        return rolePowerDao.listRoleCodesByApiId(apiId);
    }

}
