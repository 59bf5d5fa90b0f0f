/*
 * Writes a list of data rows into a relational table described by cached metadata, as a flow
 * operation registered as a Spring service. runOpt reads the table id, the input data, a field
 * map, writeType and saveAsWhole from node parameters, then dispatches to a batched path or a
 * row-by-row path for insert, update or merge. Every row is first mapped through the field map by
 * MapDataOperation.mapDataRow and then coerced to column types by prepareObjectForSave before its
 * parameters are bound. Batched paths execute in chunks of INT_BATCH_NUM and stop at the first SQL
 * failure with an exception carrying the offending row, while row-by-row paths commit or roll back
 * each row separately and tag it with a result flag and message. The input rows, with any
 * generated keys or result tags written into them, are stored back into the model under the node
 * id.
 */
package net.evnerix.platform.dde.engine.bizopt.data;

import com.alibaba.fastjson2.JSON;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.ByteBaseOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.metadata.TableInfo;
import com.centit.support.database.utils.DatabaseAccess;
import com.centit.support.database.utils.QueryLogUtils;
import com.centit.support.database.utils.QueryUtils;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.engine.bizopt.logic.MapDataOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaColumn;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.transaction.AbstractSourceConnectThreadHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("writeSqlOperation")
public class WriteSqlOperation implements BizOperation {

    /**
     * Default keys under which the row-by-row paths write each row's "T"/"F" status and its
     * message; the node parameters resultTag and resultMsgTag can replace them.
     */
    private static final String WRITER_RESULT_TAG = "__rmdb_writer_result";
    private static final String WRITER_RESULT_MSG_TAG = "__rmdb_writer_result_msg";
    /**
     * Number of rows added to a statement batch before executeBatch is called; insert and update
     * batches in merge mode each count toward this limit separately.
     */
    private static final int INT_BATCH_NUM = 1000;

    private static final Logger logger = LoggerFactory.getLogger(WriteSqlOperation.class);

    /**
     * Supplies the table metadata with relations and the data service whose connection the writes
     * use.
     */
    @Autowired
    private MetaDataCache metaDataCache;

    /**
     * Resolves the localized error texts returned when a parameter or the metadata cannot be
     * found.
     */
    @Autowired
    private MessageSource messageSource;

    /**
     * 写入上下文，封装写入操作所需的公共参数
     */
    private static class WriteContext {
        final BizModelJSONTransform varTrans;
        final OptNode bizOptNode;
        final DataService databaseInfo;
        final MetaTable tableInfo;
        final List<Map<String, Object>> optData;
        final Map<String, String> fieldMap;
        /**
         * True only when writeType is exactly "merge"; when false, the merge paths leave rows that
         * already exist untouched and write only the new ones.
         */
        final boolean mergeData;

        WriteContext(BizModelJSONTransform varTrans, OptNode bizOptNode,
                     DataService databaseInfo, MetaTable tableInfo,
                     List<Map<String, Object>> optData, Map<String, String> fieldMap,
                     boolean mergeData) {
            this.varTrans = varTrans;
            this.bizOptNode = bizOptNode;
            this.databaseInfo = databaseInfo;
            this.tableInfo = tableInfo;
            this.optData = optData;
            this.fieldMap = fieldMap;
            this.mergeData = mergeData;
        }

        /**
         * Each call asks the thread holder for the connection bound to this data service; the
         * write methods close only their statements and never this connection.
         */
        Connection fetchConnection() throws SQLException {
            return AbstractSourceConnectThreadHolder.fetchConnect(databaseInfo);
        }
    }

    /**
     * 批量写入结果封装
     */
    private static class WriteResult {
        /**
         * Rows written; in batch mode this is every row, and in row-by-row mode only the rows that
         * were committed.
         */
        final int savedCount;
        /**
         * Null means no row failed; otherwise it holds the collected error texts and row JSON.
         */
        final String message;

        private WriteResult(int savedCount, String message) {
            this.savedCount = savedCount;
            this.message = message;
        }

        static WriteResult success(int count) {
            return new WriteResult(count, null);
        }

        static WriteResult partial(int savedCount, String message) {
            return new WriteResult(savedCount, message);
        }

        /**
         * With no message, the response is a plain success. Otherwise, for example dataSize 10 and
         * savedCount 7, it reports 7 saved, 3 failed and code 700; code 0 is used only when every
         * row was saved.
         */
        ResponseData toResponse(int dataSize) {
            if (message == null) {
                return BizOptUtil.createResponseSuccessData(savedCount);
            }
            return BizOptUtil.createResponseData(savedCount, dataSize - savedCount,
                    dataSize == savedCount ? 0 : 700, message);
        }
    }

