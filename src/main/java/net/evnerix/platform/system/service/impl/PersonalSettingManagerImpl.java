/*
 * Handles a user's own settings and memberships: per-application setup JSON, bound client devices,
 * login records, and creating, joining, answering invites to and leaving tenants. Where a method
 * validates input, it throws ObjectException before writing anything, then persists through the
 * DAOs. Tenant-level rules such as the one-tenant limit and resource quotas are delegated to
 * TenantManager. Methods that change who belongs to a tenant end by evicting that tenant's
 * UserInfo and UserUnit dictionary caches and the user's cached power info. Those evictions must
 * stay after the writes they reflect.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;

import java.util.List;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.system.dao.LoginInfoDao;
import net.evnerix.platform.system.dao.TenantMemberApplyDao;
import net.evnerix.platform.system.dao.UserAppSetUpDao;
import net.evnerix.platform.system.dao.UserBindInfoDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.dao.WorkGroupDao;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.TenantInfo;
import net.evnerix.platform.system.po.TenantMemberApply;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.PersonalSettingManager;
import net.evnerix.platform.system.service.TenantManager;
import net.evnerix.platform.system.utils.UserInfoUtil;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PersonalSettingManagerImpl implements PersonalSettingManager {
    @Autowired
    private UserAppSetUpDao userAppSetUpDao;

    @Autowired
    private ApplicationInfoDao applicationInfoDao;

    @Autowired
    private UserBindInfoDao userBindInfoDao;
    @Autowired
    private TenantMemberApplyDao tenantMemberApplyDao;

    @Autowired
    private LoginInfoDao loginInfoDao;

    @Autowired
    private TenantManager tenantManager;

    @Autowired
    private UserUnitDao userUnitDao;

    @Autowired
    private WorkGroupDao workGroupDao;

    @Autowired
    private UserRoleDao userRoleDao;

    @Override
    public JSONObject getUserAppSetUp(String userCode, String applicationId) {
        return userAppSetUpDao.getUserAppSetUpById(userCode, applicationId);
    }

    @Override
    public void saveUserAppSetUp(String userCode, String applicationId, JSONObject userSetUp) {
        // The application must exist before a setup is saved. An unknown applicationId is rejected
        // with the id in the message, and nothing is written.
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(applicationId);
        if (applicationInfo == null) {
            throw new ObjectException(I18nSupport.getMessage("error.604.application_not_exist", applicationId));
        }
        userAppSetUpDao.saveUserAppSetUp(userCode, applicationId, userSetUp);
    }

    @Override
    public void bindClient(String userCode, String deviceType, String deviceId) {
        UserBindInfo bindInfo = new UserBindInfo();
        bindInfo.setUserCode(userCode);
        bindInfo.setInfoType(deviceType);
        bindInfo.setBindId(deviceId);
        // bindTime is always stamped from the server clock on each call, not taken from the
        // caller.
        bindInfo.setBindTime(DatetimeOpt.currentUtilDate());
        userBindInfoDao.mergeObject(bindInfo);
    }

    @Override
    public void unbindClient(String userCode, String deviceType, String deviceId) {
        // Only rows matching all three properties are deleted, so the user's other devices stay
        // bound.
        userBindInfoDao.deleteObjectsByProperties(CollectionsOpt.createHashMap(
            "userCode", userCode, "infoType", deviceType, "bindId", deviceId));
    }

    @Override
    public List<UserBindInfo> getUserBindInfos(String userCode) {
        return userBindInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap(
            "userCode", userCode));
    }

    @Override
    public List<LoginInfo> listUserLoginInfo(String userCode) {
        return loginInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap(
            "userCode", userCode));
    }

    @Override
    public void closeUserAutoLoginClient(LoginInfo loginInfo) {
        // A null loginInfo is ignored. Otherwise only the autoLogin column is written, so other
        // fields on the passed object are not persisted.
        if(loginInfo!=null){
            loginInfo.setAutoLogin(false);
            loginInfoDao.updateObject(new String[]{"autoLogin"}, loginInfo);
        }
    }

    @Override
    public void deleteUserLoginInfo(String userCode, String loginSource) {
        // Removes every login record of that user from the given source and leaves records from
        // other sources.
        loginInfoDao.deleteObjectsByProperties(CollectionsOpt.createHashMap(
            "userCode", userCode, "loginSource", loginSource));
    }

    @Transactional
    @Override
    public void createUserTenant(TenantInfo tenantInfo) {
        // A user may own at most one tenant. Any count above zero rejects the request before the
        // tenant's status or description is touched.
        if(tenantManager.countUserCreateTenant(tenantInfo.getOwnUser()) > 0) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.user_can_only_create_one_tenant"));
        }
        // Status and description are forced here, overriding whatever the caller put in
        // tenantInfo.
        tenantInfo.setTenantStatus("T");
        tenantInfo.setTenantDesc("用户"+ tenantInfo.getCreator() +"个人创建的租户：。");
        tenantManager.createTenant(tenantInfo);
    }

    @Transactional
    @Override
    public void applyJoinTenant(TenantMemberApply tenantMemberApply) {
        if(tenantMemberApply == null){
            throw new ObjectException(611, I18nSupport.getMessage("error.611.apply_info_required"));
        }
        // Rejects users already in the target tenant. It then asks TenantManager whether the
        // tenant may take another resource of kind "U", all before anything is saved.
        if(SecurityMetadata.isTenantUser(tenantMemberApply.getTopUnit(), tenantMemberApply.getUserCode())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.user_already_join_tenant"));
        }
        tenantManager.assertCanCreateResource(tenantMemberApply.getTopUnit(), "U");
        // Caller-supplied time, type and state are overwritten, so every new request is stored
        // with type "U" and state "A".
        tenantMemberApply.setApplyTime(DatetimeOpt.currentUtilDate());
        tenantMemberApply.setApplyType("U");
        tenantMemberApply.setApplyState("A");
        tenantMemberApplyDao.mergeObject(tenantMemberApply);
    }

    @Transactional
    @Override
    public void cancelApplyJoinTenant(TenantMemberApply tenantMemberApply) {
        if(tenantMemberApply == null || tenantMemberApply.getUserCode() == null ||
            tenantMemberApply.getTopUnit()== null){
            throw new ObjectException(611, I18nSupport.getMessage("error.611.apply_info_incomplete"));
        }
        //取消申请
        tenantMemberApply.setApplyState("D");
        // The passed object is written as given with state "D". Unlike replyTenantInvite, the
        // stored record is not loaded or checked first.
        tenantMemberApplyDao.updateObject(tenantMemberApply);
    }

    @Transactional
    @Override
    public void replyTenantInvite(TenantMemberApply tenantMemberApply, boolean isAccept) {
        if(tenantMemberApply == null || tenantMemberApply.getUserCode() == null ||
            tenantMemberApply.getTopUnit()== null){
            throw new ObjectException(611, I18nSupport.getMessage("error.611.apply_info_incomplete"));
        }
        // The passed object serves as the lookup key, and all later updates are made on the loaded
        // record. Only applyRemark and applyState therefore come from this call.
        TenantMemberApply existApply = tenantMemberApplyDao.getObjectById(tenantMemberApply);
        if(existApply == null) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.apply_record_not_found"));
        }
        // Expects a pending ("A") record of type "T". Any other record is rejected.
        if(!"T".equals(existApply.getApplyType()) || !"A".equals(existApply.getApplyState())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.604.apply_record_not_found"));
        }
        existApply.setApplyRemark(tenantMemberApply.getApplyRemark());
        if(isAccept) {
            existApply.setApplyState("C");
            tenantMemberApplyDao.updateObject(existApply);
            // On acceptance a membership row with a fresh id is added, and copyForm is given the
            // accepted record. The userUnit's topUnit and userCode then drive the cache evictions.
            UserUnit userUnit = new UserUnit();
            userUnit.setUserUnitId(UuidOpt.getUuidAsString22());
            userUnit.copyForm(existApply);
            userUnitDao.saveNewObject(userUnit);
            // Evictions follow the insert so that the next reads of the tenant's user lists and of
            // the user's powers see the new membership.
            CodeRepositoryCache.evictCache("UserInfo", userUnit.getTopUnit());
            CodeRepositoryCache.evictCache("UserUnit", userUnit.getTopUnit());
            SecurityMetadata.evictUserPowerInfo(userUnit.getUserCode());
        } else {
            // Rejection only records state "R" and the remark; no membership is created.
            existApply.setApplyState("R");
            tenantMemberApplyDao.updateObject(existApply);
        }
    }

    @Override
    public JSONArray listUserApplyJoinTenant(String userCode, String applyType, String[] applyStates){
        return tenantMemberApplyDao.listUserApplyJoinTenant(userCode, applyType, applyStates);
    }
    /**
     * Checks run in a fixed order: the tenant exists, the user belongs to it, the user is not its
     * creator account, and the user is not its owner. Only when all pass are the unit, work-group
     * and role memberships in that tenant removed.
     */
    @Override
    public void exitTenant(String topUnit, UserInfo userInfo) {
        // 校验租户是否存在
        TenantInfo tenantInfo = tenantManager.getTenant(topUnit);
        if (tenantInfo == null) {
            throw new ObjectException(604,
                    I18nSupport.getMessage("error.604.tenant_not_found", topUnit));
        }
        // 校验用户是否在租户内
        if (!userUnitDao.isInTenant(topUnit, userInfo.getUserCode())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.403.user_not_in_tenant_unit", topUnit));
        }
        // 校验用户是否创建租户用户，如果是则无法退出
        if("M".equals(userInfo.getUserType()) &&
            Strings.CS.equals(topUnit, UserInfoUtil.extraTopUnitFromUserWord(userInfo.getUserWord()))){
            throw new ObjectException(611, I18nSupport.getMessage("error.610.cannot_exit_create_tenant"));
        }
        // 校验用户是否是租户拥有者，如果是则无法退出
        WorkGroup workGroup = workGroupDao.getMember(topUnit, userInfo.getUserCode());
        // The second clause reduces to a member record existing with roleCode "tenantOwner".
        // Either that or being the tenant's ownUser blocks the exit.
        if (Strings.CS.equals(tenantInfo.getOwnUser(), userInfo.getUserCode()) ||
            (!(workGroup == null || !"tenantOwner".equals(workGroup.getRoleCode())))){
            throw new ObjectException(611, I18nSupport.getMessage("error.610.cannot_remove_tenant_owner"));
        }
        // 校验通过，进行踢出租户操作
        // 移除部门成员
        userUnitDao.deleteUserUnitByUser(topUnit,userInfo.getUserCode());
        // 移除工作组成员
        workGroupDao.deleteUserFromTenant(topUnit, userInfo.getUserCode());
        // 移除用户角色
        userRoleDao.deleteUserRoleByUserCode(topUnit, userInfo.getUserCode());
        // 清除相关缓存
        CodeRepositoryCache.evictCache("UserInfo", topUnit);
        CodeRepositoryCache.evictCache("UserUnit", topUnit);
        SecurityMetadata.evictUserPowerInfo(userInfo.getUserCode());
    }
}
