/*
 * Stand-in for com.centit.search.utils.IndexContentUtil (outside library, not served by any
 * registry): readies a document for indexing.
 */
package com.centit.search.utils;

import java.util.Map;

public abstract class IndexContentUtil {

    /** Longest text kept in a field: Elasticsearch takes at most 32766 bytes in one term (3 bytes a character). */
    private static final int MAX_TEXT = 32766 / 3;

    /** Cuts each text value longer than a field can index. */
    public static void truncateIndexObject(Map<String, Object> document) {
        document.replaceAll((key, value) -> value instanceof String text && text.length() > MAX_TEXT
            ? text.substring(0, MAX_TEXT) : value);
    }
}
