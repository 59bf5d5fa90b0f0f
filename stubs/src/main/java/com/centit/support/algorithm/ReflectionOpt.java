/*
 * Stand-in for com.centit.support.algorithm.ReflectionOpt (outside library, not served by any
 * registry): reads a dotted property path ("userInfo.topUnit") from maps and beans.
 */
package com.centit.support.algorithm;

import com.centit.support.common.LeftRightPair;
import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class ReflectionOpt {

    public static Object attainExpressionValue(Object sourceObj, String expression) {
        if (sourceObj == null || StringUtils.isBlank(expression)) {
            return null;
        }
        Object value = sourceObj;
        for (String name : StringUtils.split(expression.trim(), '.')) {
            if (value == null) {
                return null;
            }
            if (value instanceof Map<?, ?> map) {
                value = map.get(name);
            } else {
                value = JSONObject.from(value).get(name);
            }
        }
        return value;
    }

    /** Sets a bean property through its setter for the given type; false when there is no such setter. */
    public static boolean setFieldValue(Object bean, String fieldName, Object value, Class<?> type) {
        try {
            bean.getClass().getMethod("set" + StringUtils.capitalize(fieldName), type).invoke(bean, value);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** "node1.user.name" gives ("node1", "user.name"); a label without a dot gives (label, null). */
    public static LeftRightPair<String, String> splitLabel(String label) {
        int dot = label.indexOf('.');
        return dot < 0 ? LeftRightPair.of(label, null) : LeftRightPair.of(label.substring(0, dot), label.substring(dot + 1));
    }
}
