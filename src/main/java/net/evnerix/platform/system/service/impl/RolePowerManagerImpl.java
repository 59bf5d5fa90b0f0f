/*
 * Manages roles, the API permissions granted to roles, and user-role assignments, persisting
 * through three DAOs. Writes to role powers and user roles are each followed by a SecurityMetadata
 * eviction keyed by API id or user code. Changes to role membership also evict the tenant's
 * RoleUser dictionary cache. deleteRole gathers the affected APIs and users before deleting,
 * because the rows that name them are gone afterwards. The list methods read either by property
 * maps or by SQL joining the role tables to F_ROLE_INFO or F_OPT_API_INFO.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.DatetimeOpt;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.dao.RolePowerDao;
import net.evnerix.platform.dde.po.RolePower;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.system.dao.RoleInfoDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.po.RoleInfo;
import net.evnerix.platform.system.po.UserRole;
import net.evnerix.platform.system.service.RolePowerManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * rollbackFor = Exception.class makes Spring roll back on checked exceptions too, so deleteRole's
 * three deletes commit or fail together.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class RolePowerManagerImpl implements RolePowerManager{

    @Autowired
    private RolePowerDao rolePowerDao;

    @Autowired
    private RoleInfoDao roleInfoDao;

    @Autowired
    private UserRoleDao userRoleDao;


    @Override
    public void saveRole(RoleInfo roleInfo) {
      // A caller-set createTime is kept, while lastUpdateTime is always reset to now before the
      // insert.
      if(roleInfo.getCreateTime() == null) {
          roleInfo.setCreateTime(DatetimeOpt.currentUtilDate());
      }
      roleInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
      roleInfoDao.saveNewObject(roleInfo);
    }

    @Override
    public void updateRole(RoleInfo roleInfo) {
        roleInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        roleInfoDao.updateObject(roleInfo);
    }

    @Override
    public void deleteRole(String roleCode) {
        RoleInfo roleInfo = roleInfoDao.getObjectById(roleCode);
        // An unknown role code returns without error and without any cache eviction.
        if(roleInfo == null) {
            return;
        }
        // These lists are collected before the deletes below. Afterwards no role-power or
        // user-role rows remain to tell which API caches and user power caches to evict.
        List<RolePower> affectedApis = rolePowerDao.listObjectsByProperties(
            Map.of("roleCode", roleCode));
        List<UserRole> affectedUsers = userRoleDao.listRoleUsers(roleCode);
        rolePowerDao.deleteRolePowersByRole(roleCode);
        userRoleDao.deleteUserRoleByRoleCode(roleCode);
        roleInfoDao.deleteObjectById(roleCode);
        affectedApis.forEach(rp ->
            SecurityMetadata.evictRolePowerCache(rp.getOptApiId())
        );
        affectedUsers.forEach(ur ->
            SecurityMetadata.evictUserPowerInfo(ur.getUserCode())
        );
        // The topUnit comes from the role loaded before deletion, since the row no longer exists
        // at this point.
        CodeRepositoryCache.evictCache("RoleUser", roleInfo.getTopUnit());
    }

    @Override
    public RoleInfo getRoleByCode(String roleCode) {
        return roleInfoDao.getObjectById(roleCode);
    }

    @Override
    public List<RoleInfo> listRolesByTopUnit(String topUnit, String roleType) {
        return roleInfoDao.listAllRoleByTenant(topUnit, roleType);
    }

    @Override
    public List<RoleInfo> listRolesByApplication(String applicationId) {
        return roleInfoDao.listAllRoleByApplication(applicationId);
    }

    @Override
    public void saveRolePower(RolePower rolePower) {
        rolePower.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        rolePowerDao.mergeObject(rolePower);
        // The eviction runs after the merge and is keyed by optApiId only, so a later load of that
        // API's powers sees the saved row.
        SecurityMetadata.evictRolePowerCache(rolePower.getOptApiId());
    }

    @Override
    public void deleteRolePower(String roleCode, String optApiId) {
        // A RolePower carrying just roleCode and optApiId is passed as the key object for the
        // delete.
        RolePower pk = new RolePower();
        pk.setRoleCode(roleCode);
        pk.setOptApiId(optApiId);
        rolePowerDao.deleteObject(pk);
        SecurityMetadata.evictRolePowerCache(optApiId);
    }

    @Override
    public List<RolePower> listRolePowersByRole(String topUnit, String roleCode) {
        // 公共角色和匿名角色只列出本租户的接口权限
        if(Strings.CS.equalsAny(roleCode,  "public","anonymous")){
            return rolePowerDao.listObjectsBySql(
                "select a.ROLE_CODE, a.OPT_API_ID, a.LAST_UPDATOR, a.OPT_SCOPE_CODES, a.LAST_UPDATE_TIME " +
                    "from F_ROLE_POWER a join F_OPT_API_INFO b on (a.OPT_API_ID = b.OPT_API_ID) "
                    +"where a.ROLE_CODE = ? and b.TOP_UNIT = ?", new Object[]{roleCode, topUnit}
            );
        }
        return rolePowerDao.listObjectsByProperties(Map.of("roleCode", roleCode));
    }

    @Override
    public List<RolePower> listRolePowersByOptApi(String optApiId) {
        return rolePowerDao.listObjectsByProperties(Map.of("optApiId", optApiId));
    }

    @Override
    public void saveUserRole(UserRole userRole) {
        // Only a missing createTime is filled in before the pair is merged.
        if(userRole.getCreateTime() == null){
            userRole.setCreateTime(DatetimeOpt.currentUtilDate());
        }
        userRoleDao.mergeObject(userRole);
        CodeRepositoryCache.evictCache("RoleUser", userRole.getTopUnit());
        SecurityMetadata.evictUserPowerInfo(userRole.getUserCode());
    }

    @Override
    public UserRole getUserRoleById(String userCode, String roleCode){
        return userRoleDao.getUserRoleById(userCode, roleCode);
    }

    @Override
    public void deleteUserRole(String userCode, String roleCode){
        UserRole userRole = getUserRoleById(userCode, roleCode);
        // An unknown user-role pair is a silent no-op, so deleting it twice is harmless.
        if(userRole == null) {
            return;
        }
        // The loaded record supplies the topUnit for the RoleUser eviction, which the arguments
        // alone do not carry.
        userRoleDao.deleteUserRoleById(userCode, roleCode);
        CodeRepositoryCache.evictCache("RoleUser", userRole.getTopUnit());
        SecurityMetadata.evictUserPowerInfo(userRole.getUserCode());
    }

    @Override
    public com.alibaba.fastjson2.JSONArray listRoleUserByRole(String roleCode) {
        // Returns JSON rows for every user holding roleCode, with role name, tenant and
        // application joined from F_ROLE_INFO.
        return DatabaseOptUtils.listObjectsBySqlAsJson(userRoleDao,
            "select a.USER_CODE, a.ROLE_CODE, a.CHANGE_DESC, a.CREATE_TIME, a.creator, " +
                "b.ROLE_NAME, b.TOP_UNIT, b.APPLICATION_ID  from F_USER_ROLE a " +
                "join F_ROLE_INFO b on a.ROLE_CODE = b.ROLE_CODE " +
                " where a.ROLE_CODE = ?  ", new Object[]{roleCode});
    }

    @Override
    public com.alibaba.fastjson2.JSONArray listUserRoleInfoByUser(String topUnit, String applicationId, String userCode) {
        // A blank applicationId (null, empty or whitespace) drops the application filter. For
        // example, applicationId "  " lists the user's roles across all applications of topUnit,
        // binding two parameters instead of three.
        if(StringUtils.isBlank(applicationId)) {
            return DatabaseOptUtils.listObjectsBySqlAsJson(userRoleDao,
                "select a.USER_CODE, a.ROLE_CODE, a.CHANGE_DESC, a.CREATE_TIME, a.creator, " +
                    "b.ROLE_NAME, b.TOP_UNIT, b.APPLICATION_ID  from F_USER_ROLE a " +
                    "join F_ROLE_INFO b on a.ROLE_CODE = b.ROLE_CODE " +
                    " where b.TOP_UNIT = ? and a.USER_CODE = ? ",
                new Object[]{topUnit, userCode});
        }

        return DatabaseOptUtils.listObjectsBySqlAsJson(userRoleDao,
            "select a.USER_CODE, a.ROLE_CODE, a.CHANGE_DESC, a.CREATE_TIME, a.creator, " +
                "b.ROLE_NAME, b.TOP_UNIT, b.APPLICATION_ID  from F_USER_ROLE a " +
                "join F_ROLE_INFO b on a.ROLE_CODE = b.ROLE_CODE " +
                " where b.TOP_UNIT = ? " +
                " and b.APPLICATION_ID = ? and a.USER_CODE = ? ",
            new Object[]{topUnit, applicationId, userCode});
    }
}
