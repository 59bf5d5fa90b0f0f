/*
 * Parameters a third-party platform passes back after authorisation: a code and the state on
 * success, or the error fields when the user refused.
 */
package net.evnerix.platform.system.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(title = "第三方平台授权回调的参数")
public class ThirdAuthCallbackDto {
    @Schema(title = "授权码")
    private String code;
    @Schema(title = "授权状态（发起授权时生成）")
    private String state;
    @Schema(title = "错误代码，用户拒绝授权时返回")
    private String error;
    @Schema(title = "错误说明")
    private String errorDescription;
}
