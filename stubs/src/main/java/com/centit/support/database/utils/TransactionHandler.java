/*
 * Stand-in for com.centit.support.database.utils.TransactionHandler (outside library, not served
 * by any registry): runs work on a new connection in one transaction.
 */
package com.centit.support.database.utils;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class TransactionHandler {

    @FunctionalInterface
    public interface ConnectionWork<T> {
        T execute(Connection conn) throws SQLException;
    }

    /** Commits when the work returns, rolls back when it throws. */
    public static <T> T executeInTransaction(DataSourceDescription description, ConnectionWork<T> work)
        throws SQLException {
        try (Connection conn = description.connect()) {
            conn.setAutoCommit(false);
            try {
                T result = work.execute(conn);
                conn.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        }
    }
}
