/*
 * Declares session operations: find or delete a session by ID, remove a user's other sessions, and
 * store user and login data on a request's session.
 */
package net.evnerix.platform.framework.session;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.session.Session;

public interface SessionDataManager {

    void deleteSession(String sessionId);

    void kickOtherSessionByName(String sessionName, String exceptSessionId);

    Session getSessionById(String sessionId);

    void setSessionData(HttpServletRequest request, UserInfo userInfo, LoginInfo loginInfo);
}
