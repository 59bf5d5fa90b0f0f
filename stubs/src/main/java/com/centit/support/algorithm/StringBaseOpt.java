/*
 * Stand-in for com.centit.support.algorithm.StringBaseOpt (outside library, not served by any
 * registry): string conversions, written from the members the sources call.
 */
package com.centit.support.algorithm;

import com.alibaba.fastjson2.JSON;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateFormatUtils;

public abstract class StringBaseOpt {

    /** null stays null; a date is written as yyyy-MM-dd HH:mm:ss; an array or collection is joined by commas. */
    public static String castObjectToString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof String str) {
            return str;
        }
        if (obj instanceof Date date) {
            return DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss");
        }
        if (obj instanceof Object[] array) {
            return joinObjects(java.util.Arrays.asList(array));
        }
        if (obj instanceof Collection<?> collection) {
            return joinObjects(collection);
        }
        return obj.toString();
    }

    private static String joinObjects(Collection<?> objs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objs) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(castObjectToString(o));
        }
        return sb.toString();
    }

    public static String castObjectToString(Object obj, String defaultValue) {
        String str = castObjectToString(obj);
        return str == null ? defaultValue : str;
    }

    /** Like castObjectToString, but null gives "" and a bean is written as json. */
    public static String objectToString(Object obj) {
        if (obj == null) {
            return "";
        }
        if (obj instanceof String || obj instanceof Number || obj instanceof Boolean || obj instanceof Date
            || obj instanceof Object[] || obj instanceof Collection) {
            return castObjectToString(obj);
        }
        return obj instanceof Map<?, ?> || !obj.getClass().getName().startsWith("java.")
            ? JSON.toJSONString(obj) : obj.toString();
    }

    /** null gives null; a collection or an array one string per item; a text split at commas; any other value one string. */
    public static List<String> objectToStringList(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Collection<?> items) {
            return items.stream().map(StringBaseOpt::castObjectToString).collect(Collectors.toList());
        }
        if (obj.getClass().isArray()) {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(obj); i++) {
                list.add(castObjectToString(Array.get(obj, i)));
            }
            return list;
        }
        return obj instanceof String text ? new ArrayList<>(Arrays.asList(text.split(","))) : new ArrayList<>(List.of(castObjectToString(obj)));
    }

    public static boolean isNvl(String str) {
        return str == null || str.isEmpty();
    }
}
