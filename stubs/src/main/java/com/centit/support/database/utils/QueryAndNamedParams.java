/*
 * Stand-in for com.centit.support.database.utils.QueryAndNamedParams (outside library, not served
 * by any registry): SQL with :name parameters and their values.
 */
package com.centit.support.database.utils;

import java.util.Map;

public class QueryAndNamedParams {

    private final String query;
    private final Map<String, Object> params;

    public QueryAndNamedParams(String query, Map<String, Object> params) {
        this.query = query;
        this.params = params;
    }

    public String getQuery() {
        return query;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return query + " " + params;
    }
}
