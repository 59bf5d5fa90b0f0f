/*
 * Service layer for data catalogs and their dictionary entries, with each public method running in
 * a Spring transaction. Catalog rows go through DataCatalogDao and entries through
 * DataDictionaryDao. Every write that touches entries stamps them with the catalog code and one
 * shared timestamp, then hands the whole list to mergeDictionaries. It then evicts the catalog's
 * "DataDictionary" entry from CodeRepositoryCache, so the cached copy for that code is dropped.
 */
package net.evnerix.platform.resource.service.impl;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.resource.dao.DataCatalogDao;
import net.evnerix.platform.resource.dao.DataDictionaryDao;
import net.evnerix.platform.resource.po.DataCatalog;
import net.evnerix.platform.resource.po.DataDictionary;
import net.evnerix.platform.resource.service.DictionaryManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DictionaryManagerImpl implements DictionaryManager {
    @Autowired
    private DataCatalogDao dataCatalogDao;

    @Autowired
    private DataDictionaryDao dataDictionaryDao;

    @Override
    public List<DataCatalog> listDataCatalogs(Map<String, Object> searchColumn, PageDesc pageDesc) {
        return dataCatalogDao.listObjectsByProperties(searchColumn,pageDesc);
    }

    @Override
    public DataCatalog getCatalogIncludeDataPiece(String catalogCode) {
        DataCatalog dataCatalog =  dataCatalogDao.getObjectById(catalogCode);
        // Fills in the catalog's referenced objects on the same instance before it is returned.
        dataCatalogDao.fetchObjectReferences(dataCatalog);
        return dataCatalog;
    }

    @Override
    public DataCatalog getDataCatalog(String catalogCode) {
        return dataCatalogDao.getObjectById(catalogCode);
    }

    @Override
    public void saveNewDataCatalog(DataCatalog dataCatalog) {
        // The duplicate check runs only when a code is supplied, so a blank code goes straight to
        // saving; an existing code fails with error 611 before anything is written.
        if(StringUtils.isNotBlank(dataCatalog.getCatalogCode())
            && dataCatalogDao.checkObjectExistsById(dataCatalog.getCatalogCode())>0){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.dictionary_catalog_code_exists"));
        }

        // One timestamp serves as the catalog's create and update time and as every entry's update
        // time, so all rows of this save carry the same value.
        Date today = com.centit.support.algorithm.DatetimeOpt.currentUtilDate();
        dataCatalog.setCreateTime(today);
        dataCatalog.setLastUpdateTime(today);
        dataCatalogDao.saveNewObject(dataCatalog);

        if(dataCatalog.getDataDictionaries() != null){
            for(DataDictionary dp : dataCatalog.getDataDictionaries()){
                // Each entry is stamped with the parent's code, overwriting whatever code it
                // carried.
                dp.setCatalogCode(dataCatalog.getCatalogCode());
                dp.setLastUpdateTime(today);
            }
            dataDictionaryDao.mergeDictionaries(dataCatalog.getCatalogCode(), dataCatalog.getDataDictionaries());

            // Eviction happens only inside this branch, so a catalog saved without an entry list
            // leaves the cache untouched.
            CodeRepositoryCache.evictCache("DataDictionary", dataCatalog.getCatalogCode());
        }

    }

    @Override
    public void updateDataCatalog(DataCatalog dataCatalog) {
        Date today = com.centit.support.algorithm.DatetimeOpt.currentUtilDate();
        dataCatalog.setLastUpdateTime(today);
        // The full catalog is written here, unlike updateDataDictionaryPiece, which writes only
        // two columns.
        dataCatalogDao.updateObject(dataCatalog);
        if(dataCatalog.getDataDictionaries() != null){

            for(DataDictionary dp : dataCatalog.getDataDictionaries()){
                dp.setCatalogCode(dataCatalog.getCatalogCode());
                dp.setLastUpdateTime(today);
            }

            dataDictionaryDao.mergeDictionaries(dataCatalog.getCatalogCode(), dataCatalog.getDataDictionaries());
        }
        // Unlike saveNewDataCatalog, the cache is evicted even when no entry list was given,
        // because the catalog row itself changed.
        CodeRepositoryCache.evictCache("DataDictionary", dataCatalog.getCatalogCode());
    }

    @Override
    public void updateDataDictionaryPiece(DataCatalog dataCatalog, List<DataDictionary> newDictionaries){
        dataCatalog.setLastUpdateTime(com.centit.support.algorithm.DatetimeOpt.currentUtilDate());//更新 DataCatalog 修改时间
        // Only lastUpdator and lastUpdateTime are written, so lastUpdator must already be set by
        // the caller, and other catalog fields in the object are not persisted.
        dataCatalogDao.updateObject(new String[]{"lastUpdator","lastUpdateTime"}, dataCatalog);

        if(newDictionaries != null ){
            Date today = com.centit.support.algorithm.DatetimeOpt.currentUtilDate();
            for(DataDictionary dp : newDictionaries){
                dp.setCatalogCode(dataCatalog.getCatalogCode());
                dp.setLastUpdateTime(today);
            }
        }
        // This call sits outside the null check, so a null list is passed to mergeDictionaries as
        // is. The entries' timestamp is read separately from the catalog's, so the two can differ
        // slightly.
        dataDictionaryDao.mergeDictionaries(dataCatalog.getCatalogCode(), newDictionaries);
        CodeRepositoryCache.evictCache("DataDictionary", dataCatalog.getCatalogCode());
    }

    @Override
    public List<DataDictionary> listDataDictionaries(Map<String,Object> searchColumn) {
        return dataDictionaryDao.listObjectsByProperties(searchColumn);
    }

    @Override
    public void deleteDataDictionary(String catalogCode) {
        // The catalog must exist; a missing code fails with error 604 and nothing is changed.
        DataCatalog dataCatalog = dataCatalogDao.getObjectById(catalogCode);
        if(dataCatalog == null){
            throw new ObjectException(604, I18nSupport.getMessage("error.604.object_not_found"));
        }
        // Entries for this code are merged with a null list before the catalog row is deleted, and
        // the cache is evicted last.
        dataDictionaryDao.mergeDictionaries(catalogCode, null);
        dataCatalogDao.deleteCatalog(catalogCode);
        CodeRepositoryCache.evictCache("DataDictionary", catalogCode);
    }

    @Override
    public List<DataCatalog> appendRelativeAppInfo(List<DataCatalog> listObjects) {
        // Returns the same list instance with no change.
        return listObjects;
    }
}
