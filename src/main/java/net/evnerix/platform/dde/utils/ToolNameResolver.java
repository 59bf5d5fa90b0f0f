/*
 * Builds a tool name from one API row: an explicit extProps.mcpToolName is returned as stored, and
 * otherwise a lowercase slug is built from the application name, module name, task type and route
 * or operation name, and an optApiId fragment is appended to it. The resolve method checks for the
 * override first, then deriveSlug joins the three parts toAsciiShort, taskTypeToVerb and
 * deriveSubject produce and normalizes the result. The class keeps no state, so calls are
 * independent. For example, Order Center, Billing, taskType g, routeUrl /orders/{orderId} and
 * optApiId a1b2c3d4e5f6g7h8 give ordercenter_billing_getorderid_a1b2c3d4e5f6.
 */
package net.evnerix.platform.dde.utils;

import com.alibaba.fastjson2.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * MCP tool 名解析器。
 *
 * 规则：
 * 1. 优先读 api 行 extProps.mcpToolName（显式覆盖）；
 * 2. 否则用 slug：应用名_模块名_动词+主题（只保留 ASCII 字母、数字和下划线），
 *    并追加 optApiId 前缀防冲突；
 * 3. slug 最长 40 字符截断 + 尾部 _ trim。
 *
 * 输入入参是单条 api JSONObject。
 */
public final class ToolNameResolver {

    private ToolNameResolver() {
    }

    /** slug 段最多长度 */
    private static final int SLUG_MAX = 40;

    /** optApiId 前缀长度 */
    private static final int ID_PREFIX_LEN = 12;

    public static String resolve(JSONObject apiRow) {
        if (apiRow == null) return null;

        // 1) extProps.mcpToolName 显式覆盖
        JSONObject extProps = apiRow.getJSONObject("extProps");
        if (extProps != null) {
            String stored = extProps.getString("mcpToolName");
            // A stored override is returned exactly as given: it is not sanitized, truncated or
            // suffixed.
            if (StringUtils.isNotBlank(stored)) return stored;
        }

        // 2) 派生 slug
        String idPrefix = StringUtils.isBlank(apiRow.getString("optApiId"))
                ? "unknown"
                : apiRow.getString("optApiId").substring(0, Math.min(ID_PREFIX_LEN, apiRow.getString("optApiId").length()));
        // The id fragment is appended after the 40-character cap, so a derived name can reach 40 +
        // 1 + 12 = 53 characters; a blank optApiId yields the literal suffix unknown.
        return deriveSlug(apiRow) + "_" + idPrefix;
    }

    private static String deriveSlug(JSONObject apiRow) {
        String appShort = toAsciiShort(apiRow.getString("applicationName"), "app");
        String modShort = toAsciiShort(apiRow.getString("moduleName"), "mod");
        String verb = taskTypeToVerb(apiRow.getString("taskType"));
        String subject = deriveSubject(apiRow.getString("routeUrl"), apiRow.getString("optName"));

        // The verb and subject are joined with no separator, e.g. get + OrderId.
        String raw = appShort + "_" + modShort + "_" + verb + subject;
        String slug = sanitize(raw);
        // A cut at 40 can land just after a separator, which is why trailing underscores are
        // stripped next.
        if (slug.length() > SLUG_MAX) slug = slug.substring(0, SLUG_MAX);
        // 尾部 trim 下划线
        while (slug.endsWith("_")) slug = slug.substring(0, slug.length() - 1);
        return StringUtils.defaultIfBlank(slug, "tool");
    }

    /**
     * 只保留 ASCII 字母（转小写）和数字，最多 12 位；结果为空时返回 fallback。
     */
    private static String toAsciiShort(String name, String fallback) {
        if (StringUtils.isBlank(name)) return fallback;
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else if (c >= 'A' && c <= 'Z') {
                sb.append(Character.toLowerCase(c));
            }
        }
        String s = sb.toString();
        if (s.isEmpty()) return fallback;
        return s.length() > 12 ? s.substring(0, 12) : s;
    }

    private static String taskTypeToVerb(String taskType) {
        if (taskType == null) return "call";
        // Upper-casing lets lowercase codes match; any other code, such as T, M or S, falls back
        // to call.
        switch (taskType.toUpperCase()) {
            case "G": return "get";
            case "P": return "create";
            case "U": return "update";
            case "D": return "delete";
            default: return "call";
        }
    }

    private static String deriveSubject(String routeUrl, String optName) {
        if (StringUtils.isNotBlank(routeUrl)) {
            // A leading slash gives an empty first element, and String.split drops trailing empty
            // ones, so /orders/ still yields orders.
            String[] parts = routeUrl.split("/");
            for (int i = parts.length - 1; i >= 0; i--) {
                // Braces are removed so a path variable like {orderId} contributes orderId; a
                // segment with no ASCII letters or digits becomes blank and the loop moves to the
                // previous segment.
                String p = asciiOnly(parts[i].replaceAll("[{}]", ""));
                if (StringUtils.isNotBlank(p)) return capitalize(p);
            }
        }
        if (StringUtils.isNotBlank(optName)) {
            String p = asciiOnly(optName);
            if (StringUtils.isNotBlank(p)) return capitalize(p);
        }
        return "";
    }

    private static String asciiOnly(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String capitalize(String s) {
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + (s.length() > 1 ? s.substring(1) : "");
    }

    private static String sanitize(String s) {
        // Lower-casing here undoes the capital from capitalize, so every derived slug is all
        // lowercase.
        return s.replaceAll("[^a-zA-Z0-9_]", "").toLowerCase();
    }
}
