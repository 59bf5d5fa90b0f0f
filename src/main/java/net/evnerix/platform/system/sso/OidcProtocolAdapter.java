/*
 * Implements the OpenID Connect authorization-code flow for single sign-on. buildAuthUrl sends the
 * browser to the authorization endpoint with client id, scope, state and a nonce equal to state.
 * handleCallback exchanges the returned code at the token endpoint and verifies the id_token's
 * signature and claims against the JWKS and the configured issuer. It then calls the userinfo
 * endpoint with the access token and maps the reply to an SsoUserPrincipal, using configurable
 * field names. Every endpoint is checked by SsoUrlValidator, and the shared RestTemplate built in
 * init must exist before callbacks run.
 */
package net.evnerix.platform.system.sso;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.evnerix.platform.framework.common.I18nSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * OpenID Connect 授权码模式适配器。
 *
 * <p>配置字段（存在 protocol_config JSON 中）：
 * <ul>
 *   <li>authorizationEndpoint - 授权地址
 *   <li>tokenEndpoint - Token 换取地址
 *   <li>userInfoEndpoint - UserInfo 地址
 *   <li>clientId / clientSecret - 客户端凭证
 *   <li>scope - 授权范围，默认 openid profile
 *   <li>subjectField - 用户唯一标识字段，默认 sub
 *   <li>usernameField / displayNameField / emailField / mobileField - 字段映射
 * </ul>
 */
@Component
public class OidcProtocolAdapter implements SsoProtocolAdapter {
    private static final Logger logger = LoggerFactory.getLogger(OidcProtocolAdapter.class);

    /**
     * Milliseconds: 5 s to connect and 10 s to read, applied to the token, userinfo and JWKS
     * requests alike.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 5_000;
    private static final int HTTP_READ_TIMEOUT = 10_000;

    /**
     * One client, built in init, serves the token, userinfo and JWKS calls.
     */
    private RestTemplate restTemplate;