    /**
     * 单行写入函数式接口
     */
    @FunctionalInterface
    private interface SingleRowWriter {
        /**
         * Writes one input row on the given connection; executeOneByOne commits after it returns
         * and rolls back when it throws SQLException.
         */
        void write(Connection conn, Map<String, Object> object) throws SQLException;
    }

    /**
     * Validates the parameters in order (table metadata, data service, data, fieldMap) and returns
     * a response with one failed item for the first one that is missing. Exceptions from the
     * batched paths propagate to the caller.
     */
    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception {
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        String tableId = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "tableId", null);
        MetaTable tableInfo = metaDataCache.getTableInfoWithRelations(tableId);
        // Each early return reports 0 saved and 1 failed with code 604, or 614 for the field map,
        // and writes nothing.
        if (tableInfo == null) {
            return BizOptUtil.createResponseData(0, 1, 604,
                    messageSource.getMessage("dde.604.table_not_found", new String[]{tableId},
                            dataOptContext.getLocale()));
        }

        DataService databaseInfo = metaDataCache.getDataService(tableInfo.getServiceId());
        if (databaseInfo == null) {
            return BizOptUtil.createResponseData(0, 1, 604,
                    messageSource.getMessage("dde.604.database_not_found", new String[]{tableInfo.getServiceId()},
                            dataOptContext.getLocale()));
        }

        Object writeData = OptNodeParamUtil.getParam(bizOptNode, varTrans, "data");
        if (writeData == null) {
            return BizOptUtil.createResponseData(0, 1, 604,
                    messageSource.getMessage("dde.604.data_source_not_found2", new String[]{"data"},
                            dataOptContext.getLocale()));
        }

        Map<String, String> fieldMap = OptNodeParamUtil.getStringMapParam(bizOptNode, varTrans, "fieldMap");
        // Every INSERT and UPDATE statement is built from the field map keys, so an empty map
        // would leave no columns to write.
        if (fieldMap == null || fieldMap.isEmpty()) {
            return BizOptUtil.createResponseData(0, 1, 614,
                    messageSource.getMessage("dde.614.parameter_not_correct", new String[]{"fieldMap"},
                            dataOptContext.getLocale()));
        }

