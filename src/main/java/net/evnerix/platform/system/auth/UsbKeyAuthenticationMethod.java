/*
 * Handles USB key login under code "K". Spring only creates this bean when
 * OnUsbKeyEnabledCondition matches, so when the feature is off method "K" is absent. The key
 * credential goes to UsbKeyManager, and the user it returns becomes the principal. The
 * authentication level comes from configuration instead of being fixed.
 */
package net.evnerix.platform.system.auth;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.config.AuthProperties;
import net.evnerix.platform.config.OnUsbKeyEnabledCondition;
import net.evnerix.platform.framework.certification.AuthenticatedPrincipal;
import net.evnerix.platform.framework.certification.AuthenticationMethod;
import net.evnerix.platform.system.dto.UsbKeyLoginCredential;
import net.evnerix.platform.system.service.UsbKeyManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * USB Key 认证方式实现。
 * method_code "K": 凭据 = UsbKeyLoginCredential，
 * 委托 UsbKeyManager.validateUsbKeyCredential()。
 * 仅当 OnUsbKeyEnabledCondition 满足时注册。
 */
@Component
@Conditional(OnUsbKeyEnabledCondition.class)
public class UsbKeyAuthenticationMethod implements AuthenticationMethod<UsbKeyLoginCredential> {

    @Autowired
    private UsbKeyManager usbKeyManager;

    @Autowired
    private AuthProperties authProperties;

    @Override
    public String methodCode() {
        return "K";
    }

    @Override
    public int authLevel() {
        // The value is read from AuthProperties on every call and is not cached. getUsbKey() must
        // return a non-null section or this throws.
        return authProperties.getUsbKey().getAuthLevel();
    }

    @Override
    public AuthenticatedPrincipal authenticate(UsbKeyLoginCredential credential, HttpServletRequest request) {
        // The result of validateUsbKeyCredential is passed straight to the principal with no
        // claims map. The request is unused.
        return new AuthenticatedPrincipal(usbKeyManager.validateUsbKeyCredential(credential));
    }
}
