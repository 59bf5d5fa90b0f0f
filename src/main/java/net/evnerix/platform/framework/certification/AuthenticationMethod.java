package net.evnerix.platform.framework.certification;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 认证方式扩展点
 *
 * @param <C> 认证入参类型
 */
public interface AuthenticationMethod<C> {

    /**
     * 认证方式编码
     */
    String methodCode();

    /**
     * 认证级别
     */
    int authLevel();

    /**
     * 执行认证
     *
     * @param credential 认证入参
     * @param request    HttpServletRequest —— 取 IP / UA / cookie 等
     * @return AuthenticatedPrincipal 持有 {@link net.evnerix.platform.system.po.UserInfo} + claims
     */
    AuthenticatedPrincipal authenticate(C credential, HttpServletRequest request);
}
