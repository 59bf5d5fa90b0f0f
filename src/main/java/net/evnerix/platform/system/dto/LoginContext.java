package net.evnerix.platform.system.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/*** 登录上下文 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginContext {
  /** 登录来源设备 */
  private String loginSource;
  /** 下次自动登录 */
  private boolean autoLogin;
  /** 登录租户 */
  private String topUnit;
  /** 登录应用 */
  private String applicationId;
  /** 登录方法 */
  private String methodCode;
  /** 认证等级 */
  private int authLevel;
}
