/*
 * Login record in F_LOGIN_INFO, identified by user code together with login source, so there is
 * one row per user per terminal and a later login from the same source maps to the same key.
 */
package net.evnerix.platform.system.po;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Data;

@Entity
@Data
@Table(name = "F_LOGIN_INFO")
@Schema(title = "登录信息")
public class LoginInfo {

    @Id
    @Column(name = "USER_CODE")
    @Schema(title = "用户代码")
    private String userCode;

    /**
     * Second part of the composite key with userCode.
     */
    @Id
    @Column(name = "LOGIN_SOURCE")
    @Schema(title = "登录终端", description = "web、PC、手机等")
    private String loginSource;

    @Column(name = "ACCESS_TOKEN")
    @Schema(title = "登录凭证")
    private String accessToken;

    @Column(name = "AUTO_LOGIN")
    @Schema(title = "自动登录", description = "T/F")
    private Boolean autoLogin;

    @Column(name = "LOGIN_TYPE")
    @Schema(title = "登录方式")
    private String loginType;

    /**
     * Primitive int, so an unset level reads as 0 rather than null.
     */
    @Column(name = "AUTH_LEVEL")
    @Schema(title = "认证级别")
    private int authLevel;

    @Column(name = "TOP_UNIT")
    @Schema(title = "租户")
    private String topUnit;

    @Column(name = "APPLICATION_ID")
    @Schema(title = "应用")
    private String applicationId;

    @Column(name = "LOGIN_IP")
    @Schema(title = "登录IP")
    private String loginIp;

    @Column(name = "LOGIN_TIME")
    @Schema(title = "登录时间")
    private Date loginTime;
}
