/*
 * Serves the login, session and captcha endpoints under /sys/auth, handing user lookup and
 * permissions to UserAuthManager and code sending to CodeVerifyManager. The HTTP session is the
 * shared state. captchaImage, checkCaptcha, beginSlide and sendVerifyCode all read or overwrite
 * the "session_checkcode" attribute, and the first three also set the "ajaxCheckCaptchaResult"
 * flag. A client fetches a captcha image or begins a slide check first: sendVerifyCode compares
 * its submitted code with that stored value, and login passes its code to
 * LoginUtil.verifyCheckCode. After login the query endpoints read the session's user and login
 * info back, and logout clears them.
 */
package net.evnerix.platform.system.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.DateTimeSpan;
import com.centit.support.common.ObjectException;
import com.centit.support.common.TreeNode;
import com.centit.support.image.CaptchaImageUtil;
import com.centit.support.security.SecurityOptUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.RenderedImage;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.certification.UserPowerInfo;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpContentType;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.dto.VerifyCodeDto;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.service.CodeVerifyManager;
import net.evnerix.platform.system.service.UserAuthManager;
import net.evnerix.platform.system.utils.LoginUtil;
import net.evnerix.platform.system.utils.UserInfoUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Tag(name = "登录、权限、安全控制等接口", description = "框架中用户权限相关的接口，用户登录接口，第三方认证接口，安全接口")//swagger 注释
@Controller
@RequestMapping(value = {"/sys/auth"})
public class AuthController extends BaseController {

    // Runs login, auto-login and logout, and the API-permission and module lookups for the session
    // user; injected by Spring.
    @Autowired
    protected UserAuthManager userAuthManager;

    // Sends the verification code for sendVerifyCode, and is reached only after the image captcha
    // has matched.
    @Autowired
    protected CodeVerifyManager codeVerifyManager;


    @Operation(summary = "获取验证码", description = "获取验证码")
    @RequestMapping(value = "/captcha", method = RequestMethod.GET)
    @WrapUpResponseBody(contentType = WrapUpContentType.IMAGE)
    public RenderedImage captchaImage(HttpServletRequest request, HttpServletResponse response) {
        // Without no-cache a browser could show a cached image whose code no longer matches the
        // one stored in the session.
        response.setHeader("Cache-Control", "no-cache");
        String sType = request.getParameter("imageType");
        // Clears any pass that checkCaptcha recorded for an earlier image, so each new image
        // starts unverified.
        request.getSession().setAttribute("ajaxCheckCaptchaResult", false);
        // imageType=formula draws an arithmetic problem whose answer is the code; any other value,
        // or no parameter, gives a random string shown as is.
        if ("formula".equals(sType)) {
            Random random = new Random();
            // Each operand is 0 to 99, so a sum ranges from 0 to 198.
            int firstNumber = random.nextInt(100);
            int secondNumber = random.nextInt(100);
            // An odd draw from 0..99 picks subtraction, which gives about even odds between the
            // two operators.
            boolean useSubtraction = random.nextInt(100) % 2 == 1;
            String code, value;
            if (useSubtraction) {// 使用减法
                // Swapping puts the larger number first so the answer is never negative; for
                // example, draws 23 and 57 become "57-23" with the answer "34".
                if (firstNumber < secondNumber) {
                    int temp = firstNumber;
                    firstNumber = secondNumber;
                    secondNumber = temp;
                }
                code = String.valueOf(firstNumber) + "-" + String.valueOf(secondNumber);
                value = String.valueOf(firstNumber - secondNumber);
            } else { // 使用加法
                code = String.valueOf(firstNumber) + "+" + String.valueOf(secondNumber);
                value = String.valueOf(firstNumber + secondNumber);
            }
            // Only the computed answer is stored, so the user must type the result, such as "34",
            // not the expression drawn in the image.
            request.getSession().setAttribute("session_checkcode", value);
            return CaptchaImageUtil.generateCaptchaImage(code);
        } else {
            // Here the text drawn in the image and the stored code are the same string.
            String checkCode = CaptchaImageUtil.getRandomString();
            request.getSession().setAttribute("session_checkcode", checkCode);
            return CaptchaImageUtil.generateCaptchaImage(checkCode);
        }
    }

