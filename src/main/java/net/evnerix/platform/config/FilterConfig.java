package net.evnerix.platform.config;

import net.evnerix.platform.framework.certification.JwtTokenService;
import net.evnerix.platform.framework.filter.CsrfFilter;
import net.evnerix.platform.framework.filter.JwtAuthenticationFilter;
import net.evnerix.platform.framework.filter.RateLimitFilter;
import net.evnerix.platform.framework.filter.SecurityHeadersFilter;
import net.evnerix.platform.framework.filter.XssFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.web.filter.FormContentFilter;

/**
 * 安全过滤器配置
 * <p>
 * 通过 FilterRegistrationBean 注册安全相关过滤器，执行顺序：
 * <ol>
 *   <li>CsrfFilter (Order=0) — CSRF 防护，使用跨域配置中的 allowed-origins 校验来源</li>
 *   <li>SecurityHeadersFilter (Order=1) — 安全响应头注入</li>
 *   <li>JwtAuthenticationFilter (Order=2) — JWT 自动认证，仅当 auth.m2m.enabled=true 时生效</li>
 *   <li>XssFilter (Order=3) — XSS 输入清洗</li>
 *   <li>RateLimitFilter (Order=4) — 请求限流防护，登录/短信接口独立限流</li>
 *   <li>FormContentFilter (Order=5) — 解析 PUT/PATCH/DELETE 请求的表单内容</li>
 * </ol>
 *
 */
@Configuration
public class FilterConfig {

    /**
     * Source of the CSRF, CORS, security-header, XSS and rate-limit settings, read each time a
     * bean method below runs.
     */
    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * The qualifier selects the template built in SystemBeanConfig.cacheRedisTemplate, which works
     * on the cache-redis settings rather than the session-redis ones; it is handed to
     * RateLimitFilter.
     */
    @Autowired
    @Qualifier("cacheRedisTemplate")
    private StringRedisTemplate cacheRedisTemplate;

    /**
     * 注册 CSRF 防护过滤器
     * <p>
     * Order 设为 0。
     *
     * @return FilterRegistrationBean<CsrfFilter>
     */
    @Bean
    @ConditionalOnProperty(name = "framework.csrf.enabled", havingValue = "true", matchIfMissing = true)
    public FilterRegistrationBean<CsrfFilter> csrfFilter() {
        ApplicationProperties.CsrfConfig csrfConfig = applicationProperties.getCsrf();
        ApplicationProperties.CorsConfig corsConfig = applicationProperties.getCors();

        FilterRegistrationBean<CsrfFilter> bean = new FilterRegistrationBean<>();
        // The allowed origins come from the CORS config, not the CSRF config, so changing cors
        // allowed-origins changes both this filter and the CORS mapping in
        // PlatformWebMvcConfigurer; only the exclude paths are CSRF-specific.
        bean.setFilter(new CsrfFilter(
                corsConfig.getAllowedOrigins(),
                csrfConfig.getExcludePaths()
        ));
        bean.addUrlPatterns("/*");
        // Lower order runs earlier, so 0 makes the origin check the first of these filters a
        // request meets, ahead of authentication and rate limiting.
        bean.setOrder(0);
        // Every filter here is marked async-capable; the servlet container refuses to start async
        // processing when any filter in the chain is not, so a filter added to this chain needs
        // the same flag.
        bean.setAsyncSupported(true);
        return bean;
    }

    /**
     * 注册安全响应头过滤器
     * <p>
     * Order 设为 1，在 CSRF 之后执行，为所有响应注入安全头。
     *
     * @return FilterRegistrationBean<SecurityHeadersFilter>
     */
    @Bean
    public FilterRegistrationBean<SecurityHeadersFilter> securityHeadersFilter() {
        FilterRegistrationBean<SecurityHeadersFilter> bean = new FilterRegistrationBean<>();
        // Registered without a condition, so the configured security headers apply on every path
        // whenever the application runs.
        bean.setFilter(new SecurityHeadersFilter(
                applicationProperties.getSecurityHeaders()
        ));
        bean.addUrlPatterns("/*");
        bean.setOrder(1);
        bean.setAsyncSupported(true);
        return bean;
    }

