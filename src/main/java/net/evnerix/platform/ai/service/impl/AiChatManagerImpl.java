/*
 * Answers chat requests through a Spring AI ChatClient, optionally putting help documents found by
 * full-text search in front of the user's question. buildPrompt assembles every request:
 * buildUserMessage asks the model for search keywords, queries HelpDocManager with them and wraps
 * any hits around the question, and then the conversation id, optional system prompt and options
 * are attached. chat and streamChat both go through buildPrompt, and all calls share one
 * in-process chat memory.
 */
package net.evnerix.platform.ai.service.impl;

import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;

import java.util.List;
import java.util.function.Consumer;

import net.evnerix.platform.ai.dto.ChatRequest;
import net.evnerix.platform.ai.service.AiChatManager;
import net.evnerix.platform.ai.utils.AiRequestUtils;
import net.evnerix.platform.pm.service.HelpDocManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.SimpleLoggerAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.memory.InMemoryChatMemoryRepository;
import org.springframework.ai.chat.memory.MessageWindowChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;

/**
 * AI服务类
 * 使用Spring AI Alibaba实现AI功能，包括聊天记忆管理和帮助文档检索
 *
 */
@Service
public class AiChatManagerImpl implements AiChatManager {
    /** 默认选项，请求没有给出温度时也用它 */
    private static final DashScopeChatOptions DEFAULT_OPTIONS = DashScopeChatOptions.builder().temperature(0.7).build();

    private static final String DEFAULT_SYSTEM_PROMPT = "你是程序设计高手，擅长整理各种格式的文件，特别是自定义json格式！";

    private static final String HELP_DOC_KEYWORDS_PROMPT = "你是帮助文档检索助手，请从用户问题中提取用于全文检索的关键字，3-8个，使用空格分隔，仅输出关键字。";

    private static final String HELP_DOC_ANSWER_PROMPT = "请基于以下帮助文档回答问题。如果文档中没有相关信息，请说明未找到相关内容。";

    private final ChatClient chatClient;

    /**
     * Initialised before the constructor body runs, so the memory advisor built there wraps this
     * instance; it keeps the last 100 messages per conversation and loses everything on restart.
     */
    private final ChatMemory chatMemory = MessageWindowChatMemory.builder()
            .chatMemoryRepository(new InMemoryChatMemoryRepository())
            .maxMessages(100)
            .build();

    @Autowired
    private HelpDocManager helpDocManager;

    @Autowired
    public AiChatManagerImpl(ChatClient.Builder chatClientBuilder) {
        this.chatClient = chatClientBuilder
                // 设置默认系统提示词
                .defaultSystem(DEFAULT_SYSTEM_PROMPT)
                // 添加聊天记忆支持
                .defaultAdvisors(
                        MessageChatMemoryAdvisor.builder(chatMemory).build()
                )
                // 添加日志Advisor
                .defaultAdvisors(new SimpleLoggerAdvisor())
                // 设置默认选项
                .defaultOptions(DEFAULT_OPTIONS)
                .build();
    }
    
    /**
     * 构建聊天请求规格
     */
    private ChatClient.ChatClientRequestSpec buildPrompt(ChatRequest request) {
        // 构建用户消息内容（包含帮助文档检索结果）
        String userMessage = buildUserMessage(request);
        // 创建聊天请求
        ChatClient.ChatClientRequestSpec promptBuilder = chatClient.prompt()
                .user(userMessage)
                .advisors(advisorSpec ->
                    advisorSpec.param(ChatMemory.CONVERSATION_ID, request.conversationIdOrDefault()));

        //系统提示词（可选）
        if(StringUtils.isNotBlank(request.getSystemPrompt())) {
            // Replaces the default system prompt for this call only.
            promptBuilder.system(request.getSystemPrompt());
        }

        // 设置请求选项
        promptBuilder.options(AiRequestUtils.buildChatOptions(request, DEFAULT_OPTIONS));

        return promptBuilder;
    }