    @Operation(summary = "校验验证码", description = "异步校验验证码，系统同时支持异步和同步校验验证码")//swagger
    @PostMapping(value = "/checkCaptcha")
    @WrapUpResponseBody
    public ResponseData checkCaptchaImage(@RequestBody String checkcode, HttpServletRequest request) {
        // Reads the answer that captchaImage or beginSlide stored in the session.
        String sessionCode = StringBaseOpt.objectToString(request.getSession().getAttribute("session_checkcode"));
        Boolean checkResult = CaptchaImageUtil.checkcodeMatch(sessionCode, checkcode);
        // Replaces the stored code with a fresh random one right after the comparison, so each
        // captcha can be checked only once and a second guess against the same image fails.
        request.getSession().setAttribute("session_checkcode", CaptchaImageUtil.getRandomString(6));
        // Records the outcome in the session flag that captchaImage and beginSlide reset to false.
        request.getSession().setAttribute("ajaxCheckCaptchaResult", checkResult);
        return ResponseData.makeResponseData(checkResult);
    }

    @Operation(summary = "针对移动端的滑动验证", description = "针对移动端的滑动验证")//swagger
    @RequestMapping(value = "/beginSlide", method = RequestMethod.POST)
    @Parameter(name = "dateEnc", description = "加密格式的时间", required = true)
    @WrapUpResponseBody
    public String beginSlide(HttpServletRequest request, HttpServletResponse response,
                             @RequestBody String dateEnc) {
        response.setHeader("Cache-Control", "no-cache");
        // Sends the session id back in the x-auth-token header, next to the code that is stored in
        // that session below.
        response.setHeader("x-auth-token", request.getSession().getId());
        // The body is an encoded time string that is decoded and turned into a Date; the null
        // check below rejects a body that yields no date.
        Date submitTime = DatetimeOpt.castObjectToDate(SecurityOptUtils.decodeSecurityString(dateEnc));
        // Because the gap is absolute, a client clock ahead of or behind the server is treated
        // alike; the gap must compare below 300000, otherwise error 611 is thrown.
        if (submitTime != null &&
            DateTimeSpan.calcDateTimeSpanAsAbs(submitTime, DatetimeOpt.currentUtilDate()).compareTo(300000L) < 0) {
            // The random 12-character string becomes the session check code and is also returned
            // to the client, replacing a typed captcha.
            String randomStr = UuidOpt.randomString(12);
            request.getSession().setAttribute("ajaxCheckCaptchaResult", false);
            request.getSession().setAttribute("session_checkcode", randomStr);
            return randomStr;
        }
        throw new ObjectException(611,
            getI18nMessage("error.611.bad_slide_time", request));
    }

    @Operation(summary = "用户登录", description = "输入登录名、手机号或者邮箱 和 密码登录")//swagger
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    @WrapUpResponseBody
    public JSONObject login(@RequestBody LoginDto loginInfo, HttpServletRequest request) {
        // The check code is handled first, ahead of any decoding of credentials and before
        // userLogin runs.
        LoginUtil.verifyCheckCode(request, loginInfo.getCheckCode());
        //解密
        loginInfo.setUsername(SecurityOptUtils.decodeSecurityString(loginInfo.getUsername()));
        // Username and password arrive encoded and are decoded in place on the DTO, so userLogin
        // reads plain values.
        loginInfo.setPassword(SecurityOptUtils.decodeSecurityString(loginInfo.getPassword()));
        // userLogin gets the request as well as the decoded credentials.
        UserInfo userInfo = userAuthManager.userLogin(loginInfo, request);
        
        // 记录登录操作日志
        OperationLogCenter.log(OperationLog.create()
            .module("auth")
            .method("login")
            .user(userInfo.getUserCode())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("用户登录：" + userInfo.getUserName() + "(" + userInfo.getUserCode() + ")")
            );
        
        // The user goes out through toJsonWithoutSensitive rather than as the raw object.
        return UserInfoUtil.toJsonWithoutSensitive(userInfo);
    }

    @Operation(summary = "根据token自动登录", description = "token只能用一次")//swagger
    @RequestMapping(value = "/autoLogin", method = RequestMethod.POST)
    @WrapUpResponseBody
    public JSONObject autoLogin(@RequestBody LoginDto loginInfo, HttpServletRequest request) {
        // No check code and no decoding here; the DTO goes straight to userAutoLogin.
        UserInfo userInfo = userAuthManager.userAutoLogin(loginInfo, request);
        return UserInfoUtil.toJsonWithoutSensitive(userInfo);
    }

