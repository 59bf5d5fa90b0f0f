/*
 * Handles password login under code "P" at level 1. The LoginDto goes to UserAuthManager, and the
 * user it returns is wrapped in a principal built from that user alone. Unlike the LDAP method, no
 * claim map is added.
 */
package net.evnerix.platform.system.auth;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.framework.certification.AuthenticatedPrincipal;
import net.evnerix.platform.framework.certification.AuthenticationMethod;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.UserAuthManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PasswordAuthenticationMethod implements AuthenticationMethod<LoginDto> {

    @Autowired
    private UserAuthManager userAuthManager;

    @Override
    public String methodCode() {
        return "P";
    }

    @Override
    public int authLevel() {
        return 1;
    }

    @Override
    public AuthenticatedPrincipal authenticate(LoginDto credential, HttpServletRequest request) {
        // Rejecting bad credentials is left to validatePasswordCredential. The request is not
        // consulted.
        UserInfo userInfo = userAuthManager.validatePasswordCredential(credential);
        return new AuthenticatedPrincipal(userInfo);
    }
}
