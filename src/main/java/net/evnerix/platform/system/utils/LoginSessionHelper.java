/*
 * Finishes a successful login. It stores the user and a LoginInfo in the session through
 * SessionDataManager, then persists that LoginInfo through LoginInfoDao. A password login builds a
 * new record and saves it. An auto-login reuses the stored record and updates it.
 */
package net.evnerix.platform.system.utils;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.system.dao.LoginInfoDao;
import net.evnerix.platform.system.dto.LoginContext;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

/**
 * 登录成功后的公共处理：把用户和登录信息写入 session，并保存登录信息（自动登录凭证）
 */
public abstract class LoginSessionHelper {

    public static UserInfo completeLogin(HttpServletRequest request, UserInfo userInfo, LoginContext ctx,
                                         SessionDataManager sessionDataManager, LoginInfoDao loginInfoDao) {
        // createLoginInfo presets type "E" and level 1 and uses the session id as access token.
        // The next two lines replace type and level with the context's values, e.g. "D"/2 for a
        // bound login source or "P"/1 otherwise.
        LoginInfo loginInfo = LoginInfoUtil.createLoginInfo(request, userInfo, ctx.getLoginSource(),
            ctx.isAutoLogin(), ctx.getTopUnit(), ctx.getApplicationId());
        loginInfo.setLoginType(ctx.getMethodCode());
        loginInfo.setAuthLevel(ctx.getAuthLevel());
        // The session is populated with the final type and level before the record is written, so
        // both hold the same values.
        sessionDataManager.setSessionData(request, userInfo, loginInfo);
        loginInfoDao.saveLoginInfo(loginInfo);
        return userInfo;
    }

    /**
     * 自动登录：沿用已保存的登录信息，session 更换后凭证随之更新
     */
    public static UserInfo completeAutoLogin(HttpServletRequest request, UserInfo userInfo, LoginInfo loginInfo,
                                             SessionDataManager sessionDataManager, LoginInfoDao loginInfoDao) {
        // The caller has already set IP, type "A" and level 1 on the loaded record, so this writes
        // an update rather than inserting a new row.
        sessionDataManager.setSessionData(request, userInfo, loginInfo);
        loginInfoDao.updateLoginInfo(loginInfo);
        return userInfo;
    }
}
