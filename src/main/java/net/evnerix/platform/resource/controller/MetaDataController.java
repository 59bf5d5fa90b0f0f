/*
 * Exposes HTTP endpoints under /res/meta for reading and editing the stored table, column and
 * relation metadata of a data service. Each endpoint first resolves the session user, then checks
 * that user's power over the owning data service. It does this either directly by database id or
 * through assertTablePower, which finds the table's service id in MetaDataCache. Reads go to
 * MetaDataManager or the cache, and writes stamp path ids and audit fields onto the request body
 * before handing it to MetaDataManager. The two batch endpoints search tables by a filter, check
 * power over every match, then apply one shared template object to each table in turn.
 */
package net.evnerix.platform.resource.controller;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.BooleanBaseOpt;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.algorithm.StringRegularOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.metadata.SimpleTableInfo;
import com.centit.support.database.utils.DBType;
import com.centit.support.database.utils.DatabaseAccess;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.database.utils.QueryAndNamedParams;
import com.centit.support.database.utils.QueryUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.service.ApplicationResourcesManager;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.dictionary.CodeRepositoryUtil;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaColumn;
import net.evnerix.platform.resource.po.MetaRelation;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.service.MetaDataManager;
import net.evnerix.platform.resource.transaction.AbstractDBConnectPools;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Tag(name = "数据可元数据管理")
@Controller
@RequestMapping("/res/meta")
public class MetaDataController extends BaseController {

    /**
     * Source of listings and single-column and relation lookups, and the target of every write
     * made by this controller.
     */
    @Autowired
    private MetaDataManager metaDataManager;

    /**
     * Supplies the table lookups used by the power checks and the reference endpoint; the SQL
     * wizard uses its relation-loading variant for the main table.
     */
    @Autowired
    private MetaDataCache metaDataCache;

    /**
     * Only assertDataServicePower is called on it, and every endpoint passes through it, directly
     * or via the two private helpers, before metadata is returned or changed.
     */
    @Autowired
    private ApplicationResourcesManager applicationResourcesManager;

    @Operation(summary =  "数据库中表分页查询")
    @GetMapping(value = "/tables/{databaseId}")
    @WrapUpResponseBody
    public PageQueryResult<Object> metaTables(
        @Parameter(description = "数据库资源ID", required = true) @PathVariable String databaseId,
        @Parameter(description = "分页信息") PageDesc pageDesc,
        HttpServletRequest request
    ) {
        // The session user comes first; power is checked against the database id from the path, so
        // no table lookup is needed.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.assertDataServicePower(databaseId,currentUser.getUserCode());
        // Every request parameter becomes a filter. serviceId is put afterwards, so the path
        // value overrides a query parameter with the same name.
        Map<String, Object> searchColumn = collectRequestParameters(request);
        searchColumn.put("serviceId", databaseId);
        JSONArray list = metaDataManager.listMetaTables(searchColumn, pageDesc);
        return PageQueryResult.createJSONArrayResult(list, pageDesc);
    }

    @Operation(summary =  "查询单个表元数据")
    @GetMapping(value = "/table/{tableId}")
    @WrapUpResponseBody
    public MetaTable getMetaTable(
        @Parameter(description = "表ID", required = true) @PathVariable String tableId, HttpServletRequest request
    ){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Power is checked on the service that owns the table, found through the cache, before the
        // table itself is read.
        assertTablePower(tableId,currentUser);
        return metaDataManager.getMetaTable(tableId);
    }

    @Operation(summary =  "查询列元数据")
    @GetMapping(value = "/columns/{tableId}")
    @WrapUpResponseBody
    public PageQueryResult<MetaColumn> listColumns(
        @Parameter(description = "表ID", required = true) @PathVariable String tableId,
        @Parameter(description = "分页信息") PageDesc pageDesc,
        HttpServletRequest request
    ){
            UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
            assertTablePower(tableId,currentUser);
            // The path tableId is put after the request parameters, so a query parameter of the
            // same name cannot widen the column search to another table.
            Map<String, Object> searchColumn = collectRequestParameters(request);
            searchColumn.put("tableId", tableId);
            List<MetaColumn> list = metaDataManager.listMetaColumns(searchColumn, pageDesc);
        return PageQueryResult.createResult(list,pageDesc);
    }

