/*
 * Maintains the stored metadata of tables, columns and relations and keeps it in step with the
 * real databases. Real structure is read through JDBC DatabaseMetaData on a pooled connection for
 * the registered resource. syncSingleTable merges that structure into the stored table and
 * columns, rebuilds the summary and evicts the cached copy. The writes to tables, relations and
 * columns shown here end by evicting the affected table by name from MetaDataCache, so readers
 * going through the cache reload it on their next lookup.
 */
package net.evnerix.platform.resource.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.metadata.SimpleTableField;
import com.centit.support.database.metadata.SimpleTableInfo;
import com.centit.support.database.utils.FieldType;
import com.centit.support.database.utils.PageDesc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.evnerix.platform.resource.dao.DataServiceDao;
import net.evnerix.platform.resource.dao.MetaColumnDao;
import net.evnerix.platform.resource.dao.MetaRelationDao;
import net.evnerix.platform.resource.dao.MetaTableDao;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaColumn;
import net.evnerix.platform.resource.po.MetaRelation;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.service.MetaDataManager;
import net.evnerix.platform.resource.transaction.AbstractDBConnectPools;
import net.evnerix.platform.resource.vo.MetaTableCascade;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 表元数据的维护；已注册数据库中的真实表结构从 JDBC 元数据读取，同步到 F_META_TABLE 和 F_META_COLUMN
 */
@Service
@Transactional
public class MetaDataManagerImpl implements MetaDataManager {

    @Autowired
    private MetaTableDao metaTableDao;

    @Autowired
    private MetaColumnDao metaColumnDao;

    @Autowired
    private MetaRelationDao metaRelationDao;

    @Autowired
    private DataServiceDao dataServiceDao;

    @Autowired
    private MetaDataCache metaDataCache;

    @Override
    public JSONArray listMetaTables(Map<String, Object> params, PageDesc pageDesc) {
        return metaTableDao.listMetaTable(params, pageDesc);
    }

    @Override
    public DataService getDatabaseInfo(String databaseCode) {
        return dataServiceDao.getObjectById(databaseCode);
    }

