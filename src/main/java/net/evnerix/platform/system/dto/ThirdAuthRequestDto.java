/*
 * Request body for starting a third-party authorization: which platform, and whether to bind or
 * log in. Lombok @Data supplies the accessors, and the Schema annotations document the fields.
 */
package net.evnerix.platform.system.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * 第三方授权请求
 */
@Data
@Schema(name = "ThirdAuthRequestDto", description = "第三方授权请求")
public class ThirdAuthRequestDto {

    /**
     * Required only in the API schema. No validation annotation enforces it here, so a missing
     * value arrives as null.
     */
    @Schema(title = "平台类型", description = "WX(微信)/DD(钉钉)/QQ/FS(飞书)", requiredMode = Schema.RequiredMode.REQUIRED)
    private String platform;

    @Schema(title = "操作类型", description = "BIND(绑定)/LOGIN(登录)", requiredMode = Schema.RequiredMode.REQUIRED)
    private String action;

    @Schema(title = "客户端类型", description = "WEB/APP/H5，默认WEB")
    private String clientType;

    @Schema(title = "前端回调地址", description = "授权成功后前端跳转地址")
    private String frontRedirectUri;

    @Schema(title = "登录租户")
    private String topUnit;

    @Schema(title = "登录应用")
    private String applicationId;
}
