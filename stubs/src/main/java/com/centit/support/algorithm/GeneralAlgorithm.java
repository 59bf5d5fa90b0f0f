/*
 * Stand-in for com.centit.support.algorithm.GeneralAlgorithm (outside library, not served by any
 * registry): general helpers, written from the members the sources call.
 */
package com.centit.support.algorithm;

public abstract class GeneralAlgorithm {

    /** The value, or the default when the value is null. */
    public static <T> T nvl(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /** Equal values; two nulls count as equal only when nullEquals is true. */
    public static boolean equals(Object value1, Object value2, boolean nullEquals) {
        if (value1 == null || value2 == null) {
            return nullEquals && value1 == value2;
        }
        return value1.equals(value2) || value1.toString().equals(value2.toString());
    }
}
