/*
 * Stand-in for com.centit.support.database.utils.DatabaseAccess (outside library, not served by
 * any registry): plain JDBC on a connection the caller holds.
 */
package com.centit.support.database.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Runs JDBC statements on a connection the caller holds; nothing here closes that connection, only
 * each statement and result set. Queries with :name parameters become positional ones through
 * QueryAndParams before their values are bound.
 */
public abstract class DatabaseAccess {

    public static void setQueryStmtParameters(PreparedStatement stmt, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            // Any java.util.Date that is not already a Timestamp is bound as a Timestamp,
            // including java.sql.Date and java.sql.Time values.
            stmt.setObject(i + 1, value instanceof Date date && !(value instanceof java.sql.Timestamp)
                ? new java.sql.Timestamp(date.getTime()) : value);
        }
    }

    /** The parameters named in order, each read from the values. */
    public static void setQueryStmtParameters(PreparedStatement stmt, List<String> names, Map<String, Object> values)
        throws SQLException {
        setQueryStmtParameters(stmt, names.stream().map(values::get).toArray());
    }

    /** The statement's failure with the statement and the data it was run with. */
    public static SQLException createAccessExceptionWithData(String sql, SQLException e, Object[] data) {
        return new SQLException(e.getMessage() + "; sql: " + sql + "; data: " + JSON.toJSONString(data),
            e.getSQLState(), e.getErrorCode(), e);
    }

    public static List<Object[]> fetchResultSetToObjectsList(ResultSet rs) throws SQLException, IOException {
        List<Object[]> rows = new ArrayList<>();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The first column of the first row, or null. */
    public static Object fetchScalarObject(List<Object[]> rows) {
        return rows == null || rows.isEmpty() || rows.get(0).length == 0 ? null : rows.get(0)[0];
    }

    /** The rows of a query with :name parameters as json, keyed by the labels in camel case. */
    public static JSONArray findObjectsByNamedSqlAsJSON(Connection conn, String sql, Map<String, Object> params)
        throws SQLException {
        QueryAndParams query = QueryAndParams.createFromQueryAndNamedParams(new QueryAndNamedParams(sql, params));
        JSONArray rows = new JSONArray();
        try (PreparedStatement stmt = conn.prepareStatement(query.getQuery())) {
            setQueryStmtParameters(stmt, query.getParams());
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(FieldType.mapPropName(meta.getColumnLabel(i)), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static Object getScalarObjectQuery(Connection conn, String sql, Map<String, Object> params)
        throws SQLException, IOException {
        return fetchScalarObject(findObjectsBySql(conn, sql, params));
    }

    public static int doExecuteNamedSql(Connection conn, String sql, Map<String, Object> params) throws SQLException {
        QueryAndParams query = QueryAndParams.createFromQueryAndNamedParams(new QueryAndNamedParams(sql, params));
        return doExecuteSql(conn, query.getQuery(), query.getParams());
    }

    public static int doExecuteSql(Connection conn, String sql, Object[] params) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            setQueryStmtParameters(stmt, params);
            return stmt.executeUpdate();
        }
    }

    public static void doExecuteSql(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /** The rows of a query with :name parameters, each as an array of its column values. */
    public static List<Object[]> findObjectsBySql(Connection conn, String sql, Map<String, Object> params)
        throws SQLException, IOException {
        QueryAndParams query = QueryAndParams.createFromQueryAndNamedParams(new QueryAndNamedParams(sql, params));
        try (PreparedStatement stmt = conn.prepareStatement(query.getQuery())) {
            setQueryStmtParameters(stmt, query.getParams());
            try (ResultSet rs = stmt.executeQuery()) {
                return fetchResultSetToObjectsList(rs);
            }
        }
    }
}
