/*
 * Data access for table metadata in F_META_TABLE, keyed by table id, with each table's columns
 * held in f_meta_column. Tables are looked up by service and name, or by id with columns loaded. A
 * parameter-driven SQL joined to f_data_service gives paged JSON listings. updateOrmConfigField
 * writes back only the configurable parts of a table and its columns, and listMetaTable4Ai turns
 * tables and their columns into a short JSON description.
 */
package net.evnerix.platform.resource.dao;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.MetaColumn;
import net.evnerix.platform.resource.po.MetaTable;

import org.springframework.stereotype.Repository;

@Repository("metaTableDao")
public class MetaTableDao extends BaseDaoImpl<MetaTable, String> {
    public MetaTable getMetaTableByName(String serviceId, String tableName) {
        return getObjectByProperties(CollectionsOpt.createHashMap("serviceId", serviceId, "tableName", tableName));
    }

    /**
     * tableName_in matches any of the given names within one service.
     */
    public List<MetaTable> listMetaTableByNames(String serviceId, String[] tableNames) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("serviceId", serviceId,
            "tableName_in", tableNames));
    }

    /**
     * fetchObjectReference loads the columns reference onto the fetched table, so getColumns is
     * filled on return.
     */
    public MetaTable getMetaTableWithColumnsById(String tableId) {
        MetaTable metaTable = getObjectById(tableId);
        this.fetchObjectReference(metaTable, "columns");
        return metaTable;
    }

    public JSONArray listMetaTable(Map<String, Object> parameters, PageDesc pageDesc) {
        // Each bracketed segment pairs a parameter with the condition it adds when that parameter
        // is supplied, and 1 = 1 lets every condition begin with AND. The likeTableNameOrLabel
        // filter lowercases both sides, so that match ignores case. WORKFLOW_OPT_TYPE is returned
        // under the alias WORK_FLOW_OPT_TYPE.
        String sql = " SELECT A.DATABASE_NAME, A.SERVICE_TYPE, B.TABLE_ID, B.TABLE_LABEL_NAME, B.SERVICE_ID, " +
            " B.TABLE_NAME, B.TABLE_TYPE, B.ACCESS_TYPE, B.TABLE_COMMENT, B.WORKFLOW_OPT_TYPE AS WORK_FLOW_OPT_TYPE, B.RECORD_DATE, "+
            " B.RECORDER, B.UPDATE_CHECK_TIMESTAMP, B.FULLTEXT_SEARCH, B.WRITE_OPT_LOG, B.OBJECT_TITLE  " +
            " FROM f_data_service A JOIN F_META_TABLE B ON A.SERVICE_ID = B.SERVICE_ID  " +
            " WHERE  1 = 1 [ :topUnit | AND A.TOP_UNIT = :topUnit ] " +
            " [ :serviceId | AND A.SERVICE_ID = :serviceId ] " +
            " [ :serviceId_in | AND A.SERVICE_ID in (:serviceId_in) ] " +
            " [ :(like)tableName | AND B.TABLE_NAME LIKE :tableName ] " +
            " [ :(like)tableLabelName | AND B.TABLE_LABEL_NAME LIKE :tableLabelName ] " +
            " [ :serviceType | AND A.SERVICE_TYPE = :serviceType ] " +
            " [ :(like)likeTableNameOrLabel | AND ( lower(B.TABLE_NAME) LIKE lower(:likeTableNameOrLabel) OR lower(B.TABLE_LABEL_NAME) LIKE lower(:likeTableNameOrLabel)  )" +
            " ]  ";
        return DatabaseOptUtils.listObjectsByParamsDriverSqlAsJson(this, sql, parameters, pageDesc);
    }

    public boolean isTableExist(String tableId) {
        String sql = " SELECT COUNT(1) FROM F_META_TABLE WHERE TABLE_ID = ?";
        // The table exists when at least one row carries the id.
        return NumberBaseOpt.castObjectToInteger(
            DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{tableId}))
            > 0;
    }

    /**
     * The bind order is tableName then serviceId, the reverse of the method's parameters, to
     * follow the placeholders in the SQL.
     */
    public boolean isTableNameExist(String serviceId, String tableName) {
        String sql = " SELECT COUNT(1) FROM F_META_TABLE WHERE TABLE_NAME = ? AND SERVICE_ID = ?  ";
        return NumberBaseOpt.castObjectToInteger(
            DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{tableName, serviceId}))
            > 0;
    }

    /**
     * Only label and comment are written on the table row, and its relations are replaced by the
     * given ones. The column loop then rewrites just the
     * eleven listed fields, matching each row by TABLE_ID and COLUMN_NAME. Column name and type
     * are never changed here, and a column with no existing row updates nothing.
     */
    public void updateOrmConfigField(MetaTable metaTable) {
        this.updateObject(new String[]{"tableLabelName", "tableComment"}, metaTable);
        this.saveObjectReference(metaTable, "relations");
        // With null columns, only the table fields and the relations are written.
        if (metaTable.getColumns() != null) {
            for (MetaColumn col : metaTable.getColumns()) {
                // The WHERE values come from each column's own TABLE_ID, not from metaTable, and
                // the array order must match the thirteen placeholders.
                DatabaseOptUtils.doExecuteSql(this,
                    "update f_meta_column set LAZY_FETCH = ?, COLUMN_COMMENT = ?, COLUMN_ORDER = ?, " +
                        "REFERENCE_TYPE = ?, REFERENCE_DATA = ?, CHECK_RULE_ID = ?, CHECK_RULE_PARAMS = ?, AUTO_CREATE_RULE = ?, " +
                        "AUTO_CREATE_PARAM = ?, AUTO_CREATE_CONDITION= ?, SENSITIVE_TYPE = ? where TABLE_ID = ? and COLUMN_NAME = ? ",
                    new Object[]{col.getLazyFetch(), col.getColumnComment(), col.getColumnOrder(),
                        col.getReferenceType(), col.getReferenceData(), col.getCheckRuleId(), col.getCheckRuleParams(),
                        col.getAutoCreateRule(), col.getAutoCreateParam(), col.getAutoCreateCondition(), col.getSensitiveType(),
                        col.getTableId(), col.getColumnName()});
            }
        }
    }

    /**
     * Lists id, name and summary for each table of one service, looked up by service_id.
     */
    public JSONArray listTableSummary(String databaseId) {
        return DatabaseOptUtils.listObjectsBySqlAsJson(this,
            "select TABLE_ID, TABLE_NAME, TABLE_SUMMARY from f_meta_table where service_id = ?",
            new Object[] {databaseId});
    }

    /**
     * A null id array gives an empty array. Each id costs one table load plus one column fetch.
     */
    public JSONArray listMetaTable4Ai(String[] tableIds){
        JSONArray metaTables = new JSONArray();
        if(tableIds!=null){
            for(String tableId: tableIds){
                MetaTable metaTable = getObjectById(tableId);
                this.fetchObjectReference(metaTable, "columns");

                JSONObject json = new JSONObject();
                json.put("tableName", metaTable.getTableName());
                // String concatenation turns a null part into the text "null": the label "Orders"
                // with no comment gives "Orders null".
                json.put("tableDesc", metaTable.getTableLabelName() + " " + metaTable.getTableComment());

                JSONArray columns = new JSONArray();
                for(MetaColumn col: metaTable.getColumns()){
                    JSONObject colJson = new JSONObject();
                    colJson.put("columnName", col.getColumnName());
                    colJson.put("columnType", col.getColumnType());
                    // The key is spelled columDesc, and readers of this JSON must use that
                    // spelling.
                    colJson.put("columDesc", col.getFieldLabelName() + " " + col.getColumnComment());
                    columns.add(colJson);
                }
                json.put("columns", columns);

                metaTables.add(json);
            }
        }
        return metaTables;
    }
}
