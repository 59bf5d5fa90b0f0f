/*
 * Defines core infrastructure beans: the password encoder, in-memory AI chat memory, the email
 * sender, a Hikari connection pool with its transaction manager, the file store, exception
 * translation, i18n messages and a separate Redis template for cached data. Values come from
 * ApplicationProperties. Stored JDBC and cache-redis credentials pass through
 * SecurityOptUtils.decodeSecurityString. The cache Redis connection factory is built and
 * initialized by hand rather than as a bean, so this class keeps it in a field and destroys it at
 * shutdown.
 */
package net.evnerix.platform.config;

import com.centit.support.database.utils.DBType;
import com.centit.support.security.SecurityOptUtils;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.annotation.PreDestroy;
import javax.sql.DataSource;

import net.evnerix.platform.file.service.impl.SystemFileStore;
import net.evnerix.platform.framework.certification.DefaultPasswordEncoder;
import net.evnerix.platform.framework.certification.PasswordEncoder;
import net.evnerix.platform.framework.notification.EmailMessageSender;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.memory.InMemoryChatMemoryRepository;
import org.springframework.ai.chat.memory.MessageWindowChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Bean的配置定义
 */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
public class SystemBeanConfig {

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Set by cacheRedisTemplate and read at shutdown; it stays null if that bean was never
     * created, which the destroy hook checks.
     */
    private LettuceConnectionFactory cacheRedisConnectionFactory;


    /**
     * 密码暗文 编码器
     * @return PasswordEncoder
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // The configured encryption type is passed to DefaultPasswordEncoder.
        return new DefaultPasswordEncoder(this.applicationProperties.getApp().getPswEncryptType());
    }

    /**
     * AI 设计助手的会话记忆：按会话ID保留最近的消息
     */
    @Bean
    public ChatMemory chatMemory() {
        // Messages are held in an in-memory repository, so conversation history is lost when the
        // process restarts and is not shared between servers.
        return MessageWindowChatMemory.builder().chatMemoryRepository(new InMemoryChatMemoryRepository()).build();
    }

    /**
     * Registered under the name emailMessageSender, which ServiceBeanPostProcessor injects by
     * qualifier and registers under the key email.
     */
    @Bean("emailMessageSender")
    public EmailMessageSender emailMessageSender() {
        ApplicationProperties.EmailService emailService = applicationProperties.getEmailService();
        return new EmailMessageSender(
            emailService.getSmtpHost(),
            emailService.getSmtpPort(),
            emailService.getSmtpUser(),
            emailService.getSmtpPassword()
        );
    }

    /**
     * destroyMethod close shuts the pool down together with the context.
     */
    @Bean(destroyMethod = "close")
    public HikariDataSource dataSource() {
        ApplicationProperties.JdbcConfig c = this.applicationProperties.getJdbc();
        HikariDataSource ds = new HikariDataSource();
        ds.setDriverClassName(c.getDriver());
        ds.setJdbcUrl(c.getUrl());
        ds.setUsername(SecurityOptUtils.decodeSecurityString(c.getUsername()));
        ds.setPassword(SecurityOptUtils.decodeSecurityString(c.getPassword()));
        ds.setMaximumPoolSize(c.getMaximumPoolSize());
        ds.setMinimumIdle(c.getMinimumIdle());
        ds.setMaxLifetime(c.getMaxLifetime());
        ds.setIdleTimeout(c.getIdleTimeout());
        ds.setConnectionTimeout(c.getConnectionTimeout());
        ds.setLeakDetectionThreshold(c.getLeakDetectionThreshold());
        ds.setPoolName(c.getPoolName());
        ds.setValidationTimeout(5000L);

        // Test-query precedence is connectionTestQuery, then validationQuery, then a query chosen
        // by DBType from the database type detected in the JDBC URL.
        if (StringUtils.isNotBlank(c.getConnectionTestQuery())) {
            ds.setConnectionTestQuery(c.getConnectionTestQuery());
        } else if (StringUtils.isNotBlank(c.getValidationQuery())) {
            ds.setConnectionTestQuery(c.getValidationQuery());
        } else {
            ds.setConnectionTestQuery(DBType.getDBValidationQuery(DBType.mapDBType(c.getUrl())));
        }
        return ds;
    }

    @Lazy
    @Bean
    public DataSourceTransactionManager transactionManager(@Autowired DataSource dataSource) {
        DataSourceTransactionManager transactionManager = new DataSourceTransactionManager();
        transactionManager.setDataSource(dataSource);
        return transactionManager;
    }
    /**
     * 文件ufd 存储
     *
     * @return SystemFileStore
     */
    @Bean("fileStore")
    public SystemFileStore fileStore() {
        return new SystemFileStore(this.applicationProperties);
    }

    /**
     * persistenceExceptionTranslationPostProcessor 扫描 @Repository 添加异常转译通知器
     *
     * @return PersistenceExceptionTranslationPostProcessor
     */
    @Lazy
    @Bean
    public static PersistenceExceptionTranslationPostProcessor persistenceExceptionTranslationPostProcessor() {
        // Declared static so Spring can create this post-processor without first instantiating the
        // configuration class.
        return new PersistenceExceptionTranslationPostProcessor();
    }

    /**
     * 错误信息国际化支持
     * @return MessageSource
     */
    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource ms = new ReloadableResourceBundleMessageSource();
        // With useCodeAsDefaultMessage, a missing key returns the code itself instead of throwing.
        // Basenames are searched in the order listed, so an earlier bundle wins on a duplicate
        // key.
        ms.setUseCodeAsDefaultMessage(true);
        ms.setBasenames("classpath:i18n/messages", "classpath:i18n/dde", "classpath:i18n/workflow",
            "classpath:i18n/adaptor");
        ms.setDefaultEncoding("UTF-8");
        return ms;
    }

    /**
     * 普通的缓存数据操作的 redis，如果session和 cache 使用同一个redis需要设置不同的 database
     * @return StringRedisTemplate
     */
    @Bean("cacheRedisTemplate")
    public StringRedisTemplate cacheRedisTemplate() {
        RedisStandaloneConfiguration configuration =
            new RedisStandaloneConfiguration(applicationProperties.getCacheRedis().getHost(),
                applicationProperties.getCacheRedis().getPort());
        configuration.setDatabase(applicationProperties.getCacheRedis().getDatabase());
        if(StringUtils.isNotBlank(applicationProperties.getCacheRedis().getPassword())) {
            configuration.setPassword(RedisPassword.of(SecurityOptUtils.decodeSecurityString(
                applicationProperties.getCacheRedis().getPassword())));
        }
        // This factory is not a Spring bean, so afterPropertiesSet must be called here to
        // initialize it before the template uses it, and destroyCacheRedisConnectionFactory has to
        // release it.
        LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(configuration);
        lettuceConnectionFactory.afterPropertiesSet();
        this.cacheRedisConnectionFactory = lettuceConnectionFactory;
        return new StringRedisTemplate(lettuceConnectionFactory);
    }

    /**
     * Runs when the context closes and releases the hand-built factory, which Spring does not
     * manage.
     */
    @PreDestroy
    private void destroyCacheRedisConnectionFactory() {
        if (this.cacheRedisConnectionFactory != null) {
            this.cacheRedisConnectionFactory.destroy();
        }
    }
}
