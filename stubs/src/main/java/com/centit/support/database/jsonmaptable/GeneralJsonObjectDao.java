/*
 * Stand-in for com.centit.support.database.jsonmaptable.GeneralJsonObjectDao (outside library,
 * not served by any registry): builds SQL from a table's mapping.
 */
package com.centit.support.database.jsonmaptable;

import com.centit.support.database.metadata.SimpleTableField;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.orm.TableMapInfo;

import java.util.Collection;
import java.util.List;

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
}
