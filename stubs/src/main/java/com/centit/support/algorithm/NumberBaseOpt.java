/*
 * Stand-in for com.centit.support.algorithm.NumberBaseOpt (outside library, not served by any
 * registry): number casts, written from the members the sources call.
 */
package com.centit.support.algorithm;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public abstract class NumberBaseOpt {

    /** A number, or a string holding one; anything else gives null. */
    public static Number castObjectToNumber(Object obj) {
        if (obj instanceof Number n) {
            return n;
        }
        if (obj instanceof Boolean b) {
            return b ? 1 : 0;
        }
        String s = obj == null ? null : StringUtils.trimToNull(obj.toString());
        if (s == null) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static java.math.BigDecimal castObjectToBigDecimal(Object obj) {
        Number n = castObjectToNumber(obj);
        return n == null ? null : n instanceof java.math.BigDecimal bd ? bd : new java.math.BigDecimal(n.toString());
    }

    public static Integer castObjectToInteger(Object obj) {
        Number n = castObjectToNumber(obj);
        return n == null ? null : n.intValue();
    }

    public static int castObjectToInteger(Object obj, int defaultValue) {
        Integer value = castObjectToInteger(obj);
        return value == null ? defaultValue : value;
    }

    public static Long castObjectToLong(Object obj) {
        Number n = castObjectToNumber(obj);
        return n == null ? null : n.longValue();
    }

    public static long castObjectToLong(Object obj, long defaultValue) {
        Long value = castObjectToLong(obj);
        return value == null ? defaultValue : value;
    }

    public static Long parseLong(String str, long defaultValue) {
        return castObjectToLong(str, defaultValue);
    }

    public static double castObjectToDouble(Object obj, double defaultValue) {
        Number n = castObjectToNumber(obj);
        return n == null ? defaultValue : n.doubleValue();
    }

    public static float castObjectToFloat(Object obj, float defaultValue) {
        Number n = castObjectToNumber(obj);
        return n == null ? defaultValue : n.floatValue();
    }
}
