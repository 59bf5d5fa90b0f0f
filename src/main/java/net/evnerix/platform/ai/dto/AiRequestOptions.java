/*
 * Holds the AI settings that request types share: a conversation id, an optional web-search flag
 * and an optional temperature, with helpers that turn missing values into usable defaults.
 */
package net.evnerix.platform.ai.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.memory.ChatMemory;

/**
 * AI请求基础参数，包含AI相关参数
 * 
 */
@Data
public abstract class AiRequestOptions {

    @Schema(description = "会话ID，用于区分不同的对话上下文", example = "user123")
    private String conversationId;

    @Schema(description = "是否使用网页搜索（可选），默认false")
    Boolean useWebSearch;

    public boolean needSearchWeb() {
        // A null flag counts as false, so clients may omit useWebSearch entirely.
        return useWebSearch != null && useWebSearch;
    }

    /**
     * A blank id counts as the chat memory's default conversation, so clients can omit conversationId.
     */
    public String conversationIdOrDefault() {
        return StringUtils.defaultIfBlank(conversationId, ChatMemory.DEFAULT_CONVERSATION_ID);
    }

    @Schema(description = "温度参数，控制回复的随机性，范围0-1", example = "0.7")
    private Double temperature;
}
