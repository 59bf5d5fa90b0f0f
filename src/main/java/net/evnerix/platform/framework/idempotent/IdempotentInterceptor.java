/*
 * Rejects a repeated POST, PUT or DELETE to a controller method within a short window. preHandle
 * builds an identifier, the URI with its query string and a body digest, then asks
 * IdempotentHelper for a lock. If the lock is already held, it writes a JSON error and stops the
 * request. Every such method is covered unless marked @SkipIdempotent; @Idempotent only changes
 * the window and the message.
 */
package net.evnerix.platform.framework.idempotent;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 幂等性拦截器
 * 对POST/PUT/DELETE请求进行幂等控制
 *
 * @neurocoder-meta
 * summary: 幂等性拦截器
 * keywords: [idempotent, interceptor, api, idempotence]
 */
@Component
public class IdempotentInterceptor implements HandlerInterceptor {

    @Resource
    private IdempotentHelper idempotentHelper;

    /**
     * 需要进行幂等控制的HTTP方法
     */
    private static final Set<String> IDEMPOTENT_METHODS = Set.of("POST", "PUT", "DELETE");

    private static final String DEFAULT_MESSAGE = "请勿重复提交，请稍后再试";

    @Override
    public boolean preHandle(HttpServletRequest request, @NotNull HttpServletResponse response,
                             @NotNull Object handler) throws Exception {
        // 只处理POST、PUT、DELETE请求
        if (!IDEMPOTENT_METHODS.contains(request.getMethod())) {
            return true;
        }

        // 检查跳过注解
        if (handler instanceof HandlerMethod handlerMethod) {
            if (handlerMethod.hasMethodAnnotation(SkipIdempotent.class)) {
                return true;
            }

            // 获取Idempotent注解
            Idempotent idempotent = handlerMethod.getMethodAnnotation(Idempotent.class);
            // Methods without @Idempotent still get a five-second lock.
            int expireSeconds = idempotent != null ? idempotent.expireSeconds() : 5;

            // 构建重复提交key的各个部分
            String identifier = idempotentHelper.getRequestIdentifier(request);
            // The request URI has no query string, so the query string is appended to it here.
            String uri = request.getRequestURI();
            if (StringUtils.isNotBlank(request.getQueryString())) {
                uri = uri + "?" + request.getQueryString();
            }
            // A body that is neither cached nor multipart yields an empty string, so such requests
            // are told apart only by sender and URI.
            String bodyHash = idempotentHelper.hashBody(getRequestBody(request));

            // 尝试获取锁
            if (!idempotentHelper.tryLock(identifier, uri, bodyHash, expireSeconds)) {
                // 重复提交，返回错误信息
                String message = idempotent != null && StringUtils.isNotBlank(idempotent.message())
                        ? idempotent.message() : DEFAULT_MESSAGE;
                writeErrorResponse(response, message);
                // Returning false keeps Spring from invoking the controller, so the client
                // receives only the error written above.
                return false;
            }

            return true;
        }

        // Handlers that are not controller methods pass unchecked.
        return true;
    }

    /**
     * 获取请求体内容
     * 注意：需要配合CachedBodyRequestWrapper使用，或者只处理表单提交
     *
     * @param request HTTP请求
     * @return 请求体字符串
     */
    private String getRequestBody(HttpServletRequest request) throws IOException {
        if (request instanceof CachedBodyRequestWrapper wrapper) {
            byte[] body = wrapper.getCachedBody();
            if (body.length > 0) {
                return new String(body, StandardCharsets.UTF_8);
            }
            return "";
        }

        // 处理multipart/form-data
        if (isMultipart(request)) {
            return buildMultipartIdentifier(request);
        }

        return "";
    }

    /**
     * 构建multipart/form-data请求的标识
     *
     * @param request HTTP请求
     * @return multipart标识字符串
     */
    private String buildMultipartIdentifier(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        // 获取query参数
        String queryString = request.getQueryString();
        if (StringUtils.isNotBlank(queryString)) {
            sb.append("q=").append(queryString).append(";");
        }
        // 获取multipart中的所有字段
        try {
            // Any failure while reading parts throws away what was built and yields an empty
            // string, which the helper hashes to its blank marker.
            Collection<Part> parts = request.getParts();
            for (Part part : parts) {
                sb.append(part.getName()).append(":");
                // A part with a submitted file name counts as a file and is identified only by
                // name and size, so two files alike in both give the same digest.
                if (part.getSubmittedFileName() != null) {
                    // 文件字段，只记录文件名和大小
                    sb.append(part.getSubmittedFileName()).append(",").append(part.getSize());
                } else {
                    // 文本字段，读取内容
                    if (part.getSize() <= 1024) {
                        // Text fields up to 1024 bytes are read whole; longer ones add only their
                        // size, so long values of equal length are treated as equal.
                        byte[] bytes = part.getInputStream().readAllBytes();
                        sb.append(new String(bytes, StandardCharsets.UTF_8));
                    } else {
                        sb.append("size=").append(part.getSize());
                    }
                }
                sb.append(";");
            }
        } catch (Exception e) {
            // 解析失败，返回空
            return "";
        }
        return sb.toString();
    }

    /**
     * 判断是否为multipart请求
     *
     * @param request HTTP请求
     * @return 是否为multipart
     */
    private boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        // Lower-casing lets "Multipart/form-data" match, and any multipart subtype qualifies.
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    /**
     * 写入错误响应
     *
     * @param response HTTP响应
     * @param message  错误消息
     */
    private void writeErrorResponse(HttpServletResponse response, String message) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        // A duplicate is reported with HTTP 200 and code 801 in the JSON body, so clients must
        // read the code field rather than the status.
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().write("{\"code\":801,\"message\":\"" + message + "\"}");
    }
}
