/*
 * Form data for registration and profile changes; verifyChannel says whether verifyCode was sent
 * by SMS (P) or email (E). Lombok generates accessors, equals, hashCode and toString for every
 * field.
 */
package net.evnerix.platform.system.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(title = "用户注册、修改个人信息时提交的数据")
public class UserInfoDto {
    @Schema(title = "用户代码")
    private String userCode;
    @Schema(title = "用户姓名")
    private String userName;
    @Schema(title = "登录名")
    private String loginName;
    @Schema(title = "密码")
    private String password;
    @Schema(title = "手机号码")
    private String phoneNumber;
    @Schema(title = "电子邮箱")
    private String emailId;
    @Schema(title = "验证方式", description = "P 手机短信，E 电子邮件")
    private String verifyChannel;
    @Schema(title = "验证码")
    private String verifyCode;
}
