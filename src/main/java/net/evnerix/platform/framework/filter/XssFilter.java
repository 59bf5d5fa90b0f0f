/*
 * Filter that hands the chain a request wrapper whose parameter getters return HTML-escaped
 * values, unless the path below the context path matches an excluded Ant pattern. Only parameters
 * are escaped: headers and the body stream pass through the wrapper unchanged.
 */
package net.evnerix.platform.framework.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.HtmlUtils;

/**
 * XSS 过滤器：把请求参数中的 HTML 特殊字符转义；excludePaths 中的路径（Ant 风格）不处理
 */
public class XssFilter extends OncePerRequestFilter {

    private final List<String> excludePaths;
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    public XssFilter(List<String> excludePaths) {
        this.excludePaths = excludePaths;
    }

    @Override
    protected void doFilterInternal(@NotNull HttpServletRequest request,
                                    @NotNull HttpServletResponse response,
                                    @NotNull FilterChain filterChain) throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // A null list means nothing is excluded.
        if (excludePaths != null && excludePaths.stream().anyMatch(p -> pathMatcher.match(p, path))) {
            filterChain.doFilter(request, response);
        } else {
            filterChain.doFilter(new XssRequestWrapper(request), response);
        }
    }

    private static String clean(String value) {
        // Escapes HTML special characters, so <b> becomes &lt;b&gt;; null stays null.
        return value == null ? null : HtmlUtils.htmlEscape(value, "UTF-8");
    }

    /**
     * Returns a new array, leaving the wrapped request's values untouched, and keeps null elements
     * as null.
     */
    private static String[] clean(String[] values) {
        if (values == null) {
            return null;
        }
        String[] cleaned = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            cleaned[i] = clean(values[i]);
        }
        return cleaned;
    }

    /**
     * Escaping happens on each read, so a value read twice is escaped identically, not twice over.
     */
    private static class XssRequestWrapper extends HttpServletRequestWrapper {

        XssRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getParameter(String name) {
            return clean(super.getParameter(name));
        }

        @Override
        public String[] getParameterValues(String name) {
            return clean(super.getParameterValues(name));
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            // A fresh map is built on each call, with escaped arrays in the wrapped map's
            // iteration order.
            Map<String, String[]> cleaned = new LinkedHashMap<>();
            super.getParameterMap().forEach((k, v) -> cleaned.put(k, clean(v)));
            return cleaned;
        }
    }
}
