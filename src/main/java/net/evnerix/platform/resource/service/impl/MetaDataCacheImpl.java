/*
 * Caches table metadata with its columns in memory by table id, loading from the DAO on a miss,
 * while database resources always go straight to the DAO. Eviction works by table name or by
 * owning database, so callers that change metadata only need those keys, not the id.
 */
package net.evnerix.platform.resource.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evnerix.platform.resource.dao.DataServiceDao;
import net.evnerix.platform.resource.dao.MetaTableDao;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.service.MetaDataCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 表元数据（含字段）按表ID缓存，元数据改动时按表名清除；数据库资源每次从库中读取，资源改动即时可见
 */
@Service
public class MetaDataCacheImpl implements MetaDataCache {

    /**
     * A concurrent map lets lookups and evictions run from different threads. A missing table is
     * never stored, so each lookup for an unknown id reaches the DAO again.
     */
    private final Map<String, MetaTable> tables = new ConcurrentHashMap<>();

    @Autowired
    private MetaTableDao metaTableDao;

    @Autowired
    private DataServiceDao dataServiceDao;

    @Override
    public DataService getDataService(String databaseCode) {
        return dataServiceDao.getObjectById(databaseCode);
    }

    @Override
    public MetaTable getTableInfo(String tableId) {
        MetaTable table = tables.get(tableId);
        if (table == null) {
            table = metaTableDao.getMetaTableWithColumnsById(tableId);
            if (table != null) {
                tables.put(tableId, table);
            }
        }
        return table;
    }

    @Override
    public MetaTable getTableInfoWithRelations(String tableId) {
        MetaTable table = getTableInfo(tableId);
        // Relations are fetched onto the cached object itself the first time, so later calls for
        // the same id reuse them until the table is evicted.
        if (table != null && table.getRelations() == null) {
            metaTableDao.fetchObjectReference(table, "relations");
        }
        return table;
    }

    @Override
    public MetaTable getTableInfoWithParents(String tableId) {
        return getTableInfoWithRelations(tableId);
    }

    @Override
    public MetaTable getTableInfoAll(String tableId) {
        return getTableInfoWithRelations(tableId);
    }

    @Override
    public void evictTableInfo(String tableName) {
        // The name match ignores case and removes every cached table with that name, whichever
        // database it belongs to.
        tables.values().removeIf(table -> tableName.equalsIgnoreCase(table.getTableName()));
    }

    @Override
    public void evictDataService(String databaseCode) {
        tables.values().removeIf(table -> databaseCode.equals(table.getServiceId()));
    }

    @Override
    public void evictAll() {
        tables.clear();
    }
}
