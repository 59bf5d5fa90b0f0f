/*
 * Exposes HTTP endpoints under /sys/third that hand third-party account binding, OAuth callbacks
 * and QR-code login to ThirdAuthManager, adding session lookup, redirect checking and response
 * shaping around those calls. Endpoints that act for a user (bind, unbind, bind list, scan,
 * confirm, and auth URLs for the BIND action) take the user code from the session via
 * SessionDataUtils.assertGetSessionUser, while callbacks, QR generation, status polling, cancel
 * and complete read no session user here. QR login runs in a fixed order: the web side generates a
 * code and polls its status, the mobile side scans and then confirms, and the web side finally
 * calls complete to receive the user data. The GET callback turns the manager's result into a
 * browser redirect, while the POST callback returns the same result as JSON.
 */
package net.evnerix.platform.system.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.evnerix.platform.config.AuthProperties;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.dto.BindThirdAccountDto;
import net.evnerix.platform.system.dto.QrCodeLoginDto;
import net.evnerix.platform.system.dto.ThirdAuthCallbackDto;
import net.evnerix.platform.system.dto.ThirdAuthRequestDto;
import net.evnerix.platform.system.dto.ThirdAuthResultDto;
import net.evnerix.platform.system.po.UserBindInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.ThirdAuthManager;
import net.evnerix.platform.system.utils.UserInfoUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 第三方认证接口
 * 统一处理 WX(微信)、DD(钉钉)、QQ、FS(飞书) 等第三方平台的授权绑定与登录，
 * 并提供扫码登录接口
 */
@Tag(name = "第三方认证接口", description = "绑定第三方账号，目前需要支持 QQ、微信、钉钉、飞书接口，和通过第三方登录接口")
@Controller
@RequestMapping("/sys/third")
public class ThirdPartAuthController extends BaseController {

    /**
     * Used to record redirect URIs rejected by the whitelist check in handleCallback.
     */
    private static final Logger logger = LoggerFactory.getLogger(ThirdPartAuthController.class);

    @Autowired
    private ThirdAuthManager thirdAuthManager;
    
    /**
     * Supplies the third-party redirect whitelist consulted before handleCallback redirects the
     * browser.
     */
    @Autowired
    private AuthProperties authProperties;

    // ==================== 授权URL获取接口 ====================

    /**
     * 获取第三方授权跳转URL
     * 用于绑定或登录场景，前端获取URL后跳转
     */
    @Operation(summary = "获取第三方授权URL", description = "获取第三方平台的授权跳转URL")
    @PostMapping("/authUrl")
    @WrapUpResponseBody
    public String getAuthUrl(@RequestBody ThirdAuthRequestDto request, HttpServletRequest httpRequest) {
        // 绑定操作需要当前登录用户的用户代码
        String userCode = null;
        // Only the BIND action needs a logged-in user; comparing against the constant first means
        // a null action does not throw and simply skips the session lookup.
        if ("BIND".equals(request.getAction())) {
            UserInfo userInfo = SessionDataUtils.assertGetSessionUser(httpRequest);
            userCode = userInfo.getUserCode();
        }
        // For any action other than BIND, userCode reaches the manager as null.
        return thirdAuthManager.generateAuthUrl(request, userCode, httpRequest);
    }

    // ==================== 回调处理接口 ====================

