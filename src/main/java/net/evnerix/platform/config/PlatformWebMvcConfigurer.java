/*
 * Customizes Spring MVC in three ways: a CORS mapping for all paths built from
 * ApplicationProperties, a fastjson converter placed first in the message-converter list, and a
 * RequestMappingHandlerAdapter whose return-value handler list starts with
 * WrapUpResponseBodyReturnValueHandler. A single lazily created fastjson converter is shared by
 * the converter list and that handler, so request bodies and wrapped responses use the same JSON
 * settings. As a WebMvcRegistrations it supplies the adapter instance that Spring Boot's MVC setup
 * uses.
 */
package net.evnerix.platform.config;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.support.config.FastJsonConfig;
import com.alibaba.fastjson2.support.spring6.http.converter.FastJsonHttpMessageConverter;

import java.util.ArrayList;
import java.util.List;

import net.evnerix.platform.framework.controller.WrapUpResponseBodyReturnValueHandler;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * 对 Webmvc 进行系统定制的类，定制内容包括：
 * 1.使用 fastjson 代替默认的json工具，
 * 2.使用自定义的 WrapUpResponseBodyReturnValueHandler 封装返回结果，
 * 3.跨域配置，从 ApplicationProperties 中读取
 *
 */
@Component
public class PlatformWebMvcConfigurer implements WebMvcConfigurer, WebMvcRegistrations {

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * 跨域配置：从配置文件读取 allowed-origins / allowed-methods / allowed-headers 等
     * 与 CsrfFilter 使用同一份 allowed-origins 列表，配置一处全局生效
     */
    @Override
    public void addCorsMappings(@NotNull CorsRegistry registry) {
        ApplicationProperties.CorsConfig cors = applicationProperties.getCors();
        // When CORS is disabled no mapping is registered at all, so this configuration adds no
        // CORS headers to cross-origin requests.
        if (!cors.isEnabled()) {
            return;
        }

        String[] origins = cors.getAllowedOrigins().toArray(String[]::new);
        // Methods arrive as one comma-separated string, for example "GET,POST" becomes ["GET",
        // "POST"]. Origins are passed as patterns, which permits wildcard entries even when
        // credentials are allowed.
        String[] methods = cors.getAllowedMethods().split(",");

        registry.addMapping("/**")
                .allowedOriginPatterns(origins)
                .allowedMethods(methods)
                .allowedHeaders(cors.getAllowedHeaders())
                .allowCredentials(cors.isAllowCredentials())
                .maxAge(cors.getMaxAge());
    }

    /*
     * 将 fastjson 转换器放在消息转换器列表的首位
     */
    @Override
    public void extendMessageConverters(@NotNull List<HttpMessageConverter<?>> converters) {
        // Index 0 puts fastjson ahead of every converter already in the list, so it is tried first
        // for application/json bodies.
        converters.add(0, getJsonHttpMessageConverter());
    }

    /**
     * 返回自定义的 RequestMappingHandlerAdapter 子类。
     * RequestMappingHandlerAdapter#afterPropertiesSet() 会生成默认的 returnValueHandlers，
     * 所以重写 afterPropertiesSet()，在其之后将 WrapUpResponseBodyReturnValueHandler 插入到列表首位。
     */
    @Override
    public RequestMappingHandlerAdapter getRequestMappingHandlerAdapter() {
        return new RequestMappingHandlerAdapter() {
            @Override
            public void afterPropertiesSet() {
                // super.afterPropertiesSet() must run first because it creates the default
                // return-value handlers, which are then copied after the wrap-up handler.
                super.afterPropertiesSet();
                PlatformWebMvcConfigurer.this.prependWrapUpResponseBodyReturnValueHandler(this);
            }
        };
    }

    private void prependWrapUpResponseBodyReturnValueHandler(RequestMappingHandlerAdapter requestMappingHandlerAdapter) {
        List<HandlerMethodReturnValueHandler> defaultHandlers = requestMappingHandlerAdapter.getReturnValueHandlers();
        // The new list holds the wrap-up handler followed by all defaults in their original order.
        // Spring uses the first handler that supports a return type, so the wrap-up handler takes
        // precedence. A null list yields just the wrap-up handler.
        List<HandlerMethodReturnValueHandler> sortedHandlers = new ArrayList<>(defaultHandlers == null
            ? 1 : defaultHandlers.size() + 1);
        sortedHandlers.add(new WrapUpResponseBodyReturnValueHandler(getJsonHttpMessageConverter()));
        if (defaultHandlers != null) {
            sortedHandlers.addAll(defaultHandlers);
        }
        requestMappingHandlerAdapter.setReturnValueHandlers(sortedHandlers);
    }

    private FastJsonHttpMessageConverter jsonHttpMessageConverter;

    /**
     * Created on first call and reused afterwards, so extendMessageConverters and the wrap-up
     * handler receive the same instance.
     */
    private FastJsonHttpMessageConverter getJsonHttpMessageConverter() {
        if (jsonHttpMessageConverter == null) {
            jsonHttpMessageConverter = createFastJsonHttpMessageConverter();
        }
        return jsonHttpMessageConverter;
    }

    /**
     * Only application/json is advertised. Reading accepts unquoted field names such as
     * {name:"a"}. Writing emits enums by name and skips getters without a backing field, and dates
     * use the yyyy-MM-dd HH:mm:ss pattern.
     */
    static FastJsonHttpMessageConverter createFastJsonHttpMessageConverter() {
        FastJsonHttpMessageConverter converter = new FastJsonHttpMessageConverter();
        List<org.springframework.http.MediaType> suportedMediaTypes = new ArrayList<>();
        suportedMediaTypes.add(org.springframework.http.MediaType.APPLICATION_JSON);
        converter.setSupportedMediaTypes(suportedMediaTypes);
        FastJsonConfig config = new FastJsonConfig();
        config.setReaderFeatures(JSONReader.Feature.AllowUnQuotedFieldNames);
        config.setWriterFeatures(JSONWriter.Feature.WriteEnumsUsingName,
            JSONWriter.Feature.IgnoreNonFieldGetter);
        config.setDateFormat("yyyy-MM-dd HH:mm:ss");
        converter.setFastJsonConfig(config);
        return converter;
    }
}
