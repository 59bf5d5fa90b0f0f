/*
 * Implements the session manager over a Redis-indexed Spring Session repository, with per-user
 * concurrent login limits counted separately for web/PC and mobile clients. setSessionData first
 * counts the user's other sessions of the same client kind, then either rejects the login or
 * deletes the oldest ones, and only afterwards rotates the session ID and stores the user and
 * login record. Client kind comes from the login source string matched against configured or
 * default OS prefixes. Other sessions are found through the principal-name index written by
 * SessionDataUtils.setSessionUser and classified by their stored loginInfo.
 */
package net.evnerix.platform.framework.session.impl;

import com.centit.support.common.ObjectException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.session.Session;
import org.springframework.session.data.redis.RedisIndexedSessionRepository;
import org.springframework.stereotype.Service;

/**
 * Session 数据管理实现类
 * 支持并发登录控制（根据用户可以登录的 PC 客户端和移动端可以登录的最大数量控制）
 *
 */
@Service
public class SessionDataManagerImpl implements SessionDataManager {

    private static final Logger logger = LoggerFactory.getLogger(SessionDataManagerImpl.class);

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private RedisIndexedSessionRepository sessionRepository;

    @Override
    public Session getSessionById(String sessionId) {
        return sessionRepository.findById(sessionId);
    }

    @Override
    public void deleteSession(String sessionId) {
        sessionRepository.deleteById(sessionId);
    }

    @Override
    public void kickOtherSessionByName(String userCode, String exceptSessionId) {
        // Deletes every session indexed under the user code except exceptSessionId, regardless of
        // client kind.
        Map<String, ? extends Session> mapSession = sessionRepository.findByPrincipalName(userCode);
        if (mapSession != null) {
            for (Map.Entry<String, ? extends Session> ent : mapSession.entrySet()) {
                // 其他会话，无论是 PC客户端 还是 移动端，全部注销；
                if (!Strings.CS.equals(ent.getKey(), exceptSessionId)) {
                    sessionRepository.deleteById(ent.getKey());
                }
            }
        }
    }

