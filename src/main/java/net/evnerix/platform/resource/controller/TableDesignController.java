/*
 * Spring MVC controller under /res/table for designing table structures. It translates labels to
 * names, lists, reads, creates, updates and deletes structure records, imports columns from view
 * or create-table SQL, merges columns into many tables at once, generates create scripts, previews
 * publish SQL and publishes tables. Most handlers follow one order: they take the session user,
 * check the user's power over the owning data service through ApplicationResourcesManager,
 * delegate to TableStructManager, and then write an OperationLog. The log's topUnit comes from the
 * DataService in MetaDataCache and is null when the cache has none. Module publishing instead
 * checks admin or developer rights on the module's application, found through ModuleManager and
 * ApplicationManager.
 */
package net.evnerix.platform.resource.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.DBType;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ApplicationResourcesManager;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.TableStruct;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.service.TableStructManager;
import net.evnerix.platform.resource.service.TranslateColumn;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 表结构设计接口
 */
@Tag(name= "表结构设计接口",description = "数据库表结构设计接口")
@Controller
@RequestMapping("/res/table")
public class TableDesignController extends BaseController {
    /**
     * Used only by the label translation endpoint.
     */
    @Autowired
    private TranslateColumn translateColumn;

    /**
     * Used only to resolve the module when publishing a whole module.
     */
    @Autowired
    private ModuleManager moduleManager;

    /**
     * Used only to find the application that owns a module, for its topUnit and the admin or
     * developer check.
     */
    @Autowired
    private ApplicationManager applicationManager;

    /**
     * Does all persistence, SQL parsing, SQL generation and publishing; the controller only gates
     * and logs around it.
     */
    @Autowired
    private TableStructManager tableStructManager;

    /**
     * Supplies assertDataServicePower, the per-request gate that ties a user code to a data
     * service ID.
     */
    @Autowired
    private ApplicationResourcesManager applicationResourcesManager;

    /**
     * Read only to find the DataService of a serviceId so the log entry can carry its topUnit.
     */
    @Autowired
    private MetaDataCache metaDataCache;

    /**
     * 将中文名称翻译成表名或字段名。
     * @param labelName 中文名称
     * @param topUnit 用户所属机构ID，用于权限校验
     */
    @Operation(summary = "根据中文名称翻译表名或者字段名",
            description = "查询所有字典目录列表。")
    @RequestMapping(value = "/translate", method = RequestMethod.GET)
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
    public LeftRightPair<String, String> mapLabelToColumn(
            @RequestParam("labelName") String labelName, String topUnit) {
        // The body never reads topUnit; the parameter is named by the CertificateFilter annotation
        // on this method, and there is no session or data-service check here.
        return translateColumn.translateLabel(labelName);
    }

    /**
     * 查询所有的表
     */
    @Operation(summary = "获取数据库中的所有表")
    @GetMapping("/list/{databaseId}")
    @WrapUpResponseBody
    public PageQueryResult<TableStruct> listAllTables(
            @Parameter(description = "数据库ID", required = true)
            @PathVariable String databaseId,
            @Parameter(description = "分页信息")
            PageDesc pageDesc,
            HttpServletRequest request) {
        // databaseId is treated as a data service ID, so the same power check used for single
        // tables guards the whole listing.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.assertDataServicePower(databaseId, currentUser.getUserCode());
        // The request's parameters become the filter map and are handed to the manager together
        // with pageDesc.
        Map<String, Object> filterMap = collectRequestParameters(request);
        List<TableStruct> tables = tableStructManager.listDatabaseTables(databaseId,
                filterMap, pageDesc);
        // pageDesc is the same object the manager received, so any paging totals it fills in
        // appear in the result.
        return PageQueryResult.createResult(tables, pageDesc);
    }

