/*
 * Handles directory-backed users: synchronising a tenant's user directory and logging in with
 * domain credentials.
 */
package net.evnerix.platform.system.service;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.TenantUserDirectory;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.tuple.Pair;

public interface LdapUserManager {

    int synchroniseUserDirectory(TenantUserDirectory tenantUserDirectory);

    /**
     * Besides the credentials, enterpriseLogin takes the servlet request. validateLdapCredential
     * only checks the LoginDto and returns a user paired with a string.
     */
    UserInfo enterpriseLogin(LoginDto loginDto, HttpServletRequest request);

    // 校验域账号密码
    Pair<UserInfo, String> validateLdapCredential(LoginDto loginDto);

}
