/*
 * Reads and updates published API rows in F_OPT_API_INFO: publish-time and name lookups, route
 * listings, entity lists by application or module, soft deletion, and the documentation kept in
 * EXT_PROPS and fake_data. Documentation writes go through updateApiDocument, which merges the
 * sent keys into the stored JSON. Reads go through getApiDocument, which returns only the params
 * entry and a fake_data parsed when it looks like JSON. Soft-deleted rows keep their data and are
 * filtered out by IS_DELETED only in the listApiWithDef queries and through the deleted property.
 */
package net.evnerix.platform.dde.dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.orm.JpaMetadata;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.po.OptApiInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Repository;

@Repository
public class OptApiInfoDao extends BaseDaoImpl<OptApiInfo, String> {

    /**
     * publish_time is also reset to the current time by moveToRecycleBin and
     * recoverFromRecycleBin, so after either call this returns the time of that change.
     */
    public Date getApiPublishTime(String optApiId){
        Object obj = DatabaseOptUtils.getScalarObjectQuery(this,
            "select a.publish_time from F_OPT_API_INFO a where a.OPT_API_ID = ? ",
            new Object[]{optApiId});
        return DatetimeOpt.castObjectToDate(obj);
    }

    public Map<String, String> mapOptApiName(List<String> apiIds) {
        // A null or empty id list returns at once, which also keeps an empty IN list out of the
        // SQL; ids with no matching row are simply absent from the map.
        if(apiIds == null || apiIds.isEmpty()){
            return Collections.emptyMap();
        }
        JSONArray jsonArray = DatabaseOptUtils.listObjectsByNamedSqlAsJson(this,
            "select a.OPT_API_ID, a.OPT_NAME from F_OPT_API_INFO a where a.OPT_API_ID in (:ids) ",
            CollectionsOpt.createHashMap("ids", apiIds));

        if(jsonArray == null){
            return Collections.emptyMap();
        }

        Map<String,String> map = new HashMap<>(jsonArray.size());
        for(Object obj : jsonArray){
            JSONObject jsonObject = (JSONObject)obj;
            // Each row is read as a JSON object under the keys optApiId and optName.
            map.put(jsonObject.getString("optApiId"), jsonObject.getString("optName"));
        }

        return map;
    }

    /**
     * Lists only rows with a route_url, each as a JSON object with id, route and task type; unlike
     * the listApiWithDef queries, soft-deleted rows are not filtered out.
     */
    public JSONArray listApiWithRoute(String applicationId) {
        return DatabaseOptUtils.listObjectsBySqlAsJson(this,
            "select a.OPT_API_ID, a.route_url, a.task_type from F_OPT_API_INFO a" +
            " where a.APPLICATION_ID = ? and a.route_url is not null",
            new Object[]{applicationId});
    }

    /**
     * 定时任务类（T）的已发布接口，不含回收站中的
     */
    public List<OptApiInfo> listTimerApis() {
        return listObjectsByProperties(CollectionsOpt.createHashMap("taskType", "T", "deleted", false));
    }

    /**
     * The select comes from OptApiInfo's JPA mapping plus this where clause; only the SQL text on
     * the left of the pair is used.
     */
    public List<OptApiInfo> listApiWithDefByApplicationId(String applicationId) {
        Pair<String, TableField[]> querySql = GeneralJsonObjectDao.buildSelectSqlWithFields(
            JpaMetadata.fetchTableMapInfo(OptApiInfo.class),
            null, false,
            "APPLICATION_ID = ? and is_deleted = 'F' ",
            false, null);
        return listObjectsBySql(querySql.getLeft(), new Object[]{applicationId});
    }

    public List<OptApiInfo> listApiWithDefByModuleId(String moduleId) {
        Pair<String, TableField[]> querySql = GeneralJsonObjectDao.buildSelectSqlWithFields(
            JpaMetadata.fetchTableMapInfo(OptApiInfo.class),
            null, false,
            "MODULE_ID = ? and is_deleted = 'F' ",
            false, null);
        return listObjectsBySql(querySql.getLeft(), new Object[]{moduleId});
    }

    /**
     * Fills a missing SOURCE_ID with the row's own OPT_API_ID for one application; existing values
     * are untouched, so repeated calls change nothing further.
     */
    public void updateSourceId(String applicationId) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_INFO set SOURCE_ID = OPT_API_ID" +
                " where APPLICATION_ID = ? and SOURCE_ID is null",
            new Object[]{applicationId});
    }

    public void updateSourceIdByModule(String moduleId) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_INFO set SOURCE_ID = OPT_API_ID" +
                " where MODULE_ID = ? and SOURCE_ID is null",
            new Object[]{moduleId});
    }

    public void moveToRecycleBin(String optApiId) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_INFO set IS_DELETED = 'T', publish_time = ? " +
                " where OPT_API_ID = ?",
            new Object[]{DatetimeOpt.currentUtilDate(), optApiId});
    }

    public void recoverFromRecycleBin(String optApiId) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_INFO set IS_DELETED = 'F', publish_time = ? " +
                " where OPT_API_ID = ?",
            new Object[]{DatetimeOpt.currentUtilDate(), optApiId});
    }

    /**
     * The sent keys of EXT_PROPS ("params" among them) are replaced; fake_data is overwritten as a whole.
     */
    public void updateApiDocument(String optApiId, JSONObject requestParams, String fakeData) {
        // The whole EXT_PROPS column is rewritten below, so the stored JSON is read and merged
        // first; a missing row or null column yields a fresh empty object.
        String extProps = StringBaseOpt.objectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select EXT_PROPS from F_OPT_API_INFO where OPT_API_ID = ?",
            new Object[]{optApiId}));
        JSONObject extPropsObj = JSONObject.parseObject(extProps);
        if(extPropsObj == null){
            extPropsObj = new JSONObject();
        }
        // The sent extension properties (params and the other documentation keys) replace the stored ones of the same name.
        if (requestParams != null) {
            extPropsObj.putAll(requestParams);
        }

        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_INFO set EXT_PROPS = ?, fake_data = ?" +
                " where OPT_API_ID = ?",
            new Object[]{extPropsObj.toJSONString(), fakeData, optApiId});
    }

    public JSONObject getApiDocument(String optApiId) {
        // The aliases extProps and fakeData are the keys read back from optInfo below; when no row
        // matches, optInfo is null and an empty object is returned.
        JSONObject optInfo = DatabaseOptUtils.getObjectBySqlAsJson(this,
            "select EXT_PROPS as extProps, fake_data as fakeData from F_OPT_API_INFO" +
                " where OPT_API_ID = ?",
            new Object[]{optApiId});
        JSONObject jsonObject = new JSONObject();
        if(optInfo != null) {
            String extProps = optInfo.getString("extProps");
            JSONObject extPropsObj = JSONObject.parseObject(extProps);
            if (extPropsObj != null) {
                // Only the params entry of EXT_PROPS is returned; other keys merged in by
                // updateApiDocument stay hidden, and a missing params key is stored as a null
                // value.
                jsonObject.put("params", extPropsObj.get("params"));
            }
            String fakeData = optInfo.getString("fakeData");
            // fake_data is parsed only when it starts with '{' or '['; for example "[1,2]" comes
            // back as a JSON array, while "ok" or " {" with a leading space stays a plain string.
            if (StringUtils.isNotBlank(fakeData)
                && (fakeData.startsWith("{") || fakeData.startsWith("["))) {
                jsonObject.put("fakeData", JSON.parse(fakeData));
            } else {
                jsonObject.put("fakeData", fakeData);
            }
        }
        return jsonObject;
    }
}
