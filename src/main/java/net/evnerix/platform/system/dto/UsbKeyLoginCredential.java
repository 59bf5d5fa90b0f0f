/*
 * Request body for USB key login; all three fields are strings, the signature being Base64 text
 * over the server-issued nonce.
 */
package net.evnerix.platform.system.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(title = "USB key 登录凭据：用户、服务端下发的挑战码和 USB key 对挑战码的签名")
public class UsbKeyLoginCredential {
    @Schema(title = "用户代码、登录名、手机号或邮箱")
    private String userCode;
    @Schema(title = "挑战码")
    private String nonce;
    @Schema(title = "签名（Base64）")
    private String signature;
}
