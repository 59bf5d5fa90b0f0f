/*
 * Builds column descriptions from either a table's metadata or a SQL query. For SQL, it looks up
 * the data source through MetaDataCache and runs the query limited to two rows. Names, types and
 * labels are then read from the JDBC result set metadata. If there is no database code, the data
 * source is unknown, or a SQLException occurs, it instead parses field names from the SQL text.
 * Those fallback columns carry only a name.
 */
package net.evnerix.platform.resource.service.impl;

import com.centit.support.database.utils.DBType;
import com.centit.support.database.utils.DatabaseAccess;
import com.centit.support.database.utils.FieldType;
import com.centit.support.database.utils.QueryAndParams;
import com.centit.support.database.utils.QueryUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaColumn;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.service.DataSchemaService;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.transaction.AbstractSourceConnectThreadHolder;
import net.evnerix.platform.resource.vo.ColumnSchema;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true, rollbackFor = Exception.class)
public class DataSchemaServiceImpl implements DataSchemaService {

	private static final Logger logger = LoggerFactory.getLogger(DataSchemaServiceImpl.class);

    @Autowired
    private MetaDataCache metaDataCache;

    @Override
    public Set<String> generateSqlParams(String sql) {
        // Delegates to QueryUtils, which reads the named parameters from the SQL template.
        return QueryUtils.getSqlTemplateParameters(sql);
    }

    @Override
    public List<ColumnSchema> generateTableColumns(MetaTable metaTable) {
        // A table with a null column list yields an empty immutable list. Otherwise each column's
        // name, property name, field type and label are copied in order.
        if (metaTable.getColumns() == null) {
            return Collections.emptyList();
        }
        List<ColumnSchema> columns = new ArrayList<>();
        for (MetaColumn col : metaTable.getColumns()) {
            ColumnSchema columnSchema = new ColumnSchema();
            columnSchema.setColumnName(col.getColumnName());
            columnSchema.setPropertyName(col.getPropertyName());
            columnSchema.setFieldType(col.getFieldType());
            columnSchema.setFieldLabelName(col.getFieldLabelName());

            columns.add(columnSchema);
        }
        return columns;
    }

    /**
     * 生成sql字段
     * 根据SQL查询结果的元数据获取字段信息，查询失败时按SQL语句解析字段名
     */
    @Override
    public List<ColumnSchema> generateSqlFields(String databaseCode, String sql, Map<String, Object> params) {
        // With no database code there is no connection to query, so only names parsed from the SQL
        // are returned.
        if (StringUtils.isBlank(databaseCode)) {
            return buildColumnSchemas(QueryUtils.getSqlFiledNames(sql));
        }

        DataService databaseInfo = metaDataCache.getDataService(databaseCode);
        if (databaseInfo == null) {
            return buildColumnSchemas(QueryUtils.getSqlFiledNames(sql));
        }
        List<ColumnSchema> columns = new ArrayList<>();
        // 获得SQL字段的数据类型
        QueryAndParams qap = QueryAndParams.createFromQueryAndNamedParams(QueryUtils.translateQuery(sql, params));
        // 只查询两条记录
        String limitSql = QueryUtils.buildLimitQuerySQL(qap.getQuery(), 0, 2, false, DBType.mapDBType(databaseInfo.getDatabaseUrl()));
        // The connection, statement and result set are all closed when their try blocks end,
        // including on error.
        try (Connection conn = AbstractSourceConnectThreadHolder.fetchConnect(databaseInfo);
             PreparedStatement stmt = conn.prepareStatement(limitSql)) {
            DatabaseAccess.setQueryStmtParameters(stmt, qap.getParams());
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData rsd = rs.getMetaData();
                int nc = rsd.getColumnCount();
                // JDBC numbers result columns from 1 to the column count. The property name is
                // mapped from the column name. The field type comes from the type name, precision
                // and scale, and the label comes from the column label or alias.
                for (int i = 1; i <= nc; i++) {

					ColumnSchema columnSchema = new ColumnSchema(rsd.getColumnName(i));
                    columnSchema.setColumnName(rsd.getColumnName(i));
                    columnSchema.setPropertyName(FieldType.mapPropName(columnSchema.getColumnName()));
                    columnSchema.setFieldType(FieldType.mapToFieldType(rsd.getColumnTypeName(i), rsd.getPrecision(i), rsd.getScale(i)));
                    columnSchema.setFieldLabelName(rsd.getColumnLabel(i));

                    columns.add(columnSchema);
                }
            }
        } catch (SQLException e) {
            // Logs the limited SQL and its bound parameters, then drops any columns already
            // collected and returns the parsed names instead. Only SQLException triggers this
            // fallback.
            logger.error("执行查询出错，SQL：{},Param:{}", limitSql, qap.getParams());
			return buildColumnSchemas(QueryUtils.getSqlFiledNames(sql));
        }
        return columns;
	}

	/**
	 * A null name collection gives an empty list. Null or empty names are skipped, so for example
	 * ["a", "", null] yields one column, "a".
	 */
	private List<ColumnSchema> buildColumnSchemas(Collection<String> columnSchemas) {
		if (columnSchemas == null) {
			return Collections.emptyList();
		}
		List<ColumnSchema> result = new ArrayList<>(columnSchemas.size());
		for (String col : columnSchemas) {
			if (col != null && !col.isEmpty()) {
                result.add(new ColumnSchema(col));
            }
        }
        return result;
    }
}
