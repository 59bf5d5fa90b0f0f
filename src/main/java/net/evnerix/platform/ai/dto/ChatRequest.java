/*
 * Carries a chat message, an optional system prompt and a nullable help-document flag on top of
 * the inherited AI request options; Lombok equality includes the parent's fields.
 */
package net.evnerix.platform.ai.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Schema(name = "AI聊天请求", description = "AI聊天请求参数")
public class ChatRequest extends AiRequestOptions{

    @Schema(description = "用户输入的消息内容", example = "你好，请介绍一下你自己")
    private String message;

    @Schema(description = "是否需要检索帮助文档（可选），默认false")
    Boolean needHelpDoc;

    @Schema(description = "系统提示词（可选），如果不指定则使用默认提示词")
    private String systemPrompt;

    /**
     * A null needHelpDoc counts as false, so callers always get a plain boolean.
     */
    public boolean needSearchHelpDoc() {
        return needHelpDoc!= null && needHelpDoc.booleanValue();
    }
}
