/*
 * Stand-in for com.centit.support.json.JsonExcludeFieldsFilters (outside library, not served by any
 * registry): a fastjson2 filter that leaves named properties of a class out of the JSON.
 */
package com.centit.support.json;

import com.alibaba.fastjson2.filter.PropertyFilter;

import java.util.Set;

public final class JsonExcludeFieldsFilters implements PropertyFilter {

    private final Class<?> type;
    private final Set<String> excluded;

    private JsonExcludeFieldsFilters(Class<?> type, String[] fields) {
        this.type = type;
        this.excluded = Set.of(fields);
    }

    public static JsonExcludeFieldsFilters create(Class<?> type, String[] fields) {
        return new JsonExcludeFieldsFilters(type, fields);
    }

    @Override
    public boolean apply(Object object, String name, Object value) {
        return !(type.isInstance(object) && excluded.contains(name));
    }
}
