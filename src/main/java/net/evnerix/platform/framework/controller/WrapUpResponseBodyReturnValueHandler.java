/*
 * Spring return-value handler that takes over methods annotated with WrapUpResponseBody, directly
 * or through their class, and writes the response itself instead of resolving a view. The
 * annotation's content type decides the form: a RenderedImage is written as PNG, RAW writes the
 * value as-is, and anything else is wrapped into ResponseData, with every non-image body written
 * as JSON through the injected FastJSON converter.
 */
package net.evnerix.platform.framework.controller;

import com.alibaba.fastjson2.support.spring6.http.converter.FastJsonHttpMessageConverter;

import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.ToResponseData;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 处理标注了 WrapUpResponseBody 的方法的返回值：json 形式时把返回值封装为 ResponseData，
 * RAW 形式时直接写出返回值，IMAGE 形式时以 png 图片写出
 */
public class WrapUpResponseBodyReturnValueHandler implements HandlerMethodReturnValueHandler {

    private final FastJsonHttpMessageConverter jsonHttpMessageConverter;

    public WrapUpResponseBodyReturnValueHandler(FastJsonHttpMessageConverter jsonHttpMessageConverter) {
        this.jsonHttpMessageConverter = jsonHttpMessageConverter;
    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        return returnType.hasMethodAnnotation(WrapUpResponseBody.class)
            || returnType.getContainingClass().isAnnotationPresent(WrapUpResponseBody.class);
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType,
                                  ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws IOException {
        // Marked handled first so Spring renders no view, even when nothing is written below.
        mavContainer.setRequestHandled(true);
        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
        // A committed response can no longer take headers or a body, so the value is dropped.
        if (response == null || response.isCommitted()) {
            return;
        }
        WrapUpResponseBody wrapUp = returnType.getMethodAnnotation(WrapUpResponseBody.class);
        if (wrapUp == null) {
            wrapUp = returnType.getContainingClass().getAnnotation(WrapUpResponseBody.class);
        }
        WrapUpContentType contentType = wrapUp.contentType();
        // An IMAGE method that returns something other than a RenderedImage, such as null or a
        // string, falls through and is wrapped as JSON like the default form.
        if (contentType == WrapUpContentType.IMAGE && returnValue instanceof RenderedImage image) {
            response.setContentType(MediaType.IMAGE_PNG_VALUE);
            ImageIO.write(image, "png", response.getOutputStream());
            return;
        }
        Object body = returnValue;
        if (contentType != WrapUpContentType.RAW) {
            // ToResponseData values build their own envelope and an existing ResponseData passes
            // unchanged; anything else, null included, goes through makeResponseData.
            if (returnValue instanceof ToResponseData toResponseData) {
                body = toResponseData.toResponseData();
            } else if (!(returnValue instanceof ResponseData)) {
                body = ResponseData.makeResponseData(returnValue);
            }
        }
        jsonHttpMessageConverter.write(body, MediaType.APPLICATION_JSON, new ServletServerHttpResponse(response));
    }
}
