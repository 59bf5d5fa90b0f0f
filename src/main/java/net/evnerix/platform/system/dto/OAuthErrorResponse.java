/*
 * Serialised by fastjson2 as error and error_description; both fields are set through the
 * all-arguments constructor.
 */
package net.evnerix.platform.system.dto;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * OAuth2 错误应答（RFC 6749 5.2）
 */
@Data
@AllArgsConstructor
public class OAuthErrorResponse {
    private String error;

    @JSONField(name = "error_description")
    private String errorDescription;
}
