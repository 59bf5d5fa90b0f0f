/*
 * Stand-in for com.centit.support.algorithm.CollectionsOpt (outside library, not served by any
 * registry): collection helpers, written from the members the sources call.
 */
package com.centit.support.algorithm;

import java.util.HashMap;
import java.util.Map;

public abstract class CollectionsOpt {

    /** A map built from name, value, name, value, ... */
    public static Map<String, Object> createHashMap(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(StringBaseOpt.castObjectToString(keyValues[i]), keyValues[i + 1]);
        }
        return map;
    }

    /** A map from an array of names and an array of values, paired by position. */
    public static Map<String, Object> createHashMap(String[] keys, Object[] values) {
        Map<String, Object> map = new HashMap<>();
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length && i < values.length; i++) {
                map.put(keys[i], values[i]);
            }
        }
        return map;
    }
}
