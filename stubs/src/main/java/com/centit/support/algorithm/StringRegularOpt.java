/*
 * Stand-in for com.centit.support.algorithm.StringRegularOpt (outside library, not served by any
 * registry): string checks.
 */
package com.centit.support.algorithm;

import org.apache.commons.lang3.StringUtils;

public abstract class StringRegularOpt {

    /** The trimmed text, or null when it is blank. */
    public static String trimStringBlankAsNull(String value) {
        return StringUtils.trimToNull(value);
    }
}
