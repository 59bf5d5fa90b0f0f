/*
 * Serves the /res/dict endpoints that maintain dictionary catalogs and their entries, with every
 * read and write of stored data going through the injected DictionaryManager. Most handlers first
 * load the stored catalog by its code. They then either compare its topUnit with the caller's
 * tenant or check the session user's rights before returning or changing anything. Catalog writes
 * stamp the session user's code as creator or last updater. Entry reads combine request parameters
 * with the catalog code as filters, and tree-type catalogs are reordered by their
 * dataCode/parentCode links. Entries can also be bulk-loaded from the first sheet of an uploaded
 * Excel workbook and exported again as an .xlsx download.
 */
package net.evnerix.platform.resource.controller;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.JavaBeanMetaData;
import com.centit.support.common.ObjectException;
import com.centit.support.common.ParamName;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.report.ExcelExportUtil;
import com.centit.support.report.ExcelImportUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.file.utils.UploadDownloadUtils;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.JsonResultUtils;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpContentType;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.resource.po.DataCatalog;
import net.evnerix.platform.resource.po.DataDictionary;
import net.evnerix.platform.resource.service.DictionaryManager;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 基础数据字典
 */
@Tag(name = "数据字典管理接口", description = "数据字典维护接口，包括数据字典类别和明细的维护")
@Controller
@RequestMapping("/res/dict")
public class DictionaryController extends BaseController {

    /**
     * Service that every handler below calls for catalog and entry lookups and changes.
     */
    @Autowired
    private DictionaryManager dictionaryManager;


