/*
 * USB key authentication. generateChallenge produces a challenge for a tenant, and the client's
 * credential is then validated or used to log in. Keys can also be bound to a user and looked up
 * or unbound.
 */
package net.evnerix.platform.system.service;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.system.dto.UsbKeyBindDto;
import net.evnerix.platform.system.dto.UsbKeyLoginCredential;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;

public interface UsbKeyManager {

    /**
     * 生成客户端的密钥身份验证数据
     * @param tenantId 租户
     * @return 身份验证的Challenge
     */
    String generateChallenge(String tenantId);

    /**
     * 校验客户端的密钥身份凭据
     * @param loginParam
     * @return
     */
    UserInfo validateUsbKeyCredential(UsbKeyLoginCredential loginParam);


    /**
     * Takes the same credential as validateUsbKeyCredential, plus the servlet request.
     */
    UserInfo usbKeyLogin(UsbKeyLoginCredential loginParam, HttpServletRequest request);

    void bindUsbKey(String certCode, UsbKeyBindDto bindDto);

    void unbindUsbKey(String topUnit);

    UserBindInfo getUsbKeyBinding(String USBKEY);

}
