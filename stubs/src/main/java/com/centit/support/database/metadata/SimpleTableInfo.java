/*
 * Stand-in for com.centit.support.database.metadata.SimpleTableInfo (outside library, not served
 * by any registry): a table read from a database or a DDL statement.
 */
package com.centit.support.database.metadata;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class SimpleTableInfo implements TableInfo {
    private String tableName;
    private String tableLabelName;
    private String tableType;
    private List<SimpleTableField> columns = new ArrayList<>();

    @Override
    public SimpleTableField findFieldByColumn(String columnName) {
        return columns.stream().filter(c -> c.getColumnName().equalsIgnoreCase(columnName)).findFirst().orElse(null);
    }
}
