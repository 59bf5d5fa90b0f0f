/*
 * Handles login through a bound external account. The credential is split into its platform and
 * third-party user info. ThirdAuthManager resolves that pair to a local UserInfo, which becomes
 * the principal.
 */
package net.evnerix.platform.system.auth;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.framework.certification.AuthenticatedPrincipal;
import net.evnerix.platform.framework.certification.AuthenticationMethod;
import net.evnerix.platform.system.dto.ThirdPartyLoginCredential;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.ThirdAuthManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 第三方绑定认证方式实现。
 * method_code "T": 凭据 = ThirdPartyLoginCredential（platform + thirdUserInfo），
 * 委托 ThirdAuthManager.validateThirdPartyBinding()。
 */
@Component
public class ThirdPartyAuthenticationMethod implements AuthenticationMethod<ThirdPartyLoginCredential> {

    @Autowired
    private ThirdAuthManager thirdAuthManager;

    @Override
    public String methodCode() {
        return "T";
    }

    @Override
    public int authLevel() {
        // The level is fixed at 1, the same as password and LDAP login.
        return 1;
    }

    @Override
    public AuthenticatedPrincipal authenticate(ThirdPartyLoginCredential credential, HttpServletRequest request) {
        // The credential is dereferenced directly, so it must not be null. Whether an unbound
        // account is rejected depends on validateThirdPartyBinding, and the request is ignored.
        UserInfo userInfo = thirdAuthManager.validateThirdPartyBinding(
                credential.getPlatform(), credential.getThirdUserInfo());
        return new AuthenticatedPrincipal(userInfo);
    }
}
