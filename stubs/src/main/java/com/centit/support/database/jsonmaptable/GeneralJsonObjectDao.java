/*
 * Stand-in for com.centit.support.database.jsonmaptable.GeneralJsonObjectDao (outside library,
 * not served by any registry): builds SQL from a table's mapping.
 */
package com.centit.support.database.jsonmaptable;

import com.centit.support.database.metadata.SimpleTableField;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.metadata.TableInfo;
import com.centit.support.database.orm.TableMapInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public abstract class GeneralJsonObjectDao {

    /**
     * A select of the given properties (all when null; lazy columns too unless excludeLazy) with
     * the filter as its where clause and orderBy after it.
     */
    public static Pair<String, TableField[]> buildSelectSqlWithFields(TableMapInfo mapInfo, Collection<String> fields,
                                                                      boolean excludeLazy, String filter,
                                                                      boolean distinct, String orderBy) {
        List<TableMapInfo.ColumnInfo> columns = mapInfo.getColumns().stream()
            .filter(c -> fields == null ? !excludeLazy || !c.lazy() : fields.contains(c.propertyName())).toList();
        TableField[] tableFields = columns.stream().map(c -> {
            SimpleTableField field = new SimpleTableField();
            field.setPropertyName(c.propertyName());
            field.setColumnName(c.columnName());
            field.setFieldType(c.field().getType().getSimpleName());
            return field;
        }).toArray(TableField[]::new);
        String sql = "select " + (distinct ? "distinct " : "")
            + String.join(", ", columns.stream().map(TableMapInfo.ColumnInfo::columnName).toList())
            + " from " + mapInfo.getTableName()
            + (StringUtils.isBlank(filter) ? "" : " where " + filter)
            + (StringUtils.isBlank(orderBy) ? "" : " order by " + orderBy);
        return new ImmutablePair<>(sql, tableFields);
    }

    private static List<? extends TableField> columnsOf(TableInfo tableInfo, Collection<String> properties) {
        return tableInfo.getColumns().stream().filter(c -> properties.contains(c.getPropertyName())).toList();
    }

    /** An insert of the columns whose properties are given, each value a :property parameter. */
    public static String buildInsertSql(TableInfo tableInfo, Collection<String> properties) {
        List<? extends TableField> columns = columnsOf(tableInfo, properties);
        return "insert into " + tableInfo.getTableName() + " ("
            + String.join(", ", columns.stream().map(TableField::getColumnName).toList()) + ") values ("
            + String.join(", ", columns.stream().map(c -> ":" + c.getPropertyName()).toList()) + ")";
    }

    /** An update of the given properties' columns, the key columns left out; the where clause follows. */
    public static String buildUpdateSql(TableInfo tableInfo, Collection<String> properties) {
        return "update " + tableInfo.getTableName() + " set " + String.join(", ", columnsOf(tableInfo, properties).stream()
            .filter(c -> !c.isPrimaryKey()).map(c -> c.getColumnName() + " = :" + c.getPropertyName()).toList());
    }

    /** The key columns each equal to its :property parameter, joined by and. */
    public static String buildFilterSqlByPkUseColumnName(TableInfo tableInfo, String alias) {
        String prefix = StringUtils.isBlank(alias) ? "" : alias + ".";
        return String.join(" and ", tableInfo.getColumns().stream().filter(TableField::isPrimaryKey)
            .map(c -> prefix + c.getColumnName() + " = :" + c.getPropertyName()).toList());
    }

    /** Each filter key a column equal to its :key parameter, joined by and. */
    public static String buildFilterSql(TableInfo tableInfo, String alias, Map<String, Object> filters) {
        String prefix = StringUtils.isBlank(alias) ? "" : alias + ".";
        return String.join(" and ", filters.keySet().stream().map(key -> prefix + key + " = :" + key).toList());
    }
}
