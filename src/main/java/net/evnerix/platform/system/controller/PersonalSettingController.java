/*
 * Serves the self-service endpoints under /sys/person: registration and user-id checks, password,
 * phone, login-name and email changes, password reset, account cancellation, per-application
 * setting JSON, device binding, login records and tenant membership requests. Most handlers first
 * resolve the session user with SessionDataUtils.assertGetSessionUser and copy that user's code
 * into the request object before calling a manager, so the manager gets the session user's code
 * rather than what the client sent. The phone, login-name, email and cancellation handlers instead
 * assert that the body's userCode is the session user. Then they check the verification code and
 * persist the change. The contact changes then write the new value back into the cached session
 * UserInfo. Business failures are raised as ObjectException with code 611 and an I18nSupport
 * message.
 */
package net.evnerix.platform.system.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;
import com.centit.support.security.SecurityOptUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.PasswordEncoder;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.dto.UserInfoDto;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.TenantInfo;
import net.evnerix.platform.system.po.TenantMemberApply;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.CodeVerifyManager;
import net.evnerix.platform.system.service.PersonalSettingManager;
import net.evnerix.platform.system.service.TenantManager;
import net.evnerix.platform.system.service.UserAuthManager;
import net.evnerix.platform.system.service.UserInfoManager;
import net.evnerix.platform.system.utils.LoginUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "注册与个人设置接口", description = "用户租户管理、用户可以在服务端存储针对这应用的设置信息，设置信息有一个json保存内容由客户端定义")
@Controller
@RequestMapping("/sys/person")
public class PersonalSettingController extends BaseController {
    /**
     * Stores the per-application setting JSON, device bindings and login records, and handles
     * tenant creation, applications, invite replies and exits.
     */
    @Autowired
    private PersonalSettingManager personalSettingManager;

    @Autowired
    protected UserAuthManager userAuthManager;

    @Autowired
    protected UserInfoManager userInfoManager;

    /**
     * Checks the verification codes for registration, phone, email and login-name changes,
     * password reset and cancellation. The boolean is false for registration, phone, email and
     * reset, and true for login-name change and cancellation.
     */
    @Autowired
    protected CodeVerifyManager codeVerifyManager;
    /**
     * Used here only for the weak-password test at registration.
     */
    @Autowired
    protected PasswordEncoder passwordEncoder;

    @Autowired
    private TenantManager tenantManager;

    @Operation(summary ="验证用户输入的关键字是否可用")
    @GetMapping("/checkId/{userId}")
    @WrapUpResponseBody
    @CertificateFilter
    public void checkUserId(@PathVariable String userId){
        // The method returns nothing; the only result the caller can see is the 611 error when
        // userAuthManager reports the id as unavailable.
        if(!userAuthManager.checkUserId(userId)){
            throw new ObjectException(611, I18nSupport.getMessage("error.611.id_already_used"));
        }
    }

    /**
     * 用户注册
     * @param userInfo 用户信息
     * @return 用户信息
     */
    @Operation( summary ="用户注册", description = "输入用户信息完成注册")
    @PostMapping("/register")
    @WrapUpResponseBody
    @RecordOperationLog(content = "用户注册：{userInfo.loginName}", module = "user", method = "create", topUnit = "system")
    public UserInfo registerUser(@RequestBody UserInfoDto userInfo) {
        // The client sends loginName and password encoded, and they are decoded in place first.
        // The weak-password test, the code check and registerUser all read the plain values from
        // the same DTO.
        userInfo.setLoginName(SecurityOptUtils.decodeSecurityString(userInfo.getLoginName()));
        userInfo.setPassword(SecurityOptUtils.decodeSecurityString(userInfo.getPassword()));
        // Runs before the verification-code check, so a weak password is rejected with 611
        // whatever code was sent; 6 is passed as the encoder's second argument.
        if(passwordEncoder.isWeakPassword(userInfo.getPassword(), 6)) {
            throw new ObjectException(611, I18nSupport.getMessage("error.611.weak_password"));
        }
        // Comes before registerUser, so if the check throws, no account is created.
        codeVerifyManager.checkVerifyCode(userInfo, false);
        return userInfoManager.registerUser(userInfo);
    }

