/*
 * Offers two LDAP endpoints under /sys/ldap: a tenant-admin sync of a stored user directory and a
 * login with directory credentials. Both hand the LDAP work to LdapUserManager; the sync first
 * loads the directory through TenantUserDirectoryManager so the permission check can use the
 * tenant that owns it.
 */
package net.evnerix.platform.system.controller;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.security.SecurityOptUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.ResponseSingleData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.TenantUserDirectory;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.LdapUserManager;
import net.evnerix.platform.system.service.TenantUserDirectoryManager;
import net.evnerix.platform.system.utils.LoginUtil;
import net.evnerix.platform.system.utils.UserInfoUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Tag(name = "LDAP 用户接口", description = "LDAP 用户认证以及用户、机构同步")
@Controller
@RequestMapping("/sys/ldap")
public class LdapUserController extends BaseController {
    @Autowired
    private LdapUserManager ldapUserManager;
    @Autowired
    private TenantUserDirectoryManager tenantUserDirectoryManager;

    @Operation(summary = "同步 LDAP 用户和机构")
    @PostMapping("/sync/{directoryId}")
    @WrapUpResponseBody
    public ResponseData synchroniseDirectory(@Parameter(description = "目录ID") @PathVariable String directoryId,
                                             HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        TenantUserDirectory directory = tenantUserDirectoryManager.getTenantUserDirectoryById(directoryId);
        if (directory == null) {
            // A missing directory is reported as a 704 error response rather than an exception,
            // before any tenant check is made.
            return ResponseData.makeErrorMessage(704, "用户目录不存在");
        }
        // Permission is checked against the tenant that owns the directory, not against any tenant
        // supplied by the caller.
        SecurityMetadata.assertTenantAdmin(directory.getTopUnit(), currentUser.getUserCode());
        int result = ldapUserManager.synchroniseUserDirectory(directory);
        ResponseSingleData response = ResponseData.makeResponseData(result);
        // A negative count marks failure: the response keeps the number as its data but switches
        // to code 704 with a localized message. Zero or positive results are returned as success.
        if (result < 0) {
            response.setCode(704);
            response.setMessage(getI18nMessage("error.704.ldap_sync_failed", request));
        }
        return response;
    }

    @Operation(summary = "LDAP 用户登录", description = "使用 LDAP 目录用户名密码登录")
    @PostMapping("/login")
    @WrapUpResponseBody
    public JSONObject enterpriseLogin(@RequestBody LoginDto loginInfo,
                                      HttpServletRequest request) {
        // The check code is verified before the credentials are decoded or sent to the directory.
        LoginUtil.verifyCheckCode(request, loginInfo.getCheckCode());
        // Username and password arrive encoded and are decoded with SecurityOptUtils before the
        // login call receives them.
        loginInfo.setUsername(SecurityOptUtils.decodeSecurityString(loginInfo.getUsername()));
        loginInfo.setPassword(SecurityOptUtils.decodeSecurityString(loginInfo.getPassword()));
        UserInfo userInfo = ldapUserManager.enterpriseLogin(loginInfo, request);
        // The logged-in user is returned through toJsonWithoutSensitive rather than serialized
        // directly.
        return UserInfoUtil.toJsonWithoutSensitive(userInfo);
    }
}
