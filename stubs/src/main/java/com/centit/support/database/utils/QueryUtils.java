/*
 * Stand-in for com.centit.support.database.utils.QueryUtils (outside library, not served by any
 * registry): query text helpers.
 */
package com.centit.support.database.utils;

public abstract class QueryUtils {

    /** The value wrapped in % for a LIKE match. */
    public static String getMatchString(String value) {
        return "%" + value + "%";
    }
}