    @Operation( summary = "用户修改自己登录密码", description = "修改用户密码，必须通过旧密码验证")
    @PutMapping("/changePassword")
    @WrapUpResponseBody
    @RecordOperationLog(content = "修改密码", module = "user", method = "changePassword", topUnit = "system")
    public void changePassword(@RequestBody LoginDto loginDto, HttpServletRequest request) {
        // The check code is verified against the request before either password is decoded, so a
        // wrong code stops the call before any password handling.
        LoginUtil.verifyCheckCode(request, loginDto.getCheckCode());
        loginDto.setPassword(SecurityOptUtils.decodeSecurityString(loginDto.getPassword()));
        loginDto.setNewPassword(SecurityOptUtils.decodeSecurityString(loginDto.getNewPassword()));
        // Mode 1 is used here with the old password set in loginDto; forgotPassword calls the same
        // method with mode 3 and no old password.
        userInfoManager.changeUserPassword(loginDto, 1);
    }

    @Operation( summary = "修改用户信息（只能修改自己的基本信息）", description = "修改用户名、性别、生日、头像等等")
    @PutMapping("/updateSelf")
    @WrapUpResponseBody
    @CertificateFilter
    public void updateUserSelfInfo(@RequestBody UserInfo userInfo, HttpServletRequest request) {
        // The body's userCode is overwritten with the session user's code, so a client cannot
        // update another account by sending a different code.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        userInfo.setUserCode(currentUser.getUserCode());
        UserInfo dbUser = userInfoManager.getUserByCode(userInfo.getUserCode());
        // Only the fields covered by copyNormalInfo are taken from the request and copied onto the
        // stored record; other fields in the body are ignored.
        dbUser.copyNormalInfo(userInfo);
        userInfoManager.updateUserInfo(dbUser);
        // The same copy is applied to the session's UserInfo and stored back, so the session shows
        // the new profile without reloading from the database.
        currentUser.copyNormalInfo(userInfo);
        SessionDataUtils.setSessionUser(request, currentUser);
    }

    @Operation( summary = "修改用户手机号码")
    @PutMapping("/changePhone")
    @WrapUpResponseBody
    @CertificateFilter
    public void changePhoneNumber(@RequestBody UserInfoDto userInfo, HttpServletRequest request) {
        // Must run before the code check and the update; a body userCode that is not the session
        // user's stops the call here.
        SessionDataUtils.assertCurrentUser(userInfo.getUserCode(), request);
        codeVerifyManager.checkVerifyCode(userInfo, false);
        userInfoManager.changePhoneNumber(userInfo.getUserCode(), userInfo.getPhoneNumber());
        // getSessionUser, without an assert, is enough here because assertCurrentUser above
        // already required a session user.
        UserInfo currentUser = SessionDataUtils.getSessionUser(request);
        currentUser.setPhoneNumber(userInfo.getPhoneNumber());
        SessionDataUtils.setSessionUser(request, currentUser);
    }

    @Operation( summary = "修改用户登录名")
    @PutMapping("/changeLoginName")
    @WrapUpResponseBody
    @CertificateFilter
    public void changeLoginName(@RequestBody UserInfoDto userInfo, HttpServletRequest request) {
        SessionDataUtils.assertCurrentUser(userInfo.getUserCode(), request);
        // Unlike the phone and email changes, this check passes true, as the cancellation handler
        // does.
        codeVerifyManager.checkVerifyCode(userInfo, true);
        userInfoManager.changeLoginName(userInfo.getUserCode(), userInfo.getLoginName());
        UserInfo currentUser = SessionDataUtils.getSessionUser(request);
        currentUser.setLoginName(userInfo.getLoginName());
        SessionDataUtils.setSessionUser(request, currentUser);
    }