    @PostConstruct
    public void init() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
        factory.setReadTimeout(HTTP_READ_TIMEOUT);
        this.restTemplate = new RestTemplate(factory);
    }

    /**
     * These defaults apply whenever the matching configuration key is absent or blank (see
     * configOrDefault).
     */
    private static final String DEFAULT_SCOPE = "openid profile";
    private static final String DEFAULT_SUBJECT_FIELD = "sub";
    private static final String DEFAULT_USERNAME_FIELD = "preferred_username";
    private static final String DEFAULT_DISPLAYNAME_FIELD = "name";
    private static final String DEFAULT_EMAIL_FIELD = "email";
    private static final String DEFAULT_MOBILE_FIELD = "phone_number";

    @Override
    public String protocol() {
        return "OIDC";
    }

    @Override
    public String buildAuthUrl(JSONObject protocolConfig, String callbackServiceUrl, String state) {
        // requireEndpoint throws on a null configuration, so protocolConfig is known to be
        // non-null by the time scope is read below.
        String authorizationEndpoint = SsoUrlValidator.requireEndpoint(protocolConfig, "authorizationEndpoint");
        String clientId = requireConfig(protocolConfig, "clientId");
        String scope = StringUtils.defaultIfBlank(protocolConfig.getString("scope"), DEFAULT_SCOPE);
        return authorizationEndpoint
                + "?response_type=code"
                + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
                + "&redirect_uri=" + URLEncoder.encode(stripState(callbackServiceUrl), StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8)
                + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)
                // id_token 的 nonce 按 state 校验，需在认证请求中一并传递
                + "&nonce=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
    }

    @Override
    public SsoUserPrincipal handleCallback(JSONObject protocolConfig, String callbackServiceUrl, HttpServletRequest request) {
        // An error parameter from the provider ends the callback before the code is even examined.
        String error = request.getParameter("error");
        if (StringUtils.isNotBlank(error)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_token_failed"));
        }
        String code = request.getParameter("code");
        if (StringUtils.isBlank(code)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_code_missing"));
        }
        // The state may be null; it is only used for the nonce comparison, and that check is
        // skipped when the state is blank.
        String state = request.getParameter("state");
        // The id_token is checked inside the token exchange, so userinfo is never fetched when
        // that check fails.
        String accessToken = exchangeCodeForToken(protocolConfig, code, callbackServiceUrl, state);
        String userInfoJson = fetchUserInfo(protocolConfig, accessToken);
        return parseUserInfo(userInfoJson, protocolConfig);
    }

    /**
     * ObjectException is rethrown unchanged so its specific message survives. Any other exception,
     * such as an HTTP error status or a JSON parse error, is logged and turned into the generic
     * token failure.
     */
    private String exchangeCodeForToken(JSONObject protocolConfig, String code, String callbackServiceUrl, String state) {
        String tokenEndpoint = SsoUrlValidator.requireEndpoint(protocolConfig, "tokenEndpoint");
        String clientId = requireConfig(protocolConfig, "clientId");
        String clientSecret = requireConfig(protocolConfig, "clientSecret");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "authorization_code");
        form.add("code", code);
        // The provider compares this value with the redirect_uri from the authorization request.
        form.add("redirect_uri", stripState(callbackServiceUrl));
        // 使用 client_secret_post（凭证放表单体）
        form.add("client_id", clientId);
        form.add("client_secret", clientSecret);

        try {
            ResponseEntity<String> response = restTemplate.postForEntity(
                    tokenEndpoint, new HttpEntity<>(form, headers), String.class);
            String body = response.getBody();
            if (StringUtils.isBlank(body)) {
                throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_token_failed"));
            }
            // The id_token is validated before the access token is read, so a bad id_token fails
            // the exchange even when an access token is present.
            validateIdTokenIfPresent(body, protocolConfig, state);
            String accessToken = extractAccessToken(body);
            if (StringUtils.isBlank(accessToken)) {
                logger.error("OIDC token 响应中无 access_token");
                throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_token_failed"));
            }
            return accessToken;
        } catch (ObjectException e) {
            throw e;
        } catch (Exception e) {
            logger.error("用授权码换取 access_token 失败", e);
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_token_failed"));
        }
    }

    /**
     * Sends the access token as a Bearer header and returns the raw body. A blank body or any
     * request error ends in userinfo_failed.
     */
    private String fetchUserInfo(JSONObject protocolConfig, String accessToken) {
        String userInfoEndpoint = SsoUrlValidator.requireEndpoint(protocolConfig, "userInfoEndpoint");

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);

        try {
            ResponseEntity<String> response = restTemplate.exchange(
                    userInfoEndpoint, HttpMethod.GET, new HttpEntity<>(headers), String.class);
            String body = response.getBody();
            if (StringUtils.isBlank(body)) {
                throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_userinfo_failed"));
            }
            return body;
        } catch (ObjectException e) {
            throw e;
        } catch (Exception e) {
            logger.error("获取 OIDC 用户信息失败", e);
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_userinfo_failed"));
        }
    }

    /**
     * The missing key name is passed into the message so the operator can see which setting is
     * absent.
     */
    private String requireConfig(JSONObject protocolConfig, String key) {
        String value = protocolConfig == null ? null : protocolConfig.getString(key);
        if (StringUtils.isBlank(value)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_config_missing", key));
        }
        return value;
    }

    private void validateIdTokenIfPresent(String tokenJson, JSONObject protocolConfig, String state) {
        JSONObject json = JSON.parseObject(tokenJson);
        String idToken = json.getString("id_token");
        // Only an explicit requireIdToken=false relaxes the check; a null configuration or a
        // missing key keeps it required. When an id_token is present, it is verified whatever this
        // flag says.
        boolean required = protocolConfig == null || !Boolean.FALSE.equals(protocolConfig.getBoolean("requireIdToken"));
        if (StringUtils.isBlank(idToken)) {
            if (required) {
                throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_token_failed"));
            }
            return;
        }
        // Everything in this block, including missing jwksUri or issuer settings, ends up as the
        // generic token failure via the catch below.
        try {
            String jwksUri = SsoUrlValidator.requireEndpoint(protocolConfig, "jwksUri");
            String issuer = requireConfig(protocolConfig, "issuer");
            SignedJWT jwt = SignedJWT.parse(idToken);
            String keyId = jwt.getHeader().getKeyID();
            // The key set is downloaded again on each validation; nothing is cached between calls.
            String jwksJson = restTemplate.getForObject(jwksUri, String.class);
            JWKSet jwkSet = JWKSet.parse(jwksJson);
            // A blank kid skips the lookup entirely, so a token without a key id is rejected even
            // when the set holds a single key.
            JWK jwk = StringUtils.isBlank(keyId) ? null : jwkSet.getKeyByKeyId(keyId);
            if (jwk == null) {
                throw new IllegalArgumentException("OIDC signing key not found");
            }
            JWSVerifier verifier;
            // The verifier is chosen by the JWK's type; only RSA and EC keys are accepted.
            if (jwk instanceof RSAKey rsaKey) {
                verifier = new RSASSAVerifier(rsaKey.toRSAPublicKey());
            } else if (jwk instanceof ECKey ecKey) {
                verifier = new ECDSAVerifier(ecKey.toECPublicKey());
            } else {
                throw new IllegalArgumentException("Unsupported OIDC signing key");
            }
            if (!jwt.verify(verifier)) {
                throw new IllegalArgumentException("OIDC id_token signature invalid");
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            Date now = new Date();
            // The issuer must match exactly, case included, and the audience must contain
            // clientId. exp must be present and strictly after now, with no clock leeway: an exp
            // equal to the current instant fails. The nonce must equal state whenever state is
            // non-blank.
            if (!Strings.CS.equals(issuer, claims.getIssuer())
                    || !claims.getAudience().contains(requireConfig(protocolConfig, "clientId"))
                    || claims.getExpirationTime() == null
                    || !claims.getExpirationTime().after(now)
                    || (StringUtils.isNotBlank(state) && !Strings.CS.equals(state, claims.getStringClaim("nonce")))) {
                throw new IllegalArgumentException("OIDC id_token claims invalid");
            }
        } catch (Exception e) {
            // Only a fixed message is logged, without the exception or token content.
            logger.warn("OIDC id_token 校验失败");
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_token_failed"));
        }
    }

    /**
     * Returns null when the token response has no access_token field.
     */
    public static String extractAccessToken(String tokenJson) {
        JSONObject json = JSON.parseObject(tokenJson);
        return json.getString("access_token");
    }

    /**
     * The subject field is mandatory. The username falls back to the subject field, e.g. with no
     * preferred_username and sub "123", the username becomes "123".
     */
    public static SsoUserPrincipal parseUserInfo(String userInfoJson, JSONObject protocolConfig) {
        JSONObject json = JSON.parseObject(userInfoJson);
        String subjectField = configOrDefault(protocolConfig, "subjectField", DEFAULT_SUBJECT_FIELD);
        String subject = json.getString(subjectField);
        if (StringUtils.isBlank(subject)) {
            throw new ObjectException(I18nSupport.getMessage("error.611.sso_oidc_subject_missing", subjectField));
        }
        SsoUserPrincipal principal = new SsoUserPrincipal();
        principal.setSubject(subject);
        principal.setUsername(firstNonBlank(json,
                configOrDefault(protocolConfig, "usernameField", DEFAULT_USERNAME_FIELD),
                subjectField));
        // Display name, email and mobile are read directly and may be null.
        principal.setDisplayName(json.getString(configOrDefault(protocolConfig, "displayNameField", DEFAULT_DISPLAYNAME_FIELD)));
        principal.setEmail(json.getString(configOrDefault(protocolConfig, "emailField", DEFAULT_EMAIL_FIELD)));
        principal.setMobile(json.getString(configOrDefault(protocolConfig, "mobileField", DEFAULT_MOBILE_FIELD)));

        // The full userinfo object is copied, including fields already mapped above.
        Map<String, Object> raw = new HashMap<>();
        for (String key : json.keySet()) {
            raw.put(key, json.get(key));
        }
        principal.setRawAttributes(raw);
        return principal;
    }

    /**
     * A blank configured value counts as absent and yields the default.
     */
    private static String configOrDefault(JSONObject protocolConfig, String key, String defaultValue) {
        String value = protocolConfig == null ? null : protocolConfig.getString(key);
        return StringUtils.defaultIfBlank(value, defaultValue);
    }

    private static String firstNonBlank(JSONObject json, String... keys) {
        for (String key : keys) {
            String val = json.getString(key);
            if (StringUtils.isNotBlank(val)) {
                return val;
            }
        }
        return null;
    }

    private static String stripState(String callbackServiceUrl) {
        if (callbackServiceUrl == null) {
            return null;
        }
        int stateIndex = callbackServiceUrl.indexOf("?state=");
        if (stateIndex >= 0) {
            return callbackServiceUrl.substring(0, stateIndex);
        }
        return callbackServiceUrl;
    }
}
