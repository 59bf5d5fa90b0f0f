/*
 * Stand-in for com.centit.support.database.utils.QueryLogUtils (outside library, not served by any
 * registry): logs a statement and its parameters.
 */
package com.centit.support.database.utils;

import org.slf4j.Logger;

public abstract class QueryLogUtils {

    public static void printSql(Logger logger, String sql, Object params) {
        logger.debug("{} params: {}", sql, params);
    }
}