    @Override
    public List<DataService> listDatabase(String topUnit) {
        // Only resources of service type D in the given tenant are returned.
        return dataServiceDao.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit, "serviceType", "D"));
    }

    @Override
    public List<SimpleTableInfo> listRealTablesWithoutColumn(String databaseCode) {
        return readRealTables(databaseCode, null, false);
    }

    @Override
    public SimpleTableInfo getRealTableWithColumns(String databaseCode, String tableName) {
        List<SimpleTableInfo> tables = readRealTables(databaseCode, tableName, true);
        // The name is escaped before matching, so normally at most one table comes back; the first
        // is taken, and an empty result becomes null.
        return tables.isEmpty() ? null : tables.get(0);
    }

    /** 数据库当前 catalog 中的表和视图（tableName 为空时全部），可带字段和主键 */
    private List<SimpleTableInfo> readRealTables(String databaseCode, String tableName, boolean withColumns) {
        DataService dataService = dataServiceDao.getObjectById(databaseCode);
        List<SimpleTableInfo> tables = new ArrayList<>();
        // The connection comes from the per-resource pool and is given back by try-with-resources.
        // Both metadata reads use the connection's current catalog and schema.
        try (Connection conn = AbstractDBConnectPools.getDbcpConnect(dataService)) {
            DatabaseMetaData meta = conn.getMetaData();
            // A null name becomes the % wildcard to list everything. A given name is escaped so
            // that an underscore or percent sign in it matches literally.
            try (ResultSet rs = meta.getTables(conn.getCatalog(), conn.getSchema(),
                tableName == null ? "%" : escapeLike(tableName, meta.getSearchStringEscape()),
                new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    SimpleTableInfo table = new SimpleTableInfo();
                    table.setTableName(rs.getString("TABLE_NAME"));
                    table.setTableLabelName(rs.getString("REMARKS"));
                    // Any type other than VIEW is stored as T, since only TABLE and VIEW were
                    // requested.
                    table.setTableType("VIEW".equals(rs.getString("TABLE_TYPE")) ? "V" : "T");
                    tables.add(table);
                }
            }
            // Without columns the loop runs over an empty list, so only the table list is
            // returned.
            for (SimpleTableInfo table : withColumns ? tables : List.<SimpleTableInfo>of()) {
                try (ResultSet rs = meta.getColumns(conn.getCatalog(), conn.getSchema(),
                    escapeLike(table.getTableName(), meta.getSearchStringEscape()), "%")) {
                    while (rs.next()) {
                        SimpleTableField field = new SimpleTableField();
                        field.setColumnName(rs.getString("COLUMN_NAME"));
                        // Type names are lower-cased before FieldType.mapToFieldType derives the
                        // field type from type, length and scale.
                        field.setColumnType(rs.getString("TYPE_NAME").toLowerCase());
                        field.setMaxLength(rs.getInt("COLUMN_SIZE"));
                        field.setScale(rs.getInt("DECIMAL_DIGITS"));
                        field.setFieldType(FieldType.mapToFieldType(field.getColumnType(), field.getMaxLength(), field.getScale()));
                        // Only columnNoNulls counts as mandatory; columns whose nullability is
                        // unknown are treated as optional.
                        field.setMandatory(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
                        field.setDefaultValue(rs.getString("COLUMN_DEF"));
                        field.setFieldLabelName(rs.getString("REMARKS"));
                        table.getColumns().add(field);
                    }
                }
                // getPrimaryKeys takes an exact table name, not a pattern, so no escaping is
                // needed here. Each key column is looked up among the columns just read and
                // flagged.
                try (ResultSet rs = meta.getPrimaryKeys(conn.getCatalog(), conn.getSchema(), table.getTableName())) {
                    while (rs.next()) {
                        table.findFieldByColumn(rs.getString("COLUMN_NAME")).setPrimaryKey(true);
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQL failure, including a failed connection, is rethrown as ObjectException
            // carrying the resource id and code 620.
            throw new ObjectException(dataService.getServiceId(), 620, e);
        }
        return tables;
    }

    private static String escapeLike(String name, String escape) {
        if (escape == null || escape.isEmpty()) {
            return name;
        }
        // The escape character is doubled first, so the escapes added for _ and % are not doubled
        // again. With escape \ the name A_B% becomes A\_B\%.
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }

    @Override
    public JSONArray syncDb(String databaseCode, String topUnit, String[] tableNames) {
        JSONArray synced = new JSONArray();
        List<String> names = new ArrayList<>();
        // A null array means every table and view currently in the database. The returned array
        // lists each name passed to syncSingleTable, including any for which no real table was
        // found.
        if (tableNames == null) {
            listRealTablesWithoutColumn(databaseCode).forEach(table -> names.add(table.getTableName()));
        } else {
            names.addAll(List.of(tableNames));
        }
        for (String tableName : names) {
            // No user code is passed, so tables created by a bulk sync have no updater recorded.
            syncSingleTable(databaseCode, null, tableName, topUnit);
            synced.add(tableName);
        }
        return synced;
    }

    /** 真实表的字段写入元数据：已有的字段更新类型、长度等，新字段加入，不存在的字段删除 */
    @Override
    public void syncSingleTable(String databaseCode, String userCode, String tableName, String topUnit) {
        SimpleTableInfo realTable = getRealTableWithColumns(databaseCode, tableName);
        // A name not found in the real database is ignored, and its existing metadata stays
        // untouched.
        if (realTable == null) {
            return;
        }
        // The lookup uses the name as the database reports it, not necessarily as the caller
        // spelled it.
        MetaTable metaTable = metaTableDao.getMetaTableByName(databaseCode, realTable.getTableName());
        if (metaTable == null) {
            metaTable = new MetaTable();
            // A new table gets its id generated here and is saved before its columns so that they
            // can reference it. Its column list starts empty.
            metaTable.setTableId(UuidOpt.getUuidAsString22());
            metaTable.setServiceId(databaseCode);
            metaTable.setTableName(realTable.getTableName());
            metaTable.setTableLabelName(realTable.getTableLabelName());
            metaTable.setTableType(realTable.getTableType());
            metaTable.setLastUpdator(userCode);
            metaTable.setLastUpdateTime(DatetimeOpt.currentUtilDate());
            metaTableDao.saveNewObject(metaTable);
        } else {
            // Existing columns are loaded so they can be matched against the real ones.
            metaTableDao.fetchObjectReference(metaTable, "columns");
        }
        Map<String, MetaColumn> oldColumns = new HashMap<>();
        // Keys are upper-cased so that a column reported as id matches a stored ID.
        metaTable.getColumns().forEach(col -> oldColumns.put(col.getColumnName().toUpperCase(), col));
        int order = 0;
        for (MetaColumn col : metaTable.getColumns()) {
            // New columns continue after the highest existing order, and a null order counts as 0.
            // With stored orders 1, 2 and 5, two new columns get 6 and 7.
            order = Math.max(order, Objects.requireNonNullElse(col.getColumnOrder(), 0));
        }
        for (SimpleTableField field : realTable.getColumns()) {
            // Removing the match from the map means that, after the loop, the map holds only
            // stored columns that no longer exist in the real table.
            MetaColumn column = oldColumns.remove(field.getColumnName().toUpperCase());
            boolean isNew = column == null;
            if (isNew) {
                column = new MetaColumn();
                column.setTableId(metaTable.getTableId());
                column.setColumnName(field.getColumnName());
                // A blank or missing remark falls back to the column name. For existing columns
                // the stored label and order are kept, and only the structural values below are
                // overwritten.
                column.setFieldLabelName(field.getFieldLabelName() == null || field.getFieldLabelName().isBlank()
                    ? field.getColumnName() : field.getFieldLabelName());
                column.setColumnOrder(++order);
            }
            column.setColumnType(field.getColumnType());
            column.setFieldType(field.getFieldType());
            column.setColumnLength(field.getMaxLength());
            column.setScale(field.getScale());
            column.setMandatory(field.isMandatory());
            column.setPrimaryKey(field.isPrimaryKey());
            column.setDefaultValue(field.getDefaultValue());
            if (isNew) {
                metaColumnDao.saveNewObject(column);
            } else {
                metaColumnDao.updateObject(column);
            }
        }
        oldColumns.values().forEach(metaColumnDao::deleteObject);
        // Columns are re-read from the store so that the summary reflects the inserts, updates and
        // deletes just made.
        metaTable.setColumns(new ArrayList<>(metaColumnDao.listObjectsByProperties(
            CollectionsOpt.createHashMap("tableId", metaTable.getTableId()))));
        metaTable.makeTableSummary();
        // Only the summary column is written, so other table attributes stay as they are.
        metaTableDao.updateObject(new String[]{"tableSummary"}, metaTable);
        metaDataCache.evictTableInfo(metaTable.getTableName());
    }

    /**
     * Reads the stored table to find its name, since cache eviction works by name; an unknown id
     * evicts nothing.
     */
    private void evictTable(String tableId) {
        MetaTable table = metaTableDao.getObjectById(tableId);
        if (table != null) {
            metaDataCache.evictTableInfo(table.getTableName());
        }
    }

    @Override
    public void updateMetaTable(MetaTable metaTable) {
        // Evicting both before and after the update clears the cached entries under the old and
        // the new name when the update renames the table.
        evictTable(metaTable.getTableId());
        metaTableDao.updateObject(metaTable);
        evictTable(metaTable.getTableId());
    }

    @Override
    public MetaTable getMetaTable(String tableId) {
        return metaTableDao.getMetaTableWithColumnsById(tableId);
    }

    @Override
    public MetaTable getMetaTableWithReferences(String tableId) {
        return metaTableDao.fetchObjectReferences(metaTableDao.getObjectById(tableId));
    }

    @Override
    public MetaTable getMetaTable(String databaseCode, String tableName) {
        return metaTableDao.getMetaTableByName(databaseCode, tableName);
    }

    @Override
    public MetaTable getMetaTableWithReferences(String databaseCode, String tableName) {
        return metaTableDao.fetchObjectReferences(metaTableDao.getMetaTableByName(databaseCode, tableName));
    }

    @Override
    public List<MetaRelation> listMetaRelation(Map<String, Object> filters, PageDesc pageDesc) {
        return metaRelationDao.listObjectsByProperties(filters, pageDesc);
    }

    @Override
    public List<MetaRelation> listMetaRelation(String tableId, PageDesc pageDesc) {
        return metaRelationDao.listObjectsByProperties(CollectionsOpt.createHashMap("parentTableId", tableId), pageDesc);
    }

    @Override
    public List<MetaColumn> listMetaColumns(Map<String, Object> filters, PageDesc pageDesc) {
        // Defaults the ordering to column order without overriding a caller's choice; this writes
        // into the caller's map.
        filters.putIfAbsent("ORDER_BY", "columnOrder");
        return metaColumnDao.listObjectsByProperties(filters, pageDesc);
    }

    @Override
    public List<MetaColumn> listMetaColumns(String tableId) {
        return metaColumnDao.listObjectsByProperties(CollectionsOpt.createHashMap("tableId", tableId, "ORDER_BY", "columnOrder"));
    }

    @Override
    public MetaRelation getMetaRelationById(String relationId) {
        return metaRelationDao.getObjectById(relationId);
    }

    @Override
    public MetaRelation getMetaRelationByName(String tableId, String relationName) {
        return metaRelationDao.getObjectByProperties(CollectionsOpt.createHashMap("parentTableId", tableId,
            "relationName", relationName));
    }

    @Override
    public List<MetaRelation> listMetaRelation(String tableId) {
        return metaRelationDao.listObjectsByProperties(CollectionsOpt.createHashMap("parentTableId", tableId));
    }

    @Override
    public void createRelation(MetaRelation metaRelation) {
        metaRelationDao.saveNewObject(metaRelation);
        // The parent table is evicted because its cached copy may hold the relation list.
        evictTable(metaRelation.getParentTableId());
    }

    @Override
    public void updateRelation(MetaRelation metaRelation) {
        metaRelationDao.updateObject(metaRelation);
        evictTable(metaRelation.getParentTableId());
    }

    @Override
    public void deleteRelation(String relationId) {
        // The relation is read before deletion so that its parent table id is still available for
        // eviction.
        MetaRelation relation = metaRelationDao.getObjectById(relationId);
        metaRelationDao.deleteObjectById(relationId);
        evictTable(relation.getParentTableId());
    }

    @Override
    public MetaColumn getMetaColumn(String tableId, String columnName) {
        return metaColumnDao.getMetaColumnById(tableId, columnName);
    }

    @Override
    public void updateMetaColumn(MetaColumn metaColumn) {
        metaColumnDao.updateObject(metaColumn);
        // After a column edit its table is evicted, so the cached column list is reloaded on the
        // next lookup.
        evictTable(metaColumn.getTableId());
    }

    @Override
    public MetaTableCascade getMetaTableCascade(String tableId, String catalog) {
        MetaTableCascade cascade = new MetaTableCascade();
        // The main table comes from the cache with its relations. The child tables are listed from
        // the store and each is fetched from the cache in relation order, and a child that is not
        // found adds a null entry.
        cascade.setTableInfo(metaDataCache.getTableInfoWithRelations(tableId));
        List<MetaTable> relationTables = new ArrayList<>();
        for (MetaRelation relation : listMetaRelation(tableId)) {
            relationTables.add(metaDataCache.getTableInfo(relation.getChildTableId()));
        }
        cascade.setRelationTables(relationTables);
        return cascade;
    }

    @Override
    public List<MetaTable> searchMateTable(JSONObject search) {
        return metaTableDao.listObjectsByProperties(search);
    }
}
