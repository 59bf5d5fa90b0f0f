/*
 * Handles the two HTTP steps of enterprise single sign-on for a tenant user directory, with the
 * protocol work left to SsoManager. authUrl returns the identity-provider login URL built for a
 * directoryId, and callback receives the provider's redirect, has SsoManager process the request,
 * and sends the browser to the front-end address it returns.
 */
package net.evnerix.platform.system.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.system.service.SsoManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "单点登录接口",
    description = "企业单点登录：跳转 IdP 登录、处理回调。协议由租户用户目录的 directoryType 决定")
@Controller
@RequestMapping("/sys/sso")
public class SsoController extends BaseController {

    @Autowired
    private SsoManager ssoManager;

    @Operation(summary = "获取单点登录跳转URL",
            description = "根据目录(directoryType)构造跳转到 IdP 的登录 URL，前端拿到后跳转")
    @GetMapping(value = "/authUrl/{directoryId}")
    @WrapUpResponseBody
    public String authUrl(@Parameter(description = "租户用户目录ID") @PathVariable String directoryId,
                          @Parameter(description = "登录成功后回跳的前端地址") @RequestParam(required = false) String redirect,
                          HttpServletRequest request) {
        // redirect is optional and forwarded as null when omitted; the servlet request is passed
        // along with the directory id.
        return ssoManager.generateAuthUrl(directoryId, redirect, request);
    }

    @Operation(summary = "单点登录回调",
            description = "IdP 登录成功后重定向回此地址，校验票据并完成登录，再跳转回前端")
    @GetMapping(value = "/callback/{directoryId}")
    public void callback(@Parameter(description = "租户用户目录ID") @PathVariable String directoryId,
                         HttpServletRequest request,
                         HttpServletResponse response) throws IOException {
        // This endpoint has no WrapUpResponseBody and answers with a servlet redirect to the
        // returned address; any exception from handleCallback propagates before the redirect is
        // sent.
        String frontRedirectUri = ssoManager.handleCallback(directoryId, request);
        response.sendRedirect(frontRedirectUri);
    }
}
