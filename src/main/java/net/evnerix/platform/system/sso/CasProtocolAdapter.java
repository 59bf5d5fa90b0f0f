/*
 * Implements the CAS protocol for single sign-on. buildAuthUrl sends the browser to the CAS
 * server's /login page, passing the callback URL as the service. handleCallback takes the returned
 * ticket, validates it against /p3/serviceValidate in JSON format, and hands the reply to
 * parsePrincipal to build an SsoUserPrincipal. Both paths read casServerUrl from the configuration
 * and check it through requireCasServerUrl. The shared RestTemplate is created in init, so init
 * must run before any callback is handled.
 */
package net.evnerix.platform.system.sso;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.evnerix.platform.framework.common.I18nSupport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * CAS 协议适配器（使用 p3/serviceValidate JSON 格式）。
 *
 * <p>配置字段（存在 protocol_config 的 JSON 中）：
 * <ul>
 *   <li>casServerUrl - CAS 服务器基础地址，例如 https://cas.example.com
 * </ul>
 */
@Component
public class CasProtocolAdapter implements SsoProtocolAdapter {

    /**
     * Built once in init and reused by every handleCallback call; it stays null until init has
     * run.
     */
    private RestTemplate restTemplate;

    @PostConstruct
    public void init() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Timeouts are in milliseconds: 5 s to connect and 10 s to read. A slow CAS server
        // therefore makes validation fail instead of blocking the request thread.
        factory.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
        factory.setReadTimeout(HTTP_READ_TIMEOUT);
        this.restTemplate = new RestTemplate(factory);
    }

    private static final int HTTP_CONNECT_TIMEOUT = 5_000;
    private static final int HTTP_READ_TIMEOUT = 10_000;

    @Override
    public String protocol() {
        return "CAS";
    }

    @Override
    public String buildAuthUrl(JSONObject protocolConfig, String callbackServiceUrl, String state) {
        String casServerUrl = requireCasServerUrl(protocolConfig);
        return casServerUrl + "/login?service=" + URLEncoder.encode(callbackServiceUrl, StandardCharsets.UTF_8);
    }

    @Override
    public SsoUserPrincipal handleCallback(JSONObject protocolConfig, String callbackServiceUrl, HttpServletRequest request) {
        // A missing or blank ticket is rejected before any HTTP request is made.
        String ticket = request.getParameter("ticket");
        if (StringUtils.isBlank(ticket)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_ticket_missing"));
        }
        String casServerUrl = requireCasServerUrl(protocolConfig);
        // The service value is encoded exactly as in buildAuthUrl because CAS only accepts a
        // ticket for the service it was issued to.
        String validateUrl = casServerUrl + "/p3/serviceValidate"
                + "?service=" + URLEncoder.encode(callbackServiceUrl, StandardCharsets.UTF_8)
                + "&ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8)
                + "&format=JSON";
        // On a non-2xx status, RestTemplate's default error handler throws, and that exception is
        // not wrapped in ObjectException.
        // The URL is already encoded: passed as a URI, so RestTemplate does not encode it again.
        var response = restTemplate.getForEntity(java.net.URI.create(validateUrl), String.class);
        // Only an empty body is rejected here; parsePrincipal judges the JSON content.
        String body = response.getBody();
        if (StringUtils.isBlank(body)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_validate_failed"));
        }
        return parsePrincipal(body);
    }

    private String requireCasServerUrl(JSONObject protocolConfig) {
        String casServerUrl = protocolConfig == null ? null : protocolConfig.getString("casServerUrl");
        if (StringUtils.isBlank(casServerUrl)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_cas_server_url_missing"));
        }
        return SsoUrlValidator.requireEndpoint(protocolConfig, "casServerUrl");
    }

    /**
     * Checks run in order: no serviceResponse, then an authenticationFailure entry, then a missing
     * success object or a blank user. Each case raises ObjectException.
     */
    public static SsoUserPrincipal parsePrincipal(String json) {
        JSONObject root = JSON.parseObject(json);
        JSONObject serviceResponse = root.getJSONObject("serviceResponse");
        if (serviceResponse == null) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_validate_failed"));
        }
        // The presence of the key alone counts as failure; a blank or absent description is
        // reported as "unknown".
        if (serviceResponse.containsKey("authenticationFailure")) {
            JSONObject failure = serviceResponse.getJSONObject("authenticationFailure");
            String desc = failure != null ? failure.getString("description") : null;
            throw new ObjectException(I18nSupport.getMessage(
                    "error.611.sso_validate_failed_with_reason",
                    StringUtils.defaultIfBlank(desc, "unknown")));
        }
        JSONObject success = serviceResponse.getJSONObject("authenticationSuccess");
        if (success == null || StringUtils.isBlank(success.getString("user"))) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_validate_failed"));
        }
        SsoUserPrincipal principal = new SsoUserPrincipal();
        String user = success.getString("user");
        // CAS supplies one identifier, so it serves as both the subject and the username.
        principal.setSubject(user);
        principal.setUsername(user);

        // Attributes are optional; without them email, display name, mobile and raw attributes are
        // left unset.
        JSONObject attrs = success.getJSONObject("attributes");
        if (attrs != null) {
            // Keys are tried in order, e.g. {"mail":"","email":"a@b"} gives a@b.
            principal.setEmail(firstNonBlank(attrs, "mail", "email"));
            principal.setDisplayName(firstNonBlank(attrs, "displayName", "cn", "name"));
            principal.setMobile(firstNonBlank(attrs, "mobile", "phoneNumber", "phone"));
            // Every attribute, including those already mapped above, is copied into a new map.
            Map<String, Object> raw = new HashMap<>();
            for (String key : attrs.keySet()) {
                raw.put(key, attrs.get(key));
            }
            principal.setRawAttributes(raw);
        }
        return principal;
    }

    /**
     * Returns null when none of the keys holds a non-blank string.
     */
    private static String firstNonBlank(JSONObject attrs, String... keys) {
        for (String key : keys) {
            String val = attrs.getString(key);
            if (StringUtils.isNotBlank(val)) {
                return val;
            }
        }
        return null;
    }
}
