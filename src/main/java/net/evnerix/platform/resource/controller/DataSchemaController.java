/*
 * REST endpoints under /res/schema describe the columns and parameters of data sources, for either
 * a parameter-driven SQL statement or a registered table. The column endpoints resolve the target
 * through MetaDataCache, throw ObjectException with code 404 when it is missing, and require the
 * session user to be a member of any team in the owning data service's topUnit. They then hand the
 * work to DataSchemaService. Both column endpoints share the method name generateSqlColumn and
 * differ only in their parameters.
 */
package net.evnerix.platform.resource.controller;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.service.DataSchemaService;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.vo.ColumnSchema;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/*
 * 数据模式接口
 */
@Tag(name = "数据模式接口", description = "数据模式接口")
@RestController
@RequestMapping("/res/schema")
public class DataSchemaController extends BaseController {
  /**
   * This service does the actual SQL parsing and column building for all three endpoints.
   */
  @Autowired
  private DataSchemaService dataSchemaService;
  /**
   * The cache resolves database IDs to data services and table IDs to table metadata.
   */
  @Autowired
  private MetaDataCache metaDataCache;

  @Operation(summary = "生成参数驱动Sql的字段列表")
  @PostMapping("/sqlColumns/{databaseId}")
  @WrapUpResponseBody
  public List<ColumnSchema> generateSqlColumn(@PathVariable("databaseId") String databaseId,
                                              @RequestBody String sqlSen, HttpServletRequest request) {
    // The databaseId is looked up as a data service, and a missing service stops the request
    // before any session check.
    DataService sourceInfo = metaDataCache.getDataService(databaseId);
    if (sourceInfo == null) {
      throw new ObjectException(404,
        I18nSupport.getMessage("dde.604.database_not_found", databaseId));
    }
    UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
    // Membership is checked against the topUnit of the data service, not one supplied by the
    // caller.
    SecurityMetadata.assertAnyTeamMember(sourceInfo.getTopUnit(), userInfo.getUserCode());

    // Request parameters are passed along as values for the SQL statement's parameters when its
    // fields are generated.
    Map<String, Object> params = collectRequestParameters(request);
    return dataSchemaService.generateSqlFields(databaseId, sqlSen, params);
  }

  @Operation(summary = "生成参数驱动SQL语句的参数名称列表")
  @PostMapping("/sqlParams")
  @WrapUpResponseBody
  @CertificateFilter
  public JSONArray generateParam(@RequestBody String sqlSen) {
    // Only the SQL text is read, with no database or tenant lookup, so this endpoint checks no
    // topUnit membership in its body.
    Set<String> params = dataSchemaService.generateSqlParams(sqlSen);
    JSONArray result = new JSONArray();
    for(String key:params){
      // Each name becomes a key/value pair with an empty value, for example names {a, b} give
      // [{"key":"a","value":""},{"key":"b","value":""}] in the Set's iteration order.
      result.add(Map.of("key", key, "value", ""));
    }
    return result;
  }

  @Operation(summary = "获取表字段字段列表")
  @PostMapping("/tableColumns/{tableId}")
  @WrapUpResponseBody
  public List<ColumnSchema> generateSqlColumn(@PathVariable("tableId") String tableId, HttpServletRequest request) {
    // The lookup goes in two steps: first the table, then the data service through the table's
    // serviceId.
    MetaTable tableInfo = metaDataCache.getTableInfo(tableId);
    if (tableInfo == null) {
      throw new ObjectException(404,
        I18nSupport.getMessage("dde.604.table_not_found", tableId));
    }
    DataService sourceInfo = metaDataCache.getDataService(tableInfo.getServiceId());
    if (sourceInfo == null) {
      // A table whose serviceId no longer resolves is also reported as 404, with the
      // database-not-found message.
      throw new ObjectException(404,
        I18nSupport.getMessage("dde.604.database_not_found", tableInfo.getServiceId()));
    }
    UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
    SecurityMetadata.assertAnyTeamMember(sourceInfo.getTopUnit(), userInfo.getUserCode());

    // Only the cached table metadata is passed on, and the request parameters are not collected
    // here.
    return dataSchemaService.generateTableColumns(tableInfo);
  }
}
