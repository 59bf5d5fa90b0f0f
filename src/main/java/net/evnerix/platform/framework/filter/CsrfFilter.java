/*
 * Servlet filter that lets state-changing requests through only when their browser-sent source
 * matches this host or a configured origin pattern. The source is the Origin header, or the
 * Referer when Origin is blank or the literal "null", and it is reduced to scheme and authority
 * before matching. Safe methods, excluded paths and requests with no source header at all pass
 * untouched, while a rejected request gets a 403 error.
 */
package net.evnerix.platform.framework.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.evnerix.platform.framework.common.JsonResultUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PatternMatchUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * CSRF 防护过滤器
 * <p>
 * 对修改数据的请求（POST、PUT、PATCH、DELETE）校验 Origin（没有时用 Referer）：
 * 来源必须是本站，或在跨域配置的 allowed-origins 中（支持 * 通配）；没有来源头的请求（非浏览器调用）放行。
 * excludePaths 中的路径（Ant 风格）不校验。
 */
public class CsrfFilter extends OncePerRequestFilter {

    /**
     * Requests with these methods never reach the origin check.
     */
    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

    private final Collection<String> allowedOrigins;
    private final List<String> excludePaths;
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    public CsrfFilter(Collection<String> allowedOrigins, List<String> excludePaths) {
        this.allowedOrigins = allowedOrigins;
        this.excludePaths = excludePaths;
    }

    @Override
    protected void doFilterInternal(@NotNull HttpServletRequest request,
                                    @NotNull HttpServletResponse response,
                                    @NotNull FilterChain filterChain) throws ServletException, IOException {
        if (SAFE_METHODS.contains(request.getMethod()) || isExcluded(request)) {
            filterChain.doFilter(request, response);
            return;
        }
        String source = request.getHeader("Origin");
        if (StringUtils.isBlank(source) || "null".equals(source)) {
            // If Referer is blank too, the original value is kept, so a literal "null" Origin is
            // still checked rather than passed.
            source = StringUtils.defaultIfBlank(request.getHeader("Referer"), source);
        }
        if (StringUtils.isBlank(source) || isAllowedSource(source, request)) {
            filterChain.doFilter(request, response);
            return;
        }
        JsonResultUtils.writeHttpErrorMessage(403, "CSRF校验失败，请求来源不被允许：" + source, response);
    }

    private boolean isExcluded(HttpServletRequest request) {
        // Matching runs on the path below the context path: /app/api/x under context /app is
        // matched as /api/x.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return excludePaths != null && excludePaths.stream().anyMatch(p -> pathMatcher.match(p, path));
    }

    private boolean isAllowedSource(String source, HttpServletRequest request) {
        String origin;
        try {
            URI uri = URI.create(source.trim());
            origin = uri.getScheme() + "://" + uri.getAuthority();
            if (StringUtils.equalsIgnoreCase(uri.getAuthority(), request.getHeader("Host"))) {
                return true;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return allowedOrigins != null && allowedOrigins.stream()
            .anyMatch(allowed -> "*".equals(allowed) || PatternMatchUtils.simpleMatch(allowed, origin));
    }
}
