/*
 * Runs a configured SQL query against a data source as one step of a business flow and stores the
 * outcome in the flow's model under the node id. runOpt reads the node parameters, folds extra
 * filters and request parameters into the query parameters, then takes one of three paths:
 * streaming the rows into a temporary CSV, JSON or Excel file, a paged query with optional page
 * info, or a plain query optionally cut down to its first row. Both query paths pass the SQL
 * through translateSql, which applies the user's data-scope filters when a filter list is returned
 * for the API, and otherwise does plain named-parameter translation. Connections come from a
 * per-thread holder keyed by the data service.
 */
package net.evnerix.platform.dde.engine.bizopt.data;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.utils.DatabaseAccess;
import com.centit.support.database.utils.FieldType;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.database.utils.QueryAndNamedParams;
import com.centit.support.database.utils.QueryAndParams;
import com.centit.support.database.utils.QueryUtils;
import com.centit.support.report.ExcelExportUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.engine.BizOperation;
import net.evnerix.platform.dde.model.BizModel;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.model.FileDataSet;
import net.evnerix.platform.dde.model.OptNode;
import net.evnerix.platform.dde.po.CallApiLogDetail;
import net.evnerix.platform.dde.utils.BizModelJSONTransform;
import net.evnerix.platform.dde.utils.BizOptUtil;
import net.evnerix.platform.dde.utils.DataSetOptUtil;
import net.evnerix.platform.dde.utils.OptNodeParamUtil;
import net.evnerix.platform.file.utils.SystemTempFileUtils;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.service.MetaDataCache;
import net.evnerix.platform.resource.transaction.AbstractSourceConnectThreadHolder;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("querySqlOperation")
public class QuerySqlOperation implements BizOperation {

    private static final Logger logger = LoggerFactory.getLogger(QuerySqlOperation.class);

    /**
     * Supplies the user's data filter list for an API and builds the filter object that rewrites
     * the SQL with it.
     */
    @Autowired
    private DataScopePowerManager dataScopePowerManager;
    @Autowired
    private MetaDataCache metaDataCache;
    /**
     * Resolves the localized text of the 701 error returned when the database id or SQL is blank.
     */
    @Autowired
    private MessageSource messageSource;