    @Operation(summary = "用户登出", description = "用户登出、返回到首页")//swagger
    @RequestMapping(value = "/logout", method = RequestMethod.POST)
    @WrapUpResponseBody
    public void logout(HttpServletRequest request) {
        // Both values are read before clearSessionData runs at the end, which would otherwise
        // leave nothing to log out or log.
        LoginInfo loginInfo = SessionDataUtils.getSessionLoginInfo(request);
        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        
        if (loginInfo != null) {
            // userLogout runs only when login info exists, so a logout on an anonymous session
            // just clears the session data.
            userAuthManager.userLogout(loginInfo);
        }
        
        // 记录登出操作日志
        if (userInfo != null) {
            // The log is written only for a known user; topUnit is null in it when the session has
            // a user but no login info.
            OperationLogCenter.log(OperationLog.create()
                .module("auth")
                .method("logout")
                .user(userInfo.getUserCode())
                .topUnit(loginInfo != null ? loginInfo.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("用户登出：" + userInfo.getUserName() + "(" + userInfo.getUserCode() + ")")
                );
        }
        
        // Cleared last, after logout and logging have used the session values.
        SessionDataUtils.clearSessionData(request);
    }

    @Operation(summary = "系统心跳, keep alive", description = "系统心跳，有回复说明系统没有死机")//swagger
    @RequestMapping(value = "/heartbeat", method = RequestMethod.GET)
    @WrapUpResponseBody
    public ResponseData heartbeat() {
        // Returns code 0 with a fixed message; any reply at all shows the server is responding.
        return ResponseData.makeErrorMessage(0, "Heartbeat is OK!");
    }

    @Operation(summary = "获取当前用户信息", description = "session中的用户信息")//swagger
    @RequestMapping(value = "/currentUser", method = RequestMethod.GET)
    @WrapUpResponseBody
    public JSONObject currentSessionUser(HttpServletRequest request) {
        // The assert variant is used where a logged-in user is required, and the result is
        // filtered the same way as in login.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        return UserInfoUtil.toJsonWithoutSensitive(userInfo);
    }

    @Operation(summary = "获取当前用户登录信息", description = "session中的用户登录信息")//swagger
    @RequestMapping(value = "/loginInfo", method = RequestMethod.GET)
    @WrapUpResponseBody
    @CertificateFilter
    public LoginInfo currentSessionLoginInfo(HttpServletRequest request) {
        // Returns the session's LoginInfo object as it is, without the filtering used for
        // UserInfo.
        return SessionDataUtils.getSessionLoginInfo(request);
    }


    @Operation(summary = "获取当前用户权限", description = "包括角色、应用、工作组")//swagger
    @RequestMapping(value = "/userPower/{topUnit}", method = RequestMethod.GET)
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit")
    public UserPowerInfo currentUserPowerInfo(@PathVariable String topUnit, HttpServletRequest request) {
        // The CertificateFilter's topUnit attribute names this same path variable. Powers are
        // looked up by the path's topUnit and the session user's code.
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        return SecurityMetadata.getUserPowerInfo(topUnit, userInfo.getUserCode());
    }

    @Operation(summary = "获取当前用户应用接口权限",
        description = "根据用户角色获取在指定应用下有权限访问的API接口ID集合，用于前端权限控制")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "成功获取用户接口权限列表",
            content = @Content(
                mediaType = "application/json",
                schema = @Schema(implementation = Set.class),
                examples = @ExampleObject(value = "[\"api001\",\"api002\",\"api003\"]")
            )
        ),
        @ApiResponse(responseCode = "403", description = "用户无权限访问该应用"),
        @ApiResponse(responseCode = "404", description = "应用不存在或未配置租户信息")
    })
    @RequestMapping(value = "/apis/{applicationId}", method = RequestMethod.GET)
    @WrapUpResponseBody
    public Set<String> currentUserOptPowers(
            @Parameter(description = "应用ID，标识具体的应用系统", required = true, example = "app001")
            @PathVariable String applicationId,
            HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // Returns the set of API ids that listUserOptPowers grants this user within the given
        // application.
        return userAuthManager.listUserOptPowers(userInfo.getUserCode(), applicationId);
    }

    @RequestMapping(value = "/modules/{applicationId}", method = RequestMethod.GET)
    @WrapUpResponseBody
    public JSONArray currentUserOptModules(
            @Parameter(description = "应用ID，标识具体的应用系统", required = true, example = "app001")
            @PathVariable String applicationId,
            HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        // The application's modules come back as a tree for this user.
        List<TreeNode<ModuleInfo>> modules = userAuthManager.listUserOptModules(userInfo.getUserCode(), applicationId);
        // TreeNode.toJSONArray converts the tree into JSON for the response.
        return TreeNode.toJSONArray(modules);
    }

    @Operation(summary = "发送验证码 - 在用户注册 和修改 手机号、email账号时使用")//swagger
    @PostMapping(value = "/sendVerifyCode")
    @WrapUpResponseBody
    public ResponseData sendVerifyCode(@RequestBody VerifyCodeDto verifyCode, HttpServletRequest request) {
        // Reads the stored captcha answer before it is replaced on the next line.
        String sessionCode = StringBaseOpt.objectToString(request.getSession().getAttribute("session_checkcode"));
        // 销毁 验证码，不知道成功不成功，因此直接 销毁验证码 每一次发送验证码都需要重新发送图片验证码
        request.getSession().setAttribute("session_checkcode", CaptchaImageUtil.getRandomString(6));
        // Matching uses the value read before the overwrite, so the captcha is spent whether or
        // not it matches; a wrong code throws 611 and the client needs a new image.
        boolean checkResult = CaptchaImageUtil.checkcodeMatch(sessionCode, verifyCode.getCaptchaCode());
        if (!checkResult) {
            throw new ObjectException(611,
                getI18nMessage("error.701.invalid_check_code", request));
        }
        // getSessionUser is used here rather than the assert variant, and this class checks its
        // result for null elsewhere, so a request without a logged-in user still reaches the
        // manager.
        return codeVerifyManager.sendVerifyCode(verifyCode,
            SessionDataUtils.getSessionUser(request));
    }

    @Operation(summary = "获取客户端详细信息", description = "获取当前请求客户端的详细信息，包括IP地址、代理信息、Session、Cookie、Header和用户信息等")
    @RequestMapping(value = "/clientInfo", method = RequestMethod.GET)
    @CertificateFilter
    @WrapUpResponseBody
    public JSONObject getClientInfo(HttpServletRequest request) {
        // Root object with the sections ip, proxy, session, cookies, headers, request, user and
        // clientEnv, each built as its own JSONObject.
        JSONObject clientInfo = new JSONObject();
        
        // 1. 基本IP信息
        JSONObject ipInfo = new JSONObject();
        ipInfo.put("remoteAddr", request.getRemoteAddr());
        ipInfo.put("remoteHost", request.getRemoteHost());
        ipInfo.put("remotePort", request.getRemotePort());
        
        // 获取真实IP
        String realIp = WebOptUtils.getRequestAddr(request);
        // realIp comes from WebOptUtils.getRequestAddr, the same address that login and logout
        // write to the operation log.
        ipInfo.put("realIp", realIp);
        clientInfo.put("ip", ipInfo);
        
        // 2. 代理相关信息
        JSONObject proxyInfo = new JSONObject();
        // Each proxy header is put even when the request lacks it; getHeader then gives null.
        proxyInfo.put("X-Forwarded-For", request.getHeader("X-Forwarded-For"));
        proxyInfo.put("X-Real-IP", request.getHeader("X-Real-IP"));
        proxyInfo.put("Proxy-Client-IP", request.getHeader("Proxy-Client-IP"));
        proxyInfo.put("WL-Proxy-Client-IP", request.getHeader("WL-Proxy-Client-IP"));
        proxyInfo.put("HTTP_CLIENT_IP", request.getHeader("HTTP_CLIENT_IP"));
        proxyInfo.put("HTTP_X_FORWARDED_FOR", request.getHeader("HTTP_X_FORWARDED_FOR"));
        clientInfo.put("proxy", proxyInfo);
        
        // 3. Session信息
        JSONObject sessionInfo = new JSONObject();
        // getSession() creates a session if none exists, so isNew is true on a request that
        // arrived without one.
        sessionInfo.put("sessionId", request.getSession().getId());
        // Creation and last-access times are epoch milliseconds, wrapped as Dates.
        sessionInfo.put("creationTime", new java.util.Date(request.getSession().getCreationTime()));
        sessionInfo.put("lastAccessedTime", new java.util.Date(request.getSession().getLastAccessedTime()));
        sessionInfo.put("maxInactiveInterval", request.getSession().getMaxInactiveInterval());
        sessionInfo.put("isNew", request.getSession().isNew());
        clientInfo.put("session", sessionInfo);
        
        // 4. Cookie信息
        JSONObject cookieInfo = new JSONObject();
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request carries no cookies, which leaves the cookies
        // section empty.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                JSONObject cookieDetail = new JSONObject();
                cookieDetail.put("value", cookie.getValue());
                cookieDetail.put("domain", cookie.getDomain());
                cookieDetail.put("path", cookie.getPath());
                cookieDetail.put("maxAge", cookie.getMaxAge());
                cookieDetail.put("secure", cookie.getSecure());
                cookieDetail.put("httpOnly", cookie.isHttpOnly());
                // Cookies are keyed by name, so a later cookie with the same name replaces an
                // earlier one.
                cookieInfo.put(cookie.getName(), cookieDetail);
            }
        }
        clientInfo.put("cookies", cookieInfo);
        
        // 5. Header信息
        JSONObject headerInfo = new JSONObject();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // getHeader gives only the first value of a header that appears more than once.
            headerInfo.put(headerName, request.getHeader(headerName));
        }
        clientInfo.put("headers", headerInfo);
        
        // 6. 请求信息
        JSONObject requestInfo = new JSONObject();
        requestInfo.put("method", request.getMethod());
        requestInfo.put("protocol", request.getProtocol());
        requestInfo.put("scheme", request.getScheme());
        requestInfo.put("serverName", request.getServerName());
        requestInfo.put("serverPort", request.getServerPort());
        requestInfo.put("contextPath", request.getContextPath());
        requestInfo.put("servletPath", request.getServletPath());
        requestInfo.put("requestURI", request.getRequestURI());
        // getRequestURL returns a StringBuffer, hence the toString call.
        requestInfo.put("requestURL", request.getRequestURL().toString());
        requestInfo.put("queryString", request.getQueryString());
        requestInfo.put("contentType", request.getContentType());
        requestInfo.put("contentLength", request.getContentLength());
        requestInfo.put("characterEncoding", request.getCharacterEncoding());
        requestInfo.put("locale", request.getLocale().toString());
        clientInfo.put("request", requestInfo);
        
        // 7. 用户信息
        JSONObject userInfoJson = new JSONObject();
        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        // Without a session user only isLoggedIn=false is written; the profile fields are left
        // out.
        if (userInfo != null) {
            userInfoJson.put("isLoggedIn", true);
            userInfoJson.put("userCode", userInfo.getUserCode());
            userInfoJson.put("userName", userInfo.getUserName());
            userInfoJson.put("loginName", userInfo.getLoginName());
            userInfoJson.put("userType", userInfo.getUserType());
            userInfoJson.put("userStatus", userInfo.getUserStatus());
            userInfoJson.put("emailId", userInfo.getEmailId());
            userInfoJson.put("phoneNumber", userInfo.getPhoneNumber());
        } else {
            userInfoJson.put("isLoggedIn", false);
        }
        
        // 添加登录信息
        LoginInfo loginInfo = SessionDataUtils.getSessionLoginInfo(request);
        // Login fields go into the same user section on their own check, independent of whether a
        // user was found.
        if (loginInfo != null) {
            userInfoJson.put("loginTime", loginInfo.getLoginTime());
            userInfoJson.put("loginIp", loginInfo.getLoginIp());
            userInfoJson.put("loginSource", loginInfo.getLoginSource());
            userInfoJson.put("loginType", loginInfo.getLoginType());
            userInfoJson.put("topUnit", loginInfo.getTopUnit());
            userInfoJson.put("authLevel", loginInfo.getAuthLevel());
        }
        clientInfo.put("user", userInfoJson);
        
        // 8. 浏览器和设备信息
        JSONObject clientEnv = new JSONObject();
        // When User-Agent is missing, isMobile and isBot are left out rather than set to false.
        String userAgent = request.getHeader("User-Agent");
        clientEnv.put("userAgent", userAgent);
        
        // 简单判断是否是移动端或爬虫
        if (userAgent != null) {
            // matches() must cover the whole string, hence the outer .*, and the inline (?i) makes
            // the keyword part case-insensitive; for example, a User-Agent containing "iPhone"
            // gives isMobile true.
            clientEnv.put("isMobile", userAgent.matches(".*(?i)(mobile|android|iphone|ipad|ipod|blackberry|windows phone).*"));
            // The plain "bot" keyword already matches any agent that also contains googlebot or
            // bingbot, so those two names change no result.
            clientEnv.put("isBot", userAgent.matches(".*(?i)(bot|crawler|spider|slurp|googlebot|bingbot).*"));
        }
        clientInfo.put("clientEnv", clientEnv);
        
        return clientInfo;
    }
}
