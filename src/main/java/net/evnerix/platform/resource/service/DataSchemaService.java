package net.evnerix.platform.resource.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.vo.ColumnSchema;

/**
 * Builds column schemas from registered table metadata or from a query's result set.
 */
public interface DataSchemaService {

    /**
     * 获取 SQL 中的参数
     * select * from xxx where a=param like select * from table where a='param'
     *
     * @param sql
     * @return
     */
    Set<String> generateSqlParams(String sql);

    /**
     * 获取表的数据列
     *
     * @param metaTable 表信息
     * @return
     */
    List<ColumnSchema> generateTableColumns(MetaTable metaTable);

    /**
     * 获取 SQL 语句的字段
     *
     * @param databaseCode 数据库代码
     * @param sql          查询语句
     * @return 生成 ColumnSchema列表
     */
    List<ColumnSchema> generateSqlFields(String databaseCode, String sql, Map<String, Object> params);
}
