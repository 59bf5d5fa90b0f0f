/*
 * Static helpers around AI chat calls: they read classpath prompt text as UTF-8, trim model output
 * down to bare JSON or plain text, and build per-request DashScope options from the defaults. Both
 * output cleaners run stripFences first and then trim in their own way.
 */
package net.evnerix.platform.ai.utils;

import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.evnerix.platform.ai.dto.AiRequestOptions;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ClassPathResource;

public abstract class AiRequestUtils {

    private AiRequestUtils() {
    }

    /** 类路径中的提示词或模板文本；缺少时抛 IllegalStateException */
    public static String readPromptFromResource(String classpathPath) {
        try (InputStream in = new ClassPathResource(classpathPath).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("缺少资源：" + classpathPath, e);
        }
    }

    /**
     * Keeps the body of the first fenced block, from the line after the opening ``` up to the next
     * ``` or the end of the text; "x\n```json\n{}\n```" yields "{}".
     */
    private static String stripFences(String output) {
        String text = StringUtils.trimToEmpty(output);
        int fence = text.indexOf("```");
        if (fence >= 0) {
            int start = text.indexOf('\n', fence);
            // When no newline follows the fence, the search and the cut start just after the three
            // backticks.
            int end = text.indexOf("```", start < 0 ? fence + 3 : start);
            text = text.substring(start < 0 ? fence + 3 : start + 1, end < 0 ? text.length() : end);
        }
        return text.trim();
    }

    /** 去掉代码块标记和 JSON 前后的说明文字：从第一个 { 或 [ 到最后一个 } 或 ] */
    public static String cleanJsonOutput(String output) {
        String text = stripFences(output);
        int start = StringUtils.indexOfAny(text, '{', '[');
        int end = Math.max(text.lastIndexOf('}'), text.lastIndexOf(']'));
        // "Result: {\"a\":1} ok" gives "{\"a\":1}". With no bracket, or a closer before the
        // opener, the text is returned unchanged.
        return start >= 0 && end > start ? text.substring(start, end + 1) : text;
    }

    /** 去掉代码块标记、首尾空白和包住整段的引号 */
    public static String cleanTextOutput(String output) {
        return StringUtils.strip(stripFences(output), "\"'`");
    }

    /** 管理器的默认选项，加上请求中的温度（请求给出时）和是否联网搜索 */
    public static DashScopeChatOptions buildChatOptions(AiRequestOptions request, DashScopeChatOptions defaults) {
        DashScopeChatOptions options = DashScopeChatOptions.fromOptions(defaults);
        if (request.getTemperature() != null) {
            options.setTemperature(request.getTemperature());
        }
        // Search is always set, while temperature keeps the default when the request leaves it
        // null.
        options.setEnableSearch(request.needSearchWeb());
        return options;
    }
}
