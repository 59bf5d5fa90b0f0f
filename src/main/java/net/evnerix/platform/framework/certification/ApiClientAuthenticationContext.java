/*
 * Keeps the API client principal on the current servlet request as an attribute, so code later in
 * the same request can read what authentication stored there; setPrincipal writes it and
 * getPrincipal reads it back.
 */
package net.evnerix.platform.framework.certification;

import jakarta.servlet.http.HttpServletRequest;

import net.evnerix.platform.system.dto.ApiClientPrincipal;

/**
 * 在请求生命周期内保存 API 客户端鉴权解析出的 {@link ApiClientPrincipal}，
 * 存放在请求属性中。
 */
public abstract class ApiClientAuthenticationContext {

    /**
     * Built from the fully qualified class name plus a suffix, which keeps it clear of other
     * request attributes.
     */
    private static final String ATTRIBUTE_NAME = ApiClientAuthenticationContext.class.getName() + ".principal";

    private ApiClientAuthenticationContext() {
        throw new IllegalStateException("工具类不能实例化");
    }

    public static void setPrincipal(HttpServletRequest request, ApiClientPrincipal principal) {
        if (request != null) {
            request.setAttribute(ATTRIBUTE_NAME, principal);
        }
    }

    public static ApiClientPrincipal getPrincipal(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        Object v = request.getAttribute(ATTRIBUTE_NAME);
        // Returns null when nothing was set or the attribute holds some other type.
        return v instanceof ApiClientPrincipal p ? p : null;
    }
}