        // Converts the data parameter to a list of row maps. These same maps receive generated
        // keys and result tags and are later stored as the node's dataset.
        List<Map<String, Object>> optData = DataSetOptUtil.objectToDataList(writeData);
        // "insert" and "update" select their own paths, and every other value, including the
        // default "merge", falls through to the merge paths.
        String writeType = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "writeType", "merge");
        // False by default, which selects row-by-row writes with per-row commits; true selects
        // JDBC batches without commits here.
        boolean saveAsWhole = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "saveAsWhole", false);
        WriteContext ctx = new WriteContext(varTrans, bizOptNode, databaseInfo, tableInfo,
                optData, fieldMap, "merge".equals(writeType));

        // Taken before writing and used in toResponse as the total row count when the number of
        // failed rows is computed.
        int dataSize = DataSetOptUtil.fetchDataSize(optData);
        // For example, writeType "update" with saveAsWhole true runs batchUpdate, while an
        // unrecognised writeType with saveAsWhole false runs mergeOneByOne with mergeData false.
        WriteResult result = switch (writeType) {
            case "insert" -> saveAsWhole ? batchInsert(ctx) : insertOneByOne(ctx);
            case "update" -> saveAsWhole ? batchUpdate(ctx) : updateOneByOne(ctx);
            default       -> saveAsWhole ? batchMerge(ctx) : mergeOneByOne(ctx);
        };

        // Stores the input rows, not the mapped rows, so generated ids and result tags written
        // into them become visible to later nodes.
        bizModel.putDataSet(bizOptNode.getId(), optData);
        return result.toResponse(dataSize);
    }

    // --- 公共方法 ---

    private static Map<String, Object> prepareObjectForSave(TableInfo tableInfo, Map<String, Object> object) {
        // Converts each non-null value in place to the Java type its column's fieldType expects,
        // keyed by property name, and returns the same map for chaining.
        for (TableField col : tableInfo.getColumns()) {
            Object fieldValue = object.get(col.getPropertyName());
            // Absent and null values are left as they are, so a missing column stays missing
            // rather than getting a default value.
            if (fieldValue == null)
                continue;
            switch (col.getFieldType()) {
                case "date":
                case "datetime":
                    object.put(col.getPropertyName(), DatetimeOpt.castObjectToDate(fieldValue));
                    break;
                case "timestamp":
                    object.put(col.getPropertyName(), DatetimeOpt.castObjectToSqlTimestamp(fieldValue));
                    break;
                case "integer":
                case "long":
                    object.put(col.getPropertyName(), NumberBaseOpt.castObjectToLong(fieldValue));
                    break;
                case "money":
                    object.put(col.getPropertyName(), NumberBaseOpt.castObjectToBigDecimal(fieldValue));
                    break;
                case "float":
                case "double":
                case "decimal":
                    object.put(col.getPropertyName(), NumberBaseOpt.castObjectToNumber(fieldValue));
                    break;
                case "string":
                case "text":
                    object.put(col.getPropertyName(), StringBaseOpt.castObjectToString(fieldValue));
                    break;
                case "boolean":
                    // Boolean columns are stored as the strings "T" or "F". A value that cannot be
                    // read as a boolean falls back to false and is stored as "F".
                    object.put(col.getPropertyName(),
                            BooleanBaseOpt.castObjectToBoolean(fieldValue, false) ? "T" : "F");
                    break;
                case "bytes":
                case "file":
                    object.put(col.getPropertyName(), ByteBaseOpt.castObjectToBytes(fieldValue));
                    break;
                // Columns of any other fieldType keep their original value unchanged.
                default:
                    break;
            }
        }
        return object;
    }

    /**
     * 对数据行进行字段映射和类型转换
     */
    private static Map<String, Object> prepareRow(WriteContext ctx, Map<String, Object> object,
                                                   int rowIndex, int rowCount) {
        // Maps the row through the field map entries, passing its position and the total count to
        // mapDataRow, and then applies the column type coercion.
        return prepareObjectForSave(ctx.tableInfo,
                MapDataOperation.mapDataRow(ctx.varTrans, object, rowIndex, rowCount, ctx.fieldMap.entrySet()));
    }

    /**
     * Generated keys can only be read after executeBatch, and fetchObjectsId assigns them by
     * position, so savedObjects must list the rows in the order they were added to the batch.
     */
    private static void executeBatchAndFetchIds(PreparedStatement stmt,
                                                 List<Map<String, Object>> savedObjects,
                                                 MetaColumn genKeyCol) throws SQLException {
        stmt.executeBatch();
        if (genKeyCol != null) {
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                fetchObjectsId(savedObjects, rs, genKeyCol);
            }
        }
    }

    /**
     * Runs the primary-key count query for one mapped row on the shared prepared statement,
     * rebinding its parameters on each call.
     */
    private static boolean checkRowExists(PreparedStatement checkStmt,
                                           LeftRightPair<String, List<String>> checkSqlPair,
                                           Map<String, Object> objectForSave) {
        try {
            DatabaseAccess.setQueryStmtParameters(checkStmt, checkSqlPair.getRight(), objectForSave);
            try (ResultSet rs = checkStmt.executeQuery()) {
                Object obj = DatabaseAccess.fetchScalarObject(
                        DatabaseAccess.fetchResultSetToObjectsList(rs));
                // A row exists only when the scalar count is greater than zero; a null result or a
                // value that cannot be cast counts as 0.
                return obj != null && NumberBaseOpt.castObjectToInteger(obj, 0) > 0;
            }
        } catch (IOException | SQLException e) {
            // Any IO or SQL error is logged and reported as not existing, so the caller sends the
            // row down the insert path.
            logger.error("checkRowExists error:{}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Pairs generated keys with rows by position and writes the first column of each key row into
     * the key column's property.
     */
    private static void fetchObjectsId(List<Map<String, Object>> objects, ResultSet rs,
                                        MetaColumn column) throws SQLException {
        if (rs == null)
            return;
        // 从Resultset取id的值
        int l = objects.size();
        // Stops at whichever ends first; for example, 3 key rows for 5 objects fill only the first
        // 3 objects.
        for (int i = 0; rs.next() && i < l; i++) {
            objects.get(i).put(column.getPropertyName(), rs.getObject(1));
        }
    }

    /**
     * 从 BatchUpdateException 的 updateCounts 中定位第一个导致异常的对象
     * JDBC 规定 updateCounts 数组中 Statement.EXECUTE_FAILED (-3) 标记失败的语句
     */
    private static Map<String, Object> locateFailingObject(SQLException batchException,
                                                            List<Map<String, Object>> batchObjects) {
        // An empty batch has no row to blame, so null is used as the exception data.
        if (batchObjects.isEmpty()) {
            return null;
        }
        // For example, counts [1, 1, -3] over three objects return the third object. Counts [1, 1]
        // over five objects, with none marked failed, return the third object, at index min(2, 5
        // - 1).
        if (batchException instanceof BatchUpdateException bue) {
            int[] updateCounts = bue.getUpdateCounts();
            if (updateCounts != null && updateCounts.length > 0) {
                // The index stays below both lengths, so a counts array longer than the object
                // list cannot go out of range.
                for (int i = 0; i < updateCounts.length && i < batchObjects.size(); i++) {
                    if (updateCounts[i] == Statement.EXECUTE_FAILED) {
                        return batchObjects.get(i);
                    }
                }
                // 未找到 EXECUTE_FAILED 标记，返回最后成功语句之后的一条
                return batchObjects.get(Math.min(updateCounts.length, batchObjects.size() - 1));
            }
        }
        // 非 BatchUpdateException 时返回最后一条
        return batchObjects.get(batchObjects.size() - 1);
    }

    // --- 批量写入 ---

    private static WriteResult batchInsert(WriteContext ctx) throws SQLException {
        // Inserts all rows in chunks of INT_BATCH_NUM with one prepared statement and asks for
        // generated keys only when the table has them.
        String sql = GeneralJsonObjectDao.buildInsertSql(ctx.tableInfo, ctx.fieldMap.keySet());
        // The connection is not committed here; commit or rollback is left to whatever owns the
        // thread-bound connection.
        Connection conn = ctx.fetchConnection();
        LeftRightPair<String, List<String>> sqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);
        boolean hasGenKeys = ctx.tableInfo.hasGeneratedKeys();
        MetaColumn genKeyCol = hasGenKeys ? ctx.tableInfo.fetchGeneratedKey() : null;
        int rowIndex = 0;
        int rowCount = ctx.optData.size();
        QueryLogUtils.printSql(logger, sqlPair.getLeft(), sqlPair.getRight());

        // savedObjects holds the input rows that receive generated ids, while batchErrorObjects
        // holds the mapped rows reported when a batch fails, in the same order.
        List<Map<String, Object>> savedObjects = new ArrayList<>(INT_BATCH_NUM);
        List<Map<String, Object>> batchErrorObjects = new ArrayList<>(INT_BATCH_NUM);
        Map<String, Object> currentOptData = null;

        try (PreparedStatement stmt = hasGenKeys
                ? conn.prepareStatement(sqlPair.getLeft(), Statement.RETURN_GENERATED_KEYS)
                : conn.prepareStatement(sqlPair.getLeft())) {

            for (Map<String, Object> object : ctx.optData) {
                Map<String, Object> row = prepareRow(ctx, object, rowIndex, rowCount);
                currentOptData = row;

                // The original input row is kept for the id write-back, so the id lands in the map
                // that is later stored in the model.
                savedObjects.add(object);
                batchErrorObjects.add(row);
                DatabaseAccess.setQueryStmtParameters(stmt, sqlPair.getRight(), row);
                rowIndex++;
                stmt.addBatch();
                // rowIndex was already incremented, so the flush happens after rows 1000, 2000 and
                // so on have been added.
                if (rowIndex % INT_BATCH_NUM == 0) {
                    try {
                        executeBatchAndFetchIds(stmt, savedObjects, genKeyCol);
                    } catch (SQLException e) {
                        // Replaces the last prepared row with the row that the driver's update
                        // counts point at, so the wrapped exception names the failing row.
                        currentOptData = locateFailingObject(e, batchErrorObjects);
                        throw e;
                    }
                    // The lists are cleared only after a successful flush, which keeps them
                    // aligned with the next batch's positions.
                    savedObjects.clear();
                    batchErrorObjects.clear();
                    stmt.clearBatch();
                }
            }
            // Flushes the remaining rows; for example, 2500 rows leave 500 here, while exactly
            // 2000 rows leave none and skip this step. An empty input executes nothing and returns
            // a success count of 0.
            if (rowIndex % INT_BATCH_NUM > 0) {
                try {
                    executeBatchAndFetchIds(stmt, savedObjects, genKeyCol);
                } catch (SQLException e) {
                    currentOptData = locateFailingObject(e, batchErrorObjects);
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw DatabaseAccess.createAccessExceptionWithData(sqlPair.getLeft(), e,
                    new Object[]{currentOptData});
        }
        // Reached only if every batch succeeded, so the count equals the number of input rows.
        return WriteResult.success(rowIndex);
    }

    /**
     * Updates rows by primary key in chunks of INT_BATCH_NUM. Generated keys are not requested
     * because update writes no ids back.
     */
    private static WriteResult batchUpdate(WriteContext ctx) throws SQLException {
        String sql = GeneralJsonObjectDao.buildUpdateSql(ctx.tableInfo, ctx.fieldMap.keySet());
        // The primary-key filter adds its named parameters after the SET parameters, so each
        // mapped row must carry its key values under their property names.
        sql += " where " + GeneralJsonObjectDao.buildFilterSqlByPkUseColumnName(ctx.tableInfo, null);
        LeftRightPair<String, List<String>> sqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);
        Connection conn = ctx.fetchConnection();
        int rowCount = ctx.optData.size();
        int rowIndex = 0;
        Map<String, Object> currentOptData = null;

        try (PreparedStatement stmt = conn.prepareStatement(sqlPair.getLeft())) {
            for (Map<String, Object> object : ctx.optData) {
                // Only the most recently prepared row is kept, and that row is what the wrapped
                // exception carries when any batch fails.
                currentOptData = prepareRow(ctx, object, rowIndex, rowCount);
                DatabaseAccess.setQueryStmtParameters(stmt, sqlPair.getRight(), currentOptData);
                rowIndex++;
                stmt.addBatch();
                if (rowIndex % INT_BATCH_NUM == 0) {
                    stmt.executeBatch();
                    stmt.clearBatch();
                }
            }
            if (rowIndex % INT_BATCH_NUM > 0) {
                stmt.executeBatch();
                stmt.clearBatch();
            }
        } catch (SQLException e) {
            throw DatabaseAccess.createAccessExceptionWithData(sqlPair.getLeft(), e,
                    new Object[]{currentOptData});
        }
        // Reports every input row as saved, whether or not the UPDATE matched an existing row.
        return WriteResult.success(rowIndex);
    }

    /**
     * Prepares the existence check, the insert and the update statements once. Each row is then
     * checked immediately, while inserts and updates are queued in separate batches.
     */
    private static WriteResult batchMerge(WriteContext ctx) throws SQLException {
        String sql = "select count(*) as checkExists from " + ctx.tableInfo.getTableName()
                + " where " + GeneralJsonObjectDao.buildFilterSqlByPkUseColumnName(ctx.tableInfo, null);
        LeftRightPair<String, List<String>> checkSqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);

        sql = GeneralJsonObjectDao.buildInsertSql(ctx.tableInfo, ctx.fieldMap.keySet());
        LeftRightPair<String, List<String>> insertSqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);

        sql = GeneralJsonObjectDao.buildUpdateSql(ctx.tableInfo, ctx.fieldMap.keySet());
        sql += " where " + GeneralJsonObjectDao.buildFilterSqlByPkUseColumnName(ctx.tableInfo, null);
        LeftRightPair<String, List<String>> updateSqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);

        Connection conn = ctx.fetchConnection();
        MetaColumn genKeyCol = ctx.tableInfo.fetchGeneratedKey();
        // Ids are fetched only when the table reports generated keys and a key column is defined;
        // the same flag chooses whether the insert statement is prepared to return them.
        boolean needFetchId = ctx.tableInfo.hasGeneratedKeys() && genKeyCol != null;
        int rowCount = ctx.optData.size();

        // 插入和更新分别使用各自的语句批量提交
        try (PreparedStatement checkStmt = conn.prepareStatement(checkSqlPair.getLeft());
             PreparedStatement insertStmt = needFetchId
                     ? conn.prepareStatement(insertSqlPair.getLeft(), Statement.RETURN_GENERATED_KEYS)
                     : conn.prepareStatement(insertSqlPair.getLeft());
             PreparedStatement updateStmt = conn.prepareStatement(updateSqlPair.getLeft())) {

            // Separate counters make each statement flush on its own batch size, independent of
            // how rows alternate between insert and update.
            int insertCount = 0;
            int updateCount = 0;
            List<Map<String, Object>> savedObjects = new ArrayList<>(INT_BATCH_NUM);
            List<Map<String, Object>> insertBatchObjects = new ArrayList<>(INT_BATCH_NUM);
            List<Map<String, Object>> updateBatchObjects = new ArrayList<>(INT_BATCH_NUM);
            Map<String, Object> currentOptData = null;

            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                Map<String, Object> object = ctx.optData.get(rowIndex);
                Map<String, Object> objectForSave = prepareRow(ctx, object, rowIndex, rowCount);
                currentOptData = objectForSave;

                // The check runs against committed and flushed data only, because queued inserts
                // have not yet been executed when later rows are checked.
                boolean exists = checkRowExists(checkStmt, checkSqlPair, objectForSave);
                if (exists) {
                    // Existing rows with mergeData false are neither updated nor counted in the
                    // result.
                    if (ctx.mergeData) {
                        DatabaseAccess.setQueryStmtParameters(updateStmt, updateSqlPair.getRight(), objectForSave);
                        updateBatchObjects.add(objectForSave);
                        updateCount++;
                        updateStmt.addBatch();
                        if (updateCount % INT_BATCH_NUM == 0) {
                            try {
                                updateStmt.executeBatch();
                            } catch (SQLException e) {
                                currentOptData = locateFailingObject(e, updateBatchObjects);
                                throw DatabaseAccess.createAccessExceptionWithData(updateSqlPair.getLeft(), e,
                                        new Object[]{currentOptData});
                            }
                            updateBatchObjects.clear();
                            updateStmt.clearBatch();
                        }
                    }
                } else {
                    DatabaseAccess.setQueryStmtParameters(insertStmt, insertSqlPair.getRight(), objectForSave);
                    insertBatchObjects.add(objectForSave);
                    if (needFetchId) {
                        // savedObjects receives input rows only when ids will be fetched, which
                        // keeps its positions aligned with the generated keys of the insert batch.
                        savedObjects.add(object);
                    }
                    insertCount++;
                    insertStmt.addBatch();
                    // After a full insert batch succeeds, its generated keys are copied back
                    // before the batch and the tracking lists are cleared.
                    if (insertCount % INT_BATCH_NUM == 0) {
                        try {
                            insertStmt.executeBatch();
                        } catch (SQLException e) {
                            currentOptData = locateFailingObject(e, insertBatchObjects);
                            throw DatabaseAccess.createAccessExceptionWithData(insertSqlPair.getLeft(), e,
                                    new Object[]{currentOptData});
                        }
                        if (needFetchId) {
                            try (ResultSet idRs = insertStmt.getGeneratedKeys()) {
                                fetchObjectsId(savedObjects, idRs, genKeyCol);
                            }
                            savedObjects.clear();
                        }
                        insertBatchObjects.clear();
                        insertStmt.clearBatch();
                    }
                }
            }
            // Pending updates are flushed before pending inserts; a failure in either throws an
            // exception that names the located row.
            if (updateCount % INT_BATCH_NUM > 0) {
                try {
                    updateStmt.executeBatch();
                } catch (SQLException e) {
                    currentOptData = locateFailingObject(e, updateBatchObjects);
                    throw DatabaseAccess.createAccessExceptionWithData(updateSqlPair.getLeft(), e,
                            new Object[]{currentOptData});
                }
                updateStmt.clearBatch();
            }
            if (insertCount % INT_BATCH_NUM > 0) {
                try {
                    insertStmt.executeBatch();
                } catch (SQLException e) {
                    currentOptData = locateFailingObject(e, insertBatchObjects);
                    throw DatabaseAccess.createAccessExceptionWithData(insertSqlPair.getLeft(), e,
                            new Object[]{currentOptData});
                }
                if (needFetchId) {
                    try (ResultSet idRs = insertStmt.getGeneratedKeys()) {
                        fetchObjectsId(savedObjects, idRs, genKeyCol);
                    }
                    savedObjects.clear();
                }
                insertStmt.clearBatch();
            }
            // Counts rows inserted plus rows updated; existing rows skipped because mergeData is
            // false are not included.
            return WriteResult.success(updateCount + insertCount);
        }
    }

    // --- 逐条写入 ---

    private static WriteResult executeOneByOne(WriteContext ctx, SingleRowWriter rowWriter) throws SQLException {
        // Reads the tag key names once for the whole run, so every row gets the same status keys.
        String resultMsgTag = OptNodeParamUtil.getStringParam(ctx.bizOptNode, ctx.varTrans,
                "resultMsgTag", WRITER_RESULT_MSG_TAG);
        String resultTag = OptNodeParamUtil.getStringParam(ctx.bizOptNode, ctx.varTrans,
                "resultTag", WRITER_RESULT_TAG);
        Connection conn = ctx.fetchConnection();
        StringBuilder operateMessage = new StringBuilder();
        int savedCount = 0;

        // Each row is written and committed on its own, so a failing row does not undo rows
        // already committed.
        for (Map<String, Object> object : ctx.optData) {
            try {
                rowWriter.write(conn, object);
                // savedCount and the "T"/"OK" tags are set only after commit succeeds; a failed
                // commit goes to the rollback branch instead.
                conn.commit();
                savedCount++;
                object.put(resultTag, "T");
                object.put(resultMsgTag, "OK");
            } catch (SQLException e) {
                try {
                    // A rollback failure is only logged, and the row is still marked "F" with the
                    // original error message.
                    conn.rollback();
                } catch (SQLException ex) {
                    logger.error("rollback error:{}", ex.getMessage(), ex);
                }
                object.put(resultTag, "F");
                object.put(resultMsgTag, e.getMessage());
                // Collects the error text followed by the row as JSON. The row already carries its
                // "F" tag and message at this point.
                operateMessage.append(e.getMessage()).append("\r\n")
                        .append(JSON.toJSONString(object)).append("\r\n");
            }
        }
        // The message stays null when no row failed, which makes toResponse report plain success.
        return WriteResult.partial(savedCount,
                !operateMessage.isEmpty() ? operateMessage.toString() : null);
    }

    private static WriteResult insertOneByOne(WriteContext ctx) throws SQLException {
        String sql = GeneralJsonObjectDao.buildInsertSql(ctx.tableInfo, ctx.fieldMap.keySet());
        LeftRightPair<String, List<String>> sqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);
        // The insert SQL is built once and reused for every row; each row then gets its own
        // statement inside insertSingleRow.
        return executeOneByOne(ctx, (conn, object) ->
                insertSingleRow(ctx.varTrans, conn, ctx.tableInfo, ctx.fieldMap, object, sqlPair));
    }

    private static WriteResult updateOneByOne(WriteContext ctx) throws SQLException {
        String sql = GeneralJsonObjectDao.buildUpdateSql(ctx.tableInfo, ctx.fieldMap.keySet());
        sql += " where " + GeneralJsonObjectDao.buildFilterSqlByPkUseColumnName(ctx.tableInfo, null);
        LeftRightPair<String, List<String>> updateSqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);
        // A new update statement is prepared and closed for each row inside the per-row
        // transaction.
        return executeOneByOne(ctx, (conn, object) -> {
            // The row-by-row paths call mapDataRow with index 0 and count 1, unlike the batch
            // paths, which pass each row's real position.
            Map<String, Object> objectForSave = prepareObjectForSave(ctx.tableInfo,
                    MapDataOperation.mapDataRow(ctx.varTrans, object, 0, 1, ctx.fieldMap.entrySet()));
            try (PreparedStatement updateStmt = conn.prepareStatement(updateSqlPair.getLeft())) {
                DatabaseAccess.setQueryStmtParameters(updateStmt, updateSqlPair.getRight(), objectForSave);
                updateStmt.executeUpdate();
            }
        });
    }

    private static WriteResult mergeOneByOne(WriteContext ctx) throws SQLException {
        String sql = "select count(*) as checkExists from " + ctx.tableInfo.getTableName()
                + " where " + GeneralJsonObjectDao.buildFilterSqlByPkUseColumnName(ctx.tableInfo, null);
        LeftRightPair<String, List<String>> checkSqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);

        sql = GeneralJsonObjectDao.buildInsertSql(ctx.tableInfo, ctx.fieldMap.keySet());
        LeftRightPair<String, List<String>> insertSqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);

        sql = GeneralJsonObjectDao.buildUpdateSql(ctx.tableInfo, ctx.fieldMap.keySet());
        sql += " where " + GeneralJsonObjectDao.buildFilterSqlByPkUseColumnName(ctx.tableInfo, null);
        LeftRightPair<String, List<String>> updateSqlPair = QueryUtils.transNamedParamSqlToParamSql(sql);

        // All three SQL texts are prepared once and passed to mergeSingleRow, which prepares its
        // own statements for each row.
        return executeOneByOne(ctx, (conn, object) ->
                mergeSingleRow(ctx.varTrans, conn, ctx.tableInfo, ctx.fieldMap, object, ctx.mergeData,
                        checkSqlPair, insertSqlPair, updateSqlPair));
    }

    private static void insertSingleRow(BizModelJSONTransform varTrans, Connection conn,
                                         MetaTable tableInfo, Map<String, String> fieldMap,
                                         Map<String, Object> object,
                                         LeftRightPair<String, List<String>> sqlPair) throws SQLException {
        // Maps and coerces the row, then inserts it; the generated key, if any, is written into
        // the original input row rather than the mapped copy.
        Map<String, Object> objectForSave = prepareObjectForSave(tableInfo,
                MapDataOperation.mapDataRow(varTrans, object, 0, 1, fieldMap.entrySet()));
        if (tableInfo.hasGeneratedKeys()) {
            MetaColumn column = tableInfo.fetchGeneratedKey();
            try (PreparedStatement stmt = conn.prepareStatement(sqlPair.getLeft(),
                    Statement.RETURN_GENERATED_KEYS)) {
                DatabaseAccess.setQueryStmtParameters(stmt, sqlPair.getRight(), objectForSave);
                stmt.executeUpdate();
                // Only the first key row is read, because a single-row insert returns at most one
                // generated key.
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs != null && rs.next()) {
                        object.put(column.getPropertyName(), rs.getObject(1));
                    }
                }
            }
        } else {
            try (PreparedStatement stmt = conn.prepareStatement(sqlPair.getLeft())) {
                DatabaseAccess.setQueryStmtParameters(stmt, sqlPair.getRight(), objectForSave);
                stmt.executeUpdate();
            }
        }
    }

    /**
     * Checks by primary key whether the row exists, then updates it if mergeData is true, or
     * inserts it and fetches its generated key when the table defines one.
     */
    private static void mergeSingleRow(BizModelJSONTransform varTrans, Connection conn,
                                        MetaTable tableInfo, Map<String, String> fieldMap,
                                        Map<String, Object> object, boolean mergeData,
                                        LeftRightPair<String, List<String>> checkSqlPair,
                                        LeftRightPair<String, List<String>> insertSqlPair,
                                        LeftRightPair<String, List<String>> updateSqlPair) throws SQLException {
        Map<String, Object> objectForSave = prepareObjectForSave(tableInfo,
                MapDataOperation.mapDataRow(varTrans, object, 0, 1, fieldMap.entrySet()));
        try (PreparedStatement checkStmt = conn.prepareStatement(checkSqlPair.getLeft())) {
            DatabaseAccess.setQueryStmtParameters(checkStmt, checkSqlPair.getRight(), objectForSave);
            boolean exists = false;
            try (ResultSet rs = checkStmt.executeQuery()) {
                Object obj = DatabaseAccess.fetchScalarObject(
                        DatabaseAccess.fetchResultSetToObjectsList(rs));
                if (obj != null) {
                    exists = NumberBaseOpt.castObjectToInteger(obj, 0) > 0;
                }
            } catch (IOException e) {
                logger.error("mergeSingleRow error:{}", e.getMessage(), e);
            }
            if (exists) {
                if (mergeData) {
                    try (PreparedStatement updateStmt = conn.prepareStatement(updateSqlPair.getLeft())) {
                        DatabaseAccess.setQueryStmtParameters(updateStmt, updateSqlPair.getRight(), objectForSave);
                        updateStmt.executeUpdate();
                    }
                }
            } else {
                MetaColumn column = tableInfo.fetchGeneratedKey();
                // A missing key column disables id retrieval even if the table reports generated
                // keys, and the plain insert below is used instead.
                boolean needFetchId = tableInfo.hasGeneratedKeys() && column != null;
                if (needFetchId) {
                    try (PreparedStatement insertStmt = conn.prepareStatement(insertSqlPair.getLeft(),
                            Statement.RETURN_GENERATED_KEYS)) {
                        DatabaseAccess.setQueryStmtParameters(insertStmt, insertSqlPair.getRight(), objectForSave);
                        insertStmt.executeUpdate();
                        try (ResultSet idRs = insertStmt.getGeneratedKeys()) {
                            if (idRs != null && idRs.next()) {
                                object.put(column.getPropertyName(), idRs.getObject(1));
                            }
                        }
                    }
                } else {
                    try (PreparedStatement insertStmt = conn.prepareStatement(insertSqlPair.getLeft())) {
                        DatabaseAccess.setQueryStmtParameters(insertStmt, insertSqlPair.getRight(), objectForSave);
                        insertStmt.executeUpdate();
                    }
                }
            }
        }
    }
}
