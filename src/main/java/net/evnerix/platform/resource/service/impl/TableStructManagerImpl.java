/*
 * Keeps design-time table and view definitions (TableStruct) apart from the published metadata
 * (MetaTable with MetaColumn), and moves a design into a live database. Edits go through
 * saveTableStruct or updateTableStruct, which set a publish status of N, W or S; updateViewSql and
 * updateFromSql can rebuild the column list from SQL text. Publishing diffs the pending definition
 * against the stored metadata in makeAlterTableSqlList, runs the statements on the data service's
 * own connection and logs them. On full success it rewrites the metadata and marks the design S.
 * Every DDL string is built through DefaultValueDDLOperations, which puts default clauses before
 * inline comments and adds them where the base generator left them out.
 */
package net.evnerix.platform.resource.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.ddl.DDLOperations;
import com.centit.support.database.ddl.GeneralDDLOperations;
import com.centit.support.database.metadata.SimpleTableField;
import com.centit.support.database.metadata.SimpleTableInfo;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.metadata.TableInfo;
import com.centit.support.database.utils.DBType;
import com.centit.support.database.utils.DDLUtils;
import com.centit.support.database.utils.DataSourceDescription;
import com.centit.support.database.utils.DatabaseAccess;
import com.centit.support.database.utils.FieldType;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.database.utils.QueryUtils;
import com.centit.support.database.utils.TransactionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.dao.MetaColumnDao;
import net.evnerix.platform.resource.dao.MetaPublishLogDao;
import net.evnerix.platform.resource.dao.MetaRelationDao;
import net.evnerix.platform.resource.dao.MetaTableDao;
import net.evnerix.platform.resource.dao.TableStructDao;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaColumn;
import net.evnerix.platform.resource.po.MetaRelation;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.po.TablePublishLog;
import net.evnerix.platform.resource.po.TableStruct;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.service.MetaDataManager;
import net.evnerix.platform.resource.service.TableStructManager;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service("tableStructService")
@Transactional
public class TableStructManagerImpl implements TableStructManager {
    /**
     * Table-type value that marks a view; a view is published as one CREATE VIEW statement built
     * from its SQL rather than as a column diff.
     */
    private static final String VIEW = "V";
    private static final Logger logger =
        LoggerFactory.getLogger(TableStructManagerImpl.class);
    /**
     * Whole-word, case-insensitive match for default, used to decide that a column statement
     * already carries a default clause.
     */
    private static final Pattern DEFAULT_KEYWORD_PATTERN = Pattern.compile("\\bdefault\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a comment '...' literal that ends the statement, accepting '' as an escaped quote
     * inside it; a missing default clause is inserted just before such a match.
     */
    private static final Pattern TRAILING_INLINE_COMMENT_PATTERN =
        Pattern.compile("\\s+comment\\s+'(?:''|[^'])*'\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the inline comment literal and group 2 the default clause after it, up to the
     * next comma, line break or closing parenthesis; swapping them turns c int comment 'n' default
     * 0, into c int default 0 comment 'n',.
     */
    private static final Pattern COMMENT_BEFORE_DEFAULT_PATTERN =
        Pattern.compile("(\\s+comment\\s+'(?:''|[^'])*')\\s+(default\\s+[^,\\r\\n)]+)", Pattern.CASE_INSENSITIVE);

    @Autowired
    protected TableStructDao tableStructDao;

    @Autowired
    protected MetaDataCache metaDataCache;

    /**
     * Published metadata tables, looked up by data service and table name to learn what the
     * database already holds.
     */
    @Autowired
    protected MetaTableDao metaTableDao;

    @Autowired
    protected MetaColumnDao metaColumnDao;

    @Autowired
    protected MetaRelationDao metaRelationDao;

    @Autowired
    protected MetaDataManager metaDataManager;

    /**
     * Receives one TablePublishLog for each publish run that reaches DDL execution, whether or not
     * any statement failed.
     */
    @Autowired
    protected MetaPublishLogDao metaPublishLogDao;

    @Override
    public void saveTableStruct(TableStruct tableStruct) {
        // Names are unique per data service; error 611 is raised before anything is saved when the
        // name is taken.
        if(this.tableStructDao.isTableNameExist(tableStruct.getServiceId(),tableStruct.getTableName())){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.702.table_already_exists", tableStruct.getTableName()));
        }
        // A new design has never been published, so it always starts at N, whatever status the
        // caller set.
        tableStruct.setPublishStatus("N");
        this.tableStructDao.saveNewObject(tableStruct);
    }

    @Override
    public void updateTableStruct(TableStruct tableStruct) {
        // Looks up by name first so that a clash with another design is caught; falling back to
        // the id finds this same design when it is being renamed.
        TableStruct dbStruct = this.tableStructDao.getTableByName(tableStruct.getServiceId(), tableStruct.getTableName());
        if(dbStruct==null){
            dbStruct = this.tableStructDao.getObjectById(tableStruct.getTableId());
            if(dbStruct==null){
                // When neither the name nor the id is known, the struct is stored as new with the
                // status the caller gave, and no diff is made.
                this.tableStructDao.saveNewObject(tableStruct);
                return;
            }
        }
        // A design found by name but carrying a different id means the new name belongs to another
        // table.
        if(!Strings.CS.equals(dbStruct.getTableId(),tableStruct.getTableId())){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.702.table_already_exists", tableStruct.getTableName()));
        }
        // A design still at N has never reached the database, so there is nothing to diff against
        // and it stays N.
        if("N".equals(dbStruct.getPublishStatus())){
            tableStruct.setPublishStatus("N");
        }
        else {
            DataService databaseInfo = this.metaDataCache.getDataService(tableStruct.getServiceId());
            // Moving a published design to another data service is refused; a null service id on
            // the incoming struct skips this check.
            if (tableStruct.getServiceId() != null && !Strings.CS.equals(tableStruct.getServiceId(), dbStruct.getServiceId())) {
                throw new ObjectException(611,I18nSupport.getMessage("error.702.table_cannot_change_database",tableStruct.getTableName()));
            }
            MetaTable pTable = tableStruct.toTableInfo(databaseInfo.getDBType());
            // The status shows whether publishing would change anything: no statements means the
            // database already matches (S), otherwise the design waits (W). A view with non-blank
            // SQL always yields a CREATE VIEW statement, so it lands on W.
            List<String> sqlList = this.makeAlterTableSqlList(databaseInfo, tableStruct, pTable);
            if (sqlList.isEmpty()) {
                tableStruct.setPublishStatus("S");
            } else {
                tableStruct.setPublishStatus("W");
            }
        }
        this.tableStructDao.updateObject(tableStruct);
    }

    /**
     * Resolves a source table by its alias, which updateViewSql stores upper-cased. A blank alias
     * picks the only table when exactly one is known and gives null otherwise, which makes
     * searchTableColumn scan every table.
     */
    private List<MetaColumn> findTableColumns(Map<String, List<MetaColumn>> allTables, String tableName) {
        if (StringUtils.isBlank(tableName)) {
            if (allTables.size() == 1) {
                return allTables.values().iterator().next();
            }
            return null;
        }
        return allTables.get(tableName.toUpperCase());
    }

    /**
     * When the alias resolves, only that table is searched, and a miss there returns null without
     * trying the others. Otherwise the first table in HashMap iteration order that has the column
     * wins.
     */
    private MetaColumn searchTableColumn(Map<String, List<MetaColumn>> allTables, String tableName, String columnName) {
        List<MetaColumn> columns = findTableColumns(allTables, tableName);
        if (columns != null) {
            return findTableColumn(columns, columnName);
        }
        for (List<MetaColumn> cols : allTables.values()) {
            MetaColumn column = findTableColumn(cols, columnName);
            if (column != null) {
                return column;
            }
        }
        return null;
    }

    /**
     * Case-insensitive match on the column name; the first matching column in list order is
     * returned.
     */
    private MetaColumn findTableColumn(List<MetaColumn> columns, String columnName) {
        for (MetaColumn column : columns) {
            if (Strings.CI.equalsAny(columnName, column.getColumnName())) {
                return column;
            }
        }
        return null;
    }

    @Override
    public TableStruct updateViewSql(TableStruct tableStruct) {
        // Rebuilds a view's columns from its SELECT. Each output column keeps the settings the
        // view already had for it; failing that, it copies the source table column it reads;
        // failing both, it starts empty. The old columns are read before anything is replaced.
        String viewSql = tableStruct.extraViewSql();
        List<MetaColumn> oldColumns = tableStruct.toTableInfo(DBType.MySql).getColumns();
        Pair<List<Pair<String, String>>, Map<String, String>> viewQueryStruct = QueryUtils.extraFieldAndTable(viewSql);
        // Unparseable SQL leaves the struct untouched.
        if (viewQueryStruct == null || viewQueryStruct.getLeft() == null || viewQueryStruct.getRight() == null) {
            return tableStruct;
        }
        // The map entry's key is used as the table name and its value as the alias, which becomes
        // the upper-cased key. Source tables without a design struct or without metadata JSON are
        // left out, so their columns cannot be copied.
        Map<String, List<MetaColumn>> fromTables = new HashMap<>();
        for (Map.Entry<String, String> entry : viewQueryStruct.getRight().entrySet()) {
            TableStruct struct = this.tableStructDao.getTableByName(
                tableStruct.getServiceId(), entry.getKey());
            if (struct != null && struct.getMetadataJson() != null) {
                fromTables.put(entry.getValue().toUpperCase(), struct.toTableInfo(DBType.MySql).getColumns());
            }
        }
        LinkedHashMap<String, MetaColumn> newColumns = new LinkedHashMap<>();
        for (Pair<String, String> field : viewQueryStruct.getLeft()) {
            String fileDesc = field.getValue();
            // Splits at the first dot only when it is past position 0: a.user_name gives table a
            // and formula user_name, while user_name or .x count as unqualified with an empty
            // table.
            int dotIndex = fileDesc.indexOf('.');
            String tableName;
            String fieldFormula;
            if (dotIndex > 0) {
                tableName = fileDesc.substring(0, dotIndex).trim();
                fieldFormula = fileDesc.substring(dotIndex + 1).trim();
            } else {
                tableName = "";
                fieldFormula = fileDesc;
            }

            if ("*".equals(fieldFormula)) {
                // 列名重复时，后加入的列覆盖前面的列
                List<MetaColumn> tableColumns = findTableColumns(fromTables, tableName);
                if (tableColumns != null && !tableColumns.isEmpty()) {
                    for (MetaColumn tableCol : tableColumns) {
                        // Settings already stored on the view for this column name take precedence
                        // over those of the source table.
                        MetaColumn oldViewCol = findTableColumn(oldColumns, tableCol.getColumnName());

                        // A new MetaColumn receives the copied properties, so later changes to
                        // this view column do not alter the source list's object.
                        MetaColumn column = new MetaColumn();
                        BeanUtils.copyProperties(Objects.requireNonNullElse(oldViewCol, tableCol), column);
                        // LinkedHashMap.put on an existing key replaces the value but keeps the
                        // key's first position in the output order.
                        newColumns.put(tableCol.getColumnName(), column);
                    }
                }
            } else {
                MetaColumn column;
                column = new MetaColumn();
                // Old view columns are matched by the output alias, and source columns by the
                // expression after the dot.
                MetaColumn oldViewCol = findTableColumn(oldColumns, field.getKey());
                if (oldViewCol != null) {
                    BeanUtils.copyProperties(oldViewCol, column);
                } else { // 新增列 从源表中复制
                    MetaColumn tempCol = searchTableColumn(fromTables, tableName, fieldFormula);
                    if (tempCol != null) {
                        BeanUtils.copyProperties(tempCol, column);
                    }
                }
                // Name and comment are set after the copy so that they always reflect this select
                // item: the alias becomes the name and the full expression text, such as
                // a.user_name, becomes the comment.
                column.setColumnName(field.getKey());
                column.setColumnComment(fileDesc);
                newColumns.put(field.getKey(), column);
            }

        }
        // Columns come out in SELECT order, and old view columns that are no longer selected are
        // dropped.
        tableStruct.setTableColumns(newColumns.values());

        return tableStruct;
    }

    @Override
    public TableStruct updateFromSql(TableStruct tableStruct) {
        // Merges the columns of a CREATE TABLE statement into the design. Parsed columns overwrite
        // the matching design columns' type, length, scale, default, key and mandatory settings,
        // and unknown names are added. Design columns absent from the statement are not removed by
        // this loop.
        String createSql = tableStruct.extraCreateSql();
        if(StringUtils.isBlank(createSql)) {
            return tableStruct;
        }
        SimpleTableInfo tableInfo = GeneralDDLOperations.parseDDL(createSql);
        // A statement whose table name cannot be parsed keeps the design's current name.
        if(StringUtils.isNotBlank(tableInfo.getTableName())) {
            tableStruct.setTableName(tableInfo.getTableName());
        }
        MetaTable table = tableStruct.toTableInfo(DBType.MySql);
        for(SimpleTableField column : tableInfo.getColumns()) {
            MetaColumn col = table.findFieldByColumn(column.getColumnName());
            if(col==null){
                col = new MetaColumn();
                col.setColumnName(column.getColumnName());
            }
            col.setFieldLabelName(column.getFieldLabelName());
            col.setColumnComment(column.getColumnComment());
            col.setColumnType(column.getColumnType());
            // The abstract field type is derived from the SQL column type together with its length
            // and scale.
            col.setFieldType(FieldType.mapToFieldType(column.getColumnType(), column.getMaxLength(), column.getScale()));
            col.setDefaultValue(column.getDefaultValue());
            col.setColumnLength(column.getMaxLength());
            col.setScale(column.getScale());
            col.setMandatory(column.isMandatory());
            col.setPrimaryKey(column.isPrimaryKey());
            table.addColumn(col);
        }
        tableStruct.setTableColumns(table.getColumns());
        return tableStruct;
    }

    @Override
    public void deleteTableStruct(String tableId) {
        // Deletes the design row by id through tableStructDao; no DDL is run by this method.
        this.tableStructDao.deleteObjectById(tableId);
    }

    @Override
    public TableStruct getTableStruct(String tableId) {
        return this.tableStructDao.getObjectById(tableId);
    }

    @Override
    public TableStruct retrieveTableStruct(String tableId) {
        // Prefers the stored design; failing that, it builds one from the published metadata with
        // status S, since that matches the database. An id known to neither returns an empty new
        // struct, never null. The metadata is loaded even when the design is found.
        MetaTable metaTable = this.metaTableDao.getMetaTableWithColumnsById(tableId);
        TableStruct tableStruct = this.tableStructDao.getObjectById(tableId);
        if(tableStruct!=null) {
            return tableStruct;
        }
        tableStruct = new TableStruct();
        if(metaTable!=null) {
            tableStruct.copyMetaTable(metaTable);
            tableStruct.setPublishStatus("S");
        }
        return tableStruct;
    }

    @Override
    public List<TableStruct> listDatabaseTables(String databaseId, Map<String, Object> filterMap, PageDesc pageDesc) {
        // The caller's filter map is changed in place to limit the listing to this data service.
        filterMap.put("serviceId", databaseId);
        return this.tableStructDao.listObjectsByProperties(filterMap, pageDesc);
    }

    /**
     * Returns null for an unknown id; otherwise any default clause in the generated statement is
     * moved in front of its inline comment.
     */
    @Override
    public String makeCreateSql(String tableId, DBType dbType) {
        TableStruct ts = this.tableStructDao.getObjectById(tableId);
        if (ts == null){
            return null;
        }
        return normalizeDefaultBeforeInlineComment(ts.buildCreateTableSql(dbType));
    }

    /**
     * Preview of what publishTable would run; an unknown design or data service gives an empty
     * list rather than an error.
     */
    @Override
    public List<String> makePublishSqlList(String tableId){
        TableStruct struct = this.tableStructDao.getObjectById(tableId);
        if(struct==null){
            return Collections.emptyList();
        }
        DataService databaseInfo = metaDataCache.getDataService(struct.getServiceId());
        if(databaseInfo==null){
            return Collections.emptyList();
        }
        MetaTable pendingMetaTable= struct.toTableInfo(databaseInfo.getDBType());
        return makeAlterTableSqlList(databaseInfo, struct, pendingMetaTable);
    }


    /**
     * Writes the pending definition into published metadata. For an existing table, columns
     * present on both sides are updated from the pending column, with the column type re-mapped to
     * the stored column's database type. The left list of the comparison is saved as new columns
     * and the right list is deleted, then the table row is merged with the pending column list. A
     * table not yet in metadata is saved together with all its columns.
     */
    private void savePendingToMeta(UserInfo currentUser, MetaTable pendingTable) {
        MetaTable metaTable = metaTableDao.getMetaTableByName(
            pendingTable.getServiceId(), pendingTable.getTableName());
        if (metaTable != null) {
            // Reloaded by id together with its columns, so the comparison below sees the stored
            // column list.
            metaTable = metaTableDao.getMetaTableWithColumnsById(metaTable.getTableId());
            metaTable.setLastUpdator(currentUser.getUserCode());
            metaTable.setLastUpdateTime(DatetimeOpt.currentUtilDate());
            // Columns are paired by exact column name.
            Triple<List<MetaColumn>, List<Pair<MetaColumn, MetaColumn>>, List<MetaColumn>> diff =
                CollectionsOpt.compareTwoList(metaTable.getColumns(),
                    pendingTable.getColumns(), Comparator.comparing(MetaColumn::getColumnName));
            for (Pair<MetaColumn, MetaColumn> colPair : diff.getMiddle()) {
                MetaColumn dbCol = colPair.getLeft();
                MetaColumn pendingCol = colPair.getRight();
                dbCol.setColumnLength(pendingCol.getMaxLength());
                dbCol.setFieldLabelName(pendingCol.getFieldLabelName());
                dbCol.setColumnOrder(pendingCol.getColumnOrder());
                dbCol.setPrimaryKey(pendingCol.isPrimaryKey());
                dbCol.setFieldType(pendingCol.getFieldType());
                dbCol.setColumnType(FieldType.mapToDatabaseType(
                    pendingCol.getFieldType(), dbCol.getDatabaseType()));
                dbCol.setScale(pendingCol.getScale());
                dbCol.setMandatory(pendingCol.isMandatory());
                dbCol.setDefaultValue(pendingCol.getDefaultValue());
                this.metaColumnDao.updateObject(dbCol);
            }
            for (MetaColumn newCol : diff.getLeft()) {
                this.metaColumnDao.saveNewObject(newCol);
            }
            for (MetaColumn del : diff.getRight()) {
                this.metaColumnDao.deleteObject(del);
            }
            // makeTableSummary runs after the column list is replaced, so the summary is built
            // from the pending columns.
            metaTable.setColumns(pendingTable.getColumns());
            metaTable.makeTableSummary();
            this.metaTableDao.mergeObject(metaTable);
        } else {
            pendingTable.makeTableSummary();
            this.metaTableDao.saveNewObject(pendingTable);
            for (MetaColumn col : pendingTable.getColumns()) {
                this.metaColumnDao.saveNewObject(col);
            }
        }
        // Evicted by name so that later cache reads pick up the new columns.
        this.metaDataCache.evictTableInfo(pendingTable.getTableName());
    }



    /**
     * Builds the statements that bring the database in line with pendingMetaTable. The current
     * state is the stored metadata of the same service and name, or null when the table has never
     * been published. updateTableStruct uses the result to choose W or S, and makePublishSqlList
     * and publishTable use it as the script.
     */
    public List<String> makeAlterTableSqlList(DataService databaseInfo, TableStruct struct,
                                              MetaTable pendingMetaTable) {

        MetaTable metaTable = metaTableDao.getMetaTableByName(struct.getServiceId(),pendingMetaTable.getTableName());
        if(metaTable!=null) {
            // References are fetched so that the stored columns are present for the diff.
            metaTable = this.metaTableDao.fetchObjectReferences(metaTable);
        }
        DBType dbType = databaseInfo.getDBType();
        // Every statement below goes through the wrapper, so default clauses come before inline
        // comments and added or modified columns carry their default.
        DDLOperations ddlOpt = new DefaultValueDDLOperations(GeneralDDLOperations.createDDLOperations(dbType));
        List<String> sqlList;
        if(VIEW.equals(struct.getTableType())){
            sqlList = new ArrayList<>();
            // A view produces its CREATE VIEW statement whenever it has SQL, even if nothing
            // changed; blank view SQL produces no statements at all.
            if(StringUtils.isNotBlank(struct.getViewSql())) {
                sqlList.add(ddlOpt.makeCreateViewSql(struct.getViewSql(),pendingMetaTable.getTableName()));
            }
        }
        else{
            sqlList = DDLUtils.makeAlterTableSqlList(pendingMetaTable, metaTable, dbType, ddlOpt);
            // Default-only changes are added after the base diff, for columns that the diff did
            // not already touch.
            appendDefaultValueChangeSqls(sqlList, pendingMetaTable, metaTable, ddlOpt);
        }

        return sqlList;
    }

    /**
     * Adds a modify statement for each column present in both definitions whose default changed,
     * unless the list already has a column statement naming it. A never-published table, whose
     * meta is null, gets nothing here. Example: with stored default 0, pending default 1 and no
     * statement naming the column, one modify statement is appended, and the wrapper fills in
     * default 1.
     */
    private static void appendDefaultValueChangeSqls(List<String> sqlList, TableInfo pendingTable, TableInfo metaTable,
                                                    DDLOperations ddlOpt) {
        if (pendingTable == null || metaTable == null || pendingTable.getColumns() == null) {
            return;
        }
        for (TableField pendingColumn : pendingTable.getColumns()) {
            TableField metaColumn = metaTable.findFieldByColumn(pendingColumn.getColumnName());
            if (metaColumn != null && isDefaultValueChanged(metaColumn, pendingColumn)
                && !hasColumnDefinitionSql(sqlList, pendingColumn.getColumnName())) {
                sqlList.add(ddlOpt.makeModifyColumnSql(pendingTable.getTableName(), metaColumn, pendingColumn));
            }
        }
    }

    /**
     * Defaults are compared after trimming, with null treated as empty: null and blank count as
     * equal, and " 0 " equals "0", but 'A' and 'a' differ.
     */
    private static boolean isDefaultValueChanged(TableField oldColumn, TableField newColumn) {
        return !Strings.CS.equals(StringUtils.trimToEmpty(oldColumn.getDefaultValue()),
            StringUtils.trimToEmpty(newColumn.getDefaultValue()));
    }

    /**
     * A blank or null statement is returned as it is. Every comment-then-default pair in the
     * statement is rewritten, not just the first.
     */
    private static String normalizeDefaultBeforeInlineComment(String sql) {
        if (StringUtils.isBlank(sql)) {
            return sql;
        }
        Matcher matcher = COMMENT_BEFORE_DEFAULT_PATTERN.matcher(sql);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops a $ or a backslash in a default value from being read as a
            // group reference.
            matcher.appendReplacement(buffer,
                Matcher.quoteReplacement(" " + matcher.group(2).trim() + matcher.group(1)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Makes sure a column statement carries the column's default. Nothing is added when there is
     * no column, the default is blank, or the word default already appears anywhere in the
     * statement, including inside comment text.
     */
    private static String appendDefaultValueSql(String sql, TableField column) {
        String normalizedSql = normalizeDefaultBeforeInlineComment(sql);
        if (column == null || StringUtils.isBlank(column.getDefaultValue())
            || DEFAULT_KEYWORD_PATTERN.matcher(normalizedSql).find()) {
            return normalizedSql;
        }
        String defaultClause = " default " + column.getDefaultValue().trim();
        Matcher matcher = TRAILING_INLINE_COMMENT_PATTERN.matcher(normalizedSql);
        // With a trailing comment the default goes in front of it: add column c int comment 'x'
        // with default 0 becomes add column c int default 0 comment 'x'.
        if (matcher.find()) {
            return normalizedSql.substring(0, matcher.start()) + defaultClause
                + normalizedSql.substring(matcher.start());
        }
        return normalizedSql + defaultClause;
    }

    /**
     * Detects add, modify or alter column statements case-insensitively. Each phrase needs a space
     * on both sides, so a phrase at the very start of the string is not recognised.
     */
    private static boolean isColumnDefinitionSql(String sql) {
        if (StringUtils.isBlank(sql)) {
            return false;
        }
        String lowerSql = sql.toLowerCase(Locale.ROOT);
        return lowerSql.contains(" add column ")
            || lowerSql.contains(" modify column ")
            || lowerSql.contains(" alter column ");
    }

    /**
     * Lower-cased whole-word test of the column name against each add, modify or alter column
     * statement.
     */
    private static boolean hasColumnDefinitionSql(List<String> sqlList, String columnName) {
        if (sqlList == null || sqlList.isEmpty() || StringUtils.isBlank(columnName)) {
            return false;
        }
        String lookupColumnName = columnName.toLowerCase(Locale.ROOT);
        // The lookarounds treat letters, digits, underscore and $ as part of a name, so id does
        // not match inside user_id or id$x.
        Pattern columnPattern = Pattern.compile("(?<![\\w$])" + Pattern.quote(lookupColumnName) + "(?![\\w$])");
        for (String sql : sqlList) {
            // Only statements recognised by isColumnDefinitionSql are searched for the name.
            if (isColumnDefinitionSql(sql) && columnPattern.matcher(sql.toLowerCase(Locale.ROOT)).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decorator over the database-specific DDL generator that post-processes the SQL strings it
     * builds. The methods that execute DDL themselves, such as createTable or addColumn, go
     * straight to the delegate and get none of these adjustments.
     */
    private static class DefaultValueDDLOperations implements DDLOperations {
        private final DDLOperations delegate;

        private DefaultValueDDLOperations(DDLOperations delegate) {
            this.delegate = delegate;
        }

        @Override
        public String makeCreateSequenceSql(String sequenceName) {
            return delegate.makeCreateSequenceSql(sequenceName);
        }

        @Override
        public String makeCreateTableSql(TableInfo tableInfo) {
            // Whole-table statements are only reordered; appendDefaultValueSql works on a single
            // column and is not applied here.
            return normalizeDefaultBeforeInlineComment(delegate.makeCreateTableSql(tableInfo));
        }

        @Override
        public String makeCreateTableSql(TableInfo tableInfo, boolean comment) {
            return normalizeDefaultBeforeInlineComment(delegate.makeCreateTableSql(tableInfo, comment));
        }

        @Override
        public List<String> makeTableColumnComments(TableInfo tableInfo, int i) {
            return delegate.makeTableColumnComments(tableInfo, i);
        }

        @Override
        public String makeDropTableSql(String tableName) {
            return delegate.makeDropTableSql(tableName);
        }

        @Override
        public String makeAddColumnSql(String tableName, TableField column) {
            // Add and modify statements get the new column's default appended when the generator
            // left it out.
            return appendDefaultValueSql(delegate.makeAddColumnSql(tableName, column), column);
        }

        @Override
        public String makeModifyColumnSql(String tableName, TableField oldColumn, TableField newColumn) {
            return appendDefaultValueSql(delegate.makeModifyColumnSql(tableName, oldColumn, newColumn), newColumn);
        }

        @Override
        public String makeDropColumnSql(String tableName, String columnName) {
            return delegate.makeDropColumnSql(tableName, columnName);
        }

        @Override
        public String makeRenameColumnSql(String tableName, String oldColumnName, TableField newColumn) {
            // Rename statements are only reordered; no default is added to them.
            return normalizeDefaultBeforeInlineComment(delegate.makeRenameColumnSql(tableName, oldColumnName, newColumn));
        }

        @Override
        public List<String> makeReconfigurationColumnSqls(String tableName, String oldColumnName, TableField newColumn) {
            // A null or empty result is passed back unchanged. Otherwise column statements get the
            // default and the rest are only reordered, keeping the original statement order.
            List<String> sqlList = delegate.makeReconfigurationColumnSqls(tableName, oldColumnName, newColumn);
            if (sqlList == null || sqlList.isEmpty()) {
                return sqlList;
            }
            List<String> fixedSqlList = new ArrayList<>(sqlList.size());
            for (String sql : sqlList) {
                fixedSqlList.add(isColumnDefinitionSql(sql)
                    ? appendDefaultValueSql(sql, newColumn) : normalizeDefaultBeforeInlineComment(sql));
            }
            return fixedSqlList;
        }

        @Override
        public void createSequence(String sequenceName) throws SQLException {
            delegate.createSequence(sequenceName);
        }

        @Override
        public String makeCreateViewSql(String viewSql, String tableName) {
            return delegate.makeCreateViewSql(viewSql, tableName);
        }


        @Override
        public void createTable(TableInfo tableInfo) throws SQLException {
            delegate.createTable(tableInfo);
        }

        @Override
        public void dropTable(String tableName) throws SQLException {
            delegate.dropTable(tableName);
        }

        @Override
        public void addColumn(String tableName, TableField column) throws SQLException {
            delegate.addColumn(tableName, column);
        }

        @Override
        public void modifyColumn(String tableName, TableField oldColumn, TableField newColumn) throws SQLException {
            delegate.modifyColumn(tableName, oldColumn, newColumn);
        }

        @Override
        public void dropColumn(String tableName, String columnName) throws SQLException {
            delegate.dropColumn(tableName, columnName);
        }

        @Override
        public void renameColumn(String tableName, String oldColumnName, TableField newColumn) throws SQLException {
            delegate.renameColumn(tableName, oldColumnName, newColumn);
        }

        @Override
        public void reconfigurationColumn(String tableName, String oldColumnName, TableField newColumn) throws SQLException {
            delegate.reconfigurationColumn(tableName, oldColumnName, newColumn);
        }
    }

    /**
     * Runs every statement, even after one fails. Each SQLException message is kept in errors and
     * the failing statement is logged; the return value counts the statements that succeeded.
     */
    private int runDdlSql(List<String> sqlList, List<String> errors, Connection conn) {
        int n = 0;
        for (String sql : sqlList) {
            try {
                DatabaseAccess.doExecuteSql(conn, sql);
                n++;
            } catch (SQLException se) {
                errors.add(se.getMessage());
                logger.error("执行sql失败:{}",sql, se);
            }
        }
        return n;
    }
    @Override
    public ResponseData publishTable(TableStruct struct, UserInfo recorder) {
        // A design already at S is reported with code 2 (no change) without touching the database.
        // The codes callers see are 0 for success, 1 for failure, 2 for nothing to do, and other
        // values from the definition checks.
        if ("S".equals(struct.getPublishStatus())) {
            String noChangeMsg = I18nSupport.getMessage("info.200.publish_no_change");
            return ResponseData.makeErrorMessageWithData(noChangeMsg, 2, noChangeMsg);
        }
        // databaseInfo must exist for the design's service, since it supplies both the database
        // type and the connection description.
        DataService databaseInfo = metaDataCache.getDataService(struct.getServiceId());
        MetaTable pTable = struct.toTableInfo(databaseInfo.getDBType());
        TransactionStatus txStatus = TransactionAspectSupport.currentTransactionStatus();
        // The savepoint marks the state before this table's log and meta writes, so the catch
        // block can undo only those writes.
        Object savepoint = txStatus.createSavepoint();
        try {
            Pair<Integer, String> ret;
            if(VIEW.equals(pTable.getTableType())){
                // For a view, missing view SQL overrides whatever the well-defined check returned
                // with code -1.
                ret =GeneralDDLOperations.checkViewWellDefined(pTable);
                if(StringBaseOpt.isNvl(struct.getViewSql())){
                    ret = new ImmutablePair<>(-1,I18nSupport.getMessage("error.611.view_sql_not_defined",pTable.getTableName()));
                }
            }
            else {
                ret = GeneralDDLOperations.checkTableWellDefined(pTable);
            }
            // A non-zero check code is returned as the response code with its message, before
            // anything is run or logged.
            if (ret.getLeft() != 0) {
                return ResponseData.makeErrorMessageWithData(ret.getRight(), ret.getLeft(), ret.getRight());
            }
            List<String> errors = new ArrayList<>();
            DataSourceDescription dbc = DataSourceDescription.valueOf(databaseInfo);
            // 获取待发布的 sql，在事务之外生成
            List<String> sqlList = this.makeAlterTableSqlList(databaseInfo, struct, pTable);
            if (sqlList.isEmpty()) {
                String noChangeMsg = I18nSupport.getMessage("info.200.publish_no_change");
                return ResponseData.makeErrorMessageWithData(noChangeMsg, 2, noChangeMsg);
            }
            // The statements run on their own connection built from the data source description;
            // runDdlSql catches each SQLException, so failures arrive in errors instead of as
            // exceptions.
            TransactionHandler.executeInTransaction(dbc, conn -> runDdlSql(sqlList, errors, conn));
            // The log is saved whether or not statements failed, with the script and the error
            // messages stored as JSON arrays.
            TablePublishLog chgLog = new TablePublishLog();
            chgLog.setServiceId(struct.getServiceId());
            chgLog.setChangeScript(JSON.toJSONString(sqlList));
            chgLog.setPublishComment(JSON.toJSONString(errors));
            chgLog.setTableId(struct.getTableId());
            chgLog.setPublisher(recorder.getUserCode());
            chgLog.setPublishTime(DatetimeOpt.currentUtilDate());
            metaPublishLogDao.saveNewObject(chgLog);
            // Only a fully successful run marks the design S and rewrites the metadata. With any
            // error the design keeps its status and the stored metadata stays as it was, so the
            // next diff still starts from the old state.
            if (errors.isEmpty()) {
                struct.setLastUpdator(recorder.getUserCode());
                struct.setPublishStatus("S");
                struct.setLastUpdateTime(DatetimeOpt.currentUtilDate());
                this.tableStructDao.mergeObject(struct);
                if (!sqlList.isEmpty()) {
                    // The meta is written from the pending definition under the design's id and
                    // name; a view's columns are then re-read from the database itself.
                    savePendingToMeta(recorder, pTable);
                    if(VIEW.equals(pTable.getTableType())){
                        this.metaDataManager.syncSingleTable(struct.getServiceId(),
                            recorder.getUserCode(),pTable.getTableName(),
                            databaseInfo.getTopUnit());
                    }
                }
                // On success the response data carries the new log's publish id.
                return ResponseData.makeErrorMessageWithData(chgLog.getPublishId(),
                    0, I18nSupport.getMessage("info.200.publish_success"));
            }
            return ResponseData.makeErrorMessageWithData(errors, 1,
                I18nSupport.getMessage("error.704.publish_failed"));
        }
        catch (Exception e){
            // Rolls the surrounding Spring transaction back to the savepoint taken before this
            // call, so the log and meta writes made by it are undone. DDL already run on the
            // separate connection of TransactionHandler.executeInTransaction is not undone. When called from
            // publishModuleTables or publishDatabaseTables, only this table's meta writes are
            // undone; those of other tables in the batch are kept.
            txStatus.rollbackToSavepoint(savepoint);
            logger.error(e.getMessage());
            return ResponseData.makeErrorMessageWithData(e.getMessage(),
                1,I18nSupport.getMessage("error.704.publish_failed") + e.getMessage() );
        }
    }

    /**
     * A relation is accepted only with a name, both table ids, a non-empty detail list, and both
     * tables present in published metadata.
     */
    private boolean checkRelationWellDefined(MetaRelation relation) {
        return StringUtils.isNotBlank(relation.getRelationName())
            && StringUtils.isNotBlank(relation.getParentTableId())
            && StringUtils.isNotBlank(relation.getChildTableId())
            && relation.getRelationDetail() != null
            && !relation.getRelationDetail().isEmpty()
            && this.metaTableDao.isTableExist(relation.getParentTableId())
            && this.metaTableDao.isTableExist(relation.getChildTableId());
    }

    @Override
    public ResponseData publishModuleTables(ModuleInfo curModule, UserInfo recorder) {
        // Tables are published before relations, so a relation between tables published in this
        // same call passes the metadata check.
        List<String> tableIds = curModule.extraReferenceTables("TV");
        int successTable = 0;
        int failTable = 0;
        int successRel = 0;
        int failRel = 0;

        if (tableIds != null && !tableIds.isEmpty()) {
            for (String tableId : tableIds) {
                TableStruct struct = this.tableStructDao.getObjectById(tableId);
                if (struct == null) {
                    failTable++;
                    continue;
                }
                // Code 2 (no change) counts as neither success nor failure, while a missing design
                // counts as a failure.
                ResponseData res = publishTable(struct,recorder);
                if (res.getCode() == 0) {
                    successTable++;
                } else if (res.getCode() != 2) {
                    failTable++;
                }
            }
        }

        List<MetaRelation> relations = curModule.extraReferenceRelations();
        if (relations != null && !relations.isEmpty()) {
            for (MetaRelation relation : relations) {
                if (checkRelationWellDefined(relation)) {
                    // Relations are matched by parent id, child id and name. An existing one has
                    // its stored id copied onto the incoming relation, so the update replaces that
                    // row.
                    MetaRelation dbRel = this.metaRelationDao.getRelationByName(
                        relation.getParentTableId(), relation.getChildTableId(), relation.getRelationName());
                    if (dbRel == null) {
                        this.metaRelationDao.saveNewObject(relation);
                    } else {
                        relation.setRelationId(dbRel.getRelationId());
                        this.metaRelationDao.updateObject(relation);
                    }
                    successRel++;
                } else {
                    // 校验失败只记入统计，不返回具体原因
                    failRel++;
                }
            }
        }

        // The response code is 0 even when some tables or relations failed; the counts are carried
        // in the data map and the message.
        return ResponseData.makeErrorMessageWithData(
            CollectionsOpt.createHashMap("successTables", successTable,
                "failTables", failTable,
                "successRelations", successRel,
                "failRelations", failRel),
            0,
            I18nSupport.getMessage("info.200.publish_module_summary", successTable, failTable, successRel, failRel));
    }

    @Override
    public ResponseData publishDatabaseTables(String databaseId, UserInfo recorder) {
        // 只查需要发布的表
        List<TableStruct> tables = this.tableStructDao.listNeedPublishedTables(databaseId);
        int successTable = 0;
        int failTable = 0;

        // Counting follows publishModuleTables: code 0 is a success, code 2 is not counted, and
        // anything else is a failure.
        for (TableStruct struct : tables) {
            ResponseData res = publishTable(struct, recorder);
            if (res.getCode() == 0) {
                successTable++;
            } else if (res.getCode() != 2) {
                failTable++;
            }
        }

        // The response code is 0 regardless of failures; the two counts are returned in the data
        // map.
        return ResponseData.makeErrorMessageWithData(
            CollectionsOpt.createHashMap("successTables", successTable, "failTables", failTable),
            0,
            I18nSupport.getMessage("info.200.publish_database_summary", successTable, failTable));
    }

    /**
     * Merges the columns array of newStruct's metadata JSON into existingStruct's, in memory only,
     * since nothing is saved here. Columns are matched by exact, case-sensitive columnName. A
     * match is replaced by the whole new object at its position, and other columns are appended at
     * the end. Entries that are not JSON objects are skipped on both sides.
     */
    @Override
    public void batchCreateColumns(TableStruct existingStruct, TableStruct newStruct) {
        // Without a columns key in the new metadata there is nothing to merge, and existingStruct
        // is left untouched.
        if (newStruct.getMetadataJson() == null || !newStruct.getMetadataJson().containsKey("columns")) {
            return;
        }

        JSONArray newColumns = newStruct.getMetadataJson().getJSONArray("columns");
        JSONObject existingMetadata = existingStruct.getMetadataJson();

        // Missing metadata or a missing columns array on the existing struct is created and
        // attached, so the merged columns land in existingStruct itself.
        if (existingMetadata == null) {
            existingMetadata = new JSONObject();
            existingStruct.setMetadataJson(existingMetadata);
        }

        JSONArray existingColumns = existingMetadata.getJSONArray("columns");
        if (existingColumns == null) {
            existingColumns = new JSONArray();
            existingMetadata.put("columns", existingColumns);
        }

        // 检查列是否已存在，并添加新列
        for (Object newColObj : newColumns) {
            if (!(newColObj instanceof JSONObject)) {
                continue;
            }
            JSONObject newCol = (JSONObject) newColObj;
            String newColumnName = newCol.getString("columnName");

            boolean found = false;
            for (int i = 0; i < existingColumns.size(); i++) {
                Object existingColObj = existingColumns.get(i);
                if (existingColObj instanceof JSONObject) {
                    JSONObject existingCol = (JSONObject) existingColObj;
                    if (newColumnName.equals(existingCol.getString("columnName"))) {
                        // 列已存在，更新它
                        existingColumns.set(i, newCol);
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                // 列不存在，添加新列
                existingColumns.add(newCol);
            }
        }
    }
}
