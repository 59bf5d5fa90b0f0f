/*
 * User profile fetched from a third-party platform, held in common fields, with the platform's
 * original reply kept as text in rawData.
 */
package net.evnerix.platform.system.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(title = "第三方平台的用户信息")
public class ThirdUserInfoDto {
    @Schema(title = "平台", description = "WX、DD、QQ、FS")
    private String platform;
    private String openId;
    private String unionId;
    private String nickname;
    private String avatarUrl;
    @Schema(title = "性别")
    private Integer gender;
    private String email;
    private String mobile;
    @Schema(title = "平台返回的原始信息")
    private String rawData;
}