    /**
     * 查询单个表
     */
    @Operation(summary = "查询单个表")
    @GetMapping(value = "/{tableId}")
    @WrapUpResponseBody
    public TableStruct getTableStruct(
            @Parameter(description = "表结构ID", required = true)
            @PathVariable String tableId,
            HttpServletRequest request) {
        // The lookup comes first because the power check needs the stored serviceId, so an unknown
        // ID returns null without requiring a session user.
        TableStruct tableStruct = tableStructManager.getTableStruct(tableId);
        if(tableStruct == null) {
            return null;
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.assertDataServicePower(
                tableStruct.getServiceId(), currentUser.getUserCode());
        return tableStruct;
    }

    /**
     * 删除单个表结构
     */
    @Operation(summary = "删除单个表结构",
            description = "删除单个表结构，不会删除表")
    @DeleteMapping(value = "/{tableId}")
    @WrapUpResponseBody
    public ResponseData deleteTableStruct(
            @Parameter(description = "表结构ID", required = true)
            @PathVariable String tableId,
            HttpServletRequest request) {
        // The record is loaded before deleting because its serviceId drives the power check, and
        // its name is still needed for the log after the row is gone.
        TableStruct tableStruct = tableStructManager.getTableStruct(tableId);
        if (tableStruct == null) {
            // Error code 604 with an i18n "object not found" message naming the type and ID.
            return ResponseData.makeErrorMessage(604,
                    getI18nMessage("error.604.object_not_found", request, "TableStruct", tableId));
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.assertDataServicePower(
                tableStruct.getServiceId(), currentUser.getUserCode());
        // Only the structure record goes through the manager here; the log below uses the copy
        // loaded before deletion.
        tableStructManager.deleteTableStruct(tableId);
        // The cache may have no entry for the service; the log then gets a null topUnit rather
        // than failing.
        DataService dataService = metaDataCache.getDataService(tableStruct.getServiceId());
        OperationLogCenter.log(OperationLog.create().module("tableDesign").method("delete")
                .user(currentUser.getUserCode())
                .topUnit(dataService != null ? dataService.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("删除数据表：" + tableStruct.getTableName() + "(" + tableId + ")"));
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 新建表结构
     */
    @Operation(summary = "新建表结构数据")
    @PostMapping
    @WrapUpResponseBody
    public TableStruct saveTableStruct(@Parameter(description = "表结构信息", required = true)
                                       @RequestBody TableStruct tableStruct, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The check uses the serviceId from the request body, because a new record has no stored
        // owner to compare against.
        applicationResourcesManager.assertDataServicePower(
                tableStruct.getServiceId(), currentUser.getUserCode());
        // Audit fields are set on the server and overwrite whatever the client sent.
        tableStruct.setLastUpdator(currentUser.getUserCode());
        tableStruct.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        tableStructManager.saveTableStruct(tableStruct);
        DataService dataService = metaDataCache.getDataService(tableStruct.getServiceId());
        OperationLogCenter.log(OperationLog.create().module("tableDesign").method("create")
                .user(currentUser.getUserCode())
                .topUnit(dataService != null ? dataService.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("创建数据表：" + tableStruct.getTableName()));
        // The same instance passed to saveTableStruct is returned, so any fields the manager sets
        // while saving are visible to the caller.
        return tableStruct;
    }

    /**
     * 修改视图SQL
     * 根据视图定义SQL更新字段信息
     */
    @Operation(summary = "根据视图SQL更新字段")
    @PostMapping("/updateViewSql")
    @WrapUpResponseBody
    public TableStruct updateViewSql(@Parameter(description = "表结构信息", required = true)
                                     @RequestBody TableStruct tableStruct, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.assertDataServicePower(
                tableStruct.getServiceId(), currentUser.getUserCode());
        // Unlike create, the response is the manager's return value, while the log still uses the
        // table name from the request body.
        TableStruct result = tableStructManager.updateViewSql(tableStruct);
        DataService dataService = metaDataCache.getDataService(tableStruct.getServiceId());
        OperationLogCenter.log(OperationLog.create().module("tableDesign").method("update")
                .user(currentUser.getUserCode())
                .topUnit(dataService != null ? dataService.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("更新视图SQL：" + tableStruct.getTableName()));
        return result;
    }

    /**
     * 修改表结构
     */
    @Operation(summary = "修改表结构数据")
    @PutMapping
    @WrapUpResponseBody
    public ResponseData updateTableStruct(@Parameter(description = "表结构信息", required = true)
                                    @RequestBody TableStruct tableStruct,
                                          HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Power is checked against the stored record's serviceId and against the serviceId in the
        // submitted body.
        TableStruct storedStruct = tableStructManager.getTableStruct(tableStruct.getTableId());
        // A body whose tableId matches no stored record gets the 604 error before any power check
        // runs.
        if (storedStruct == null) {
            return ResponseData.makeErrorMessage(604,
                    getI18nMessage("error.604.object_not_found", request, "TableStruct", tableStruct.getTableId()));
        }
        // Checking both IDs means a user can neither edit a table of a service they lack nor move
        // their table into such a service by changing serviceId.
        applicationResourcesManager.assertDataServicePower(
                storedStruct.getServiceId(), currentUser.getUserCode());
        applicationResourcesManager.assertDataServicePower(
                tableStruct.getServiceId(), currentUser.getUserCode());
        // Audit fields are overwritten on the submitted object just before it replaces the stored
        // one.
        tableStruct.setLastUpdator(currentUser.getUserCode());
        tableStruct.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        tableStructManager.updateTableStruct(tableStruct);
        // topUnit for the log follows the submitted serviceId, which after the checks above is a
        // service the user may access.
        DataService dataService = metaDataCache.getDataService(tableStruct.getServiceId());
        OperationLogCenter.log(OperationLog.create().module("tableDesign").method("update")
                .user(currentUser.getUserCode())
                .topUnit(dataService != null ? dataService.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("修改数据表：" + tableStruct.getTableName()));
        return ResponseData.makeSuccessResponse();
    }


    /**
     * Expects a body shaped like {"tableIds": [...], "columns": {"columns": [...]}}, and the whole
     * inner "columns" object becomes the column source for every listed table.
     */
    @Operation(summary = "批量创建或更新字段",
            description = "在多个表中批量添加或覆盖字段，字段信息在metadataJson中")
    @PostMapping("/batchCreateColumns")
    @WrapUpResponseBody
    public ResponseData batchCreateColumns(
            @Parameter(description = "批量操作参数，包含tableIds和字段信息", required = true)
            @RequestBody JSONObject formJson,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        JSONArray tableIds = formJson.getJSONArray("tableIds");
        // A missing or empty tableIds array returns error 611 before anything is touched.
        if (tableIds == null || tableIds.isEmpty()) {
            return ResponseData.makeErrorMessage(611,
                    I18nSupport.getMessage("error.611.table_id_required"));
        }
        JSONObject columns = formJson.getJSONObject("columns");
        // The outer "columns" object must itself contain a "columns" key; otherwise error 611 is
        // returned.
        if (columns == null || !columns.containsKey("columns")) {
            return ResponseData.makeErrorMessage(611,
                    I18nSupport.getMessage("error.611.columns_required"));
        }
        int successCount = 0;
        // Each ID is processed in list order, so a duplicated ID is merged and counted twice.
        for (Object tableIdObj : tableIds) {
            String tableId = tableIdObj.toString();
            TableStruct existingStruct = tableStructManager.getTableStruct(tableId);
            // IDs with no stored record are skipped silently and are not counted.
            if (existingStruct == null) {
                continue;
            }
            // The power check runs per table inside the loop, so if it throws on a later table,
            // earlier tables stay updated and no count is returned.
            applicationResourcesManager.assertDataServicePower(
                    existingStruct.getServiceId(), currentUser.getUserCode());
            // A throwaway TableStruct carries only metadataJson so the manager can merge its
            // columns into existingStruct.
            TableStruct newStruct = new TableStruct();
            newStruct.setMetadataJson(columns);
            tableStructManager.batchCreateColumns(existingStruct, newStruct);
            existingStruct.setLastUpdator(currentUser.getUserCode());
            existingStruct.setLastUpdateTime(DatetimeOpt.currentUtilDate());
            // The merged existingStruct, with fresh audit fields, is what gets persisted.
            tableStructManager.updateTableStruct(existingStruct);
            DataService ds = metaDataCache.getDataService(existingStruct.getServiceId());
            OperationLogCenter.log(OperationLog.create().module("tableDesign").method("batchCreateColumns")
                    .user(currentUser.getUserCode())
                    .topUnit(ds != null ? ds.getTopUnit() : null)
                    .loginIp(WebOptUtils.getRequestAddr(request))
                    .content("批量创建或更新字段：" + existingStruct.getTableName()));
            successCount++;
        }
        // For tableIds ["a","b","c"] where "b" has no record, two tables are processed and the
        // message reads "成功处理 2 个表".
        return ResponseData.makeSuccessResponse("成功处理 " + successCount + " 个表");
    }

    @Operation(summary = "根据创建表SQL导入字段")
    @PostMapping("/updateFromSql")
    @WrapUpResponseBody
    public TableStruct updateFromSql(@Parameter(description = "表结构信息", required = true)
                                     @RequestBody TableStruct tableStruct, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The power check uses the body's serviceId, and the stored record is not consulted here.
        applicationResourcesManager.assertDataServicePower(
                tableStruct.getServiceId(), currentUser.getUserCode());
        // The manager parses the SQL in the body and returns the resulting structure; that return
        // value, not the input, is sent back.
        TableStruct result = tableStructManager.updateFromSql(tableStruct);
        DataService dataService = metaDataCache.getDataService(tableStruct.getServiceId());
        OperationLogCenter.log(OperationLog.create().module("tableDesign").method("update")
                .user(currentUser.getUserCode())
                .topUnit(dataService != null ? dataService.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("根据SQL导入字段：" + tableStruct.getTableName()));
        // The log above records the body's table name even if the returned structure differs.
        return result;
    }

    @Operation(summary = "生成创建表结构的脚本",
            description = "生成创建表结构的脚本")
    @GetMapping(value = "/sql/{tableId}")
    @WrapUpResponseBody
    public String createSql( @Parameter(description = "表结构ID", required = true)
                         @PathVariable String tableId,
                         @Parameter(description = "数据库类型")
                                 String dbtype, HttpServletRequest request) {
        // An unknown tableId yields null before any session check, as in getTableStruct.
        TableStruct tableStruct = tableStructManager.getTableStruct(tableId);
        if(tableStruct == null) {
            return null;
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.assertDataServicePower(
                tableStruct.getServiceId(), currentUser.getUserCode());
        // The manager reloads by tableId, so the loaded struct serves only the power check;
        // DBType.MySql is passed as the fallback type when dbtype is absent or not mapped.
        return tableStructManager.makeCreateSql(tableId,
                DBType.mapDBType(dbtype,DBType.MySql));
    }

    /**
     * 预览发布表结构SQL
     * 返回将要执行的所有SQL语句，不进行实际执行
     *
     * @param tableId 表结构ID
     * @param request HTTP请求对象，用于获取用户信息
     * @return 返回SQL语句列表
     */
    @Operation(summary = "预览发布表结构SQL",
            description = "生成发布表结构时将执行的SQL，不执行、不修改发布状态")
    @GetMapping(value = "/publish/sql/{tableId}")
    @WrapUpResponseBody
    public List<String> previewPublishSql(
            @Parameter(description = "表结构ID", required = true)
            @PathVariable String tableId,
            HttpServletRequest request) {
        // A missing table yields an empty list instead of null, so callers can iterate the result
        // directly.
        TableStruct tableStruct = tableStructManager.getTableStruct(tableId);
        if (tableStruct == null) {
            return List.of();
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        applicationResourcesManager.assertDataServicePower(
                tableStruct.getServiceId(), currentUser.getUserCode());
        // The SQL is only generated; nothing is executed, and the publish state is left as is.
        return tableStructManager.makePublishSqlList(tableId);
    }

    /**
     * 发布表结构
     *
     * @param tableId 表结构ID
     * @param request HTTP请求对象，用于获取用户信息
     * @return 返回操作结果
     */
    @Operation(summary = "发布表结构")
    @PostMapping(value = "/publish/{tableId}")
    @WrapUpResponseBody
    public ResponseData publishSingleTable(
            @Parameter(description = "表结构ID", required = true)
            @PathVariable String tableId,
            HttpServletRequest request) {
        // Here the session user is required before the lookup, so an unauthenticated request fails
        // even for unknown IDs.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        TableStruct tableStruct = tableStructManager.getTableStruct(tableId);
        if (tableStruct == null) {
            return ResponseData.makeErrorMessage(604,
                    getI18nMessage("error.604.object_not_found", request, "TableStruct", tableId));
        }
        applicationResourcesManager.assertDataServicePower(tableStruct.getServiceId(), currentUser.getUserCode());
        // The log is written before publishTable runs, so an entry exists even when publishing
        // then fails.
        DataService dataService = metaDataCache.getDataService(tableStruct.getServiceId());
        OperationLogCenter.log(OperationLog.create().module("tableDesign").method("publish")
                .user(currentUser.getUserCode())
                .topUnit(dataService != null ? dataService.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("发布表结构：" + tableStruct.getTableName() + "(" + tableId + ")"));
        // The manager's ResponseData is returned as is and carries the publish outcome.
        return tableStructManager.publishTable(tableStruct, currentUser);
    }

    /**
     * 发布模块表结构
     * 发布指定模块下所有表结构
     *
     * @param moduleId 模块ID
     * @param request HTTP请求对象，用于获取用户信息
     * @return 返回操作结果
     */
    @Operation(summary = "发布模块表结构",
            description = "发布模块下所有表结构")
    @PostMapping(value = "/publishModule/{moduleId}")
    @WrapUpResponseBody
    public ResponseData publishModuleTables(
            @Parameter(description = "模块ID", required = true)
            @PathVariable String moduleId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // A missing module returns a 604 error, while a missing application below throws
        // ObjectException with code 611.
        ModuleInfo moduleInfo = moduleManager.getModuleById(moduleId);
        if (moduleInfo == null) {
            return ResponseData.makeErrorMessage(604,
                    getI18nMessage("error.604.object_not_found", request, "ModuleInfo", moduleId));
        }
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(moduleInfo.getApplicationId());
        if (applicationInfo == null) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }
        // Rights come from the application's topUnit and ID rather than from a data service,
        // because a module may hold tables from several services.
        SecurityMetadata.assertAdminOrDeveloper(applicationInfo.getTopUnit(),
                moduleInfo.getApplicationId(), currentUser.getUserCode());
        OperationLogCenter.log(OperationLog.create().module("tableDesign").method("publish")
                .user(currentUser.getUserCode())
                .topUnit(applicationInfo.getTopUnit())
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("发布模块表结构：" + moduleInfo.getModuleName()));
        // Logging happens before publishing, as in single-table publish; the manager publishes the
        // module's tables for this user.
        return tableStructManager.publishModuleTables(moduleInfo, currentUser);
    }

    /**
     * 发布数据库表结构
     * 发布数据库下所有待发布的表结构
     *
     * @param databaseId 数据库ID
     * @param request HTTP请求对象，用于获取用户信息
     * @return 返回操作结果
     */
    @Operation(summary = "发布数据库表结构",
            description = "发布数据库下所有待发布表结构")
    @PostMapping(value = "/publishDatabase/{databaseId}")
    @WrapUpResponseBody
    public ResponseData publishDatabaseTables(
            @Parameter(description = "数据库ID", required = true)
            @PathVariable String databaseId,
            HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // databaseId doubles as the data service ID for both the power check and the cache lookup.
        applicationResourcesManager.assertDataServicePower(databaseId, currentUser.getUserCode());
        DataService dataService = metaDataCache.getDataService(databaseId);
        OperationLogCenter.log(OperationLog.create().module("tableDesign").method("publish")
                .user(currentUser.getUserCode())
                .topUnit(dataService != null ? dataService.getTopUnit() : null)
                .loginIp(WebOptUtils.getRequestAddr(request))
                .content("发布数据库表结构：" + databaseId));
        // The manager picks which of the database's tables to publish and returns the combined
        // result.
        return tableStructManager.publishDatabaseTables(databaseId, currentUser);
    }
}
