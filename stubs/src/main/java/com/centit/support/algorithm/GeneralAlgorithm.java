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
}
