/*
 * Enables Spring MVC and, when Spring supplies the application context, passes that context to
 * MvcConfigUtil together with a converter.
 */
package net.evnerix.platform.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
public class SpringMvcApplicationConfig implements ApplicationContextAware {


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Java evaluates the converter factory call before setApplicationContext runs, so both
        // arguments are ready when MvcConfigUtil receives them.
        MvcConfigUtil.setApplicationContext(applicationContext, MvcConfigUtil.fastJsonHttpMessageConverter());
    }

}
