/*
 * Binds the root-level configuration keys into one Spring bean, grouped into nested holder classes
 * by area: application paths and password policy, the JDBC pool, two Redis connections, session
 * and login limits, CORS, CSRF and XSS exclusions, rate limits, security headers, websocket
 * origins, mail, SMS and push services, tenant defaults and search. @ConfigurationProperties has
 * no prefix here, so each field maps to a top-level key; with Spring's relaxed binding, for
 * example, sessionRedis reads from session-redis. Every group field is created eagerly, so its
 * getter returns an object even when the section is missing. Lombok @Data supplies the setters the
 * binder uses.
 */
package net.evnerix.platform.config;

import com.centit.search.service.ElasticConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 系统配置信息，对应 application.yml 中的根节点配置（app、jdbc、session、cors 等）
 */
@Data
@Component
@ConfigurationProperties
public class ApplicationProperties {

    private App app = new App();
    private JdbcConfig jdbc = new JdbcConfig();
    /**
     * Session and cache Redis settings share one class but bind separately. Each falls back to
     * localhost, port 6379 and database 0.
     */
    private RedisConfig sessionRedis = new RedisConfig();
    private RedisConfig cacheRedis = new RedisConfig();
    private SessionConfig session = new SessionConfig();
    private CorsConfig cors = new CorsConfig();
    private CsrfConfig csrf = new CsrfConfig();
    private XssConfig xss = new XssConfig();
    private RateLimitConfig rateLimit = new RateLimitConfig();
    private SecurityHeadersConfig securityHeaders = new SecurityHeadersConfig();
    private WebsocketConfig websocket = new WebsocketConfig();
    private EmailService emailService = new EmailService();
    private AliyunSmsService aliyunSmsService = new AliyunSmsService();
    private AliyunService aliyunMtService = new AliyunService();
    private MsgPushConfig msgPushConfig = new MsgPushConfig();
    private DefaultValues defaultValues = new DefaultValues();
    /**
     * ElasticConfig comes from the search library, and its own fields bind under elastic-search.
     */
    private ElasticConfig elasticSearch = new ElasticConfig();

    @Data
    public static class App {
        /** 密码加密方式：SM3、BCrypt、Sha1_SALT、SM3_SALT */
        private String pswEncryptType;
        /** 密码有效期（天） */
        private int pswValidityPeriod;
        private String home;
        private String tempDir;
        private String fileDir;
        private String fileDbDir;
        private String repoDir;
    }

    @Data
    public static class JdbcConfig {
        private String driver;
        private String url;
        private String username;
        private String password;
        /**
         * These defaults apply only when the jdbc section leaves the key out.
         * leakDetectionThreshold is 0 unless it is set.
         */
        private int maximumPoolSize = 10;
        private int minimumIdle = 1;
        private long maxLifetime = 1800000L;
        private long idleTimeout = 600000L;
        private long connectionTimeout = 30000L;
        private long leakDetectionThreshold;
        private String poolName;
        private String connectionTestQuery;
        private String validationQuery;
    }

    @Data
    public static class RedisConfig {
        private String host = "localhost";
        private int port = 6379;
        private int database;
        /**
         * The password stays null when it is not configured.
         */
        private String password;
    }

    @Data
    public static class SessionConfig {
        private boolean cookieFist;
        /**
         * Cookie defaults are path "/", HttpOnly on, Secure off and SameSite "Lax".
         */
        private String cookiePath = "/";
        private boolean cookieHttpOnly = true;
        private boolean cookieSecure;
        private String cookieSameSite = "Lax";
        /**
         * Primitive counts such as lockMinutes, maxTryTimes and the concurrent-login limits are 0
         * when unset, and exceedStrategy is null.
         */
        private int lockMinutes;
        private int maxTryTimes;
        private int webMaxConcurrentLogin;
        private int mobileMaxConcurrentLogin;
        private String exceedStrategy;
        /**
         * The set starts empty, so a missing key gives an empty set rather than null.
         */
        private Set<String> pcOsPrefixes = new HashSet<>();
    }

    @Data
    public static class CorsConfig {
        /**
         * CORS is off unless enabled. The origin list starts empty, methods default to the five
         * listed, headers to "*" and maxAge to 3600.
         */
        private boolean enabled;
        private List<String> allowedOrigins = new ArrayList<>();
        private String allowedMethods = "GET,POST,PUT,DELETE,OPTIONS";
        private String allowedHeaders = "*";
        private boolean allowCredentials;
        private long maxAge = 3600L;
    }

    @Data
    public static class CsrfConfig {
        /**
         * The exclusion list starts empty, so with no configuration nothing is excluded.
         */
        private List<String> excludePaths = new ArrayList<>();
    }

    @Data
    public static class XssConfig {
        private List<String> excludePaths = new ArrayList<>();
    }

    @Data
    public static class RateLimitConfig {
        /**
         * Every limit is 0 and trustForwardedHeaders is false when unset.
         */
        private int defaultLimit;
        private int loginLimit;
        private int smsLimit;
        private boolean trustForwardedHeaders;
    }

    @Data
    public static class SecurityHeadersConfig {
        /**
         * Security headers are off by default, and each header value stays null until configured.
         */
        private boolean enabled;
        private String contentTypeOptions;
        private String frameOptions;
        private String xssProtection;
        private String referrerPolicy;
    }

    @Data
    public static class WebsocketConfig {
        private Set<String> allowedOrigins = new HashSet<>();
    }

    @Data
    public static class EmailService {
        private String smtpHost;
        private int smtpPort;
        private String smtpUser;
        private String smtpPassword;
    }

    @Data
    public static class AliyunService {
        private String accessKey;
        private String accessSecret;
        private String endpoint;
        private String region;
    }

    @Data
    @lombok.EqualsAndHashCode(callSuper = true)
    public static class AliyunSmsService extends AliyunService {
        private String smsSignature;
        /**
         * The template holder is created eagerly, and its register and validate values stay null
         * until set.
         */
        private SmsTemplate smsTemplate = new SmsTemplate();
    }

    @Data
    public static class SmsTemplate {
        private String register;
        private String validate;
    }

    @Data
    @lombok.EqualsAndHashCode(callSuper = true)
    public static class MsgPushConfig extends AliyunService {
        /**
         * Push is disabled unless enable is set to true.
         */
        private boolean enable;
        private String appId;
        private String androidActivity;
        private String xiaomiChannel;
        private String oppoMsgTemplate;
    }

    @Data
    public static class DefaultValues {
        private TenantDefault tenant = new TenantDefault();
    }

    @Data
    public static class TenantDefault {
        /**
         * useLimitDays is a primitive and defaults to 0. The limits are Long, so an unset limit
         * stays null instead of becoming 0.
         */
        private int useLimitDays;
        private Long userNumberLimit;
        private Long serviceNumberLimit;
        private Long appNumberLimit;
        private Long fileSpaceLimit;
        private Long dataSpaceLimit;
        private Long unitNumberLimit;
    }
}
