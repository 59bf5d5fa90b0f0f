/*
 * Data access for data services in f_data_service, keyed by service id. It offers list filters, a
 * paged search by name or URL, a count per tenant and a lookup of the applications that link to a
 * service.
 */
package net.evnerix.platform.resource.dao;

import com.alibaba.fastjson2.JSONArray;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.database.utils.QueryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.DataService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository("dataServiceDao")
public class DataServiceDao extends BaseDaoImpl<DataService, String> {
    /**
     * databaseName, databaseUrl and dataDesc are matched with LIKE. applicationId selects services
     * linked to that application with no resource type check, and serviceIds limits the result to
     * a given list of ids.
     */
    @Override
    public Map<String, String> getFilterField() {
        Map<String, String> filterField = new HashMap<>();
        filterField.put("databaseName", "LIKE");
        filterField.put("applicationId", "service_id in (select resource_id from f_application_resources where application_id=:applicationId)");
        filterField.put("databaseUrl", "LIKE");
        filterField.put("dataDesc", "LIKE");
        filterField.put("serviceIds", "service_id in (:serviceIds)");
        return filterField;
    }

    public List<DataService> listServicesByAppId(String applicationId) {
        return listObjectsByProperties(CollectionsOpt.createHashMap("applicationId", applicationId));
    }

    public DataService getDataServiceById(String resourceId) {
        return getObjectById(resourceId);
    }

    /**
     * A blank name returns every service, paged by pageDesc. Otherwise the one match pattern is
     * bound twice, so a row is kept when either resource_name or resource_url matches.
     */
    public JSONArray queryServicesAsJson(String databaseName, PageDesc pageDesc) {
        if(StringUtils.isBlank(databaseName))
            return super.listObjectsByPropertiesAsJson(new HashMap<>(1), pageDesc);
        String matchStr = QueryUtils.getMatchString(databaseName);
        return super.listObjectsByFilterAsJson("where resource_name like ? or resource_url like ?",
            new Object[]{matchStr,matchStr}, pageDesc);
    }

    public int countServicesByUnit(String topUnit) {
        String sql =
            "  SELECT COUNT(1) COUNT FROM f_data_service WHERE TOP_UNIT = ?";
        // The count falls back to 0 when the query yields no number.
        return NumberBaseOpt.castObjectToInteger(
            DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{topUnit}),
            0);
    }

    /**
     * Lists the id and name of each application linked to the service through
     * f_application_resources; the join checks no resource type.
     */
    public JSONArray listRelativeAppInfo(String databaseId) {
        String sqlSen = "select a.APPLICATION_ID, a.APP_NAME from f_application_resources b join F_APPLICATION_INFO a on (b.application_id = a.application_id) where b.resource_id = ?";

        return DatabaseOptUtils.listObjectsBySqlAsJson(this,
            sqlSen,
            new Object[]  {databaseId});
    }

}
