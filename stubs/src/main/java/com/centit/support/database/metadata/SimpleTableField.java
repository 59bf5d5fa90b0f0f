/*
 * Stand-in for com.centit.support.database.metadata.SimpleTableField (outside library, not served
 * by any registry): a column read from a database or a DDL statement.
 */
package com.centit.support.database.metadata;

import lombok.Data;

@Data
public class SimpleTableField implements TableField {
    private String columnName;
    private String propertyName;
    private String fieldType;
    private String columnType;
    private int maxLength;
    private int scale;
    private boolean mandatory;
    private boolean primaryKey;
    private String defaultValue;
    private String fieldLabelName;
    private String columnComment;
}
