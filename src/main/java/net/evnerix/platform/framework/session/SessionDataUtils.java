/*
 * Static helpers that read and write the logged-in user and login record on the HTTP session,
 * under the attributes "userInfo" and "loginInfo". An API client principal attached to the request
 * takes precedence over session data, so such requests get a user built from the principal and no
 * login record. The assert variants turn a missing user into an ObjectException instead of
 * returning null.
 */
package net.evnerix.platform.framework.session;

import com.centit.support.common.ObjectException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import net.evnerix.platform.framework.certification.ApiClientAuthenticationContext;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.system.dto.ApiClientPrincipal;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.BeanUtils;
import org.springframework.session.FindByIndexNameSessionRepository;

/**
 * Session 数据工具类
 *
 */
public abstract class SessionDataUtils {

    public static void setSessionUser(HttpServletRequest request, UserInfo userInfo) {
        // Stores a copy, not the passed object, so clearing the PIN and ID card number below
        // leaves the caller's object unchanged and keeps those two fields out of the session.
        UserInfo sessionUser = new UserInfo();
        BeanUtils.copyProperties(userInfo, sessionUser);
        sessionUser.setUserPin(null);
        sessionUser.setIdCardNo(null);
        request.getSession().setAttribute("userInfo", sessionUser);
        // The principal-name index attribute is what Spring Session's findByPrincipalName looks
        // up, letting the session manager find every session of this user code.
        request.getSession()
                .setAttribute(
                        FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME,
                        userInfo.getUserCode());
    }

    public static UserInfo getSessionUser(HttpServletRequest request) {
        if (null == request) {
            return null;
        }
        // API client requests are answered from the principal first; getSession() below would
        // otherwise create a session if none exists.
        ApiClientPrincipal apiClientPrincipal = ApiClientAuthenticationContext.getPrincipal(request);
        if (apiClientPrincipal != null) {
            return apiClientPrincipal.toUserInfo();
        }
        Object user = request.getSession().getAttribute("userInfo");
        if (user instanceof UserInfo) {
            return (UserInfo) user;
        }
        return null;
    }

    public static LoginInfo getSessionLoginInfo(HttpServletRequest request) {
        if (null == request) {
            return null;
        }
        if (ApiClientAuthenticationContext.getPrincipal(request) != null) {
            return null;
        }
        Object loginObj = request.getSession().getAttribute("loginInfo");
        if (loginObj instanceof LoginInfo) {
            return (LoginInfo) loginObj;
        }
        return null;
    }

    public static void clearSessionData(HttpServletRequest request) {
        if (null == request) {
            return;
        }
        // getSession(false) avoids creating a new session only to invalidate it; with no session
        // nothing happens.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    public static UserInfo assertGetSessionUser(HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        if (userInfo == null) {
            throw new ObjectException(302,
                    I18nSupport.getMessage("error.302.user_not_login"));
        }
        return userInfo;
    }

    public static String getSessionUserCode(HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.getSessionUser(request);
        if (userInfo == null) {
            return null;
        }
        return userInfo.getUserCode();
    }

    public static String assertGetSessionUserCode(HttpServletRequest request) {
        UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
        return userInfo.getUserCode();
    }

    public static void assertCurrentUser(String userCode, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The comparison is case-sensitive: "admin" and "Admin" are different users, and the call
        // throws code 611.
        if (!Strings.CS.equals(currentUser.getUserCode(), userCode)) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.403.can_only_operate_own_account"));
        }
    }
}
