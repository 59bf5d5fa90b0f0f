/*
 * Stand-in for com.centit.support.database.metadata.TableField (outside library, not served by
 * any registry): one column of a table, as the DDL and SQL helpers read it.
 */
package com.centit.support.database.metadata;

public interface TableField {

    String getColumnName();

    String getPropertyName();

    String getFieldType();

    /** The database type without its length, such as varchar. */
    String getColumnType();

    int getMaxLength();

    int getScale();

    boolean isMandatory();

    boolean isPrimaryKey();

    String getDefaultValue();

    String getFieldLabelName();

    String getColumnComment();
}