    /**
     * 查询所有字典目录列表
     *
     * @param topUnit  租户ID
     * @param pageDesc 分页信息
     * @param request  请求体
     * @return 字典目录列表
     */
    @Operation(summary = "查询所有字典目录列表", description = "查询所有字典目录列表。")
    @RequestMapping(method = RequestMethod.GET)
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "anyTeam", topUnit = "topUnit")
    public PageQueryResult<DataCatalog> list(String topUnit,
                                             @Parameter(description = "分页信息") PageDesc pageDesc,
                                             HttpServletRequest request) {
        // All request parameters become query filters. topUnit is put afterwards, so Map.put
        // replaces any same-named entry with the bound tenant value.
        Map<String, Object> searchColumn = collectRequestParameters(request);
        searchColumn.put("topUnit", topUnit);
        // The same pageDesc goes to the query and to the result wrapper, so both describe one
        // page.
        List<DataCatalog> listObjects = dictionaryManager.listDataCatalogs(searchColumn, pageDesc);
        // The listed catalogs pass through appendRelativeAppInfo before being wrapped, so the
        // response carries the manager's enriched list rather than the raw query rows.
        return PageQueryResult.createResult(dictionaryManager.appendRelativeAppInfo(listObjects), pageDesc);
    }

    /**
     * 根据字典编码查询单个字典目录
     *
     * @param catalogCode 字典编码
     * @return 字典目录
     */
    @Operation(summary = "查询单个字典目录", description = "根据数据字典类别代码查询单个字典目录。")
    @RequestMapping(value = "/{catalogCode}", method = RequestMethod.GET)
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit")
    public DataCatalog getCatalog(@PathVariable String catalogCode, String topUnit) {
        DataCatalog dataCatalog = dictionaryManager.getCatalogIncludeDataPiece(catalogCode);
        // Strings.CS compares case-sensitively, so "ABC" and "abc" differ. A catalog whose tenant
        // differs from the requested topUnit yields null instead of its data.
        if (Strings.CS.equals(dataCatalog.getTopUnit(), topUnit)) {
            return dataCatalog;
        }
        return null;
    }

    /**
     * 根据数据字典类别代码查询字典是否存在
     *
     * @param catalogCode 字典编码
     * @return true/false
     */
    @Operation(summary = "根据数据字典类别代码查询字典是否存在", description = "根据数据字典类别代码查询字典是否存在。")
    @Parameter(name = "catalogCode", required = true)
    @RequestMapping(value = "/exists/{catalogCode}", method = RequestMethod.GET)
    @WrapUpResponseBody(contentType = WrapUpContentType.RAW)
    @CertificateFilter
    public boolean isExistsCatalogCode(@PathVariable String catalogCode) {
        DataCatalog dbDataCatalog = dictionaryManager.getDataCatalog(catalogCode);
        // Returned raw (WrapUpContentType.RAW): true when a catalog with this code is stored,
        // false otherwise.
        return dbDataCatalog != null;
    }

    /**
     * 新增字典目录
     *
     * @param dataCatalog 字典目录
     * @param request     请求体
     */
    @Operation(summary = "新增字典类别", description = "新增字典类别")
    @RequestMapping(method = RequestMethod.POST)
    @RecordOperationLog(content = "创建字典类别：{dataCatalog.catalogCode}",
        module = "dictionary", method = "create",
        topUnit = "dataCatalog.topUnit")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "dataCatalog.topUnit", groupRole = "anyTeam")
    public void createCatalog(@RequestBody DataCatalog dataCatalog, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // On creation the caller is recorded as both creator and last updator.
        dataCatalog.setCreator(currentUser.getUserCode());
        dataCatalog.setLastUpdator(currentUser.getUserCode());
        dictionaryManager.saveNewDataCatalog(dataCatalog);
    }

    /**
     * 修改字典目录
     *
     * @param catalogCode 字典目录代码
     * @param dataCatalog 字典目录
     * @param request     请求体
     */
    @Operation(summary = "更新字典类别", description = "更新字典类别信息")
    @RequestMapping(value = "/{catalogCode}", method = RequestMethod.PUT)
    @RecordOperationLog(content = "修改字典类别：{catalogCode}", module = "dictionary", method = "update",
        topUnit = "dataCatalog.topUnit")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "dataCatalog.topUnit", groupRole = "anyTeam")
    public void updateCatalog(@Parameter(description = "数据字典的类别代码", required = true)
                              @ParamName("catalogCode") @PathVariable String catalogCode,
                              @RequestBody DataCatalog dataCatalog, HttpServletRequest request) {
        DataCatalog dbDataCatalog = dictionaryManager.getDataCatalog(catalogCode);
        // An unknown code is reported as error 604 carrying the class name and the code.
        if (null == dbDataCatalog) {
            throw new ObjectException(604,
                getI18nMessage("error.604.object_not_found", request, "DataCatalog", catalogCode));
        }
        // The certificate filter checks the caller against the topUnit sent in the body. This
        // comparison ties that value to the stored catalog's tenant, so a body naming the caller's
        // own tenant cannot edit another tenant's catalog.
        if (!Strings.CS.equals(dbDataCatalog.getTopUnit(), dataCatalog.getTopUnit())) {
            throw new ObjectException(403,
                getI18nMessage("error.403.permission_denied", request));
        }
        // Copies every body property onto the stored catalog except topUnit, catalogStyle and
        // catalogCode, which keep their stored values. The path code, not the body's, selects the
        // row. Spring's BeanUtils also copies null values, so properties left out of the body are
        // set to null.
        BeanUtils.copyProperties(dataCatalog, dbDataCatalog, new String[]{"topUnit", "catalogStyle","catalogCode"});
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Set after the copy so a lastUpdator sent in the body is replaced by the session user.
        dbDataCatalog.setLastUpdator(currentUser.getUserCode());
        dictionaryManager.updateDataCatalog(dbDataCatalog);
    }

    /**
     * 删除字典类别
     *
     * @param catalogCode 字典目录code
     */
    @Operation(summary = "删除字典类别", description = "删除指定字典类别及其所有数据项，catalogStyle 为 S 或 F 的系统字典不允许删除")
    @DeleteMapping(value = "/{catalogCode}")
    @RecordOperationLog(content = "删除字典类别：{catalogCode}", module = "dictionary", method = "delete",
        topUnit = "topUnit")
    @WrapUpResponseBody
    public void deleteCatalog(@Parameter(description = "数据字典的类别代码", required = true)
                                  @PathVariable String catalogCode, HttpServletRequest request) {
        DataCatalog dbDataCatalog = dictionaryManager.getDataCatalog(catalogCode);
        // Missing catalogs fail with 604 before any rights check.
        if(dbDataCatalog==null){
            throw new ObjectException(604,
                getI18nMessage("error.604.object_not_found", request, "DataCatalog", catalogCode));
        }
        // Rights are checked against the stored catalog's tenant. The caller must be a resource
        // admin of that tenant.
        SecurityMetadata.assertResourceAdmin(dbDataCatalog.getTopUnit(),
            SessionDataUtils.assertGetSessionUserCode(request));
        // Catalogs with catalogStyle "F" are refused with 403 even for resource admins.
        if("F".equals(dbDataCatalog.getCatalogStyle())){
            throw new ObjectException(403,
                getI18nMessage("error.403.permission_denied", request));
        }
        // Reached only after the catalog exists, the caller passed the admin check and the style
        // is not "F".
        dictionaryManager.deleteDataDictionary(catalogCode);
    }


    /**
     * 获取字典的详细信息
     *
     * @param catalogCode 字典目录代码
     * @param request     用户信息
     * @return 字典详情
     */
    @Operation(summary = "获取字典的详细信息", description = "根据字典类别代码获取字典的详细信息")
    @RequestMapping(value = "/details/{catalogCode}", method = RequestMethod.GET)
    @WrapUpResponseBody
    public List<DataDictionary> getDataDictionaryDetail(@Parameter(description = "数据字典的类别代码", required = true)
                                                        @PathVariable String catalogCode, HttpServletRequest request) {
        DataCatalog catalog = dictionaryManager.getDataCatalog(catalogCode);
        // An unknown code yields null rather than an error.
        if (catalog == null) {
            return null;
        }
        // Catalogs owned by "system" are readable without a tenant check. Any other catalog
        // requires the session user to belong to its tenant.
        if (!Strings.CS.equals(catalog.getTopUnit(), "system")) {
            UserInfo userInfo = SessionDataUtils.assertGetSessionUser(request);
            SecurityMetadata.assertTenantUser(catalog.getTopUnit(), userInfo.getUserCode());
        }

        Map<String, Object> searchColumn = collectRequestParameters(request);
        // catalogCode is put after the request parameters, so a catalogCode query parameter cannot
        // widen the lookup to another catalog.
        searchColumn.put("catalogCode", catalogCode);
        List<DataDictionary> dictionaries = dictionaryManager.listDataDictionaries(searchColumn);
        // 树形字典按 dataCode / parentCode 的父子关系排序
        if ("T".equals(catalog.getCatalogType())) {
            // The predicate is true when left is the parent of right. For example, an entry with
            // dataCode "01" and one with parentCode "01".
            CollectionsOpt.sortAsTree(dictionaries,
                (left, right) -> Strings.CS.equals(left.getDataCode(), right.getParentCode()));
        }
        return dictionaries;
    }

    /**
     * 导入excel到数据明细
     *
     * @param catalogCode 字典目录代码
     * @param topUnit     租户ID
     * @param request     请求体
     * @param response    响应体
     * @return 字典目录
     * @throws Exception 读取或导入失败
     */
    @Operation(summary = "导入excel到数据字典明细")
    @RequestMapping(value = "/fromExcel/{catalogCode}", method = RequestMethod.POST)
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
    public DataCatalog importDataFromExcel(@PathVariable String catalogCode, String topUnit,
                                           HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        try {
            List<Map<String, Object>> excelList;
            // Try-with-resources closes the uploaded stream as soon as the sheet has been read.
            // Only the right-hand value of the returned pair is used.
            try (InputStream fileInfo = UploadDownloadUtils.fetchInputStreamFromRequest(request)
                .getRight()) {
                // Reads sheet index 0 only, giving one map per row.
                excelList = ExcelImportUtil.loadMapFromExcelSheet(fileInfo,
                    0);
            }
            List<DataDictionary> dictionaries = new ArrayList<>();
            @SuppressWarnings("unchecked")
            JavaBeanMetaData javaBeanMetaData =
                JavaBeanMetaData.createBeanMetaDataFromType(DataDictionary.class);
            for (Map<String, Object> map : excelList) {
                DataDictionary dataDictionary = (DataDictionary) javaBeanMetaData.createBeanObjectFromMap(map);
                // Whatever the sheet holds for these fields is overwritten. Each row is bound to
                // the path's catalog, style "U", status "T" and the current time.
                dataDictionary.setCatalogCode(catalogCode);
                dataDictionary.setDataStyle("U");
                dataDictionary.setDataStatus("T");
                dataDictionary.setLastUpdateTime(DatetimeOpt.currentUtilDate());
                dictionaries.add(dataDictionary);
            }
            DataCatalog dataCatalog = dictionaryManager.getDataCatalog(catalogCode);
            // The tenant check comes after parsing. An unknown catalog or a tenant mismatch
            // returns null, and the parsed rows are not saved.
            if (dataCatalog == null || !Strings.CS.equals(dataCatalog.getTopUnit(), topUnit)) {
                return null;
            }
            // The whole parsed list is handed over in one call together with the stored catalog.
            dictionaryManager.updateDataDictionaryPiece(dataCatalog, dictionaries);
            return dataCatalog;
        } catch (ObjectException | IllegalAccessException | InstantiationException e) {
            JsonResultUtils.writeMessageJson(e.getMessage(), response);
        }
        return null;
    }

    /**
     * 下载字典明细excel文件。
     */
    @Operation(summary = "导出数据字典明细", description = "导出数据字典明细")
    @Parameter(name = "catalogCode" ,description = "字典代码")
    @GetMapping("/toExcel/{catalogCode}")
    @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
    public void exportDictionary(@PathVariable String catalogCode, String topUnit, HttpServletRequest request,
                                 HttpServletResponse response) throws IOException {
        DataCatalog dataCatalog = dictionaryManager.getDataCatalog(catalogCode);
        // Unknown codes and catalogs of another tenant get the same 403.
        if (dataCatalog == null || !Strings.CS.equals(dataCatalog.getTopUnit(), topUnit)) {
            throw new ObjectException(403,
                getI18nMessage("error.403.permission_denied", request));
        } else {
            // A fresh filter map holds only the catalog code, so request parameters do not narrow
            // the export, unlike the details endpoint.
            Map<String, Object> searchColumn = new HashMap<>();
            searchColumn.put("catalogCode", catalogCode);
            List<DataDictionary> data =
                dictionaryManager.listDataDictionaries(searchColumn);
            // Workbook columns are derived from the DataDictionary class.
            InputStream inputStream = ExcelExportUtil.generateExcelStream(data, DataDictionary.class) ;
            // The download name is the catalog code followed by a fixed suffix and the .xlsx
            // extension.
            UploadDownloadUtils.downloadFile(inputStream,
                catalogCode + "数据字典明细.xlsx", request, response);
        }
    }

}
