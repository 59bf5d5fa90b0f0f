package net.evnerix.platform.system.utils;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 登录信息工具类
 */
public abstract class LoginInfoUtil {

    /**
     * 创建基础登录信息对象
     * 
     * @param request 请求对象
     * @param userInfo 用户信息
     * @param loginSource 登录源，为空时使用"web"
     * @param autoLogin 是否自动登录
     * @param topUnit 顶级单位
     * @param applicationId 应用ID
     * @return 初始化后的LoginInfo对象
     */
    public static LoginInfo createLoginInfo(HttpServletRequest request, UserInfo userInfo,
            String loginSource, boolean autoLogin, String topUnit, String applicationId) {

        // Both request and userInfo must be non-null; they are dereferenced without checks.
        // Login type starts as E with auth level 1; userLogin overwrites both.
        LoginInfo logInfo = new LoginInfo();
        logInfo.setUserCode(userInfo.getUserCode());
        // Null, empty or whitespace-only sources all fall back to "web".
        // A blank source falls back to "web", the same default userLogin applies.
        logInfo.setLoginSource(StringUtils.isBlank(loginSource) ? "web" : loginSource);
        //  验证方式  P 密码验证   A 自动登录 (Auto)
        logInfo.setLoginType("E");
        logInfo.setAuthLevel(1);
        // getSession() creates a session if none exists, so the access token is always a session
        // ID.
        // The servlet session id becomes the access token that userAutoLogin later matches.
        // getSession() creates a session if none exists.
        logInfo.setAccessToken(request.getSession().getId());
        logInfo.setTopUnit(topUnit);
        logInfo.setApplicationId(applicationId);
        logInfo.setLoginIp(WebOptUtils.getRequestAddr(request));
        logInfo.setAutoLogin(autoLogin);

        return logInfo;
    }
}
