/*
 * Lists mobile APK records, either by application or by top unit and APK type. Each method builds
 * a property map for BaseDaoImpl's paged list queries; one returns entity objects and the other
 * returns JSON rows.
 */
package net.evnerix.platform.application.dao;

import com.alibaba.fastjson2.JSONArray;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.MobileApkInfo;

import org.springframework.stereotype.Repository;

@Repository
public class MobileApkInfoDao extends BaseDaoImpl<MobileApkInfo, String> {

    /**
     * Map.of throws NullPointerException on a null applicationId. Results are paged through
     * pageDesc.
     */
    public List<MobileApkInfo> listByApplicationId(String applicationId, PageDesc pageDesc){
        // Returns typed MobileApkInfo entities, unlike listMobileApkByTopUnit, which returns a
        // JSONArray.
        return listObjectsByProperties(Map.of("applicationId", applicationId), pageDesc);
    }

    /**
     * A blank apkType lists every type.
     */
    public JSONArray listMobileApkByTopUnit(String topUnit, String apkType, PageDesc pageDesc) {
        // topUnit and apkType go into one filter map, so a given apkType is matched together with
        // the top unit.
        return listObjectsByPropertiesAsJson(CollectionsOpt.createHashMap("topUnit", topUnit, "apkType", apkType), pageDesc);
    }
}