    /**
     * 处理授权回调 (GET方式，第三方平台重定向)
     */
    @Operation(summary = "第三方授权回调", description = "处理第三方平台的OAuth回调")
    @GetMapping("/callback/{platform}")
    public void handleCallback(
            @Parameter(description = "平台类型: WX/DD/QQ/FS") @PathVariable String platform,
            @Parameter(description = "授权码") @RequestParam(required = false) String code,
            @Parameter(description = "状态参数") @RequestParam(required = false) String state,
            @Parameter(description = "错误码") @RequestParam(required = false) String error,
            @Parameter(description = "错误描述") @RequestParam(value = "error_description", required = false) String errorDescription,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IOException {

        // Query parameters are copied into the same DTO that the POST variant receives as its
        // body, so both routes go through one manager method.
        ThirdAuthCallbackDto callback = new ThirdAuthCallbackDto();
        callback.setCode(code);
        callback.setState(state);
        callback.setError(error);
        callback.setErrorDescription(errorDescription);

        ThirdAuthResultDto result = thirdAuthManager.handleCallback(platform, callback, httpRequest);

        // 构建重定向URL
        String redirectUri = result.getRedirectUri();
        // A missing or blank redirect target from the manager falls back to the site root.
        if (StringUtils.isBlank(redirectUri)) {
            redirectUri = "/";
        }

        // 校验重定向URI白名单，不在白名单中则回到根路径，防止开放重定向
        if (!authProperties.getThirdParty().isValidRedirectUri(redirectUri)) {
            logger.warn("重定向URI不在白名单中: {}", redirectUri);
            // The root path is used as the fallback, so a rejected target still yields a working
            // redirect carrying the result parameters.
            redirectUri = "/";
        }

        StringBuilder redirectUrl = new StringBuilder(redirectUri);
        // Chooses the separator from whether the target already has a query string, so "/home"
        // becomes "/home?success=..." and "/home?tab=a" becomes "/home?tab=a&success=...".
        redirectUrl.append(redirectUri.contains("?") ? "&" : "?");
        redirectUrl.append("success=").append(result.getSuccess());
        redirectUrl.append("&status=").append(result.getStatus());

        // The message is URL-encoded as UTF-8 because it may hold spaces, non-ASCII text or '&',
        // which would otherwise split the query string; URLEncoder turns spaces into '+'.
        if (StringUtils.isNotBlank(result.getMessage())) {
            redirectUrl.append("&message=").append(java.net.URLEncoder.encode(result.getMessage(), java.nio.charset.StandardCharsets.UTF_8));
        }

        // The temporary token is added only when present and is appended as-is; per the bind
        // endpoint's description, such a token is what the front end sends back to /bind.
        if (StringUtils.isNotBlank(result.getTempToken())) {
            redirectUrl.append("&tempToken=").append(result.getTempToken());
        }

        // sendRedirect answers with a temporary redirect to the built URL; the method returns
        // void, so nothing else is written to the response.
        httpResponse.sendRedirect(redirectUrl.toString());
    }

    /**
     * 处理授权回调 (POST方式，返回JSON结果)
     */
    @Operation(summary = "处理授权回调(JSON)", description = "处理第三方平台的OAuth回调，返回JSON结果")
    @PostMapping("/callback/{platform}")
    @WrapUpResponseBody
    public ThirdAuthResultDto handleCallbackJson(
            @Parameter(description = "平台类型: WX/DD/QQ/FS") @PathVariable String platform,
            @RequestBody ThirdAuthCallbackDto callback,
            HttpServletRequest httpRequest) {
        // Same manager call as the GET route, but the result goes back as JSON, so no redirect
        // target is built or checked here.
        return thirdAuthManager.handleCallback(platform, callback, httpRequest);
    }

    // ==================== 绑定管理接口 ====================

    /**
     * 绑定第三方账号
     * 使用临时令牌将第三方账号绑定到当前用户
     */
    @Operation(summary = "绑定第三方账号", description = "使用临时令牌绑定第三方账号到当前用户")
    @PostMapping("/bind")
    @WrapUpResponseBody
    public ResponseData bindThirdAccount(@RequestBody BindThirdAccountDto bindDto, HttpServletRequest httpRequest) {
        // The account to bind to comes from the session, not from the request body.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(httpRequest);
        thirdAuthManager.bindThirdAccount(userInfo.getUserCode(), bindDto, httpRequest);
        // The success message is reached only if bindThirdAccount returns normally; if it throws,
        // this line is skipped.
        return ResponseData.makeSuccessResponse("绑定成功");
    }

    /**
     * 解绑第三方账号
     */
    @Operation(summary = "解绑第三方账号", description = "解除当前用户与第三方账号的绑定")
    @PostMapping("/unbind")
    @WrapUpResponseBody
    public ResponseData unbindThirdAccount(
            @Parameter(description = "平台类型: WX/DD/QQ/FS") @RequestParam String platform,
            HttpServletRequest httpRequest) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(httpRequest);
        // The platform string is passed through unchanged, so it must match the codes the manager
        // expects (WX/DD/QQ/FS per the parameter description).
        thirdAuthManager.unbindThirdAccount(userInfo.getUserCode(), platform);
        return ResponseData.makeSuccessResponse("解绑成功");
    }

