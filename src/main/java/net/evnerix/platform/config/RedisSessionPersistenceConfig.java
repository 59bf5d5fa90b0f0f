/*
 * Stores HTTP sessions in Redis through Spring Session, with a 7200-second (two-hour) idle
 * timeout. The connection is built from the session-redis settings, and session attributes are
 * serialized with fastjson. A SmartHttpSessionResolver built from the session cookie settings is
 * also exposed as a bean.
 */
package net.evnerix.platform.config;

import com.alibaba.fastjson2.support.spring6.data.redis.GenericFastJsonRedisSerializer;
import com.centit.support.security.SecurityOptUtils;

import net.evnerix.platform.framework.session.SmartHttpSessionResolver;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisIndexedHttpSession;

/**
 * session 存储类型配置
 */
@Configuration
@EnableRedisIndexedHttpSession(maxInactiveIntervalInSeconds = 7200)
public class RedisSessionPersistenceConfig {

    @Autowired
    private ApplicationProperties applicationProperties;

    @Bean
    public SmartHttpSessionResolver smartHttpSessionStrategy(){
        ApplicationProperties.SessionConfig sessionConfig = applicationProperties.getSession();
        // Arguments follow the resolver's constructor order: the cookieFist flag, cookie path,
        // HttpOnly, Secure, then SameSite.
        return new SmartHttpSessionResolver(
                sessionConfig.isCookieFist(),
                sessionConfig.getCookiePath(),
                sessionConfig.isCookieHttpOnly(),
                sessionConfig.isCookieSecure(),
            sessionConfig.getCookieSameSite()
        );
    }

    /**
     * session 的数据库连接
     * @return  ConnectionFactory
     */
    @Bean
    public RedisConnectionFactory redisConnectionFactory() {
        // Host, port and database index come from session-redis, so sessions can share a Redis
        // server with the cache template in SystemBeanConfig while using a different database.
        RedisStandaloneConfiguration configuration =
            new RedisStandaloneConfiguration(applicationProperties.getSessionRedis().getHost(),
                applicationProperties.getSessionRedis().getPort());
        configuration.setDatabase(applicationProperties.getSessionRedis().getDatabase());
        // A blank password leaves the connection without authentication; a non-blank one is run
        // through SecurityOptUtils.decodeSecurityString before being set.
        if(StringUtils.isNotBlank(applicationProperties.getSessionRedis().getPassword())) {
            configuration.setPassword(RedisPassword.of(SecurityOptUtils.decodeSecurityString(
                applicationProperties.getSessionRedis().getPassword())));
        }
        return new LettuceConnectionFactory(configuration);
    }

    /**
     * 对 session 数据的Redis序列化工具，使用 fastjson 的 GenericFastJsonRedisSerializer
     * 代替默认的 JdkSerializationRedisSerializer
     * @return RedisSerializer<Object>
     */
    @Bean("springSessionDefaultRedisSerializer")
    public RedisSerializer<Object> redisSerializer() {
        return new GenericFastJsonRedisSerializer();
    }
}