    @Operation( summary = "修改用户Email")
    @PutMapping("/changeEmail")
    @WrapUpResponseBody
    @CertificateFilter
    public void changeEmailId(@RequestBody UserInfoDto userInfo, HttpServletRequest request) {
        // Follows the same order as changePhoneNumber: assert the owner, check the code, persist,
        // then update the session copy.
        SessionDataUtils.assertCurrentUser(userInfo.getUserCode(), request);
        codeVerifyManager.checkVerifyCode(userInfo, false);
        userInfoManager.changeEmailId(userInfo.getUserCode(), userInfo.getEmailId());
        UserInfo currentUser = SessionDataUtils.getSessionUser(request);
        currentUser.setEmailId(userInfo.getEmailId());
        SessionDataUtils.setSessionUser(request, currentUser);
    }

    @Operation( summary = "用户忘记密码，根据手机号或者email重置")
    @PutMapping("/resetPassword")
    @WrapUpResponseBody
    public void forgotPassword(@RequestBody UserInfoDto userInfoDto) {
        // No session user is read here, so the account is found from the phone number or email in
        // the body.
        UserInfo userInfo;
        // Only channel "P" looks up by phone number. Any other value, including null, falls
        // through to the email branch, so a missing channel is treated as email.
        if("P".equals(userInfoDto.getVerifyChannel())) {
            userInfo = userAuthManager.fetchLoginUser(userInfoDto.getPhoneNumber());
            if(userInfo==null)
                throw new ObjectException(611, I18nSupport.getMessage("error.611.no_user_for_phone",userInfoDto.getPhoneNumber()));
        } else {
            userInfo = userAuthManager.fetchLoginUser(userInfoDto.getEmailId());
            if(userInfo==null)
                throw new ObjectException(611, I18nSupport.getMessage("error.611.no_user_for_email",userInfoDto.getEmailId()));
        }

        // The resolved userCode is written into the DTO before checkVerifyCode, so the code is
        // checked against the account that was found and not one named by the client.
        userInfoDto.setUserCode(userInfo.getUserCode());
        codeVerifyManager.checkVerifyCode(userInfoDto, false);
        // A fresh LoginDto carries only the userCode and the decoded new password, with no old
        // password; mode 3 is passed to changeUserPassword.
        LoginDto loginDto = new LoginDto();
        loginDto.setUserCode(userInfo.getUserCode());
        loginDto.setNewPassword(SecurityOptUtils.decodeSecurityString(userInfoDto.getPassword()));
        userInfoManager.changeUserPassword(loginDto, 3);
        // The log entry is written explicitly and names the reset account as its user, since this
        // handler has no @RecordOperationLog and no session user.
        OperationLogCenter.log(OperationLog.create().module("user").method("changePassword")
            .user(userInfo.getUserCode()).content("重置密码：" + userInfo.getUserCode())
        );

    }

    @Operation( summary = "用户注销账户")
    @PostMapping("/blankOut")
    @WrapUpResponseBody
    @RecordOperationLog(content = "用户注销账户", module = "user", method = "delete", topUnit = "system")
    public void blankOut(@RequestBody UserInfoDto userInfo, HttpServletRequest request) {
        // Same order as the contact changes: owner assertion, code check with true, then blankOut.
        // The session user object is not updated afterwards.
        SessionDataUtils.assertCurrentUser(userInfo.getUserCode(), request);
        codeVerifyManager.checkVerifyCode(userInfo, true);
        userInfoManager.blankOut(userInfo.getUserCode());
    }

