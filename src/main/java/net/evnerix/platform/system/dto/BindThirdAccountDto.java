package net.evnerix.platform.system.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/**
 * @description 绑定第三方账号请求 DTO
 * 
 */
@Data
@Schema(name = "BindThirdAccountDto", description = "绑定第三方账号请求")
public class BindThirdAccountDto {
  
  /** 临时令牌 */
  @Schema(title = "临时令牌", description = "OAuth回调后获取的临时令牌", requiredMode = Schema.RequiredMode.REQUIRED)
  private String tempToken;
  
  /** 平台类型：WX/DD/QQ/FS */
  @Schema(title = "平台类型", description = "WX/DD/QQ/FS", requiredMode = Schema.RequiredMode.REQUIRED)
  private String platform;
  
  /** 验证码（可选，增强安全性） */
  @Schema(title = "验证码", description = "可选，增强安全性")
  private String verifyCode;
}