    /**
     * 获取同端（PC或移动端）的其他会话列表
     *
     * @param userCode        用户编码
     * @param exceptSessionId 本次 session ID
     * @param isCurrentWeb    是否为 PC/Web 客户端
     * @param sessionConfig   并发登录配置（含 PC 系统前缀）
     * @return 同端的其他会话列表
     */
    private List<Session> getOtherSessions(String userCode, String exceptSessionId,
            boolean isCurrentWeb, ApplicationProperties.SessionConfig sessionConfig) {
        List<Session> result = new ArrayList<>();
        // Uses the same principal-name lookup as kickOtherSessionByName, then keeps only sessions
        // of the requested client kind.
        Map<String, ? extends Session> mapSession = sessionRepository.findByPrincipalName(userCode);
        if (mapSession != null) {
            for (Map.Entry<String, ? extends Session> ent : mapSession.entrySet()) {
                // 跳过本次 session
                if (!Strings.CS.equals(ent.getKey(), exceptSessionId)) {
                    // Sessions without a LoginInfo attribute are skipped and so never count toward
                    // either limit.
                    Object loginData = ent.getValue().getAttribute("loginInfo");
                    if (loginData instanceof LoginInfo) {
                        LoginInfo loginInfo = (LoginInfo) loginData;
                        boolean isWeb = isWebSource(loginInfo.getLoginSource(), sessionConfig);
                        if (isCurrentWeb == isWeb) {
                            result.add(ent.getValue());
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void setSessionData(HttpServletRequest request, UserInfo userInfo, LoginInfo loginInfo) {
        String userCode = userInfo.getUserCode();
        // Captured before changeSessionId so the concurrency check can exclude the current session
        // under the ID it had before rotation.
        String currentSessionId = request.getSession().getId();

        // 并发登录检查和处理
        checkConcurrentLogin(userCode, currentSessionId, loginInfo.getLoginSource());

        // 修改 Session ID，防止会话固定攻击
        request.changeSessionId();

        // 设置用户信息到 session
        SessionDataUtils.setSessionUser(request, userInfo);

        // 设置登录信息
        loginInfo.setAccessToken(request.getSession().getId());
        // The stored login record carries the rotated session ID as its access token, set just
        // above after changeSessionId; getOtherSessions reads this record in later logins to
        // classify this session.
        request.getSession().setAttribute("loginInfo", loginInfo);
    }

    /**
     * 检查并发登录（支持按 PC/移动 端分别控制）
     *
     * @param userCode          用户编码
     * @param currentSessionId  当前会话ID
     * @param currentLoginSource 当前登录的客户端类型：null/空=Web客户端，"android"/"ios"=移动端
     */
    private void checkConcurrentLogin(String userCode, String currentSessionId,
            String currentLoginSource) {
        ApplicationProperties.SessionConfig sessionConfig = applicationProperties.getSession();
        // Without session configuration no limit applies, and logins are never rejected and no
        // sessions are evicted.
        if (sessionConfig == null) {
            return;
        }

        // 判断当前客户端类型
        boolean isCurrentWeb = isWebSource(currentLoginSource, sessionConfig);

        // 获取同端的其他会话
        List<Session> sameSessions =
                getOtherSessions(userCode, currentSessionId, isCurrentWeb, sessionConfig);

        // With no other same-kind sessions no limit can be exceeded, so the limit lookup and loop
        // below are skipped.
        if (sameSessions.isEmpty()) {
            return;
        }

        // 获取同端的最大登录数
        int maxConcurrentLogin = isCurrentWeb
                ? sessionConfig.getWebMaxConcurrentLogin()
                : sessionConfig.getMobileMaxConcurrentLogin();

        // 如果超过限制，进行处理
        while (maxConcurrentLogin > 0 && sameSessions.size() >= maxConcurrentLogin) {
            // A maximum of zero or less disables the limit. Each pass either throws (reject-new)
            // or removes the oldest session from the list, so the loop ends once fewer than the
            // maximum remain. For example, a maximum of 2 with 3 other web sessions deletes two of
            // them, leaving one old session plus the new one.
            handleExceedLimit(userCode, sameSessions, isCurrentWeb, sessionConfig);
        }
    }

    /**
     * 处理超出同端并发登录限制的情况
     *
     * @param userCode       用户编码
     * @param sameSessions   当前同端的其他会话列表
     * @param isWeb          是否为 PC/Web 客户端
     * @param sessionConfig  并发登录配置
     */
    private void handleExceedLimit(String userCode, List<Session> sameSessions, boolean isWeb,
            ApplicationProperties.SessionConfig sessionConfig) {
        // Any strategy value other than "reject-new", including null, falls through to evicting
        // the oldest session.
        String strategy = sessionConfig.getExceedStrategy();

        if ("reject-new".equals(strategy)) {
            logger.warn("User {} exceeded max concurrent login limit for {}", userCode,
                    isWeb ? "web" : "mobile");
            String messageKey = isWeb
                    ? "error.702.web_concurrent_login_exceed_limit"
                    : "error.702.mobile_concurrent_login_exceed_limit";
            // Throwing here aborts setSessionData before the session ID is changed or any user
            // data is stored.
            throw new ObjectException(I18nSupport.getMessage(messageKey));
        }

        // 其他策略：踢掉同端最老的 session
        String oldestSessionId = findOldestSession(sameSessions);
        if (oldestSessionId != null) {
            logger.info("Kicking oldest {} session {} for user {}", isWeb ? "web" : "mobile",
                    oldestSessionId, userCode);
            deleteSession(oldestSessionId);
            // Removing the evicted entry shrinks the list, which is what lets the caller's while
            // loop terminate.
            sameSessions.removeIf(s -> oldestSessionId.equals(s.getId()));
        }
    }

    /**
     * 判断登录来源是否为 PC/Web 客户端
     *
     * @param loginSource      登录来源标识
     * @param sessionConfig    并发登录配置（含 PC 系统前缀）
     * @return true=PC/Web客户端，false=移动端
     */
    private boolean isWebSource(String loginSource,
            ApplicationProperties.SessionConfig sessionConfig) {
        if (StringUtils.isBlank(loginSource)) {
            return true; // 空来源默认为 Web
        }
        // Configured prefixes replace the defaults entirely and are compared as written against
        // the lowercased source.
        Set<String> pcOsPrefixes = sessionConfig.getPcOsPrefixes();
        if (pcOsPrefixes == null || pcOsPrefixes.isEmpty()) {
            // 未配置时，使用默认前缀列表
            pcOsPrefixes = Set.of("windows", "win", "macos", "mac", "linux", "ubuntu", "web");
        }
        String lower = loginSource.toLowerCase();
        // Prefix match on the lowercased source: "Windows 10" becomes "windows 10" and matches
        // "windows", so it counts as web; "android" matches no default prefix and counts as
        // mobile.
        return pcOsPrefixes.stream().anyMatch(lower::startsWith);
    }

    /**
     * 找到最早（创建时间最早）的会话ID
     *
     * @param sessions 会话列表
     * @return 最早会话的 sessionId，如果找不到则返回 null
     */
    private String findOldestSession(List<Session> sessions) {
        if (sessions == null || sessions.isEmpty()) {
            return null;
        }

        Session oldestSession = sessions.get(0);
        long oldestCreationTime = oldestSession.getCreationTime().toEpochMilli();

        for (Session session : sessions) {
            long creationTime = session.getCreationTime().toEpochMilli();
            // Strict less-than keeps the earliest-listed session when creation times tie.
            if (creationTime < oldestCreationTime) {
                oldestCreationTime = creationTime;
                oldestSession = session;
            }
        }

        return oldestSession.getId();
    }
}
