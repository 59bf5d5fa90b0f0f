package net.evnerix.platform.ai.service;

import java.util.function.Consumer;

import net.evnerix.platform.ai.dto.ChatRequest;

import reactor.core.Disposable;

public interface AiChatManager {
    /**
     * Blocks for the whole reply. It shares conversation history with streamChat through the same
     * conversationId.
     */
    String chat(ChatRequest request);

    /**
     * 流式聊天
     * @param request 聊天请求
     * @param onNext 流式输出消费者    (partial)->void
     * @param onComplete 输出完成回调
     * @param onError 错误回调
     * @return 订阅句柄
     */
    Disposable streamChat(ChatRequest request,
                          Consumer<String> onNext,
                          Runnable onComplete,
                          Consumer<Throwable> onError);

    /**
     * Drops the stored history for this conversation only.
     */
    void clearChatHistory(String conversationId);
}
