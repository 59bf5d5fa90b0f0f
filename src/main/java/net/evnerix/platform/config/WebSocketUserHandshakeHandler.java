/*
 * Maps a WebSocket handshake to a Principal named by the logged-in user's user code.
 * resolveUserCode first reads userInfo from the servlet HTTP session. Failing that, it takes a
 * session ID from headers or the query string and loads that session through SessionDataManager,
 * reading userInfo or the principal-name index attribute. determineUser then falls back to the
 * request's own principal, and if still nothing is found it logs which sources were present and
 * defers to the default handler. A UserResolution object carries the result and these diagnostic
 * flags through the private steps.
 */
package net.evnerix.platform.config;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Map;

import net.evnerix.platform.framework.session.SessionDataManager;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

@Component
public class WebSocketUserHandshakeHandler extends DefaultHandshakeHandler {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketUserHandshakeHandler.class);

    @Autowired
    private SessionDataManager sessionDataManager;

    @Override
    protected Principal determineUser(
            ServerHttpRequest request,
            WebSocketHandler wsHandler,
            Map<String, Object> attributes) {

        // Session-based lookups come first; the request principal is consulted only when they
        // yield no non-blank user code.
        UserResolution resolution = resolveUserCode(request);
        String userCode = resolution.userCode;
        if (StringUtils.isBlank(userCode)) {
            Principal principal = request.getPrincipal();
            userCode = principal != null ? principal.getName() : null;
            if (StringUtils.isNotBlank(userCode)) {
                resolution.source = "requestPrincipal";
            }
        }
        if (StringUtils.isBlank(userCode)) {
            logger.error("IM WebSocket 握手未解析到用户: path={}, hasHttpSession={}, hasSessionUser={}, hasSessionHeader={}, hasAccessTokenHeader={}, hasAccessTokenQuery={}, sessionFound={}, sessionLookupError={}",
                    safePath(request),
                    resolution.hasHttpSession,
                    resolution.hasSessionUser,
                    resolution.hasSessionHeader,
                    resolution.hasAccessTokenHeader,
                    resolution.hasAccessTokenQuery,
                    resolution.sessionFound,
                    resolution.sessionLookupError);
            // Every diagnostic flag is logged so a failed handshake shows which inputs were
            // missing, then DefaultHandshakeHandler's own resolution decides.
            return super.determineUser(request, wsHandler, attributes);
        }
        // userCode is reassigned above, so an effectively final copy is captured by the lambda
        // implementing Principal.getName.
        String principalName = userCode;
        return () -> principalName;
    }

    private UserResolution resolveUserCode(ServerHttpRequest request) {
        UserResolution resolution = new UserResolution();
        // Only servlet requests expose an HttpSession; getSession(false) avoids creating an empty
        // one during the handshake.
        if (request instanceof ServletServerHttpRequest servletRequest) {
            HttpServletRequest httpRequest = servletRequest.getServletRequest();
            HttpSession session = httpRequest.getSession(false);
            resolution.hasHttpSession = session != null;
            if (session != null) {
                Object user = session.getAttribute("userInfo");
                // A usable session user returns early, skipping the header and query lookup
                // entirely.
                if (user instanceof UserInfo sessionUser && StringUtils.isNotBlank(sessionUser.getUserCode())) {
                    resolution.hasSessionUser = true;
                    resolution.userCode = sessionUser.getUserCode();
                    resolution.source = "httpSession.userInfo";
                    return resolution;
                }
            }
        }

        // Reached when there is no servlet session or it lacks a userInfo with a user code.
        resolveUserCodeBySessionId(resolveSessionId(request, resolution), resolution);
        return resolution;
    }

    // 依次从 x-auth-token 头、accessToken 头、accessToken 查询参数中取会话 ID
    private String resolveSessionId(ServerHttpRequest request, UserResolution resolution) {
        String sessionId = request.getHeaders().getFirst("x-auth-token");
        // Each has* flag is set only for the source actually tried, so a later flag stays false
        // once an earlier source supplies the ID.
        resolution.hasSessionHeader = StringUtils.isNotBlank(sessionId);
        if (StringUtils.isBlank(sessionId)) {
            sessionId = request.getHeaders().getFirst("accessToken");
            resolution.hasAccessTokenHeader = StringUtils.isNotBlank(sessionId);
        }
        if (StringUtils.isBlank(sessionId)) {
            String query = request.getURI().getRawQuery();
            if (StringUtils.isNotBlank(query)) {
                for (String item : query.split("&")) {
                    // The limit of 2 keeps any '=' inside the value, and the first matching
                    // parameter wins; for "a=1&accessToken=abc%3D" the ID becomes "abc=". The name
                    // is compared undecoded.
                    String[] parts = item.split("=", 2);
                    if (parts.length == 2 && "accessToken".equals(parts[0])) {
                        resolution.hasAccessTokenQuery = true;
                        sessionId = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                        break;
                    }
                }
            }
        }
        return sessionId;
    }

    private void resolveUserCodeBySessionId(String sessionId, UserResolution resolution) {
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        Session session;
        try {
            // A runtime lookup failure is recorded by its simple class name and leaves the user
            // unresolved instead of failing the handshake.
            session = sessionDataManager.getSessionById(sessionId);
        } catch (RuntimeException e) {
            resolution.sessionLookupError = e.getClass().getSimpleName();
            return;
        }
        if (session == null) {
            return;
        }
        resolution.sessionFound = true;
        Object user = session.getAttribute("userInfo");
        // userInfo takes priority over the principal-name index attribute.
        if (user instanceof UserInfo userInfo && StringUtils.isNotBlank(userInfo.getUserCode())) {
            resolution.hasSessionUser = true;
            resolution.userCode = userInfo.getUserCode();
            resolution.source = "sessionRepository.userInfo";
            return;
        }
        Object principalName = session.getAttribute(FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME);
        // Only a non-blank String is accepted; hasSessionUser stays false on this path.
        if (principalName instanceof String userCode && StringUtils.isNotBlank(userCode)) {
            resolution.userCode = userCode;
            resolution.source = "sessionRepository.principalName";
        }
    }

    private String safePath(ServerHttpRequest request) {
        // Returns the path without the query string, so accessToken query values do not reach the
        // error log.
        return request.getURI().getPath();
    }

    /**
     * A mutable per-handshake holder. The string fields default to "none" so the log prints a
     * readable value when no lookup error occurred.
     */
    private static class UserResolution {
        private String userCode;
        private String source = "none";
        private boolean hasHttpSession;
        private boolean hasSessionUser;
        private boolean hasSessionHeader;
        private boolean hasAccessTokenHeader;
        private boolean hasAccessTokenQuery;
        private boolean sessionFound;
        private String sessionLookupError = "none";
    }
}