    /**
     * 获取当前用户的所有第三方绑定列表
     */
    @Operation(summary = "获取绑定列表", description = "获取当前用户的第三方账号绑定列表")
    @GetMapping("/bindList")
    @WrapUpResponseBody
    public List<UserBindInfo> getBindList(HttpServletRequest httpRequest) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(httpRequest);
        // The list is scoped to the session user; no user code is taken from the request.
        return thirdAuthManager.listUserThirdBindings(userInfo.getUserCode());
    }

    // ==================== 扫码登录接口 ====================

    /**
     * 生成扫码登录二维码
     */
    @Operation(summary = "生成扫码登录二维码", description = "生成用于扫码登录的二维码信息")
    @PostMapping("/qrcode/generate")
    @WrapUpResponseBody
    public QrCodeLoginDto generateQrCode(HttpServletRequest httpRequest) {
        // No session user is required, so an anonymous web page can start QR login.
        return thirdAuthManager.generateQrCode(httpRequest);
    }

    /**
     * 查询扫码状态 (轮询调用)
     */
    @Operation(summary = "查询扫码状态", description = "轮询查询扫码登录的状态")
    @GetMapping("/qrcode/status")
    @WrapUpResponseBody
    public QrCodeLoginDto checkQrCodeStatus(
            @Parameter(description = "二维码令牌") @RequestParam String qrToken,
            HttpServletRequest httpRequest) {
        // Meant to be called repeatedly by the web page; the returned DTO carries the current
        // state for the given token.
        return thirdAuthManager.checkQrCodeStatus(qrToken, httpRequest);
    }

    /**
     * 扫描二维码 (移动端调用)
     */
    @Operation(summary = "扫描二维码", description = "移动端扫描二维码，标记为已扫描状态")
    @PostMapping("/qrcode/scan")
    @WrapUpResponseBody
    public ResponseData scanQrCode(
            @Parameter(description = "二维码令牌") @RequestParam String qrToken,
            HttpServletRequest httpRequest) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(httpRequest);
        // Records both the scanner's user code and name against the token; false is reported as an
        // invalid or expired code.
        boolean success = thirdAuthManager.scanQrCode(qrToken, userInfo.getUserCode(), userInfo.getUserName());
        if (success) {
            return ResponseData.makeSuccessResponse("扫描成功");
        }
        return ResponseData.makeErrorMessage("二维码无效或已过期");
    }

    /**
     * 确认扫码登录 (移动端调用)
     */
    @Operation(summary = "确认扫码登录", description = "移动端确认扫码登录")
    @PostMapping("/qrcode/confirm")
    @WrapUpResponseBody
    public ResponseData confirmQrCodeLogin(
            @Parameter(description = "二维码令牌") @RequestParam String qrToken,
            HttpServletRequest httpRequest) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(httpRequest);
        // Only the user code is passed on confirm; a false result asks the user to scan again.
        boolean success = thirdAuthManager.confirmQrCodeLogin(qrToken, userInfo.getUserCode());
        if (success) {
            return ResponseData.makeSuccessResponse("确认成功");
        }
        return ResponseData.makeErrorMessage("确认失败，请重新扫码");
    }

    /**
     * 取消扫码登录
     */
    @Operation(summary = "取消扫码登录", description = "取消扫码登录")
    @PostMapping("/qrcode/cancel")
    @WrapUpResponseBody
    public ResponseData cancelQrCodeLogin(
            @Parameter(description = "二维码令牌") @RequestParam String qrToken,
            HttpServletRequest httpRequest) {
        // Cancelling needs only the token and request, with no session user lookup.
        boolean success = thirdAuthManager.cancelQrCodeLogin(qrToken, httpRequest);
        if (success) {
            return ResponseData.makeSuccessResponse("已取消");
        }
        return ResponseData.makeErrorMessage("取消失败");
    }

    /**
     * 完成扫码登录 (Web端调用获取用户信息)
     * Web端在确认后调用此接口完成登录
     */
    @Operation(summary = "完成扫码登录", description = "Web端在确认后调用此接口完成登录")
    @PostMapping("/qrcode/complete")
    @WrapUpResponseBody
    public ResponseData completeQrCodeLogin(
            @Parameter(description = "二维码令牌") @RequestParam String qrToken,
            HttpServletRequest httpRequest) {
        // A null result means the login could not be completed for this token; on success the user
        // data is returned through UserInfoUtil.toJsonWithoutSensitive rather than as the raw
        // UserInfo.
        UserInfo userInfo = thirdAuthManager.completeQrCodeLogin(qrToken, httpRequest);
        if (userInfo != null) {
            return ResponseData.makeResponseData(UserInfoUtil.toJsonWithoutSensitive(userInfo));
        }
        return ResponseData.makeErrorMessage("扫码登录失败，请重新扫码");
    }
}
