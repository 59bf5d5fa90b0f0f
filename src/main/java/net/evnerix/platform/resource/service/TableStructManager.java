/*
 * Declares design-time table structure operations. Structures can be saved, updated directly or
 * from view SQL or DDL text, deleted, read and listed per database with paging. Create SQL can be
 * generated for a chosen database type, and the SQL needed to publish a table can be generated as
 * a list. Tables can be published one at a time, per module or per database, each returning a
 * ResponseData, and columns can be copied between two structures.
 */
package net.evnerix.platform.resource.service;

import com.centit.support.database.utils.DBType;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.po.TableStruct;
import net.evnerix.platform.system.po.UserInfo;

/**
 * 表结构操作类
 */
public interface TableStructManager {

    void saveTableStruct(TableStruct tableStruct);

    TableStruct updateViewSql(TableStruct t);

    void updateTableStruct(TableStruct t);

    TableStruct updateFromSql(TableStruct t);

    void deleteTableStruct(String tableId);

    /**
     * The dbType argument chooses which database dialect the generated DDL targets.
     */
    String makeCreateSql(String tableId, DBType dbType);

    /**
     * Returns the publish statements as a list, so a caller can run them in order.
     */
    List<String> makePublishSqlList(String tableId);

    TableStruct getTableStruct(String tableId);

    TableStruct retrieveTableStruct(String tableId);

    List<TableStruct> listDatabaseTables(String databaseCode, Map<String, Object> filters, PageDesc pageDesc);

    /**
     * 发布表的数据库物理结构
     */
    ResponseData publishTable(TableStruct table, UserInfo userInfo);

    /**
     * 发布数据模块中所有数据表结构
     *
     * @param app      功能模块信息
     * @param userInfo 当前用户信息
     * @return ResponseData
     */
    ResponseData publishModuleTables(ModuleInfo app, UserInfo userInfo);

    /**
     * 将设计态数据库表视图发布到指定数据库
     */
    ResponseData publishDatabaseTables(String databaseCode, UserInfo userInfo);

    /**
     * 将源表的字段批量复制的目标表
     * 字段名需要与目标表完全一致
     * @param sourceTable 源表
     * @param targetTable 目标表
     */
    void batchCreateColumns(TableStruct sourceTable, TableStruct targetTable);
}
