/*
 * Stand-in for the mapping information of com.centit.support.database.orm (outside library, not
 * served by any registry): a po class's table, columns, keys and generated values, read from its
 * jakarta.persistence annotations.
 */
package com.centit.support.database.orm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableMapInfo {

    /** One mapped property: the field, its column, whether it is part of the key, its generator. */
    public record ColumnInfo(Field field, String columnName, boolean primaryKey, boolean lazy,
                             ValueGenerator generator) {
        public String propertyName() {
            return field.getName();
        }
    }

    private final Class<?> poClass;
    private final String tableName;
    private final Map<String, ColumnInfo> columns = new LinkedHashMap<>();

    TableMapInfo(Class<?> poClass, String tableName) {
        this.poClass = poClass;
        this.tableName = tableName;
    }

    void addColumn(ColumnInfo column) {
        columns.put(column.propertyName(), column);
    }

    public Class<?> getPoClass() {
        return poClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnInfo> getColumns() {
        return new ArrayList<>(columns.values());
    }

    public List<ColumnInfo> getPkColumns() {
        return columns.values().stream().filter(ColumnInfo::primaryKey).toList();
    }

    /** The column of a property, or null when the property is not mapped. */
    public ColumnInfo findColumnByProperty(String propertyName) {
        return columns.get(propertyName);
    }

    /** The column whose name matches, case-insensitively; or the property of that name. */
    public ColumnInfo findColumnByName(String columnName) {
        for (ColumnInfo column : columns.values()) {
            if (column.columnName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return columns.get(columnName);
    }
}
