/*
 * Stand-in for com.centit.support.database.ddl.DDLOperations (outside library, not served by any
 * registry): the DDL statements of one database dialect, and running them.
 */
package com.centit.support.database.ddl;

import com.centit.support.database.metadata.TableField;
import com.centit.support.database.metadata.TableInfo;

import java.sql.SQLException;
import java.util.List;

public interface DDLOperations {

    String makeCreateSequenceSql(String sequenceName);

    String makeCreateTableSql(TableInfo tableInfo);

    /** With comment, the column comments are part of the statement where the dialect allows. */
    String makeCreateTableSql(TableInfo tableInfo, boolean comment);

    /** The statements that set the table's and columns' comments; 1 includes the columns'. */
    List<String> makeTableColumnComments(TableInfo tableInfo, int level);

    String makeDropTableSql(String tableName);

    String makeAddColumnSql(String tableName, TableField column);

    String makeModifyColumnSql(String tableName, TableField oldColumn, TableField column);

    String makeDropColumnSql(String tableName, String columnName);

    String makeRenameColumnSql(String tableName, String oldColumnName, TableField column);

    List<String> makeReconfigurationColumnSqls(String tableName, String oldColumnName, TableField column);

    String makeCreateViewSql(String viewSql, String viewName);

    void createSequence(String sequenceName) throws SQLException;

    void createTable(TableInfo tableInfo) throws SQLException;

    void dropTable(String tableName) throws SQLException;

    void addColumn(String tableName, TableField column) throws SQLException;

    void modifyColumn(String tableName, TableField oldColumn, TableField column) throws SQLException;

    void dropColumn(String tableName, String columnName) throws SQLException;

    void renameColumn(String tableName, String oldColumnName, TableField column) throws SQLException;

    void reconfigurationColumn(String tableName, String oldColumnName, TableField column) throws SQLException;
}
