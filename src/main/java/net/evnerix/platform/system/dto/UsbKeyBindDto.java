package net.evnerix.platform.system.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * USB Key 绑定请求。
 */
@Data
@Schema(name = "USBKey绑定请求")
public class UsbKeyBindDto {

    /** 设备/证书序列号 */
    @Schema(name = "keySerial", title = "设备/证书序列号",
            description = "UKey 设备标识或证书序列号")
    private String keySerial;

    /** Base64 编码的 X.509 SubjectPublicKeyInfo 公钥 */
    @Schema(name = "publicKey", title = "公钥",
            description = "Base64 编码的 X.509 SubjectPublicKeyInfo，最大 1024 字符")
    private String publicKey;
}
