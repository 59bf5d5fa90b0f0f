/*
 * Declares operations on data catalogs and the dictionary entries they hold. Callers can list
 * catalogs with paging, read a catalog alone or with its entries, create and update catalogs, and
 * replace a catalog's entries in one batch. Entries can also be listed by filter or deleted one at
 * a time.
 */
package net.evnerix.platform.resource.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.DataCatalog;
import net.evnerix.platform.resource.po.DataDictionary;

public interface DictionaryManager {

    List<DataCatalog> listDataCatalogs(Map<String, Object> params, PageDesc pageDesc);

    /**
     * 获取数据目录记录和数据
     *
     * @param catalogId 数据目录ID
     * @return 目录相关的记录
     */
    DataCatalog getCatalogIncludeDataPiece(String catalogId);

    DataCatalog getDataCatalog(String catalogId);

    void saveNewDataCatalog(DataCatalog dataCatalog);

    /**
     * 批量更新数据目录的数据记录
     *
     * @param dataCatalog 目录信息
     * @param newPieces   当前目录的数据记录
     */
    void updateDataDictionaryPiece(DataCatalog dataCatalog, List<DataDictionary> newPieces);

    void updateDataCatalog(DataCatalog dataCatalog);

    List<DataDictionary> listDataDictionaries(Map<String, Object> filter);

    /**
     * Takes a list of catalogs and returns a list of catalogs, adding related application
     * information to them.
     */
    List<DataCatalog> appendRelativeAppInfo(List<DataCatalog> dbInsts);

    /**
     * 删除目录数据记录
     *
     * @param dictId 记录ID
     */
    void deleteDataDictionary(String dictId);
}
