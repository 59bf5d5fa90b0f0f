/*
 * Stand-in for com.centit.support.database.utils.QueryAndParams (outside library, not served by
 * any registry): SQL with ? parameters and their values in order.
 */
package com.centit.support.database.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryAndParams {

    /** A quoted string (left as it is) or a :name parameter. */
    static final Pattern NAMED_PARAM = Pattern.compile("'[^']*'|(?<!:):(\\w+)");

    private final String query;
    private final Object[] params;

    private QueryAndParams(String query, Object[] params) {
        this.query = query;
        this.params = params;
    }

    /** Each :name becomes ?, a collection value one ? per element (null for an empty one, which matches no row). */
    public static QueryAndParams createFromQueryAndNamedParams(QueryAndNamedParams named) {
        Map<String, Object> values = named.getParams();
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        Matcher matcher = NAMED_PARAM.matcher(named.getQuery());
        while (matcher.find()) {
            if (matcher.group(1) == null) {
                continue;
            }
            Object value = values == null ? null : values.get(matcher.group(1));
            String marks = "?";
            if (value instanceof Collection<?> collection) {
                params.addAll(collection);
                marks = collection.isEmpty() ? "null" : String.join(", ", java.util.Collections.nCopies(collection.size(), "?"));
            } else if (value instanceof Object[] array) {
                params.addAll(List.of(array));
                marks = array.length == 0 ? "null" : String.join(", ", java.util.Collections.nCopies(array.length, "?"));
            } else {
                params.add(value);
            }
            matcher.appendReplacement(sql, marks);
        }
        matcher.appendTail(sql);
        return new QueryAndParams(sql.toString(), params.toArray());
    }

    public String getQuery() {
        return query;
    }

    public Object[] getParams() {
        return params;
    }
}
