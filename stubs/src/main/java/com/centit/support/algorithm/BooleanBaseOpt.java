/*
 * Stand-in for com.centit.support.algorithm.BooleanBaseOpt (outside library, not served by any
 * registry): boolean casts. T, Y, 1, true and on count as true; F, N, 0, false and off as false.
 */
package com.centit.support.algorithm;

public abstract class BooleanBaseOpt {

    public static Boolean castObjectToBoolean(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Boolean b) {
            return b;
        }
        if (obj instanceof Number n) {
            return n.intValue() != 0;
        }
        String s = obj.toString().trim();
        if ("T".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s) || "1".equals(s) || "true".equalsIgnoreCase(s)
            || "on".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)) {
            return true;
        }
        if ("F".equalsIgnoreCase(s) || "N".equalsIgnoreCase(s) || "0".equals(s) || "false".equalsIgnoreCase(s)
            || "off".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s)) {
            return false;
        }
        return null;
    }

    public static boolean castObjectToBoolean(Object obj, boolean defaultValue) {
        Boolean value = castObjectToBoolean(obj);
        return value == null ? defaultValue : value;
    }

    public static Boolean castObjectToBoolean(Object obj, Boolean defaultValue) {
        Boolean value = castObjectToBoolean(obj);
        return value == null ? defaultValue : value;
    }
}
