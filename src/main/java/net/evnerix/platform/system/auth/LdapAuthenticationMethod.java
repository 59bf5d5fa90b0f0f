/*
 * Plugs LDAP login into the authentication-method framework. The LoginDto is checked by
 * LdapUserManager, which returns the user together with a second string. That string is attached
 * to the principal under the topUnit claim.
 */
package net.evnerix.platform.system.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import net.evnerix.platform.framework.certification.AuthenticatedPrincipal;
import net.evnerix.platform.framework.certification.AuthenticationMethod;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.LdapUserManager;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * LDAP 认证方式实现。
 * method_code "E": 凭据 = LoginDto，委托 LdapUserManager.validateLdapCredential()。
 * 认证通过后将 topUnit 存入 claims。
 */
@Component
public class LdapAuthenticationMethod implements AuthenticationMethod<LoginDto> {

    /** claims 中 topUnit 的 Key */
    private static final String CLAIM_TOP_UNIT = "topUnit";

    @Autowired
    private LdapUserManager ldapUserManager;

    @Override
    public String methodCode() {
        return "E";
    }

    @Override
    public int authLevel() {
        // The level is fixed at 1, the same as the password and third-party methods, whereas the
        // USB key level comes from configuration.
        return 1;
    }

    @Override
    public AuthenticatedPrincipal authenticate(LoginDto credential, HttpServletRequest request) {
        Pair<UserInfo, String> validated = ldapUserManager.validateLdapCredential(credential);
        // Map.of rejects null values, so the validator must return a non-null right element or
        // this throws NullPointerException. The request parameter is not used.
        return new AuthenticatedPrincipal(validated.getLeft(), Map.of(CLAIM_TOP_UNIT, validated.getRight()));
    }
}
