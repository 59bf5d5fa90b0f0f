/*
 * Filter that authenticates machine-to-machine clients by bearer token on paths under a fixed
 * prefix. A valid token's principal is stored on the request through
 * ApiClientAuthenticationContext before the chain continues, and a token that fails validation
 * ends the request with 401. Requests outside the prefix or without a Bearer header pass through
 * unchanged, so this filter never rejects them.
 */
package net.evnerix.platform.framework.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.evnerix.platform.framework.certification.ApiClientAuthenticationContext;
import net.evnerix.platform.framework.certification.JwtTokenService;
import net.evnerix.platform.framework.common.JsonResultUtils;
import net.evnerix.platform.system.dto.ApiClientPrincipal;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * JWT 自动认证过滤器
 * <p>
 * 访问 resourcePathPrefix 下的资源、带有 "Authorization: Bearer token" 请求头的请求，
 * 校验 M2M 客户端的 token，并把解析出的 ApiClientPrincipal 放入 ApiClientAuthenticationContext，
 * 此后该请求以这个 API 客户端的身份执行；token 无效时返回 401。
 */
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Matched case-insensitively; its length, trailing space included, is cut off before the
     * token.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    private final JwtTokenService jwtTokenService;
    private final String resourcePathPrefix;

    public JwtAuthenticationFilter(JwtTokenService jwtTokenService, String resourcePathPrefix) {
        this.jwtTokenService = jwtTokenService;
        this.resourcePathPrefix = resourcePathPrefix;
    }

    @Override
    protected void doFilterInternal(@NotNull HttpServletRequest request,
                                    @NotNull HttpServletResponse response,
                                    @NotNull FilterChain filterChain) throws ServletException, IOException {
        // The prefix is compared against the path with the context path removed, so /app/api/x
        // under /app checks /api/x.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        String authorization = request.getHeader("Authorization");
        if (!StringUtils.startsWith(path, resourcePathPrefix)
            || !StringUtils.startsWithIgnoreCase(authorization, BEARER_PREFIX)) {
            filterChain.doFilter(request, response);
            return;
        }
        ApiClientPrincipal principal;
        try {
            // Only IllegalArgumentException is turned into 401, with its message as the text;
            // other failures propagate.
            principal = jwtTokenService.validateToken(authorization.substring(BEARER_PREFIX.length()).trim());
        } catch (IllegalArgumentException e) {
            JsonResultUtils.writeHttpErrorMessage(401, e.getMessage(), response);
            return;
        }
        ApiClientAuthenticationContext.setPrincipal(request, principal);
        filterChain.doFilter(request, response);
    }
}