    @Override
    public ResponseData runOpt(BizModel bizModel, OptNode bizOptNode, DataOptContext dataOptContext) throws Exception{
        BizModelJSONTransform varTrans = new BizModelJSONTransform(bizModel);
        String databaseCode = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "databaseId", null);
        String querySql = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "querySql", null);
        if(StringUtils.isBlank(databaseCode) || StringUtils.isBlank(querySql)){
            return ResponseData.makeErrorMessage(701,
                    messageSource.getMessage("error.701.field_is_blank",
                            new String[]{"databaseCode or querySql"}, dataOptContext.getLocale()));
        }
        boolean isPaging = OptNodeParamUtil.getBooleanParam(bizOptNode,varTrans, "isPaging", false);
        Map<String, Object> queryParams = OptNodeParamUtil.getMapParam(bizOptNode,varTrans, "queryParams");

        Map<String, Object> extraFilters = OptNodeParamUtil.getMapParam(bizOptNode, varTrans,"extraFilters");
        // Extra filters become an " and ..." clause that replaces each literal {condition} in the
        // SQL; if the SQL has no such placeholder the text stays the same, but the filter values
        // still join the parameters.
        if(extraFilters != null && !extraFilters.isEmpty()){
            String extendSql = " and " + GeneralJsonObjectDao.buildFilterSql(null, null, extraFilters);
            querySql = querySql.replaceAll("\\{condition}", extendSql);
            logger.info(querySql);
            queryParams = CollectionsOpt.unionTwoMap(queryParams, extraFilters);
        }
        boolean appendRequestParams = OptNodeParamUtil.getBooleanParam(bizOptNode,varTrans,
                "isAppendRequestParams",false);
        // Request parameters are read from the model's stack data under "__request_params" and
        // merged in with the node's own parameters.
        if(appendRequestParams){
            Object requestParams = bizModel.getStackData("__request_params");
            queryParams = CollectionsOpt.unionTwoMap(
                    CollectionsOpt.objectToMap(requestParams), queryParams);
        }

        boolean offlineFile = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "offlineFile", false);
        // The success count here is always 1, one file, whatever the number of rows written; the
        // stored data set is the file data, not the rows.
        if (offlineFile) {
            String fileFormat = OptNodeParamUtil.getStringParam(bizOptNode, varTrans, "offlineFileFormat", "csv");
            FileDataSet fileDataSet = queryDatabaseToFile(databaseCode, querySql, queryParams, fileFormat, bizOptNode, dataOptContext);
            bizModel.putDataSet(bizOptNode.getId(), fileDataSet.getData());
            return BizOptUtil.createResponseSuccessData(1);
        }
        if (isPaging) {
            boolean isReturnPageInfo = OptNodeParamUtil.getBooleanParam(bizOptNode,varTrans, "isReturnPageInfo", false);
            LeftRightPair<PageDesc, JSONArray> result =
                queryDatabase(databaseCode, querySql, queryParams, true, isReturnPageInfo, bizOptNode, dataOptContext);
            // With page info the stored value is an object holding the rows under objList and the
            // PageDesc under pageDesc; without it only the rows are stored.
            if(isReturnPageInfo) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("objList", result.getRight());
                jsonObj.put("pageDesc", result.getLeft());
                bizModel.putDataSet(bizOptNode.getId(), jsonObj);
            } else {
                bizModel.putDataSet(bizOptNode.getId(), result.getRight());
            }
            return BizOptUtil.createResponseSuccessData(DataSetOptUtil.fetchDataSize(result.getRight()));
        }
        boolean firstRowAsObject = OptNodeParamUtil.getBooleanParam(bizOptNode, varTrans, "firstRowAsObject", false);
        LeftRightPair<PageDesc, JSONArray> result =
            queryDatabase(databaseCode, querySql, queryParams, false, false, bizOptNode, dataOptContext);
        // An empty result returns a count of 0 and stores nothing under the node id; otherwise
        // only the first row is stored, as a single object.
        if(firstRowAsObject){
            if(result.getRight().isEmpty()){
                return BizOptUtil.createResponseSuccessData(0);
            } else {
                bizModel.putDataSet(bizOptNode.getId(), result.getRight().get(0));
                return BizOptUtil.createResponseSuccessData(1);
            }
        }

        bizModel.putDataSet(bizOptNode.getId(), result.getRight());
        return BizOptUtil.createResponseSuccessData(DataSetOptUtil.fetchDataSize(result.getRight()));
    }

    /**
     * Translates the SQL, then runs it on the thread's connection for the data service. When
     * paging, pageNo and pageSize are read from the merged parameters, defaulting to 1 and 20, and
     * the left side of the pair carries the page description; without paging it is a non-paging
     * marker.
     */
    private LeftRightPair<PageDesc, JSONArray> queryDatabase(final String databaseCode, final String sqlSen,
                                                             final Map<String, Object> params,
                                                             final boolean isPaging, final boolean isReturnPageInfo,
                                                             final OptNode bizOptNode, final DataOptContext dataOptContext)
        throws Exception {
        DataService databaseInfo = metaDataCache.getDataService(databaseCode);
        Connection conn = AbstractSourceConnectThreadHolder.fetchConnect(databaseInfo);
        QueryAndNamedParams qap = translateSql(sqlSen, params, bizOptNode, dataOptContext);


        // The translated parameters are merged with the caller's raw map, so pageNo and pageSize
        // remain visible here even when the SQL does not use them.
        Map<String, Object> paramsMap = CollectionsOpt.unionTwoMap(qap.getParams(), params);
        if (isPaging) {
            int pn = NumberBaseOpt.castObjectToInteger(paramsMap.get("pageNo"), 1);
            int ps = NumberBaseOpt.castObjectToInteger(paramsMap.get("pageSize"), 20);
            PageDesc pageDesc = new PageDesc(pn, ps);
            // A page size below 1 means no limit clause, so the whole result comes back as one
            // page.
            String pagingSql = ps < 1 ? qap.getQuery() : QueryUtils.buildLimitQuerySQL(qap.getQuery(),
                pageDesc.getRowStart(), pageDesc.getPageSize(),false, databaseInfo.getDBType());
            JSONArray jsonArray = DatabaseAccess.findObjectsByNamedSqlAsJSON(conn, pagingSql, paramsMap);
            int resSize = jsonArray == null ? 0 : jsonArray.size();
            if(isReturnPageInfo){
                // a full page may have more rows behind it, and an empty page past the first says
                // nothing of the rows before it, so only then run a count query
                if (ps > 0 && (resSize == ps || (resSize == 0 && pn > 1))) {
                    String sGetCountSql = QueryUtils.buildGetCountSQL(qap.getQuery());
                    Object obj = DatabaseAccess.getScalarObjectQuery(conn, sGetCountSql, paramsMap);
                    pageDesc.setTotalRows(NumberBaseOpt.castObjectToInteger(obj));
                } else if(ps > 0) {
                    // A short page on page pn ends the data, so the total follows without a count
                    // query: pn=3, ps=20 and 7 rows returned gives (3-1)*20+7 = 47.
                    pageDesc.setTotalRows((pn -1) * ps + resSize);
                } else {
                    // Reached only when ps < 1, where the single query returned every row, so its
                    // size is the total.
                    pageDesc.setTotalRows(resSize);
                }
            }

            return LeftRightPair.of(pageDesc, jsonArray);
        } else {
            JSONArray jsonArray = DatabaseAccess.findObjectsByNamedSqlAsJSON(conn, qap.getQuery(), paramsMap);
            return LeftRightPair.of(PageDesc.createNotPaging(), jsonArray);
        }
    }

    /**
     * If there is a current user and a filter list comes back for the API, a data power filter
     * seeded with the query parameters rewrites the SQL with those filters; in every other case,
     * including no user, plain QueryUtils translation is used.
     */
    private QueryAndNamedParams translateSql(String sqlSen, Map<String, Object> params, OptNode bizOptNode,
                                             DataOptContext dataOptContext) {
        UserInfo userDetails = dataOptContext.getCurrentUser();
        String topUnit = dataOptContext.fetchTopUnit();
        QueryAndNamedParams qap = null;
        if (userDetails != null) {
            List<String> filters = dataScopePowerManager.listUserDataFiltersByApiId(topUnit,
                userDetails.getUserCode(),
                dataOptContext.getOptApiInfo().getOptApiId());
            if (filters != null) {
                DataPowerFilter dataPowerFilter = dataScopePowerManager.createUserDataPowerFilter(userDetails,
                    topUnit,
                    dataOptContext.getOptApiInfo().getApplicationId());
                dataPowerFilter.addSourceData(params);
                qap = dataPowerFilter.translateQuery(sqlSen, filters);
            }
        }

        if (qap == null) {
            qap = QueryUtils.translateQuery(sqlSen, params);
        }

        // Setting __debugSql to "true" in any letter case logs the raw and translated SQL and
        // parameters at error level.
        if (params != null
                && Boolean.parseBoolean(StringBaseOpt.castObjectToString(params.get("__debugSql"), "false"))) {
            logger.error("SqlQuery debug apiId={}, nodeId={}, rawSql={}, mergedParams={}, translatedSql={}, translatedParams={}",
                    dataOptContext.getOptApiInfo().getOptApiId(),
                    bizOptNode.getId(),
                    sqlSen,
                    params,
                    qap.getQuery(),
                    qap.getParams());
        }

        // Because && binds tighter than ||, a detail log entry is written when the run type is
        // "D", when the context log level is 7, or when the context level is 3 and the node level
        // is 7.
        if ("D".equals(dataOptContext.getRunType()) || 7 == dataOptContext.getLogLevel()
            || 3 == dataOptContext.getLogLevel() && 7 == bizOptNode.getLogLevel()) {
            CallApiLogDetail detailLog = BizOptUtil.createLogDetail(bizOptNode, dataOptContext);
            detailLog.setLogInfo(qap.toString());
        }
        return qap;
    }

    /**
     * Unlike queryDatabase, this runs a positional prepared statement directly and writes rows to
     * the file as they are read, rather than building a JSON array in memory. The returned data
     * set holds a FileInputStream opened here and left open.
     */
    private FileDataSet queryDatabaseToFile(String databaseCode, String sqlSen, Map<String, Object> params,
                                            String fileFormat, OptNode bizOptNode, DataOptContext dataOptContext)
        throws Exception {
        DataService databaseInfo = metaDataCache.getDataService(databaseCode);
        Connection conn = AbstractSourceConnectThreadHolder.fetchConnect(databaseInfo);
        QueryAndNamedParams qnp = translateSql(sqlSen, params, bizOptNode, dataOptContext);
        // The named-parameter form is converted to positional ? parameters, because a plain
        // PreparedStatement does not bind by name.
        QueryAndParams qap = QueryAndParams.createFromQueryAndNamedParams(qnp);
        try (PreparedStatement stmt = conn.prepareStatement(qap.getQuery())) {
            DatabaseAccess.setQueryStmtParameters(stmt, qap.getParams());
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                String[] fieldNames = new String[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    // Column labels are mapped to property-style names, and these become the CSV
                    // and Excel headers and the JSON keys.
                    fieldNames[i] = FieldType.mapPropName(metaData.getColumnLabel(i + 1));
                }
                String ext = resolveFileExtension(fileFormat);
                String tempFilePath = SystemTempFileUtils.getRandomTempFilePath(ext);

                // These cases must match those in resolveFileExtension, so that the file content
                // agrees with its extension; any unrecognized format falls through to CSV.
                long rowCount = switch (fileFormat.toLowerCase()) {
                    case "json" -> writeResultSetToJson(rs, fieldNames, columnCount, tempFilePath);
                    case "excel" -> writeResultSetToExcel(rs, fieldNames, columnCount, tempFilePath);
                    default -> writeResultSetToCsv(rs, fieldNames, columnCount, tempFilePath);
                };

                File tempFile = new File(tempFilePath);
                // The download name carries the current timestamp down to the second, independent
                // of the random temp path the data is written to.
                String fileName = "query_"
                        + DatetimeOpt.convertDateToString(DatetimeOpt.currentUtilDate(), "yyyyMMdd_HHmmss")
                        + "." + ext;
                FileDataSet fileDataSet = new FileDataSet(fileName, tempFile.length(),
                        new FileInputStream(tempFile));

                logger.info("离线文件查询完成 - format: {}, rows: {}, file: {}",
                        fileFormat, rowCount, tempFilePath);
                return fileDataSet;
            }
        }
    }

    /**
     * Maps the format name to a file extension, ignoring case: "excel" gives xlsx, "json" gives
     * json, and anything else gives csv.
     */
    private static String resolveFileExtension(String fileFormat) {
        return switch (fileFormat.toLowerCase()) {
            case "json" -> "json";
            case "excel" -> "xlsx";
            default -> "csv";
        };
    }

    /**
     * Writes a header record from the field names, then one record per row in the EXCEL CSV
     * dialect, encoded as UTF-8. The returned count leaves out the header.
     */
    private long writeResultSetToCsv(ResultSet rs, String[] fieldNames, int columnCount, String filePath)
            throws Exception {
        long rowCount = 0;
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(filePath), StandardCharsets.UTF_8));
                CSVPrinter csvPrinter = CSVFormat.EXCEL.print(writer)) {
            csvPrinter.printRecord((Object[]) fieldNames);
            // One array is reused for every row, which works because printRecord writes the values
            // out before the next row overwrites them.
            Object[] values = new Object[columnCount];
            while (rs.next()) {
                for (int i = 0; i < columnCount; i++) {
                    // A null column is written as an empty string, so a null and an empty value
                    // look the same in the file.
                    values[i] = StringBaseOpt.castObjectToString(rs.getObject(i + 1), "");
                }
                csvPrinter.printRecord(values);
                rowCount++;
            }
        }
        return rowCount;
    }

    /**
     * Builds the JSON array by hand, one object per row, so the full result never sits in memory;
     * an empty result yields "[]".
     */
    private long writeResultSetToJson(ResultSet rs, String[] fieldNames, int columnCount, String filePath)
            throws Exception {
        long rowCount = 0;
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(filePath), StandardCharsets.UTF_8))) {
            writer.write('[');
            while (rs.next()) {
                // A comma goes before every row except the first, which keeps the array valid
                // without a trailing comma.
                if (rowCount > 0) writer.write(',');
                JSONObject row = new JSONObject();
                for (int i = 0; i < columnCount; i++) {
                    Object val = rs.getObject(i + 1);
                    // Null columns are left out of the row object entirely instead of being
                    // written as null.
                    if (val == null) continue;
                    // java.time dates are converted to java.util.Date before serialization, so
                    // they come out in the same form as other date values.
                    if (val instanceof LocalDateTime || val instanceof LocalDate) {
                        row.put(fieldNames[i], DatetimeOpt.castObjectToDate(val));
                    } else {
                        row.put(fieldNames[i], val);
                    }
                }
                writer.write(row.toJSONString());
                rowCount++;
            }
            writer.write(']');
        }
        return rowCount;
    }

    private long writeResultSetToExcel(ResultSet rs, String[] fieldNames, int columnCount, String filePath)
            throws Exception {
        long rowCount = 0;
        // The streaming workbook keeps only 200 rows in memory and flushes older ones to temporary
        // storage, so large results do not build up in the heap.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(200)) {
            SXSSFSheet sheet = workbook.createSheet("Sheet1");
            SXSSFRow row = sheet.createRow(0);
            for (int i = 0; i < columnCount; i++) {
                Cell cell = row.createCell(i);
                cell.setCellValue(fieldNames[i]);
            }
            while (rs.next()) {
                // Row 0 holds the header, so data row n goes at sheet index n+1; the returned
                // count excludes the header.
                SXSSFRow dataRow = sheet.createRow((int) rowCount + 1);
                for (int i = 0; i < columnCount; i++) {
                    Cell cell = dataRow.createCell(i);
                    ExcelExportUtil.setCellValue(cell, rs.getObject(i + 1));
                }
                rowCount++;
            }
            // The workbook is written only after every row has been added, and it must be written
            // before try-with-resources closes it.
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                workbook.write(fos);
            }
        }
        return rowCount;
    }
}
