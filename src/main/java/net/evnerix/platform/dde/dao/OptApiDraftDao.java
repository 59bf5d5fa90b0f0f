/*
 * Reads and updates API draft rows in F_OPT_API_DRAFT, and getApiIdByUrl also falls back to the
 * published F_OPT_API_INFO table. Lookups return a single id through scalar queries, or entity
 * lists filtered by application or module with soft-deleted rows left out. Deletion only sets
 * IS_DELETED, so rows stay and can be recovered. SOURCE_ID is filled with a row's own id by
 * updateSourceId, and findSimilarApi matches by SOURCE_ID first and by name only among rows where
 * it is still null.
 */
package net.evnerix.platform.dde.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.orm.JpaMetadata;

import java.util.List;

import net.evnerix.platform.dde.po.OptApiDraft;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Repository;

@Repository
public class OptApiDraftDao extends BaseDaoImpl<OptApiDraft, String> {

    /**
     * Resolves a route to an API id, trying the draft table first and the published F_OPT_API_INFO
     * only when the draft lookup gives a blank or missing id, so a route present in both resolves
     * to the draft's id.
     */
    public String getApiIdByUrl(String appId, String taskType, String routeUrl){
        String packetId = StringBaseOpt.castObjectToString(
                DatabaseOptUtils.getScalarObjectQuery(this,
                    "select a.OPT_API_ID from F_OPT_API_DRAFT a " +
                        " where a.APPLICATION_ID = ? and a.task_type = ? and a.route_url = ?",
                    new Object[]{appId, taskType, routeUrl}));
        // StringUtils.isNotBlank counts null, empty and whitespace-only ids alike as a miss, and
        // any of them leads to the published-table query.
        if(StringUtils.isNotBlank(packetId)){
            return packetId;
        }
        return StringBaseOpt.castObjectToString(
            DatabaseOptUtils.getScalarObjectQuery(this,
                "select a.OPT_API_ID from F_OPT_API_INFO a " +
                    "  where a.APPLICATION_ID = ? and a.task_type = ? and a.route_url = ?",
                new Object[]{appId, taskType, routeUrl}));
    }

    /**
     * The select is built from the JPA table mapping of OptApiDraft plus this where clause, and
     * only the SQL text on the left of the pair is passed to listObjectsBySql; rows with
     * IS_DELETED = 'T' are excluded.
     */
    public List<OptApiDraft> listApiWithDefByApplicationId(String applicationId) {
        Pair<String, TableField[]> querySql = GeneralJsonObjectDao.buildSelectSqlWithFields(
            JpaMetadata.fetchTableMapInfo(OptApiDraft.class),
            null, false,
            "APPLICATION_ID = ? and is_deleted = 'F' ",
            false, null);
        return listObjectsBySql(querySql.getLeft(), new Object[]{applicationId});
    }

    public List<OptApiDraft> listApiWithDefByModuleId(String moduleId) {
        Pair<String, TableField[]> querySql = GeneralJsonObjectDao.buildSelectSqlWithFields(
            JpaMetadata.fetchTableMapInfo(OptApiDraft.class),
            null, false,
            "MODULE_ID = ? and is_deleted = 'F' ",
            false, null);
        return listObjectsBySql(querySql.getLeft(), new Object[]{moduleId});
    }

    public List<OptApiDraft> listApisByModuleId(String moduleId) {
        return this.listObjectsByProperties(CollectionsOpt.createHashMap(
            "moduleId", moduleId,
            "deleted", false
        ));
    }

    /**
     * Gives each draft of the application that lacks a SOURCE_ID its own OPT_API_ID; rows that
     * already carry one keep it, so a second call changes nothing further.
     */
    public void updateSourceId(String applicationId) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_DRAFT set SOURCE_ID = OPT_API_ID" +
                " where APPLICATION_ID = ? and SOURCE_ID is null",
            new Object[]{applicationId});
    }

    public void updateSourceIdByModule(String moduleId) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_DRAFT set SOURCE_ID = OPT_API_ID" +
                " where MODULE_ID = ? and SOURCE_ID is null",
            new Object[]{moduleId});
    }

    /**
     * The first query takes a draft of the application whose SOURCE_ID equals sourceId; only when
     * that yields no non-blank id does the second look in the given module for a draft with no
     * SOURCE_ID and the same OPT_NAME, so rows stamped by updateSourceId are never matched by
     * name.
     */
    public String findSimilarApi(String applicationId , String moduleId,
                                 String sourceId, String optName) {
        String apiId = StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
                "select OPT_API_ID from F_OPT_API_DRAFT where APPLICATION_ID = ? and SOURCE_ID = ?",
                new Object[]{applicationId, sourceId}));
        if(StringUtils.isNotBlank(apiId)){
            return apiId;
        }
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
                "select OPT_API_ID from F_OPT_API_DRAFT where APPLICATION_ID = ? " +
                    " and  MODULE_ID = ? and SOURCE_ID is null and OPT_NAME = ?",
                new Object[]{applicationId, moduleId, optName}));
    }

    public String findApplicationId(String optApiId) {
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select APPLICATION_ID from F_OPT_API_DRAFT where OPT_API_ID = ?",
            new Object[]{optApiId}));
    }

    /**
     * Only IS_DELETED flips to 'T', so the filtered list queries skip the row while its data
     * stays; publish_time is reset to the current time here and in recoverFromRecycleBin.
     */
    public void moveToRecycleBin(String optApiId) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_DRAFT set IS_DELETED = 'T', publish_time = ? " +
                " where OPT_API_ID = ?",
            new Object[]{DatetimeOpt.currentUtilDate(), optApiId});
    }

    public void recoverFromRecycleBin(String optApiId) {
        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_DRAFT set IS_DELETED = 'F', publish_time = ? " +
                " where OPT_API_ID = ?",
            new Object[]{DatetimeOpt.currentUtilDate(), optApiId});
    }

    /**
     * The sent keys of EXT_PROPS ("params" among them) are replaced, so other keys already stored there survive,
     * while fake_data is overwritten as a whole.
     */
    public void updateApiDocument(String optApiId, JSONObject requestParams, String fakeData) {
        // EXT_PROPS is read first because the update below rewrites the whole column; a missing
        // row or null column leaves extProps null, and parseObject then gives null, which is
        // replaced with an empty object.
        String extProps = StringBaseOpt.objectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select EXT_PROPS from F_OPT_API_DRAFT where OPT_API_ID = ?",
            new Object[]{optApiId}));
        JSONObject extPropsObj = JSONObject.parseObject(extProps);
        if(extPropsObj == null){
            extPropsObj = new JSONObject();
        }
        // The sent extension properties (params and the other documentation keys) replace the stored ones of the same name.
        if (requestParams != null) {
            // Example: stored {"params":[],"remark":"r"} merged with {"params":[{"name":"id"}]}
            // gives {"params":[{"name":"id"}],"remark":"r"}; a null requestParams keeps the stored
            // object, but fake_data is written regardless.
            extPropsObj.putAll(requestParams);
        }

        DatabaseOptUtils.doExecuteSql(this,
            "update F_OPT_API_DRAFT set EXT_PROPS = ?, fake_data = ?" +
                " where OPT_API_ID = ?",
            new Object[]{extPropsObj.toJSONString(), fakeData, optApiId});
    }
}
