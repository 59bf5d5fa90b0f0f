/*
 * Binds the settings under the "auth" prefix into a Spring bean with nested groups for USB key
 * sign-in, SSO callbacks, machine-to-machine tokens and third-party platforms. The four top-level
 * groups start with defaults, so they are never null even when no keys are set. The platform, QR
 * code and security entries stay null unless configured. The third-party group looks up a
 * platform's settings by short code and decides whether a redirect target is acceptable. A local
 * path passes at once; any other value must, while validation is on, match a whitelist entry by
 * scheme, host, port and path.
 */
package net.evnerix.platform.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(AuthProperties.PREFIX)
public class AuthProperties {

    public static final String PREFIX = "auth";

    private UsbKey usbKey = new UsbKey();
    private Sso sso = new Sso();
    private ThirdParty thirdParty = new ThirdParty();
    private M2m m2m = new M2m();

    @Data
    public static class UsbKey {
        private boolean enabled = false;
        private int challengeExpireSeconds = 60;
        private int authLevel = 3;
        private String defaultAlgorithm = "SHA256withRSA";
    }

    @Data
    public static class Sso {
        private String callbackBaseUrl;
        private int stateExpireSeconds = 300;
        private String defaultRedirectUri = "/";
    }

    @Data
    public static class M2m {
        private boolean enabled = false;
        private String issuer = "evnerix";
        private String signingKeyBase64;
        private int accessTokenSeconds = 7200;
        private String resourcePathPrefix = "/dde/gateway";
    }

    @Data
    public static class ThirdParty {
        private PlatformConfig wx;
        private PlatformConfig dd;
        private PlatformConfig qq;
        private PlatformConfig fs;
        private QrCodeConfig qrcode;
        private SecurityConfig security;

        /**
         * Only the exact upper-case codes match, so "wx" returns null like any unknown code; a
         * null argument throws NullPointerException from the switch.
         */
        public PlatformConfig getPlatformConfig(String platform) {
            return switch (platform) {
                case "WX" -> wx;
                case "DD" -> dd;
                case "QQ" -> qq;
                case "FS" -> fs;
                default -> null;
            };
        }

        /**
         * Both an unknown code and a code whose entry was never configured give false.
         */
        public boolean isPlatformEnabled(String platform) {
            PlatformConfig config = getPlatformConfig(platform);
            return config != null && config.isEnabled();
        }

        /**
         * Validation being switched off does not admit external URIs; it only leaves local paths
         * acceptable. For example, "/home" passes at once, while "//host/x" skips the local branch
         * and must match a whitelist entry.
         */
        public boolean isValidRedirectUri(String redirectUri) {
            if (redirectUri == null || redirectUri.isBlank()) {
                return false;
            }
            String value = redirectUri.trim();
            // Local paths are allowed; protocol-relative, backslash and control-character forms are not
            if (value.startsWith("/") && !value.startsWith("//") && value.indexOf('\\') < 0 && value.chars().noneMatch(Character::isISOControl)) {
                return true;
            }
            if (security == null || !security.isValidateRedirectUri()) {
                return false;
            }
            List<String> whitelist = security.getRedirectUriWhitelist();
            if (whitelist == null || whitelist.isEmpty()) {
                return false;
            }
            for (String allowed : whitelist) {
                if (matchesAllowedUri(value, allowed)) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesAllowedUri(String redirectUri, String allowed) {
            if (allowed == null || allowed.isBlank()) {
                return false;
            }
            try {
                URI actual = new URI(redirectUri);
                URI expected = new URI(allowed.trim());
                if (!actual.isAbsolute() || !expected.isAbsolute()
                    || actual.getUserInfo() != null || expected.getUserInfo() != null
                    || !equalsIgnoreCase(actual.getScheme(), expected.getScheme())
                    || !equalsIgnoreCase(actual.getHost(), expected.getHost())
                    || actual.getPort() != expected.getPort()) {
                    return false;
                }
                // getPath is null for opaque URIs such as "mailto:x", so the default "/" is used.
                String expectedPath = Objects.toString(expected.getPath(), "/");
                String actualPath = Objects.toString(actual.getPath(), "/");
                // An entry with no path or "/" admits every path on that scheme, host and port.
                if (expectedPath.isEmpty() || "/".equals(expectedPath)) {
                    return true;
                }
                return actualPath.equals(expectedPath)
                    || (expectedPath.endsWith("/") && actualPath.startsWith(expectedPath));
            } catch (URISyntaxException e) {
                return false;
            }
        }

        /**
         * A missing scheme or host on either side counts as a mismatch, so host-less URIs never
         * match.
         */
        private boolean equalsIgnoreCase(String left, String right) {
            return left != null && right != null && left.equalsIgnoreCase(right);
        }

        @Data
        public static class PlatformConfig {
            private boolean enabled = false;
            private String appId;
            private String appSecret;
            private String redirectUri;
            private String scope;
            /** The provider's sign-in page address; blank means the provider's own */
            private String authBaseUrl;
            /** The provider's API address; blank means the provider's own */
            private String apiBaseUrl;
        }

        @Data
        public static class QrCodeConfig {
            private boolean enabled = false;
            private String baseUrl;
            private int expireMinutes = 3;
        }

        @Data
        public static class SecurityConfig {
            private int stateExpireMinutes = 5;
            /**
             * With the default empty list, every non-local redirect is rejected.
             */
            private List<String> redirectUriWhitelist = List.of();
            private boolean validateRedirectUri = true;
        }
    }
}
