/*
 * Resolves the Spring Session id from both a cookie and a request header by combining the stock
 * cookie and header resolvers. Reads return the ids from both sources in one list, ordered by
 * cookieFirst. Writes and expiry go to both channels, so a client can use whichever one it
 * supports.
 */
package net.evnerix.platform.framework.session;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import net.evnerix.platform.framework.dictionary.ConstValueRepo;

import org.springframework.session.web.http.CookieHttpSessionIdResolver;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.session.web.http.HeaderHttpSessionIdResolver;
import org.springframework.session.web.http.HttpSessionIdResolver;

/**
 * session id 既可以通过 cookie 传递，也可以通过 x-auth-token 请求头传递（如移动端、跨域调用）；
 * cookieFirst 决定两者都有时先用哪一个。新建的 session 同时写 cookie 和 x-auth-token 响应头
 */
public class SmartHttpSessionResolver implements HttpSessionIdResolver {

    private final boolean cookieFirst;
    private final CookieHttpSessionIdResolver cookieResolver;
    private final HeaderHttpSessionIdResolver headerResolver;

    /**
     * Sets the cookie path and the HttpOnly, Secure and SameSite attributes on a dedicated
     * serializer; the header resolver uses the header name in ConstValueRepo.SESSION_ID_TOKEN.
     */
    public SmartHttpSessionResolver(boolean cookieFirst, String cookiePath, boolean cookieHttpOnly,
                                    boolean cookieSecure, String cookieSameSite) {
        this.cookieFirst = cookieFirst;
        DefaultCookieSerializer cookieSerializer = new DefaultCookieSerializer();
        cookieSerializer.setCookiePath(cookiePath);
        cookieSerializer.setUseHttpOnlyCookie(cookieHttpOnly);
        cookieSerializer.setUseSecureCookie(cookieSecure);
        cookieSerializer.setSameSite(cookieSameSite);
        this.cookieResolver = new CookieHttpSessionIdResolver();
        this.cookieResolver.setCookieSerializer(cookieSerializer);
        this.headerResolver = new HeaderHttpSessionIdResolver(ConstValueRepo.SESSION_ID_TOKEN);
    }

    @Override
    public List<String> resolveSessionIds(HttpServletRequest request) {
        List<String> sessionIds = new ArrayList<>();
        // Ids from both sources are kept, not just the first non-empty list; cookieFirst only sets
        // their order.
        if (cookieFirst) {
            sessionIds.addAll(cookieResolver.resolveSessionIds(request));
            sessionIds.addAll(headerResolver.resolveSessionIds(request));
        } else {
            sessionIds.addAll(headerResolver.resolveSessionIds(request));
            sessionIds.addAll(cookieResolver.resolveSessionIds(request));
        }
        return sessionIds;
    }

    @Override
    public void setSessionId(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        // Writing to both channels means a cookie-based browser and a header-based client each
        // receive the new id.
        cookieResolver.setSessionId(request, response, sessionId);
        headerResolver.setSessionId(request, response, sessionId);
    }

    @Override
    public void expireSession(HttpServletRequest request, HttpServletResponse response) {
        // Both channels are expired together, so neither one keeps the old id.
        cookieResolver.expireSession(request, response);
        headerResolver.expireSession(request, response);
    }
}
