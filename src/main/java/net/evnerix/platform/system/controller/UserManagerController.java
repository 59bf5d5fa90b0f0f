/*
 * Serves the /sys/user REST endpoints for tenant user administration: listing and exact lookup,
 * reading one user, creating, updating, resetting passwords, changing status, removing from a
 * tenant, and listing the caller's own tenants. Access rules are declared per method with
 * CertificateFilter. Update, password reset, status change and single-user reads also check in
 * code that the target user belongs to the given topUnit, and they throw ObjectException 611 with
 * a localized message if not. The work itself is delegated to UserInfoManager, and user data is
 * returned through UserInfoUtil with sensitive fields removed.
 */
package net.evnerix.platform.system.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.security.SecurityOptUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.PasswordEncoder;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.TenantManager;
import net.evnerix.platform.system.service.UserInfoManager;
import net.evnerix.platform.system.utils.UserInfoUtil;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/** 用户创建、维护相关的接口
 */
@Tag(name = "用户管理接口", description = "用户注册、新建用户、修改密码、修改基本信息、修改关键信息、用户注销")
@Controller
@RequestMapping(value= "/sys/user")
public class UserManagerController extends BaseController {

    /**
     * Used only to list the tenants of the session user.
     */
    @Autowired
    private TenantManager tenantManager;

    @Autowired
    protected UserInfoManager userInfoManager;
    @Autowired
    protected PasswordEncoder passwordEncoder;



    @Operation(summary = "查询用户", description = "通过自定义参数查询")
    @GetMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit")
    public PageQueryResult<Object> list(PageDesc pageDesc, String topUnit, HttpServletRequest request) {
        // Every request parameter becomes a filter, so any user property the manager understands
        // can narrow the list.
        Map<String,Object> filters = collectRequestParameters(request);
        // put replaces any topUnit entry taken from the raw request with the bound argument, so
        // the listing is scoped to the tenant named by that argument.
        filters.put("topUnit", topUnit);
        List<UserInfo> users = userInfoManager.listUsersByProperties(filters, pageDesc);
        // Users are converted without sensitive fields before being wrapped with pageDesc into the
        // paged result.
        return PageQueryResult.createJSONArrayResult(UserInfoUtil.toJsonArrayWithoutSensitive(users),pageDesc);
    }

