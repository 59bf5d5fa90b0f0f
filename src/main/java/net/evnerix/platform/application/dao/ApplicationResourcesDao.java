/*
 * Links applications to resources in f_application_resources, keyed by the pair of application id
 * and resource id. Inserting first checks whether the pair already exists with a count query. A
 * reverse lookup lists which applications use a given resource.
 */
package net.evnerix.platform.application.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.List;

import net.evnerix.platform.application.po.ApplicationResources;

import org.springframework.stereotype.Repository;

@Repository("applicationResourcesDao")
public class ApplicationResourcesDao extends BaseDaoImpl<ApplicationResources, JSONObject> {
    public boolean isResourceExist(String appId, String resourceId) {
        // Both ids must match for a row to count, and a result that cannot be read as a number
        // falls back to 0.
        String sql = "select count(*) as resourceSum from f_application_resources  where APPLICATION_ID = ? and  resource_id = ?";
        Object object = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{appId, resourceId});
        Integer resourceSum = NumberBaseOpt.castObjectToInteger(object, 0);
        return resourceSum > 0;
    }

    public void mergeApplicationResource(ApplicationResources ar) {
        // existing resources are left unchanged
        if(!isResourceExist(ar.getApplicationId(),ar.getResourceId())) {
            saveNewObject(ar);
        }
    }

    public List<String> listResourceApps(String resourceId) {
        String sql = "select APPLICATION_ID from f_application_resources  where resource_id = ?";
        List<Object[]> list = DatabaseOptUtils.listObjectsBySql(this, sql, new Object[]{resourceId});
        // Takes the first column of each row as a string, giving one application id per linking
        // row.
        return CollectionsOpt.mapCollectionToList(list, obj -> StringBaseOpt.castObjectToString(obj[0]));
    }
}
