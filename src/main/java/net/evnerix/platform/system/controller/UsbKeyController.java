/*
 * Exposes USB key login and key binding endpoints under /sys/auth/usbkey, registered only when
 * OnUsbKeyEnabledCondition matches. Login takes two calls: /challenge returns a challenge for a
 * user identifier, the client signs it with the device's private key, and /login submits the
 * credential for UsbKeyManager to verify and write the session. Bind, unbind and bindInfo act on
 * the session user, while challenge and login read no session user here.
 */
package net.evnerix.platform.system.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.config.OnUsbKeyEnabledCondition;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.dto.UsbKeyBindDto;
import net.evnerix.platform.system.dto.UsbKeyLoginCredential;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.UsbKeyManager;
import net.evnerix.platform.system.utils.UserInfoUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * USBKey认证接口
 * 挑战应答登录 + 绑定/解绑管理
 * 仅在 OnUsbKeyEnabledCondition 条件满足时启用
 */
@Tag(name = "USBKey认证接口", description = "USBKey 挑战-应答登录与绑定管理")
@Controller
@RequestMapping("/sys/auth/usbkey")
@Conditional(OnUsbKeyEnabledCondition.class)
public class UsbKeyController extends BaseController {

    /**
     * All verification and storage of key bindings is delegated to this manager.
     */
    @Autowired
    private UsbKeyManager usbKeyManager;

    @Operation(summary = "获取USBKey挑战码", description = "下发一次性挑战码(nonce)，前端交给UKey客户端用设备私钥签名")
    @PostMapping("/challenge")
    @WrapUpResponseBody
    public String challenge(@Parameter(description = "用户标识：用户代码，或 loginName/手机号/邮箱") @RequestParam String userCode) {
        // The identifier is passed through unchanged; per its description it may be a user code,
        // login name, phone number or email, and resolving it is left to the manager.
        return usbKeyManager.generateChallenge(userCode);
    }

    @Operation(summary = "USBKey登录", description = "校验UKey对挑战码的签名，通过后写入Session完成登录")
    @PostMapping("/login")
    @WrapUpResponseBody
    public Object login(@RequestBody UsbKeyLoginCredential credential, HttpServletRequest request) {
        // A null result means the signature or credential was not accepted; the return type is
        // Object so either an error ResponseData or the user JSON can be sent.
        UserInfo userInfo = usbKeyManager.usbKeyLogin(credential, request);
        if (userInfo == null) {
            return ResponseData.makeErrorMessage("USBKey登录失败");
        }
        return UserInfoUtil.toJsonWithoutSensitive(userInfo);
    }

    @Operation(summary = "绑定USBKey", description = "当前登录用户绑定自己的UKey公钥")
    @PostMapping("/bind")
    @WrapUpResponseBody
    public ResponseData bind(@RequestBody UsbKeyBindDto bindDto, HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The public key from the DTO is bound to the session user, never to a user named in the
        // body.
        usbKeyManager.bindUsbKey(userInfo.getUserCode(), bindDto);
        return ResponseData.makeSuccessResponse("绑定成功");
    }

    @Operation(summary = "解绑USBKey", description = "解除当前登录用户的UKey绑定")
    @PostMapping("/unbind")
    @WrapUpResponseBody
    public ResponseData unbind(HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // No key identifier is sent: the binding is located by the session user's code alone.
        usbKeyManager.unbindUsbKey(userInfo.getUserCode());
        return ResponseData.makeSuccessResponse("解绑成功");
    }

    @Operation(summary = "查询USBKey绑定信息", description = "查询当前登录用户的UKey绑定（不返回公钥）")
    @GetMapping("/bindInfo")
    @WrapUpResponseBody
    public UserBindInfo bindInfo(HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        UserBindInfo bindInfo = usbKeyManager.getUsbKeyBinding(userInfo.getUserCode());
        if (bindInfo != null) {
            // The public key is cleared on the returned object so the response omits it; a null
            // binding is returned unchanged.
            bindInfo.setPublicKey(null);
        }
        return bindInfo;
    }
}
