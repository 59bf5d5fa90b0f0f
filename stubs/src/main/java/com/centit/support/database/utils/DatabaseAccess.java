/*
 * Stand-in for com.centit.support.database.utils.DatabaseAccess (outside library, not served by
 * any registry): plain JDBC on a connection the caller holds.
 */
package com.centit.support.database.utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class DatabaseAccess {

    public static void setQueryStmtParameters(PreparedStatement stmt, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            stmt.setObject(i + 1, value instanceof Date date && !(value instanceof java.sql.Timestamp)
                ? new java.sql.Timestamp(date.getTime()) : value);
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
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(query.getQuery())) {
            setQueryStmtParameters(stmt, query.getParams());
            try (ResultSet rs = stmt.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
