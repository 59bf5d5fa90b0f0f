/*
 * Serialised under the OAuth snake_case names; tokenType defaults to Bearer, and expires_in is a
 * lifetime in seconds as the standard defines it.
 */
package net.evnerix.platform.system.dto;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.Data;

/**
 * OAuth2 client_credentials 令牌应答（RFC 6749 5.1）
 */
@Data
public class OAuthTokenResponse {
    @JSONField(name = "access_token")
    private String accessToken;

    @JSONField(name = "token_type")
    private String tokenType = "Bearer";

    @JSONField(name = "expires_in")
    private long expiresIn;
}
