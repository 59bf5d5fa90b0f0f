/*
 * Stand-in for com.centit.support.security.DesensitizeOptUtils (outside library, not served by any
 * registry): masks fields of a row or of every row in a list. The field map names a rule per field:
 * "name" keeps the first character, "mobile" the first 3 and last 4, "idCard" the first 6 and last 4,
 * "email" the first character and the domain, "bankCard" the last 4; any other rule keeps the first
 * and last character.
 */
package com.centit.support.security;

import org.apache.commons.lang3.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

public abstract class DesensitizeOptUtils {

    public static Map<String, UnaryOperator<String>> mapDesensitizeOpt(Map<String, String> fieldRules) {
        Map<String, UnaryOperator<String>> opts = new HashMap<>();
        fieldRules.forEach((field, rule) -> opts.put(field, switch (StringUtils.trimToEmpty(rule)) {
            case "name" -> value -> mask(value, 1, 0);
            case "mobile" -> value -> mask(value, 3, 4);
            case "idCard" -> value -> mask(value, 6, 4);
            case "bankCard" -> value -> mask(value, 0, 4);
            case "email" -> value -> mask(StringUtils.substringBefore(value, "@"), 1, 0)
                + (value.contains("@") ? "@" + StringUtils.substringAfter(value, "@") : "");
            default -> value -> mask(value, 1, 1);
        }));
        return opts;
    }

    public static void desensitize(Collection<?> rows, Map<String, UnaryOperator<String>> opts) {
        for (Object row : rows) {
            if (row instanceof Map<?, ?> map) {
                desensitize(map, opts);
            }
        }
    }

    public static void desensitize(Map<?, ?> row, Map<String, UnaryOperator<String>> opts) {
        Map<Object, Object> values = (Map<Object, Object>) row;
        opts.forEach((field, opt) -> {
            Object value = values.get(field);
            if (value != null) {
                values.put(field, opt.apply(value.toString()));
            }
        });
    }

    private static String mask(String value, int keepHead, int keepTail) {
        if (value.length() <= keepHead + keepTail) {
            return StringUtils.repeat('*', value.length());
        }
        return value.substring(0, keepHead) + StringUtils.repeat('*', value.length() - keepHead - keepTail)
            + value.substring(value.length() - keepTail);
    }
}
