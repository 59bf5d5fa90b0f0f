/*
 * Sets up to four configured security response headers and then passes the request on. Each header
 * is written only when the config is enabled and its own value is non-null. Disabling the config
 * skips all four headers, but the chain still runs.
 */
package net.evnerix.platform.framework.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.evnerix.platform.config.ApplicationProperties;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * HTTP安全响应头过滤器
 * <p>
 * 在每次HTTP响应中添加安全相关的头信息，防止常见的Web攻击。
 * 配置通过{@link ApplicationProperties.SecurityHeadersConfig}控制。
 */
public class SecurityHeadersFilter extends OncePerRequestFilter {

    /**
     * The config is read on every request, and the filter keeps no other state.
     */
    private final ApplicationProperties.SecurityHeadersConfig config;

    public SecurityHeadersFilter(ApplicationProperties.SecurityHeadersConfig config) {
        this.config = config;
    }

    @Override
    protected void doFilterInternal(@NotNull HttpServletRequest request,
                                     @NotNull HttpServletResponse response,
                                     @NotNull FilterChain filterChain)
            throws ServletException, IOException {

        // Headers are set before doFilter so they are already on the response before downstream
        // code can commit it.
        if (config.isEnabled()) {
            if (config.getContentTypeOptions() != null) {
                response.setHeader("X-Content-Type-Options", config.getContentTypeOptions());
            }
            if (config.getFrameOptions() != null) {
                response.setHeader("X-Frame-Options", config.getFrameOptions());
            }
            if (config.getXssProtection() != null) {
                response.setHeader("X-XSS-Protection", config.getXssProtection());
            }
            if (config.getReferrerPolicy() != null) {
                response.setHeader("Referrer-Policy", config.getReferrerPolicy());
            }
        }

        filterChain.doFilter(request, response);
    }
}
