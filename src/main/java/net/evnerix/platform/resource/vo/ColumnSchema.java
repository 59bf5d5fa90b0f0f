/*
 * Plain value object for one column; Lombok generates accessors, equals and hashCode, and the
 * one-argument constructor sets only the column name.
 */
package net.evnerix.platform.resource.vo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL 结果或表的一个字段：字段名、属性名、字段类型和显示名
 */
@Data
@NoArgsConstructor
public class ColumnSchema {

    private String columnName;
    private String propertyName;
    private String fieldType;
    private String fieldLabelName;

    public ColumnSchema(String columnName) {
        this.columnName = columnName;
    }
}
