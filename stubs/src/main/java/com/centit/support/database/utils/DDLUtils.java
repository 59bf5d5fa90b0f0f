/*
 * Stand-in for com.centit.support.database.utils.DDLUtils (outside library, not served by any
 * registry): the statements that bring a table in the database to a new definition.
 */
package com.centit.support.database.utils;

import com.centit.support.database.ddl.DDLOperations;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.metadata.TableInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class DDLUtils {

    /**
     * Without the old table, its create statement; else add the new columns, modify the columns whose
     * type, length, scale, nullability or comment changed, and drop the columns that are gone.
     */
    public static List<String> makeAlterTableSqlList(TableInfo newTable, TableInfo oldTable, DBType dbType,
                                                     DDLOperations ddlOpt) {
        List<String> sqlList = new ArrayList<>();
        if (oldTable == null) {
            sqlList.add(ddlOpt.makeCreateTableSql(newTable, true));
            return sqlList;
        }
        for (TableField column : newTable.getColumns()) {
            TableField oldColumn = oldTable.findFieldByColumn(column.getColumnName());
            if (oldColumn == null) {
                sqlList.add(ddlOpt.makeAddColumnSql(newTable.getTableName(), column));
            } else if (!StringUtils.equalsIgnoreCase(oldColumn.getColumnType(), column.getColumnType())
                || oldColumn.getMaxLength() != column.getMaxLength() || oldColumn.getScale() != column.getScale()
                || oldColumn.isMandatory() != column.isMandatory()
                || !StringUtils.equals(oldColumn.getFieldLabelName(), column.getFieldLabelName())) {
                sqlList.add(ddlOpt.makeModifyColumnSql(newTable.getTableName(), oldColumn, column));
            }
        }
        for (TableField oldColumn : oldTable.getColumns()) {
            if (newTable.findFieldByColumn(oldColumn.getColumnName()) == null) {
                sqlList.add(ddlOpt.makeDropColumnSql(newTable.getTableName(), oldColumn.getColumnName()));
            }
        }
        return sqlList;
    }
}
