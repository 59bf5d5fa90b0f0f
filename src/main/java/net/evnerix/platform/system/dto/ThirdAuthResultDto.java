/*
 * Outcome of a third-party login or bind attempt, returned to the front end. The two factories
 * fill only action, success, status and message; the redirect address, temporary token and both
 * user-info fields stay null for the caller to set afterwards.
 */
package net.evnerix.platform.system.dto;

import com.alibaba.fastjson2.JSONObject;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(title = "第三方授权（登录或绑定）的结果")
public class ThirdAuthResultDto {
    @Schema(title = "动作", description = "LOGIN 登录，BIND 绑定")
    private String action;
    @Schema(title = "是否成功")
    private Boolean success;
    @Schema(title = "状态", description = "SUCCESS、ERROR、BINDEXIST、NOTBOUND")
    private String status;
    @Schema(title = "说明")
    private String message;
    @Schema(title = "前端跳转地址")
    private String redirectUri;
    @Schema(title = "临时凭证，未绑定时用于后续绑定")
    private String tempToken;
    @Schema(title = "第三方用户信息")
    private ThirdUserInfoDto thirdUserInfo;
    @Schema(title = "登录用户信息")
    private JSONObject userInfo;

    /**
     * Sets success to true and the status to SUCCESS.
     */
    public static ThirdAuthResultDto success(String action, String message) {
        ThirdAuthResultDto result = new ThirdAuthResultDto();
        result.setAction(action);
        result.setSuccess(true);
        result.setStatus("SUCCESS");
        result.setMessage(message);
        return result;
    }

    /**
     * The caller chooses the status, such as ERROR, BINDEXIST or NOTBOUND, while success is always
     * false here.
     */
    public static ThirdAuthResultDto error(String action, String status, String message) {
        ThirdAuthResultDto result = new ThirdAuthResultDto();
        result.setAction(action);
        result.setSuccess(false);
        result.setStatus(status);
        result.setMessage(message);
        return result;
    }
}
