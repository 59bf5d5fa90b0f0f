/*
 * Stand-in for com.centit.support.database.metadata.TableField (outside library, not served by
 * any registry): one column of a table with its property name.
 */
package com.centit.support.database.metadata;

import lombok.Data;

@Data
public class TableField {
    private String propertyName;
    private String columnName;
    private String fieldType;
    private String defaultValue;
}
