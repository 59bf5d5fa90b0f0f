package net.evnerix.platform.system.utils;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;

public abstract class LoginInfoUtil {
    public static LoginInfo createLoginInfo(HttpServletRequest request, UserInfo userInfo, String loginSource, boolean autoLogin,
                                            String topUnit, String applicationId) {
        // Login type starts as E with auth level 1; userLogin overwrites both.
        LoginInfo logInfo = new LoginInfo();
        logInfo.setUserCode(userInfo.getUserCode());
        // A blank source falls back to "web", the same default userLogin applies.
        logInfo.setLoginSource(StringUtils.isBlank(loginSource) ? "web" : loginSource);
        //  验证方式  P 密码验证   A 自动登录 (Auto)
        logInfo.setLoginType("E");
        logInfo.setAuthLevel(1);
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
