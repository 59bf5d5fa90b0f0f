/*
 * Limits how often each caller may hit each normalized path, using a Redis counter over a fixed
 * window, and answers callers over the limit with a 429 JSON body. Each request resolves an
 * identity (session user code, otherwise client address), normalizes the path, picks a limit by
 * path substring, and counts under the key rate_limit:<identity>:<path>. The counter is
 * incremented first and given its expiry only when it is created, so the window starts at the
 * first request and resets when the key expires. Requests within the limit continue down the
 * filter chain.
 */
package net.evnerix.platform.framework.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.session.SessionDataUtils;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * API限流过滤器
 * <p>
 * 基于用户+接口维度的请求频率限制，使用Redis原子计数器（INCR+EXPIRE）。
 * 登录类接口与短信类接口使用独立的阈值。
 * 匿名请求（未登录）按IP限流，已登录按用户限流。
 * 超过限制返回429状态码。
 */
public class RateLimitFilter extends OncePerRequestFilter {

    private static final String KEY_PREFIX = "rate_limit:";
    /**
     * The window is measured from the first request that creates the key, not from clock-aligned
     * minutes.
     */
    private static final int WINDOW_SECONDS = 60;

    private final int defaultLimit;    // 默认每分钟请求数
    private final int loginLimit;      // 登录/sys/third每分钟请求数
    private final int smsLimit;        // 短信发送每分钟请求数
    private final StringRedisTemplate redisTemplate;
    /**
     * When true the client address comes from WebOptUtils.getRequestAddr; otherwise it is the
     * connection's remote address.
     */
    private final boolean trustForwardedHeaders;

    /**
     * This constructor never trusts forwarded headers.
     */
    public RateLimitFilter(int defaultLimit, int loginLimit, int smsLimit,
                             StringRedisTemplate redisTemplate) {
        this(defaultLimit, loginLimit, smsLimit, redisTemplate, false);
    }

    public RateLimitFilter(int defaultLimit, int loginLimit, int smsLimit,
                             StringRedisTemplate redisTemplate, boolean trustForwardedHeaders) {
        this.defaultLimit = defaultLimit;
        this.loginLimit = loginLimit;
        this.smsLimit = smsLimit;
        this.redisTemplate = redisTemplate;
        this.trustForwardedHeaders = trustForwardedHeaders;
    }

    @Override
    protected void doFilterInternal(@NotNull HttpServletRequest request,
                                     @NotNull HttpServletResponse response,
                                     @NotNull FilterChain filterChain)
            throws ServletException, IOException {

        String identity = resolveIdentity(request);
        String path = normalizePath(request);
        int limit = resolveLimit(path);
        // Example: user code u1 requesting /api//orders/ gives the key
        // rate_limit:u:u1:/api/orders.
        String key = KEY_PREFIX + identity + ":" + path;

        // 使用Redis INCR原子递增计数器
        Long count = redisTemplate.opsForValue().increment(key);
        // Expiry is set only when the count is 1, so later requests do not extend the window.
        // Requests at 0s and 50s share one window that ends at 60s.
        if (count != null && count == 1L) {
            // 第一次请求时设置过期时间
            redisTemplate.expire(key, WINDOW_SECONDS, TimeUnit.SECONDS);
        }

        // A null count from Redis lets the request through. With a limit of 5, the sixth request
        // in a window gets 429. Rejected requests still increment the counter, and the method
        // returns without calling the chain.
        if (count != null && count > limit) {
            response.setStatus(429);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write("{\"code\":429,\"message\":\"请求过于频繁，请稍后再试\"}");
            return;
        }

        filterChain.doFilter(request, response);
    }

    /**
     * The u: and ip: prefixes keep user codes and addresses in separate key spaces.
     */
    private String resolveIdentity(HttpServletRequest request) {
        // Any exception while reading the session falls back to counting by address.
        try {
            String userCode = SessionDataUtils.getSessionUserCode(request);
            if (userCode != null && !userCode.isEmpty()) {
                return "u:" + userCode;
            }
        } catch (Exception e) {
            // 取不到会话时按匿名访问处理，改用IP限流
        }
        return "ip:" + (trustForwardedHeaders
                ? WebOptUtils.getRequestAddr(request)
                : request.getRemoteAddr());
    }

    /**
     * Decoded, container-normalized path (servlet path plus path info), with repeated and trailing
     * slashes removed, so variants of one endpoint share a counter.
     */
    private static String normalizePath(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
        // Example: //api///x// becomes /api/x/ here, and the loop below trims it to /api/x.
        path = path.replaceAll("/{2,}", "/");
        // The length check keeps a lone "/" intact.
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // The path is empty only when both servlet path and path info are null or empty.
        return path.isEmpty() ? "/" : path;
    }

    /**
     * Login patterns are checked before SMS ones, so a path matching both gets loginLimit. The
     * match is by substring anywhere in the path, so /x/sys/third/cb counts as a login path.
     */
    private int resolveLimit(String path) {
        if (path.contains("/sys/auth/login") || path.contains("/sys/auth/usbkey/")
                || path.contains("/sys/auth/oauth/token") || path.contains("/sys/third/")) {
            return loginLimit;
        }
        if (path.contains("/sms/") || path.contains("/smsCode") || path.contains("/sendSms")) {
            return smsLimit;
        }
        return defaultLimit;
    }
}