    /**
     * 构建用户消息（包含帮助文档检索结果）
     */
    private String buildUserMessage(ChatRequest request) {
        String message = request.getMessage();
        // Help docs are searched only when the request asks for it and the message has text; a
        // blank keyword string or an empty search result falls back to the plain message.
        if(request.needSearchHelpDoc() && !StringUtils.isBlank(message)) {
            String keyWords = buildHelpDocKeywords(request);
            if (StringUtils.isBlank(keyWords)) {
                return message;
            }
            List<String> docContents = helpDocManager.fullSearchHelp4Ai(keyWords);
            if (docContents.isEmpty()) {
                return message;
            }
            return formatHelpDocMessage(message, docContents);
        }
        return message;
    }

    private String buildHelpDocKeywords(ChatRequest request) {
        String message = request.getMessage();
        if (StringUtils.isBlank(message)) {
            return "";
        }

        // The keyword exchange is itself recorded by the memory advisor under a separate id:
        // conversation user123 uses user123:keywords and a blank id uses helpdoc-search:keywords,
        // so it never mixes with the main dialogue.
        String conversationId = StringUtils.defaultIfBlank(request.getConversationId(), "helpdoc-search");
        try {
            String keyWords = chatClient.prompt()
                    .system(HELP_DOC_KEYWORDS_PROMPT)
                    .user(message)
                    .advisors(advisorSpec ->
                            advisorSpec.param(ChatMemory.CONVERSATION_ID,
                                    conversationId + ":keywords"))
                    .call()
                    .content();
            return normalizeKeyWords(keyWords);
        } catch (Exception e) {
            // If the model call fails, the whole message, with its whitespace collapsed, becomes
            // the search text instead.
            return normalizeKeyWords(message);
        }
    }

    private String normalizeKeyWords(String keyWords) {
        if (keyWords == null) {
            return "";
        }
        // Collapses every whitespace run, newlines included, to one space and trims, so "  export
        // report\npermission " becomes "export report permission".
        return keyWords.replaceAll("\\s+", " ").trim();
    }

    private String formatHelpDocMessage(String message, List<String> docs) {
        StringBuilder builder = new StringBuilder(HELP_DOC_ANSWER_PROMPT);
        builder.append('\n');
        // With two docs the result is the answer prompt, then 文档1:, its text, 文档2:, its text, each
        // on its own line, and finally 问题: followed by the question.
        for (int i = 0; i < docs.size(); i++) {
            builder.append("文档").append(i + 1).append(":\n");
            builder.append(docs.get(i)).append('\n');
        }
        builder.append("问题: ").append(message);
        return builder.toString();
    }

    // Ai发送信息, 接收ai回答.
    @Override
    public String chat(ChatRequest request) {
        ChatClient.ChatClientRequestSpec promptBuilder = buildPrompt(request);
        // Blocks until the full reply arrives; failures in keyword extraction are swallowed, but
        // those from the help-doc search or the main call reach the caller.
        return promptBuilder.call().content();
    }

    // 流式输出
    @Override
    public Disposable streamChat(ChatRequest request, Consumer<String> onNext,
            Runnable onComplete, Consumer<Throwable> onError) {
        // buildPrompt runs synchronously here, including the keyword and help-doc calls, so its
        // failures are routed to onError; errors during streaming reach onError through the
        // subscription instead.
        try {

            // 获取流式响应
            Flux<String> responseStream = buildPrompt(request).stream().content();
            // 订阅流式响应
            return responseStream.subscribe(onNext, onError, onComplete);

        } catch (Exception e) {
            // 调用错误处理回调
            onError.accept(e);
            // A no-op handle, so callers can always dispose the result.
            return () -> {
            };
        }
    }

    // 清除聊天历史
    @Override
    public void clearChatHistory(String conversationId) {
        // Only the main conversation is cleared; its :keywords companion stays in memory.
        chatMemory.clear(conversationId);
    }
}
