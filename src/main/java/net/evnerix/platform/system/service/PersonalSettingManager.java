/*
 * Self-service operations for the signed-in user: per-app settings stored as JSON, client binding,
 * login sessions, creating a tenant, and the user's side of joining or leaving a tenant.
 * replyTenantInvite answers an invite that an admin sent through OrganizeManager, and its boolean
 * chooses accept or reject.
 */
package net.evnerix.platform.system.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.TenantInfo;
import net.evnerix.platform.system.po.TenantMemberApply;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;

public interface PersonalSettingManager {

    // 获取用户软件配置信息
    JSONObject getUserAppSetUp(String userCode, String appId);

    // 保存用户软件配置
    void saveUserAppSetUp(String userCode, String appId, JSONObject params);

    // 绑定
    void bindClient(String userInfo, String userAgent, String clientPush);

    /**
     * Takes the same three strings as bindClient, so a binding is identified by user, user agent
     * and push target.
     */
    void unbindClient(String userInfo, String userAgent, String clientPush);

    // 获取用户绑定的客户端信息
    List<UserBindInfo> getUserBindInfos(String userCode);

    /**
     * closeUserAutoLoginClient and deleteUserLoginInfo act on one of these login records. The
     * latter picks it by userCode and loginIndex.
     */
    List<LoginInfo> listUserLoginInfo(String userCode);

    void closeUserAutoLoginClient(LoginInfo loginInfo);

    void deleteUserLoginInfo(String userCode, String loginIndex);

    /**
     * TenantManager.createTenant takes the same TenantInfo argument.
     */
    void createUserTenant(TenantInfo tenantInfo);

    // 申请加入租户
    void applyJoinTenant(TenantMemberApply tenantMemberApply); // 申请

    // 撤销申请加入租户
    void cancelApplyJoinTenant(TenantMemberApply tenantMemberApply); // 撤消

    // 回复 申请加入租户邀请
    void replyTenantInvite(TenantMemberApply tenantMemberApply, boolean inviteState); // 同意 或 拒绝

    // 获取人员申请的租户
    JSONArray listUserApplyJoinTenant(String userCode, String queryStr, String[] inviteState);

    // 退出租户
    void exitTenant(String topUnit, UserInfo userInfo);
}
