/*
 * Reads and writes application records in F_APPLICATION_INFO through the framework's generic DAO,
 * and adds raw SQL counts against this table and related ones. Listing and counting use inherited
 * property or filter queries. Existence checks, statistics and the requirement text use scalar SQL
 * queries bound by application id. Updating the requirement writes only the named properties, so
 * callers must fill the audit fields on the object first.
 */
package net.evnerix.platform.application.dao;

import com.alibaba.fastjson2.JSONArray;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("applicationInfoDao")
public class ApplicationInfoDao extends BaseDaoImpl<ApplicationInfo, String> {

    /**
     * Pairs each listed property with the LIKE operator for the inherited filter-based queries; a
     * property missing from this map gets no entry here.
     */
    @Override
    public Map<String, String> getFilterField() {
        Map<String, String> filterField = new HashMap<>();
        filterField.put("applicationId", "LIKE");
        filterField.put("appName", "LIKE");
        filterField.put("appType", "LIKE");
        filterField.put("topUnit", "LIKE");
        filterField.put("hasInterface", "LIKE");
        filterField.put("interfaceUrl", "LIKE");
        filterField.put("created", "LIKE");
        filterField.put("lastUpdateTime", "LIKE");
        filterField.put("createTime", "LIKE");
        return filterField;
    }

    @Transactional
    public List<ApplicationInfo> listApplicationInfoByUnit(String topUnit){
        // Only rows whose IS_DELETE is 'F' come back, and the unit is bound as the single
        // parameter.
        return super.listObjectsByFilter(" where IS_DELETE = 'F' AND TOP_UNIT = ?",
            new Object[]{ topUnit } );
    }

    @Transactional
    public boolean isExistApplication(String appId) {
        // Counts every row with the id and has no IS_DELETE condition, so a row marked deleted
        // still makes this return true.
        String sql = "select count(*) as appSum from F_APPLICATION_INFO where APPLICATION_ID = ?";
        Object object = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{appId});
        // A count that cannot be read as a number falls back to 0, which gives false.
        Integer appSum = NumberBaseOpt.castObjectToInteger(object, 0);
        return appSum > 0;
    }

    public int countApplicationByTopUnit(String topUnit){
        // A blank or null unit returns 0 without running any query.
        if(StringUtils.isBlank(topUnit))
            return 0;
        Map<String, Object> properties = CollectionsOpt.createHashMap("topUnit", topUnit);
        return this.countObjectByProperties(properties);
    }

    /**
     * Runs four separate count queries for the same id, one per related table, and each count
     * falls back to 0 when it cannot be read as a number.
     */
    public Map<String, Object> statApplicationInfo(String applicationId) {
        Map<String, Object> map = new HashMap<>(8);
        String sql = "select count(*) as dataSum from F_OPT_API_INFO where APPLICATION_ID = ?";
        Object object = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{applicationId});
        int apiCount = NumberBaseOpt.castObjectToInteger(object, 0);

        sql = "select count(*) as dataSum from f_page_define where APPLICATION_ID = ?" ;
        object = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{applicationId});
        int pageCount = NumberBaseOpt.castObjectToInteger(object, 0);

        // Counts distinct flow codes rather than rows, so three f_flow_define rows that share two
        // codes give 2.
        sql = "select count(distinct flow_code) as dataSum from f_flow_define where APPLICATION_ID = ?";
        object = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{applicationId});
        int flowCount = NumberBaseOpt.castObjectToInteger(object, 0);

        sql = "select count(*) as dataSum from F_MODULE_INFO where APPLICATION_ID = ?";
        object = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{applicationId});
        int moduleCount = NumberBaseOpt.castObjectToInteger(object, 0);

        map.put("apiCount", apiCount);
        map.put("pageCount", pageCount);
        map.put("flowCount", flowCount);
        map.put("moduleCount", moduleCount);
        return map;
    }

    public JSONArray listApplications(Map<String, Object> filterMap, PageDesc pageDesc) {
        return listObjectsByPropertiesAsJson(filterMap, pageDesc);
    }

    public String getApplicationRequirementDesc(String applicationId) {
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select REQUIREMENT_DESC from F_APPLICATION_INFO where APPLICATION_ID = ?", new Object[]{applicationId}));
    }

    public void updateApplicationRequirementDesc(ApplicationInfo applicationInfo) {
        // Only these three columns are written, so set lastUpdator and lastUpdateTime on the
        // object before calling, because whatever it holds is stored.
        updateObject(new String[]{"requirementDesc", "lastUpdator", "lastUpdateTime"}, applicationInfo);
    }
}