    @Operation(summary = "获取当前用户应用设置信息", 
               description = "根据应用ID获取当前登录用户在该应用下的个人设置信息，设置信息以JSON格式存储")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "成功获取用户设置信息",
            content = @Content(mediaType = "application/json", 
                   schema = @Schema(implementation = JSONObject.class),
                   examples = @ExampleObject(
                       "{\"theme\":\"dark\",\"language\":\"zh-CN\",\"notifications\":true}"))),
        @ApiResponse(responseCode = "404", description = "应用不存在"),
        @ApiResponse(responseCode = "403", description = "用户无权限访问该应用")
    })
    @GetMapping("/appSet/{applicationId}")
    @WrapUpResponseBody
    public JSONObject currentAppSetting(
            @Parameter(description = "应用ID，标识具体的应用系统", required = true, example = "app001")
            @PathVariable String applicationId, HttpServletRequest request) {
        // Settings are looked up by the session user's code plus the path applicationId, so one
        // user keeps a separate JSON per application.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        return personalSettingManager.getUserAppSetUp(userInfo.getUserCode(), applicationId);
    }

    @Operation(summary = "设置当前用户应用设置信息", 
               description = "保存或更新当前登录用户在指定应用下的个人设置信息，设置信息会覆盖原有数据")
    @PostMapping("/appSet/{applicationId}")
    @WrapUpResponseBody
    public void updateAppSetting(
            @Parameter(description = "应用ID，标识具体的应用系统", required = true, example = "app001")
            @PathVariable String applicationId,
            @Parameter(description = "用户设置信息，JSON格式的配置数据", required = true,
                content = @Content(mediaType = "application/json",
                examples = @ExampleObject("{\"theme\":\"light\",\"language\":\"en-US\",\"notifications\":false,\"pageSize\":20}")))
            @RequestBody JSONObject userSetUp, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The body JSONObject is passed whole to the manager.
        personalSettingManager.saveUserAppSetUp(userInfo.getUserCode(), applicationId, userSetUp);
    }

    @Operation(summary = "获取当前用户详细信息，前端可以配置获取的信息清单" +
        "details = ['userInfo','loginInfo','appSet','appApis','appModules','tenantList','tenant','userPowers']" +
        "其中 appSet、appApis、appModules 需要参数applicationId， tenant、userPowers 需要参数 topUnit")
    @GetMapping("/userDetails")
    @WrapUpResponseBody
    public JSONObject currentUserDetails(String[] details, String applicationId, String topUnit,
                                             HttpServletRequest request) {
        // The session assertion runs before the null check, so a request without a session user
        // fails even when no details are asked for.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        JSONObject result = new JSONObject();
        // With no details parameter, the result is an empty JSON object.
        if(details == null) {
            return result;
        }
        // Each recognised name adds one key named after itself, and unknown names are skipped by
        // default. A repeated name writes the same key again. Example: details=userInfo,tenant
        // with topUnit=T1 gives {"userInfo":…, "tenant": getTenant("T1")}.
        for(String detail : details) {
            switch (detail) {
                case "userInfo":
                    result.put("userInfo", userInfo);
                    break;
                case "loginInfo":
                    result.put("loginInfo", SessionDataUtils.getSessionLoginInfo(request));
                    break;
                case "appSet":
                    // applicationId is passed as received, so it may be null when the client omits
                    // it; appApis and appModules use it the same way.
                    result.put("appSet", personalSettingManager.getUserAppSetUp(userInfo.getUserCode(), applicationId));
                    break;
                case "appApis":
                    result.put("appApis", userAuthManager.listUserOptPowers(userInfo.getUserCode(), applicationId));
                    break;
                case "appModules":
                    result.put("appModules", userAuthManager.listUserOptModules(userInfo.getUserCode(), applicationId));
                    break;
                case "tenantList":
                    result.put("tenantList", tenantManager.listUserTenants(userInfo.getUserCode()));
                    break;
                case "tenant":
                    // topUnit is passed as received, as in the userPowers case below; neither is
                    // checked here.
                    result.put("tenant", tenantManager.getTenant(topUnit));
                    break;
                case "userPowers":
                    // Powers come from the static SecurityMetadata lookup for the given tenant and
                    // the session user, not from userAuthManager.
                    result.put("userPowers", SecurityMetadata.getUserPowerInfo(topUnit, userInfo.getUserCode()));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Operation(summary = "绑定设备|客户端", description = "将用户与指定设备进行绑定，支持PC、手机等设备类型")
    @PostMapping("/bindClient")
    @WrapUpResponseBody
    public void bindClient(
            @Parameter(description = "设备类型，如PC、CP(手机)等", required = true, example = "PC")
            @RequestParam String deviceType,
            @Parameter(description = "设备ID或设备串号", required = true, example = "device001")
            @RequestParam String deviceId, HttpServletRequest request) {
        // The binding is always made for the session user; deviceType and deviceId are passed to
        // the manager unchanged.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        personalSettingManager.bindClient(userInfo.getUserCode(), deviceType, deviceId);
    }

    @Operation(summary = "解绑设备|客户端", description = "解除用户与指定设备的绑定关系")
    @PostMapping("/unbindClient")
    @WrapUpResponseBody
    public void unbindClient(
            @Parameter(description = "设备类型，如PC、CP(手机)等", required = true, example = "PC")
            @RequestParam String deviceType,
            @Parameter(description = "设备ID或设备串号", required = true, example = "device001")
            @RequestParam String deviceId, HttpServletRequest request) {
        // Mirrors bindClient with the same identifying triple of userCode, deviceType and
        // deviceId.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        personalSettingManager.unbindClient(userInfo.getUserCode(), deviceType, deviceId);
    }

    @Operation(summary = "获取用户绑定信息", description = "获取当前用户的所有绑定信息，包括设备和第三方账号")
    @GetMapping("/bindInfos")
    @WrapUpResponseBody
    public List<UserBindInfo> getUserBindInfos(HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Lists bindings only for the session user's code.
        return personalSettingManager.getUserBindInfos(userInfo.getUserCode());
    }

    @Operation(summary = "查询用户登录信息", description = "获取当前用户的所有登录信息")
    @GetMapping("/loginInfos")
    @WrapUpResponseBody
    public List<LoginInfo> listUserLoginInfo(HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Lists login records only for the session user's code.
        return personalSettingManager.listUserLoginInfo(userInfo.getUserCode());
    }

    @Operation(summary = "关闭登录信息自动登录", description = "关闭指定登录信息的自动登录标记")
    @PutMapping("/closeAutoLogin")
    @WrapUpResponseBody
    public void closeUserAutoLoginClient(@RequestBody LoginInfo loginInfo, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The session user's code replaces any userCode in the body before the manager closes auto
        // login for that record.
        loginInfo.setUserCode(userInfo.getUserCode());
        personalSettingManager.closeUserAutoLoginClient(loginInfo);
    }

    @Operation(summary = "删除登录信息", description = "删除指定的登录信息")
    @DeleteMapping("/loginInfo/{loginSource}")
    @WrapUpResponseBody
    public void deleteUserLoginInfo(@PathVariable String loginSource, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The record to delete is chosen by the session user's code plus the loginSource path
        // value.
        personalSettingManager.deleteUserLoginInfo(userInfo.getUserCode(), loginSource);
    }

    @Operation(summary = "查询用户申请和邀请信息", description = "查询当前用户的租户申请信息和租户邀请信息")
    @GetMapping("/applyList")
    @WrapUpResponseBody
    public JSONArray listUserApplyJoinTenant(
            @Parameter(description = "申请类型：U-用户申请加入租户，T-租户邀请用户", example = "U")
            @RequestParam String applyType,
            @Parameter(description = "申请状态：A-申请中，C-已接受，R-已拒绝，D-已撤销", example = "A")
            @RequestParam(required = false) String[] applyStates, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // applyStates is optional; when it is omitted, null is passed to the manager unchanged.
        return personalSettingManager.listUserApplyJoinTenant(userInfo.getUserCode(), applyType, applyStates);
    }

    @Operation(summary = "判断用户是否可以创建租户")
    @GetMapping("/canCreateTenant")
    @WrapUpResponseBody
    public boolean canCreateTenant(HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // True only when the manager counts exactly zero tenants created by this user.
        return tenantManager.countUserCreateTenant(userInfo.getUserCode()) == 0;
    }

    /**
     * 创建个人租户
     * @param tenantInfo 注意：只能指定租户名和logo，其他的又后台指定
     * @param request HttpServletRequest
     */
    @Operation(summary = "创建个人租户, 只能指定租户名和logo，其他的又后台指定", description = "个人只能创建一个租户，如果名下已经有租户不能再次创建")
    @PostMapping("/createTenant")
    @WrapUpResponseBody
    public void createTenant(@RequestBody TenantInfo tenantInfo, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        //只有自己注册的用户才可以创建租户
        if (!"R".equals(userInfo.getUserType())) {
            // Only users whose userType is "R" get past this check; any other type, including
            // null, gets 611.
            throw new ObjectException(611, I18nSupport.getMessage("error.611.only_self_registered_user_can_create_tenant"));
        }

        // A new TenantInfo is built so that only the name and logo come from the client. Owner and
        // creator are both set to the session user, and every other field in the request body is
        // ignored.
        TenantInfo newTenate = new TenantInfo();
        newTenate.setOwnUser(userInfo.getUserCode());
        newTenate.setCreator(userInfo.getUserCode());
        newTenate.setTenantName(tenantInfo.getTenantName());
        newTenate.setLogoFileId(tenantInfo.getLogoFileId());
        personalSettingManager.createUserTenant(newTenate);
    }

    @Operation(summary = "申请加入租户", description = "输入租户ID：topUnit，和申请理由")
    @PostMapping("/applyJoinTenant")
    @WrapUpResponseBody
    public void applyJoinTenant(@RequestBody TenantMemberApply tenantMemberApply, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Both the applicant and the inviter are set to the session user's code before the
        // application is stored.
        tenantMemberApply.setUserCode(userInfo.getUserCode());
        tenantMemberApply.setInviterUserCode(userInfo.getUserCode());
        personalSettingManager.applyJoinTenant(tenantMemberApply);
    }

    @Operation(summary = "撤销加入租户申请", description = "撤销加入租户申请，在租户管理员审批前可以撤销")
    @PostMapping("/cancelJoinTenant")
    @WrapUpResponseBody
    public void cancelApplyJoinTenant(@RequestBody TenantMemberApply tenantMemberApply, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The session user's code overrides the body, so the manager looks for this user's own
        // application.
        tenantMemberApply.setUserCode(userInfo.getUserCode());
        personalSettingManager.cancelApplyJoinTenant(tenantMemberApply);
    }

    @PostMapping("/acceptTenant")
    @WrapUpResponseBody
    @Operation(summary = "接受租户邀请", description = "接受租户管理员邀请加入租户")
    public void acceptJoinTenant(@RequestBody TenantMemberApply tenantMemberApply, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        tenantMemberApply.setUserCode(userInfo.getUserCode());
        // Accepting and rejecting share replyTenantInvite, with the flag true here and false in
        // rejectJoinTenant.
        personalSettingManager.replyTenantInvite(tenantMemberApply, true);
    }

    @PostMapping("/rejectTenant")
    @WrapUpResponseBody
    @Operation(summary = "拒绝租户邀请", description = "拒绝租户管理员邀请，不加入租户")
    public void rejectJoinTenant(@RequestBody TenantMemberApply tenantMemberApply, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Same as accepting, except the reply flag is false.
        tenantMemberApply.setUserCode(userInfo.getUserCode());
        personalSettingManager.replyTenantInvite(tenantMemberApply, false);
    }

    @Operation(summary = "退出租户", description = "退出指定租户，解除用户与租户的关联关系")
    @DeleteMapping("/exitTenant")
    @WrapUpResponseBody
    public void exitTenant(
            @Parameter(description = "租户代码", required = true, example = "tenant001")
            @RequestParam String topUnit, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The whole session UserInfo is passed, not just the code, together with the tenant given
        // in the topUnit query parameter.
        personalSettingManager.exitTenant(topUnit, userInfo);
    }
}
