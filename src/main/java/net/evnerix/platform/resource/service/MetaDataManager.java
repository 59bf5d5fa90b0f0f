/*
 * Declares access to table metadata and to the real databases behind it. Metadata tables can be
 * listed as JSON with paging, and data sources can be read by code or listed per top unit. Real
 * tables can be read from a database with or without their columns and synced into metadata,
 * either several at once or one at a time. Registered tables, their columns and their relations
 * can be read, searched and updated.
 */
package net.evnerix.platform.resource.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.metadata.SimpleTableInfo;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaColumn;
import net.evnerix.platform.resource.po.MetaRelation;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.vo.MetaTableCascade;

public interface MetaDataManager {

    JSONArray listMetaTables(Map<String,Object> params, PageDesc pageDesc);

    DataService getDatabaseInfo(String databaseCode);

    List<DataService> listDatabase(String topUnit);

    List<SimpleTableInfo> listRealTablesWithoutColumn(String databaseCode);

    /**
     * 获取数据库中的表信息，包括表的列
     *
     * @param databaseCode 数据库信息
     * @param tableName    表的名字
     * @return SimpleTableInfo
     */
    SimpleTableInfo getRealTableWithColumns(String databaseCode, String tableName);

    /**
     * Takes the database code, the top unit and the names of the tables to sync, and returns the
     * results as a JSONArray.
     */
    JSONArray syncDb(String databaseCode, String topUnit, String[] tableNames);

    void syncSingleTable(String databaseCode, String userCode, String tableName, String topUnit);

    void updateMetaTable(MetaTable metaTable);

    MetaTable getMetaTable(String tableId);

    MetaTable getMetaTableWithReferences(String tableId);


    /**
     * These overloads find the table by database code plus table name rather than by table id.
     */
    MetaTable getMetaTable(String databaseCode, String tableName);

    MetaTable getMetaTableWithReferences(String databaseCode, String tableName);

    /**
     * There are three listMetaRelation overloads: one takes a filter map with paging, one a table
     * id with paging, and one a table id alone.
     */
    List<MetaRelation> listMetaRelation(Map<String, Object> filters, PageDesc pageDesc);

    List<MetaRelation> listMetaRelation(String tableId, PageDesc pageDesc);

    /**
     * One listMetaColumns overload takes a filter map with paging; the other takes only a table
     * id.
     */
    List<MetaColumn> listMetaColumns(Map<String, Object> filters, PageDesc pageDesc);

    List<MetaColumn> listMetaColumns(String tableId);

    MetaRelation getMetaRelationById(String relationId);

    MetaRelation getMetaRelationByName(String tableId, String relationName);

    List<MetaRelation> listMetaRelation(String tableId);

    void createRelation(MetaRelation metaRelation);

    void updateRelation(MetaRelation metaRelation);

    void deleteRelation(String relationId);

    MetaColumn getMetaColumn(String tableId, String columnName);

    void updateMetaColumn(MetaColumn metaColumn);

    MetaTableCascade getMetaTableCascade(String tableId, String catalog);

    List<MetaTable> searchMateTable(JSONObject search);
}