    @Operation(summary =  "查询单个字段的关联数据", description = "REFERENCE_TYPE != '0'有效")
    @GetMapping(value = "/reference/{tableId}/{columnName}")
    @WrapUpResponseBody
    public Map<String, String> getColumnReferenceData(
        @Parameter(description = "表元数据ID", required = true) @PathVariable String tableId,
        @Parameter(description = "列名", required = true) @PathVariable String columnName,
        HttpServletRequest request
    ) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        assertTablePower(tableId,currentUser);
        MetaColumn col = metaDataManager.getMetaColumn(tableId, columnName);
        // A missing column and a reference type that is blank or "0" all mean no reference, and
        // the result is null rather than an empty map.
        if(col ==null || StringUtils.isBlank(col.getReferenceType()) || "0".equals(col.getReferenceType())){
            return null;
        }
        // The data service supplies the top unit for dictionary lookups and the connection for SQL
        // references; lang only affects dictionary labels.
        MetaTable tableInfo = metaDataCache.getTableInfo(tableId);
        DataService dataService = metaDataCache.getDataService(tableInfo.getServiceId());
        String topUnit = dataService.getTopUnit();
        String lang = WebOptUtils.getCurrentLang(request);

        // Each reference type code selects how referenceData is read: a dictionary name, a JSON
        // object, an SQL query, or the built-in year and month lists.
        switch(col.getReferenceType()){
            case "1":// 数据字典
                // referenceData names a dictionary, which is resolved for the data service's top
                // unit and the request language.
                return CodeRepositoryUtil.getLabelValueMap(topUnit, col.getReferenceData(),
                    lang, true);
            // referenceData holds a JSON object, and its values become strings, e.g.
            // {"1":"yes","0":"no"} gives the keys "1" and "0" with those labels.
            case "2": return CollectionsOpt.objectMapToStringMap(
                    CollectionsOpt.objectToMap(JSON.parse(col.getReferenceData())));
            case "3":{ // SQL
                // Request parameters bind the named parameters in the stored SQL, so a caller can
                // narrow the returned list.
                Map<String, Object> searchColumn = collectRequestParameters(request);
                // The try-with-resources block closes the pooled connection whether the query
                // succeeds or throws.
                try (Connection conn = AbstractDBConnectPools.getDbcpConnect(dataService)) {
                    QueryAndNamedParams qAp = QueryUtils.translateQuery(col.getReferenceData(),searchColumn);
                    List<Object[]> objects = DatabaseAccess.findObjectsBySql(conn, qAp.getQuery(), qAp.getParams());
                    if (objects == null) {
                        return null;
                    }
                    // Capacity is 1.5 times the row count plus one, e.g. 10 rows give 16, which
                    // holds 10 entries under the default 0.75 load factor without rehashing.
                    Map<String, String> stringMap = new HashMap<>(objects.size() * 3 / 2 + 1);
                    for (Object[] objs : objects) {
                        // The first column is the key and the second the label; rows with fewer
                        // than two columns are skipped, and a repeated key keeps the later row.
                        if (objs != null && objs.length >= 2) {
                            stringMap.put(StringBaseOpt.objectToString(objs[0]),
                                StringBaseOpt.objectToString(objs[1]));
                        }
                    }
                    return stringMap;
                } catch (SQLException | IOException e) {
                    // Both SQL and connection failures are rethrown with the column and code 620.
                    throw new ObjectException(col,620,e);
                }
            }
            case "Y":
                Map<String, String> stringMap = new HashMap<>(120);
                // i runs from 1 to 99, giving the years 1951 through 2049, each mapped to itself.
                for(int i=1;i<100;i++) {
                    stringMap.put(String.valueOf(1950+i),
                        String.valueOf( 1950+i));
                }
                return stringMap;

            case "M":
                Map<String, String> stringMonthMap = new HashMap<>(100);
                // Months 1 to 12 are unpadded strings, so the key is "1", not "01".
                for(int i=1;i<13;i++) {
                    stringMonthMap.put(String.valueOf(i),
                        String.valueOf( i));
                }
                return stringMonthMap;
            // An unrecognised reference type code yields null, the same as no reference.
            default: return null;
        }
    }

    @Operation(summary =  "获取数据库原表")
    @GetMapping(value = "/database/{databaseId}")
    @WrapUpResponseBody
    public List<SimpleTableInfo> listDatabaseTablesMetadata(
        @Parameter(description = "数据库ID", required = true)
        @PathVariable String databaseId,
        HttpServletRequest request
    ){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.assertDataServicePower(databaseId,currentUser.getUserCode());
        // Lists the tables that actually exist in the database rather than the stored metadata,
        // with power checked on the database id directly.
        return metaDataManager.listRealTablesWithoutColumn(databaseId);
    }

    @Operation(summary =  "查询表的SQL向导元数据")
    @GetMapping(value = "/sqlWizard/{tableId}/{aliasName}")
    @WrapUpResponseBody
    public JSONObject sqlWizardMateData(
        @Parameter(description = "表ID", required = true) @PathVariable String tableId,
        @Parameter(description = "表别名", required = true) @PathVariable String aliasName,
        HttpServletRequest request
    ){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        assertTablePower(tableId,currentUser);
        // This lookup loads the relations needed to build the join list; child tables are then
        // fetched with the plain getTableInfo.
        MetaTable tableInfo = metaDataCache.getTableInfoWithRelations(tableId);
        DataService dataService = metaDataManager.getDatabaseInfo(tableInfo.getServiceId());
        JSONObject json = new JSONObject();
        // The database type is derived from the connection URL of the table's data service.
        json.put("databaseType", DBType.mapDBType(dataService.getDatabaseUrl()).name());

        //获取table
        JSONArray tableList = new JSONArray();
        JSONObject tableJson = new JSONObject();
        tableJson.put("table", tableInfo.getTableName());
        tableJson.put("tableAlias", aliasName);
        tableJson.put("title", tableInfo.getTableLabelName());
        tableJson.put("tableId", tableInfo.getTableId());
        tableList.add(tableJson);
        // The main table is entry zero with the given alias, and each relation adds a child table
        // with the alias plus its index, e.g. alias "t" with two relations gives "t_0" and "t_1".
        List<MetaRelation> relations = tableInfo.getRelations();
        if(relations!=null) {
            int ind = 0;
            for (MetaRelation relation : relations) {
                tableJson = new JSONObject();
                MetaTable childTableInfo = metaDataCache.getTableInfo(relation.getChildTableId());
                tableJson.put("table", childTableInfo.getTableName());
                tableJson.put("tableAlias", aliasName + "_" + ind);
                tableJson.put("title", childTableInfo.getTableLabelName());
                tableJson.put("tableId", relation.getChildTableId());
                JSONArray joinColumns = new JSONArray();
                // Each key of relationDetail becomes a leftColumn and its value a rightColumn; a
                // null detail leaves joinColumns as an empty array.
                JSONObject relationDetail = relation.getRelationDetail();
                if(relationDetail != null) {
                    for (Map.Entry<String, Object> entry:relationDetail.entrySet()) {
                        JSONObject relJson = new JSONObject();
                        relJson.put("leftColumn", entry.getKey());
                        relJson.put("rightColumn", StringBaseOpt.castObjectToString(entry.getValue()));
                        joinColumns.add(relJson);
                    }
                }
                tableJson.put("joinColumns", joinColumns);
                tableList.add(tableJson);
                ind ++;
            }
        }
        json.put("tableList", tableList);

        //获取字段
        JSONArray tableFields = new JSONArray();

        // Only the main table's columns are listed, and all of them carry the main alias; child
        // tables contribute no fields.
        for (MetaColumn column : tableInfo.getColumns()) {
            JSONObject colJson = new JSONObject();
            colJson.put("column", column.getColumnName());
            colJson.put("tableAlias", aliasName);
            colJson.put("title", column.getFieldLabelName());
            tableFields.add(colJson);
        }
        json.put("tableFields", tableFields);
        return json;
    }

    @Operation(summary =  "修改表元数据")
    @PutMapping(value = "/table/{tableId}")
    @WrapUpResponseBody
    public void updateMetaTable(
        @Parameter(description = "表ID", required = true) @PathVariable String tableId,
        @RequestBody MetaTable metaTable, HttpServletRequest request
        ){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        assertTablePower(tableId,currentUser);
        // The path id overrides any id in the body, and the updater and update time are always set
        // on the server side.
        metaTable.setTableId(tableId);
        metaTable.setLastUpdator(currentUser.getUserCode());
        metaTable.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        metaDataManager.updateMetaTable(metaTable);
    }


    @Operation(summary =  "修改列元数据")
    @PutMapping(value = "/column/{tableId}/{columnCode}")
    @WrapUpResponseBody
    public void updateMetaColumns(
        @Parameter(description = "表ID", required = true) @PathVariable String tableId,
        @Parameter(description = "字段名", required = true) @PathVariable String columnCode,
        @RequestBody MetaColumn metaColumn, HttpServletRequest request
    ){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        assertTablePower(tableId,currentUser);
        // Path values override the body, so the update always targets the addressed table and
        // column.
        metaColumn.setTableId(tableId);
        metaColumn.setColumnName(columnCode);
        // "A" 为自动增长规则
        if ("A".equals(metaColumn.getAutoCreateRule()) && !metaColumn.isPrimaryKey() ) {
            throw new ObjectException(611, "自动增长生成规则只能配置在主键上！");
        }
        metaDataManager.updateMetaColumn(metaColumn);
    }

    @Operation(summary =  "查询关联关系元数据")
    @GetMapping(value = "/relations/{tableId}")
    @WrapUpResponseBody
    public PageQueryResult<MetaRelation> metaRelation(
        @Parameter(description = "表ID", required = true) @PathVariable String tableId,
        @Parameter(description = "分页信息") PageDesc pageDesc,
        HttpServletRequest request
    ){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        assertTablePower(tableId,currentUser);
        List<MetaRelation> list = metaDataManager.listMetaRelation(tableId,pageDesc);
        return PageQueryResult.createResult(list,pageDesc);
    }

    @Operation(summary =  "新建关联关系元数据")
    @PostMapping(value = "/relation")
    @WrapUpResponseBody
    public void createTableRelation(@RequestBody MetaRelation metaRelation,
                                    HttpServletRequest request){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Creation needs power over the parent table named in the body.
        assertTablePower(metaRelation.getParentTableId(),currentUser);
        metaDataManager.createRelation(metaRelation);
    }

    @Operation(summary =  "更新关联关系元数据, 更新子表")
    @PutMapping(value = "/relation")
    @WrapUpResponseBody
    public void updateTableRelation(@RequestBody MetaRelation metaRelation,
                                    HttpServletRequest request){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Power is checked on the stored parent and on the new parent, so a relation cannot be
        // moved from or onto a table the user lacks power over; if no stored relation is found,
        // only the new parent is checked.
        MetaRelation storedRelation = metaDataManager.getMetaRelationById(metaRelation.getRelationId());
        if(storedRelation != null) {
            assertTablePower(storedRelation.getParentTableId(),currentUser);
        }
        assertTablePower(metaRelation.getParentTableId(),currentUser);
        metaDataManager.updateRelation(metaRelation);
    }

    @Operation(summary =  "删除关联关系元数据, 删除子表")
    @DeleteMapping(value = "/relation/{relationId}")
    @WrapUpResponseBody
    public void deleteTableRelation(
        @Parameter(description = "关联关系ID", required = true) @PathVariable String relationId,
        HttpServletRequest request){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The relation is loaded first because its parent table decides whose power is required
        // for the delete.
        MetaRelation metaRelation = metaDataManager.getMetaRelationById(relationId);
        assertTablePower(metaRelation.getParentTableId(),currentUser);
        metaDataManager.deleteRelation(relationId);
    }

    @Operation(summary =  "批量修改表的属性",
        description = "可修改：fulltextSearch、writeOptLog、deleteTagField、checkVersionField")
    @PutMapping(value = "/batchUpdateTable")
    @WrapUpResponseBody
    public void batchUpdateTableProps(
        @RequestBody JSONObject formJson,
        HttpServletRequest request
    ){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // A missing filter, or missing or empty props, ends the call without any change or error.
        JSONObject filter = formJson.getJSONObject("filter");
        if(filter == null){
            return;
        }

        JSONObject props = formJson.getJSONObject("props");
        if(props == null || props.isEmpty()){
            return ;
        }

        // Power over every matched table is checked before any update, so one failing table stops
        // the whole batch before anything is written.
        List<MetaTable> tables = metaDataManager.searchMateTable(filter);
        if(tables == null || tables.isEmpty()){
            return;
        }
        assertTableListPower(tables,currentUser);
        // One template object is reused, and only its tableId changes per table, so every table
        // receives identical property values.
        MetaTable tableInfo = new MetaTable();

        Object fulltextSearch = props.get("fulltextSearch");
        // The flags are stored as "T" or "F"; an absent key leaves the field unset, and a value
        // that cannot be cast becomes "F" through the FALSE default.
        if(fulltextSearch!=null) {
            tableInfo.setFulltextSearch(
                BooleanBaseOpt.castObjectToBoolean(fulltextSearch, Boolean.FALSE) ? "T" : "F"
            );
        }

        Object writeOptLog = props.get("writeOptLog");
        if(writeOptLog!=null) {
            tableInfo.setWriteOptLog(
                BooleanBaseOpt.castObjectToBoolean(writeOptLog, Boolean.FALSE) ? "T" : "F"
            );
        }

        // Unlike the flags, these two fields are always set, and an absent or blank value becomes
        // null.
        tableInfo.setDeleteTagField(
            StringRegularOpt.trimStringBlankAsNull(props.getString("deleteTagField"))
        );
        tableInfo.setCheckVersionField(
            StringRegularOpt.trimStringBlankAsNull(props.getString("checkVersionField"))
        );

        for (MetaTable metaTable: tables){
            tableInfo.setTableId(metaTable.getTableId());
            metaDataManager.updateMetaTable(tableInfo);
        }

    }

    @Operation(summary =  "批量修改表的字段属性", description = "可修改：生成规则、脱敏、校验、延时加载、必填等")
    @PutMapping(value = "/batchUpdateColumn")
    @WrapUpResponseBody
    public int batchUpdateTableColumns(
        @RequestBody JSONObject formJson, HttpServletRequest request ){
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        JSONObject filter = formJson.getJSONObject("filter");
        if(filter == null) {
            return 0;
        }

        JSONObject props = formJson.getJSONObject("props");
        if(props == null || props.isEmpty()) {
            return 0;
        }

        // A column name is required because the batch updates one named column across all matched
        // tables.
        String columnName = props.getString("columnName");
        if(StringUtils.isBlank(columnName)) {
            throw new ObjectException(611, "批量修改表的字段属性，必须指定字段名：columnName！");
        }

        List<MetaTable> tables = metaDataManager.searchMateTable(filter);
        if(tables == null || tables.isEmpty()){
            return 0;
        }
        assertTableListPower(tables,currentUser);

        MetaColumn columnInfo = new MetaColumn();
        // The template's column name stays fixed, while its tableId is set per table in the update
        // loop.
        columnInfo.setColumnName(columnName);

        Object mandatory = props.get("mandatory");
        if(mandatory!=null) {
            // With a null default, a value that cannot be cast leaves mandatory null rather than
            // false.
            columnInfo.setMandatory(
                BooleanBaseOpt.castObjectToBoolean(mandatory, null)
            );
        }

        Object lazyFetch = props.get("lazyFetch");
        if(lazyFetch!=null) {
            columnInfo.setLazyFetch(
                BooleanBaseOpt.castObjectToBoolean(lazyFetch, null)
            );
        }

        columnInfo.setReferenceType(
            StringRegularOpt.trimStringBlankAsNull(props.getString("referenceType"))
        );

        columnInfo.setReferenceData(
            StringRegularOpt.trimStringBlankAsNull(props.getString("referenceData"))
        );

        columnInfo.setCheckRuleId(
            StringRegularOpt.trimStringBlankAsNull(props.getString("checkRuleId"))
        );

        // checkRuleParams is set only when props holds a JSON object under that key.
        JSONObject checkRuleParams = props.getJSONObject("checkRuleParams");
        if(checkRuleParams != null) {
            columnInfo.setCheckRuleParams(checkRuleParams);
        }

        columnInfo.setAutoCreateCondition(
            StringRegularOpt.trimStringBlankAsNull(props.getString("autoCreateCondition"))
        );
        columnInfo.setAutoCreateRule(
            StringRegularOpt.trimStringBlankAsNull(props.getString("autoCreateRule"))
        );
        columnInfo.setAutoCreateParam(
            StringRegularOpt.trimStringBlankAsNull(props.getString("autoCreateParam"))
        );
        columnInfo.setSensitiveType(
            StringRegularOpt.trimStringBlankAsNull(props.getString("sensitiveType"))
        );

        // "A" 为自动增长规则
        if ("A".equals(columnInfo.getAutoCreateRule())) {
            for (MetaTable metaTable: tables){
                MetaColumn column = metaDataManager.getMetaColumn(metaTable.getTableId(), columnName);
                if(column != null && !column.isPrimaryKey()) {
                    throw new ObjectException(611, "自动增长生成规则只能配置在主键上！");
                }
            }
        }

        // Only tables that actually have the column are updated and counted, e.g. a filter
        // matching 5 tables, 3 of which have the column, returns 3.
        int updated = 0;

        for (MetaTable metaTable: tables){
            MetaColumn column = metaDataManager.getMetaColumn(metaTable.getTableId(), columnName);
            if(column != null) {
                columnInfo.setTableId(metaTable.getTableId());
                metaDataManager.updateMetaColumn(columnInfo);
                updated ++;
            }
        }
        return updated;
    }

    /**
     * The cache maps the table to its data service, whose id is what the power check takes.
     */
    private void assertTablePower(String tableId, UserInfo currentUser){
        MetaTable tableInfo = metaDataCache.getTableInfo(tableId);
        applicationResourcesManager.assertDataServicePower(
            tableInfo.getServiceId(),currentUser.getUserCode());
    }

    private void assertTableListPower(List<MetaTable> tables, UserInfo currentUser){
        if(tables==null || tables.isEmpty()){
            return;
        }
        for (MetaTable table : tables) {
            // Tables that are null or have a blank service id are skipped rather than checked.
            if(table!=null && StringUtils.isNotBlank(table.getServiceId()) ) { // 避免空指针
                applicationResourcesManager.assertDataServicePower(
                        table.getServiceId(), currentUser.getUserCode());
            }
        }
    }
}
