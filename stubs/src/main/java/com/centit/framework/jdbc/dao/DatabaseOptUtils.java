/*
 * Stand-in for com.centit.framework.jdbc.dao.DatabaseOptUtils (outside library, not served by any
 * registry): runs SQL through a DAO's connection. Positional parameters are '?', named ones ':name'.
 * Json rows are keyed by the DAO's po properties where a column is mapped, else by the column label
 * in camel case.
 */
package com.centit.framework.jdbc.dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.database.utils.QueryAndNamedParams;
import com.centit.support.database.utils.QueryUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.jdbc.core.RowMapper;

public abstract class DatabaseOptUtils {

    public static int doExecuteSql(BaseDaoImpl<?, ?> dao, String sql, Object[] params) {
        return dao.getJdbcTemplate().update(sql, BaseDaoImpl.toDbValues(params));
    }

    /** The first column of the first row, or null when there is no row. */
    public static Object getScalarObjectQuery(BaseDaoImpl<?, ?> dao, String sql, Object[] params) {
        List<Object> values = dao.getJdbcTemplate().query(sql, (rs, i) -> rs.getObject(1), BaseDaoImpl.toDbValues(params));
        return values.isEmpty() ? null : values.get(0);
    }

    public static JSONObject getObjectBySqlAsJson(BaseDaoImpl<?, ?> dao, String sql, Object[] params) {
        JSONArray rows = listObjectsBySqlAsJson(dao, sql, params);
        return rows.isEmpty() ? null : rows.getJSONObject(0);
    }

    /** A row as an array of its column values. */
    private static final RowMapper<Object[]> ROW_AS_ARRAY = (rs, i) -> {
        Object[] row = new Object[rs.getMetaData().getColumnCount()];
        for (int c = 0; c < row.length; c++) {
            row[c] = rs.getObject(c + 1);
        }
        return row;
    };

    public static List<Object[]> listObjectsBySql(BaseDaoImpl<?, ?> dao, String sql, Object[] params) {
        return dao.getJdbcTemplate().query(sql, ROW_AS_ARRAY, BaseDaoImpl.toDbValues(params));
    }

    public static List<Object[]> listObjectsByNamedSql(BaseDaoImpl<?, ?> dao, String sql, Map<String, ?> params) {
        return dao.getNamedJdbcTemplate().query(sql, BaseDaoImpl.toDbValues(params), ROW_AS_ARRAY);
    }

    public static JSONArray listObjectsBySqlAsJson(BaseDaoImpl<?, ?> dao, String sql) {
        return listObjectsBySqlAsJson(dao, sql, new Object[0]);
    }

    public static JSONArray listObjectsBySqlAsJson(BaseDaoImpl<?, ?> dao, String sql, Object[] params) {
        return listObjectsBySqlAsJson(dao, sql, params, null);
    }

    public static JSONArray listObjectsBySqlAsJson(BaseDaoImpl<?, ?> dao, String sql, Object[] params, PageDesc pageDesc) {
        return listObjectsBySqlAsJson(dao, sql, "select count(*) from (" + sql + ") t", params, pageDesc);
    }

    public static JSONArray listObjectsBySqlAsJson(BaseDaoImpl<?, ?> dao, String sql, String countSql,
                                                   Object[] params, PageDesc pageDesc) {
        Object[] values = BaseDaoImpl.toDbValues(params);
        if (pageDesc != null) {
            Integer count = dao.getJdbcTemplate().queryForObject(countSql, Integer.class, values);
            pageDesc.setTotalRows(count == null ? 0 : count);
        }
        if (pageDesc != null && pageDesc.getPageSize() > 0) {
            sql = sql + " limit ? offset ?";
            values = ArrayUtils.addAll(values, pageDesc.getPageSize(), pageDesc.getRowStart());
        }
        JSONArray result = new JSONArray();
        dao.getJdbcTemplate().query(sql,
            rs -> {
                result.add(BaseDaoImpl.rowToJson(rs, dao.mapInfo()));
            }, values);
        return result;
    }

    public static JSONArray listObjectsByNamedSqlAsJson(BaseDaoImpl<?, ?> dao, String sql, Map<String, ?> params) {
        return listObjectsByNamedSqlAsJson(dao, sql, params, null);
    }

    /** Named parameters; with a page, the total rows are counted first and one page is read. */
    static JSONArray listObjectsByNamedSqlAsJson(BaseDaoImpl<?, ?> dao, String sql, Map<String, ?> params,
                                                 PageDesc pageDesc) {
        Map<String, Object> values = BaseDaoImpl.toDbValues(params);
        if (pageDesc != null) {
            Integer count = dao.getNamedJdbcTemplate().queryForObject("select count(*) from (" + sql + ") t",
                values, Integer.class);
            pageDesc.setTotalRows(count == null ? 0 : count);
        }
        JSONArray result = new JSONArray();
        dao.getNamedJdbcTemplate().query(BaseDaoImpl.limitSql(sql, pageDesc, values), values, rs -> {
            result.add(BaseDaoImpl.rowToJson(rs, dao.mapInfo()));
        });
        return result;
    }

    /** Parameter-driven SQL (see QueryUtils.translateQuery). */
    public static JSONArray listObjectsByParamsDriverSqlAsJson(BaseDaoImpl<?, ?> dao, String sql, Map<String, Object> params) {
        return listObjectsByParamsDriverSqlAsJson(dao, sql, params, null);
    }

    public static JSONArray listObjectsByParamsDriverSqlAsJson(BaseDaoImpl<?, ?> dao, String sql, Map<String, Object> params,
                                                               PageDesc pageDesc) {
        QueryAndNamedParams query = QueryUtils.translateQuery(sql, params);
        return listObjectsByNamedSqlAsJson(dao, query.getQuery(), query.getParams(), pageDesc);
    }
}
