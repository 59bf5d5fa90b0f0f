/*
 * Stand-in for com.centit.support.algorithm.ReflectionOpt (outside library, not served by any
 * registry): reads a dotted property path ("userInfo.topUnit") from maps and beans.
 */
package com.centit.support.algorithm;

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
}
