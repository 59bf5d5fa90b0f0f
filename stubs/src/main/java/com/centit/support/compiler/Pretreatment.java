/*
 * Stand-in for com.centit.support.compiler.Pretreatment (outside library, not served by any
 * registry): fills a template's {name} placeholders from a map.
 */
package com.centit.support.compiler;

import com.centit.support.algorithm.StringBaseOpt;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Pretreatment {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)}");

    /** Each {name} becomes the value of name in the map, or "" when there is none. */
    public static String mapTemplateString(String template, Map<String, ?> values) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            Object value = values == null ? null : values.get(matcher.group(1).trim());
            matcher.appendReplacement(sb, Matcher.quoteReplacement(StringBaseOpt.castObjectToString(value, "")));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
