/*
 * Stand-in for com.centit.support.database.metadata.TableInfo (outside library, not served by any
 * registry): a table with its columns, as the DDL helpers read it.
 */
package com.centit.support.database.metadata;

import java.util.List;

public interface TableInfo {

    String getTableName();

    String getTableLabelName();

    List<? extends TableField> getColumns();

    /** The column of that name (case-insensitive), or null. */
    TableField findFieldByColumn(String columnName);
}
