/*
 * Stand-in for com.centit.support.json.JSONOpt (outside library, not served by any registry):
 * the program-wide fastjson settings.
 */
package com.centit.support.json;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

public abstract class JSONOpt {

    /** Dates are written as yyyy-MM-dd HH:mm:ss, as the web layer writes them. */
    public static void fastjsonGlobalConfig() {
        JSON.configWriterDateFormat("yyyy-MM-dd HH:mm:ss");
        JSON.config(JSONWriter.Feature.WriteEnumsUsingName);
    }
}