    /**
     * 注册 JWT 自动认证过滤器
     * <p>
     * Order 设为 2，在 SecurityHeadersFilter 之后、XSS 之前执行。
     * 仅当 auth.m2m.enabled=true 时生效。
     *
     * @param jwtTokenService JWT Token 服务
     * @param authProperties  认证配置信息
     * @return FilterRegistrationBean<JwtAuthenticationFilter>
     */
    @Bean
    @ConditionalOnProperty(name = "auth.m2m.enabled", havingValue = "true")
    public FilterRegistrationBean<JwtAuthenticationFilter> jwtAuthenticationFilter(
            JwtTokenService jwtTokenService, AuthProperties authProperties) {
        // The condition has no matchIfMissing, so this bean exists only when auth.m2m.enabled is
        // exactly true; otherwise nothing sits at order 2 and XSS follows the security headers
        // directly.
        FilterRegistrationBean<JwtAuthenticationFilter> bean = new FilterRegistrationBean<>();
        bean.setFilter(new JwtAuthenticationFilter(jwtTokenService,
                authProperties.getM2m().getResourcePathPrefix()));
        bean.addUrlPatterns("/*");
        bean.setOrder(2);
        bean.setAsyncSupported(true);
        return bean;
    }

    /**
     * 注册 XSS 过滤器
     * <p>
     * Order 设为 3，在 JWT 认证之后、RateLimit 之前执行。
     *
     * @return FilterRegistrationBean<XssFilter>
     */
    @Bean
    @ConditionalOnProperty(name = "framework.xss.enabled", havingValue = "true", matchIfMissing = true)
    public FilterRegistrationBean<XssFilter> xssFilter() {
        ApplicationProperties.XssConfig xssConfig = applicationProperties.getXss();

        FilterRegistrationBean<XssFilter> bean = new FilterRegistrationBean<>();
        // Only the XSS exclude-path list is passed; those paths are given to the filter as
        // exclusions.
        bean.setFilter(new XssFilter(xssConfig.getExcludePaths()));
        bean.addUrlPatterns("/*");
        bean.setOrder(3);
        bean.setAsyncSupported(true);
        return bean;
    }

    /**
     * 注册请求限流过滤器
     * <p>
     * Order 设为 4，在 XSS 之后执行。
     *
     * @return FilterRegistrationBean<RateLimitFilter>
     */
    @Bean
    @ConditionalOnProperty(name = "framework.rate-limit.enabled", havingValue = "true", matchIfMissing = true)
    public FilterRegistrationBean<RateLimitFilter> rateLimitFilter() {
        ApplicationProperties.RateLimitConfig rlConfig = applicationProperties.getRateLimit();

        FilterRegistrationBean<RateLimitFilter> bean = new FilterRegistrationBean<>();
        // Default, login and SMS limits are passed separately, matching the independent limits for
        // login and SMS endpoints, and the forwarded-headers flag comes from the same rate-limit
        // config.
        bean.setFilter(new RateLimitFilter(
                rlConfig.getDefaultLimit(),
                rlConfig.getLoginLimit(),
                rlConfig.getSmsLimit(),
                cacheRedisTemplate,
                rlConfig.isTrustForwardedHeaders()
        ));
        bean.addUrlPatterns("/*");
        bean.setOrder(4);
        bean.setAsyncSupported(true);
        return bean;
    }

    /**
     * Spring's FormContentFilter parses form-encoded bodies of PUT, PATCH and DELETE requests into
     * request parameters; at order 5 it runs after every other filter here.
     */
    @Bean("httpPutFormContentFilter")
    public FilterRegistrationBean<FormContentFilter> httpPutFormContentFilter() {
        FilterRegistrationBean<FormContentFilter> bean = new FilterRegistrationBean<>();
        bean.setFilter(new FormContentFilter());
        bean.setAsyncSupported(true);
        bean.addUrlPatterns("/*");
        bean.setOrder(5);
        return bean;
    }
}