    @Operation(summary = "修改用户信息（维护接口，只能维护管理员创建的用户")
    @PutMapping("/update")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "orgAdmin")
    @RecordOperationLog(content = "修改用户信息：{userInfo.userName}({userInfo.userCode})",
        module = "user", method = "update", topUnit = "topUnit")
    public void updateUserInfo(@RequestBody UserInfo userInfo,String topUnit) {
        // Membership is checked before anything is read or written, so an org admin cannot edit a
        // user of another tenant by sending that user's code.
        if (!SecurityMetadata.isTenantUser(topUnit, userInfo.getUserCode())){
            throw new ObjectException(611, I18nSupport.getMessage("error.403.user_not_in_tenant_detail",
                userInfo.getUserCode(), topUnit));
        }
        // The stored record, not the request body, decides whether the user is admin-created.
        UserInfo dbUser = userInfoManager.getUserByCode( userInfo.getUserCode());
        // 用户不是管理员创建的，抛出异常
        if(!"M".equals(dbUser.getUserType())) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.403.user_not_admin_created", userInfo.getUserCode()));
        }
        // Forces the type back to M so a request body cannot change the stored user type through
        // this endpoint.
        userInfo.setUserType("M");
        userInfoManager.updateUserInfo(userInfo);

        // Drops this tenant's cached UserInfo dictionary so later code lookups show the updated
        // name and fields.
        CodeRepositoryCache.evictCache("UserInfo", topUnit);
    }

    @Operation(summary = "后台修改用户登录密码", description = "后台管理员修改用户密码")
    @PutMapping("/changeUserPassword")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "orgAdmin")
    @RecordOperationLog(content = "重置用户密码：{loginDto.userCode}",
        module = "user", method = "changePassword", topUnit = "topUnit")
    public void changeUserPassword(@RequestBody LoginDto loginDto,String topUnit) {
        if (!SecurityMetadata.isTenantUser(topUnit, loginDto.getUserCode())){
            throw new ObjectException(611, I18nSupport.getMessage("error.403.user_not_in_tenant_detail",
                loginDto.getUserCode(), topUnit));
        }
        // The new password arrives encoded and is decoded in place first; the weak-password check
        // and the manager below both need the plain text.
        loginDto.setNewPassword(SecurityOptUtils.decodeSecurityString(loginDto.getNewPassword()));
        // 检查是否是弱密码
        if(passwordEncoder.isWeakPassword(loginDto.getNewPassword(),6)){
            throw new ObjectException(611, I18nSupport.getMessage("error.611.weak_password"));
        }
        // Existence is checked only after the strength check, so a weak password is rejected even
        // for an unknown user code.
        UserInfo dbUser = userInfoManager.getUserByCode(loginDto.getUserCode());
        if(dbUser == null){
            throw new ObjectException(611, I18nSupport.getMessage("error.604.user_not_exist"));
        }
        userInfoManager.changeUserPassword(loginDto,2);
    }

    @Operation(summary = "修改用户状态")
    @PutMapping("/changeStatus")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "topUnit")
    @RecordOperationLog(content = "变更用户状态：{userInfo.userCode}",
        module = "user", method = "changeStatus", topUnit = "topUnit")
    public void changeUserStatus(@RequestBody UserInfo userInfo, String topUnit) {
        if (!SecurityMetadata.isTenantUser(topUnit, userInfo.getUserCode())){
            throw new ObjectException(611, I18nSupport.getMessage("error.403.user_not_in_tenant_detail",
                userInfo.getUserCode(), topUnit));
        }
        // Only the user code and status are taken from the body; other fields sent with it are
        // ignored.
        userInfoManager.changeUserStatus(userInfo.getUserCode(), userInfo.getUserStatus());
    }


    @Operation(summary = "创建用户", description = "创建用户")
    @PostMapping("/create")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "userAndUnitInfo.topUnit")
    public UserInfo createUser(@RequestBody JSONObject userAndUnitInfo, HttpServletRequest request) {
        // The logged-in user is recorded as creator of the UserInfo and last updater of the
        // UserUnit.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The same JSON body is mapped into both objects, so one request carries the user fields
        // and the unit membership, including the topUnit read by the CertificateFilter path
        // userAndUnitInfo.topUnit.
        UserInfo userInfo = userAndUnitInfo.toJavaObject(UserInfo.class);
        UserUnit userUnit = userAndUnitInfo.toJavaObject(UserUnit.class);
        userInfo.setCreator(currentUser.getUserCode());
        userInfo.setCreateTime(DatetimeOpt.currentUtilDate());
        userUnit.setLastUpdator(currentUser.getUserCode());
        userUnit.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        UserInfo newUser = userInfoManager.createUser(userInfo, userUnit);
        // Logged by hand after createUser returns, with the client address and the unit's topUnit.
        // If creation throws, no log entry is written.
        OperationLogCenter.log(OperationLog.create()
            .module("user")
            .method("create")
            .user(currentUser.getUserCode())
            .topUnit(userUnit.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("创建用户："+userInfo.getUserName()+"("+userInfo.getUserCode()+")"));
        return newUser;
    }

    @Operation(summary = "查询用户信息", description ="根据用户代码查询用户详细信息" )
    @GetMapping("/get/{userCode}")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit")
    public JSONObject getUserInfo(@PathVariable("userCode") String userCode, String topUnit) {
        // Same tenant membership rule as the write endpoints, applied before the lookup.
        if (!SecurityMetadata.isTenantUser(topUnit, userCode)) {
             throw new ObjectException(611, I18nSupport.getMessage("error.403.user_not_in_tenant_detail",
                userCode, topUnit));
        }
        UserInfo userInfo =  userInfoManager.getUserByCode(userCode);
        // An unknown user code yields a null body rather than an error.
        if (userInfo == null){
            return null;
        }
        return UserInfoUtil.toJsonWithoutSensitive(userInfo,1);
    }

    @Operation(summary = "精确查询用户接口，只能通过登录名、用户名、电话、email精确匹配",
        description = "用户组织架构管理员邀请用户")
    @GetMapping("/exactQueryUser")
    @WrapUpResponseBody
    @CertificateFilter
    public JSONArray exactQueryUser(HttpServletRequest request) {
      // Of all request parameters, only loginName, userName, phoneNumber and emailId are kept. For
      // example, loginName=abc&topUnit=x becomes the filter {loginName=abc}.
      Map<String,Object> filters = collectRequestParameters(request);
      Map<String,Object> exactFilter = new HashMap<>();
      for(String key : filters.keySet()){
        if(Strings.CS.equalsAny(key, "loginName","userName","phoneNumber","emailId")) {
          exactFilter.put(key, filters.get(key));
        }
      }

      // Without at least one of those keys the query is refused, so an empty filter cannot return
      // every user.
      if(exactFilter.isEmpty()){
        throw new ObjectException(611, I18nSupport.getMessage("error.611.no_exact_query_condition"));
      }

      // Matching is on the kept properties only, with no paging and no tenant restriction.
      return UserInfoUtil.toJsonArrayWithoutSensitive(userInfoManager.listUsersByProperties(exactFilter));
    }

    @Operation(summary = "从租户中删除或移出租户", description = "根据用户类型判断是删除还是移出租户")
    @DeleteMapping("/remove/{topUnit}/{userCode}")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin", topUnit = "topUnit")
    @RecordOperationLog(content = "移出租户用户：{userCode}",
        module = "user", method = "removeFromTenant", topUnit = "topUnit")
    public void removeUserFromTenant(@PathVariable String topUnit,@PathVariable String userCode) {
        // Both values come from the path, and access is governed by the tenantAdmin
        // CertificateFilter on that topUnit. The manager decides between deleting and detaching
        // the user.
        userInfoManager.deleteUser(topUnit, userCode, true);
    }


    @GetMapping(value = "/listTenant")
    @Operation(summary = "查询用户所有租户; 用于切换租户和判断是否可以创建租户 "+
        "creator 或者 ownUser 只要有一个是自己就不能创建租户")
    @WrapUpResponseBody
    @CertificateFilter
    public JSONArray listUserTenant(HttpServletRequest request) {
        // Tenants are always listed for the session user; no user code is taken from the request.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        return tenantManager.listUserTenants(userInfo.getUserCode());
    }

}
