/*
 * Stand-in for com.centit.support.extend.AbstractRuntimeContext (outside library, not served by
 * any registry): a script engine that compiles a script and calls one of its functions.
 */
package com.centit.support.extend;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;
import java.util.Map;

public abstract class AbstractRuntimeContext {

    public abstract void compileScript(String script);

    /** The function's result, with the script's lists and maps as JSON arrays and objects. */
    public abstract Object callFunc(String funcName, Object... args);

    /** Lists and maps, at any depth, as JSONArray and JSONObject; texts as String. */
    protected static Object toJson(Object value) {
        if (value instanceof Map<?, ?> map) {
            JSONObject json = new JSONObject();
            map.forEach((k, v) -> json.put(String.valueOf(k), toJson(v)));
            return json;
        }
        if (value instanceof List<?> list) {
            JSONArray json = new JSONArray();
            list.forEach(item -> json.add(toJson(item)));
            return json;
        }
        return value instanceof CharSequence text ? text.toString() : value;
    }
}
