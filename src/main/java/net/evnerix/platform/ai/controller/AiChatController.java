/*
 * Exposes AI chat over HTTP in three ways: a single blocking reply, a server-sent event stream,
 * and clearing a conversation's history. AiChatManager does the work in each case. For streaming,
 * the controller opens an SseEmitter and stores the subscription returned by
 * AiChatManager.streamChat in activeStreams under a per-request key. Each emitter lifecycle
 * callback removes and disposes that subscription. The client receives a start event, then message
 * events carrying chunks, then either a done event or an error event.
 */
package net.evnerix.platform.ai.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evnerix.platform.ai.dto.ChatRequest;
import net.evnerix.platform.ai.service.AiChatManager;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.Disposable;

/**
 * 提供AI聊天和上下文管理功能
 */
@Controller
@RequestMapping("/ai/chat")
@Tag(name = "AI聊天服务", description = "提供AI聊天和上下文管理功能")
public class AiChatController extends BaseController {

    @Autowired
    private AiChatManager aiChatManager;

    // 存储活动的流式连接，用于取消操作
    private final Map<String, Disposable> activeStreams = new ConcurrentHashMap<>();

    /**
     * 发送聊天消息
     *
     * @param request 聊天请求
     * @return AI回复
     */
    @PostMapping("/send")
    @WrapUpResponseBody
    @Operation(summary = "发送聊天消息", description = "发送消息给AI并获取回复，支持上下文记忆")
    public String chat(
        @RequestBody ChatRequest request) {
        return aiChatManager.chat(request);
    }

    /**
     * 流式聊天（SSE）
     *
     * @param request 聊天请求
     * @return SSE发射器
     */
    @PostMapping(value = "/sse-send", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @Operation(summary = "流式聊天", description = "以流式方式发送消息给AI并实时获取回复")
    public SseEmitter streamChat(
        @RequestBody ChatRequest request) {

        // 创建SSE发射器，超时时间设置为30分钟
        SseEmitter emitter = new SseEmitter(30 * 60 * 1000L);

        // 生成流唯一标识
        String streamId = request.getConversationId() + "_" + System.currentTimeMillis();

        // 配置完成回调
        emitter.onCompletion(() -> {
            // Removing the entry before disposing means whichever callback runs first does the
            // cleanup and later ones find nothing; the isDisposed check skips a subscription that
            // has already ended.
            reactor.core.Disposable disposable = activeStreams.remove(streamId);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            logger.debug("Stream completed: {}", streamId);
        });

        // 配置超时回调
        emitter.onTimeout(() -> {
            reactor.core.Disposable disposable = activeStreams.remove(streamId);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            logger.warn("Stream timeout: {}", streamId);
            // Completing here ends the HTTP response once the 30-minute limit passes, after the
            // upstream subscription has been disposed.
            emitter.complete();
        });

        // 配置错误回调
        emitter.onError((throwable) -> {
            // Same cleanup as on completion, so a broken connection also stops the upstream
            // generation.
            reactor.core.Disposable disposable = activeStreams.remove(streamId);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            logger.error("Stream error: {}", streamId, throwable);
        });

        // Any failure before the subscription is stored, including sending the start event, ends
        // the emitter with that error.
        try {
            // 发送开始事件
            emitter.send(SseEmitter.event()
                .name("start")
                .data("开始生成回复..."));

            // 启动流式处理
            reactor.core.Disposable disposable = aiChatManager.streamChat(
                request,
                // onData回调
                (chunk) -> {
                    try {
                        // If a chunk cannot be written, the response is ended with the IOException
                        // instead of continuing to send into a failed connection.
                        emitter.send(SseEmitter.event()
                            .name("message")
                            .data(chunk));
                    } catch (IOException e) {
                        logger.error("Failed to send chunk", e);
                        emitter.completeWithError(e);
                    }
                },
                // onComplete回调
                () -> {
                    try {
                        // The done event carrying [DONE] tells the client the reply is finished
                        // before the emitter closes.
                        emitter.send(SseEmitter.event()
                            .name("done")
                            .data("[DONE]"));
                        emitter.complete();
                    } catch (IOException e) {
                        logger.error("Failed to send completion", e);
                        emitter.completeWithError(e);
                    }
                },
                // onError回调
                (error) -> {
                    logger.error("Stream chat error", error);
                    try {
                        // The error text is sent as an event first so the client can display it;
                        // if even that send fails, the emitter is still closed with the original
                        // error.
                        emitter.send(SseEmitter.event()
                            .name("error")
                            .data("生成回复时发生错误: " + error.getMessage()));
                    } catch (IOException e) {
                        logger.error("Failed to send error", e);
                    }
                    emitter.completeWithError(error);
                }
            );

            // 存储disposable以便取消
            activeStreams.put(streamId, disposable);

        } catch (Exception e) {
            logger.error("Failed to start stream", e);
            emitter.completeWithError(e);
        }

        // Returned at once; events are pushed later from the manager's callbacks.
        return emitter;
    }

    /**
     * 清除聊天历史
     *
     * @param conversationId 会话ID
     */
    @DeleteMapping("/history/{conversationId}")
    @WrapUpResponseBody
    @Operation(summary = "清除聊天历史", description = "清除指定会话的所有聊天记录")
    public void clearHistory(
        @Parameter(description = "会话ID", required = true)
        @PathVariable String conversationId) {
        // Only the conversation's stored history is cleared; activeStreams is not touched, so a
        // stream already running for this conversation continues.
        aiChatManager.clearChatHistory(conversationId);
    }
}
