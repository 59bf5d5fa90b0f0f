/*
 * Stand-in for com.centit.support.network.HtmlFormUtils (outside library, not served by any
 * registry): a form value as the text it was before HTML escaping.
 */
package com.centit.support.network;

import org.springframework.web.util.HtmlUtils;

public abstract class HtmlFormUtils {

    public static String htmlString(String value) {
        return value == null ? null : HtmlUtils.htmlUnescape(value);
    }
}
