/*
 * Binds the third.auth settings into login credentials for four platforms, plus QR code and
 * security settings, and answers two questions from them. isPlatformEnabled calls
 * getPlatformConfig, so an unknown platform code counts as disabled. isValidRedirectUri passes a
 * URI unless whitelist checking is on, the URI is non-blank and the whitelist is non-empty. In
 * that case the URI must match a whitelist entry as a prefix that ends on an address boundary.
 */
package net.evnerix.platform.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("third.auth")
@Data
public class ThirdAuthProperties {

    public static final String PREFIX = "third.auth";

    private PlatformConfig wx;

    private PlatformConfig dd;

    private PlatformConfig qq;

    private PlatformConfig fs;

    // 二维码配置
    private QrCodeConfig qrcode;

    // 安全配置
    private SecurityConfig security;


    // 获取平台配置
    public PlatformConfig getPlatformConfig(String platform) {
        // Codes are matched case-sensitively. Any other non-null code yields null, and a null
        // platform makes the switch throw NullPointerException.
        return switch (platform) {
            case "WX" -> wx;
            case "DD" -> dd;
            case "QQ" -> qq;
            case "FS" -> fs;
            default -> null;
        };
    }

    // 检查平台是否启用
    public boolean isPlatformEnabled(String platform) {
        PlatformConfig config = getPlatformConfig(platform);
        return config != null && config.isEnabled();
    }

    /**
     * 验证回调地址是否在白名单中
     *
     * @param redirectUri 待验证的回调地址
     * @return true-验证通过或未启用白名单验证，false-验证失败
     */
    public boolean isValidRedirectUri(String redirectUri) {
        // 如果未启用白名单验证，直接返回true
        if (security == null || !security.isValidateRedirectUri()) {
            return true;
        }

        // 回调地址为空，返回true
        if (redirectUri == null || redirectUri.isBlank()) {
            // A blank or missing URI passes even when checking is enabled.
            return true;
        }

        // 白名单为空，返回true
        List<String> whitelist = security.getRedirectUriWhitelist();
        if (whitelist == null || whitelist.isEmpty()) {
            return true;
        }

        // 检查是否在白名单中（支持前缀匹配）
        for (String allowed : whitelist) {
            if (matchesAllowedPrefix(redirectUri, allowed)) {
                return true;
            }
        }

        return false;
    }

    // 前缀匹配须落在地址分隔符处，避免 https://a.com 匹配 https://a.com.b.net 或 https://a.com@b.net
    private static boolean matchesAllowedPrefix(String redirectUri, String allowed) {
        // Null or empty entries are skipped, so they can never whitelist everything.
        if (allowed == null || allowed.isEmpty() || !redirectUri.startsWith(allowed)) {
            return false;
        }
        if (redirectUri.length() == allowed.length() || allowed.endsWith("/")) {
            return true;
        }
        char next = redirectUri.charAt(allowed.length());
        return next == '/' || next == '?' || next == '#';
    }

    // 平台配置内部类
    @Data
    public static class PlatformConfig {

        /**
         * A platform stays disabled unless its config sets enabled.
         */
        private boolean enabled = false;

        private String appId;

        private String appSecret;

        private String redirectUri;

        private String scope;

    }

    // 二维码配置内部类
    @Data
    public static class QrCodeConfig {

        private String baseUrl;

        private int expireMinutes = 3;

    }

    // 安全配置内部类
    @Data
    public static class SecurityConfig {

        private int stateExpireMinutes = 5;

        /**
         * 回调地址白名单
         * 只有在白名单中的回调地址才允许使用
         * 示例：https://example.com/, https://example2.com/
         */
        private java.util.List<String> redirectUriWhitelist;

        /**
         * 是否启用回调地址白名单验证
         * true-启用白名单验证，false-不进行验证（默认）
         */
        private boolean validateRedirectUri = false;
    }
}
