package net.evnerix.platform.system.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

/*** 登录 */
@Data
@Schema(name = "登录表单数据")
public class LoginDto {
  /** 用户代码，自动登录时使用 */
  @Schema(name = "userCode", title = "用户代码，自动登录时使用")
  private String userCode;
  /** loginName、emailId、phoneNumber */
  @Schema(name = "username", title = "loginName、emailId、phoneNumber")
  private String username;
  /** 密码，密码验证时需要 */
  @Schema(name = "password", title = "密码，密码验证时需要")
  private String password;
  /** 新密码，用于修改密码 */
  @Schema(name = "newPassword", title = "新密码，用于修改密码")
  private String newPassword;
  /** 验证码，同步验证时需要 */
  @Schema(name = "checkCode", title = "验证码，同步验证时需要")
  private String checkCode;
  /** 登录凭证，自动登录时使用 */
  @Schema(name = "accessToken", title = "登录凭证，自动登录是使用")
  private String accessToken;
  /** 登录来源设备 */
  @Schema(name = "loginSource", title = "登录来源、设备ID")
  private String loginSource;
  /** 下次自动登录 */
  @Schema(name = "autoLogin", title = "下次是否自动登录")
  private Boolean autoLogin;
  /** 登录租户， 非必填 */
  @Schema(name = "topUnit", title = "登录租户，非必填")
  private String topUnit;
  /** 登录应用， 非必填 */
  @Schema(name = "applicationId", title = "登录应用，非必填")
  private String applicationId;
  /** LDAP目录ID，企业用户登录 */
  @Schema(title = "LDAP目录ID", name = "directoryId", description = "企业用户登录")
  private String directoryId;
}
