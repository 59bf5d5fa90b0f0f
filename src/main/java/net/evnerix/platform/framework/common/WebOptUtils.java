/*
 * Reads client details from a servlet request: the address behind proxies, the locale, the first
 * non-blank of several parameters, and a mobile-device guess from the User-Agent. It also copies
 * headers and cookies into plain string maps.
 */
package net.evnerix.platform.framework.common;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * 与 Web 请求相关的工具方法
 */
public abstract class WebOptUtils {

    /**
     * Matched as substrings of the lower-cased User-Agent, so "mobile" alone catches many phone
     * browsers.
     */
    private static final String[] MOBILE_AGENTS = {"android", "iphone", "ipad", "ipod", "mobile",
        "windows phone", "harmonyos"};

    /**
     * 客户端地址：有代理时取 X-Forwarded-For 中的第一个地址
     */
    public static String getRequestAddr(HttpServletRequest request) {
        // X-Forwarded-For is preferred, then X-Real-IP, then the socket address; for example "a,
        // b, c" yields "a" trimmed.
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return StringUtils.trim(forwarded.split(",")[0]);
        }
        String realIp = request.getHeader("X-Real-IP");
        return StringUtils.isNotBlank(realIp) ? realIp : request.getRemoteAddr();
    }

    public static Locale getCurrentLocale(HttpServletRequest request) {
        // A null request falls back to the thread's locale from LocaleContextHolder.
        return request == null ? LocaleContextHolder.getLocale() : request.getLocale();
    }

    public static String getCurrentLang(HttpServletRequest request) {
        // Locale.toString gives forms such as zh_CN or en.
        return getCurrentLocale(request).toString();
    }

    /**
     * 按顺序取第一个不为空的参数值
     */
    public static String getRequestFirstOneParameter(HttpServletRequest request, String... paramNames) {
        for (String name : paramNames) {
            // Blank values, including whitespace only, are skipped so the next name is tried; null
            // means no name had a value.
            String value = request.getParameter(name);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    public static boolean isMobileDevice(HttpServletRequest request) {
        // A missing User-Agent lowercases to null, and containsAny then returns false.
        String agent = StringUtils.lowerCase(request.getHeader("User-Agent"));
        return StringUtils.containsAny(agent, MOBILE_AGENTS);
    }

    public static Map<String, String> fetchRequestHeaders(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            // Only the first value of a repeated header is kept, since getHeader returns the first
            // one.
            headers.put(name, request.getHeader(name));
        }
        return headers;
    }

    public static Map<String, String> fetchRequestCookies(HttpServletRequest request) {
        Map<String, String> cookies = new HashMap<>();
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // If a cookie name is sent twice, the last value seen is kept.
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        return cookies;
    }
}
