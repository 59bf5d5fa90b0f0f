/*
 * Provides two static helpers for MVC setup. The first delegates JSON converter creation to
 * PlatformWebMvcConfigurer. The second must be called before the context refreshes, because it
 * registers the listener that reorders the adapter's return-value handlers on
 * ContextRefreshedEvent.
 */
package net.evnerix.platform.config;

import com.alibaba.fastjson2.support.spring6.http.converter.FastJsonHttpMessageConverter;

import java.util.ArrayList;
import java.util.List;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.controller.WrapUpResponseBodyReturnValueHandler;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * Spring MVC 的系统定制：@EnableWebMvc 下 Spring Boot 的 WebMvcRegistrations 不起作用，
 * 所以在容器刷新后把 WrapUpResponseBodyReturnValueHandler 插入到 RequestMappingHandlerAdapter 的首位；
 * 同时让 I18nSupport 使用容器的 MessageSource
 */
public abstract class MvcConfigUtil {

    public static FastJsonHttpMessageConverter fastJsonHttpMessageConverter() {
        return PlatformWebMvcConfigurer.createFastJsonHttpMessageConverter();
    }

    /**
     * The context must be a ConfigurableApplicationContext, or the cast below throws
     * ClassCastException.
     */
    public static void setApplicationContext(ApplicationContext applicationContext,
                                             FastJsonHttpMessageConverter jsonHttpMessageConverter) {
        // The message source is set right away, not on refresh, so messages can be resolved before
        // the handlers are reordered.
        I18nSupport.setMessageSource(applicationContext);
        ((ConfigurableApplicationContext) applicationContext).addApplicationListener(event -> {
            // Refresh events from a child context are also delivered to its parent's listeners;
            // the identity check limits the work to this context's own refresh.
            if (event instanceof ContextRefreshedEvent refreshed && refreshed.getApplicationContext() == applicationContext) {
                RequestMappingHandlerAdapter adapter = applicationContext.getBean(RequestMappingHandlerAdapter.class);
                List<HandlerMethodReturnValueHandler> handlers = new ArrayList<>();
                handlers.add(new WrapUpResponseBodyReturnValueHandler(jsonHttpMessageConverter));
                // Any wrap-up handler already in the list is filtered out, so a second refresh
                // does not add a duplicate. The new one is first, so it is consulted before all
                // default handlers.
                if (adapter.getReturnValueHandlers() != null) {
                    adapter.getReturnValueHandlers().stream()
                        .filter(h -> !(h instanceof WrapUpResponseBodyReturnValueHandler)).forEach(handlers::add);
                }
                adapter.setReturnValueHandlers(handlers);
            }
        });
    }
}
