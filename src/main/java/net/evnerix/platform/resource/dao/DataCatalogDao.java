/*
 * Data access for data catalogs in F_DATA_CATALOG, keyed by CATALOG_CODE. Catalogs are read by
 * tenant (topUnit), or by application through f_application_resources links of resource type '2'.
 * updateSourceId and findSimilarCatalog work as a pair. The first gives each linked catalog that
 * lacks a SOURCE_ID its own code as SOURCE_ID. The second then finds a catalog in a tenant by
 * SOURCE_ID first, and failing that by name among catalogs whose SOURCE_ID is still null.
 */
package net.evnerix.platform.resource.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.DataCatalog;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("dataCatalogDao")
public class DataCatalogDao extends BaseDaoImpl<DataCatalog, String> {

    /**
     * The applicationId key maps to a subquery, so the applicationId property passed by
     * listCatalogByApp is matched through f_application_resources rows of resource type '2', not
     * through a catalog column.
     */
    @Override
    public Map<String, String> getFilterField() {
        Map<String, String> filterField = new HashMap<>();
        filterField.put("applicationId", "CATALOG_CODE in (select resource_id from f_application_resources  where APPLICATION_ID = :applicationId and resource_type = '2')");
        return filterField;
    }

    public DataCatalog getCatalog(String catalogCode) {
        return super.getObjectById(catalogCode);
    }

    public void deleteCatalog(String catalogCode) {
        super.deleteObjectById(catalogCode);
    }

    public void updateCatalog(DataCatalog dataCatalog) {
        super.updateObject(dataCatalog);
    }

    public List<DataCatalog> listCatalogByTenant(String topUnit) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("topUnit", topUnit));
    }

    public List<DataCatalog> listCatalogByApp(String applicationId) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("applicationId", applicationId));
    }

    /**
     * Only rows whose SOURCE_ID is null are touched, so a repeat call changes nothing and a source
     * id already set is kept.
     */
    public void updateSourceId(String applicationId) {
        //将当前应用所有资源的源编码就是资源编码
        DatabaseOptUtils.doExecuteSql(this,
            "update F_DATA_CATALOG set SOURCE_ID = CATALOG_CODE where CATALOG_CODE in ( select ar.resource_id from f_application_resources ar where ar.APPLICATION_ID = ? and resource_type = '2') and SOURCE_ID is null", new Object[]{applicationId});
    }

    public String findSimilarCatalog(String topUnit, String sourceId, String catalogName){
        String catalogCode = StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this, "select CATALOG_CODE from F_DATA_CATALOG where TOP_UNIT = ? and SOURCE_ID = ?", new Object[]{topUnit, sourceId}));
        // A blank first result falls through to the name match, which skips any catalog that
        // already carries a SOURCE_ID.
        if (StringUtils.isNotBlank(catalogCode)) {
            return catalogCode;
        }

        return StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this, "select CATALOG_CODE from F_DATA_CATALOG where TOP_UNIT = ? and SOURCE_ID is null and CATALOG_NAME = ?", new Object[]{topUnit, catalogName})
        );
    }

    public String findTopUnit(String catalogCode){
        return StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this,
                "select TOP_UNIT from F_DATA_CATALOG where CATALOG_CODE = ?", new Object[]{catalogCode}
        ));
    }


}
