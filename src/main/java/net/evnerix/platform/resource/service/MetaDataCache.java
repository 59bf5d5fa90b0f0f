package net.evnerix.platform.resource.service;

import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaTable;

/**
 * 元数据缓存中心，包括数据库信息的缓存和表信息的缓存，以及表数据的缓存
 */
public interface MetaDataCache {

    /**
     * 获取数据源信息
     * @param databaseCode 数据库代码
     * @return DataService
     */
    DataService getDataService(String databaseCode);

    /**
     * 获取表信息,不包括关联信息
     *
     * @param tableId 表ID
     * @return MetaTable
     */
    MetaTable getTableInfo(String tableId);

    /**
     * 获取表信息，包括表注册的关联信息
     *
     * @param tableId 表ID
     * @return MetaTable
     */
    MetaTable getTableInfoWithRelations(String tableId);

    /**
     * 获取表信息，包括关联的父表信息
     * @param tableId 表ID
     * @return
     */
    MetaTable getTableInfoWithParents(String tableId);

    /**
     * 获取表信息，包括表的父表信息和关联信息
     *
     * @param tableId 表ID
     * @return MetaTable
     */
    MetaTable getTableInfoAll(String tableId);

    /**
     * Takes a table name, while the lookups above take a table id.
     */
    void evictTableInfo(String tableName);

    /**
     * The next getDataService for this code reloads it.
     */
    void evictDataService(String databaseCode);

    /**
     * Clears every cached data service and table entry.
     */
    void evictAll();
}
