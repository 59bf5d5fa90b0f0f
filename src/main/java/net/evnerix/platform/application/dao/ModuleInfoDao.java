/*
 * Manages module records in F_MODULE_INFO. General fields, requirement text and table design JSON
 * are each updated by their own method, which touches only its columns. updateSourceId fills any
 * null SOURCE_ID with the module's own id, and findSimilarModule matches by source id first and by
 * name second. The listing methods filter an application's modules by toolbar flag, by the user's
 * role grants on non-deleted APIs, or by parent ids.
 */
package net.evnerix.platform.application.dao;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.database.jsonmaptable.GeneralJsonObjectDao;
import com.centit.support.database.metadata.TableField;
import com.centit.support.database.orm.JpaMetadata;

import java.util.List;

import net.evnerix.platform.application.po.ModuleInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Repository;

@Repository("moduleInfoDao")
public class ModuleInfoDao extends BaseDaoImpl<ModuleInfo, String> {

    public ModuleInfo getModuleById(String moduleId) {
        return super.getObjectById(moduleId);
    }

    public void saveModuleInfo(ModuleInfo moduleInfo) {
        super.saveNewObject(moduleInfo);
    }

    public void updateModuleInfo(ModuleInfo moduleInfo) {
        // Writes only these fields; requirementDesc and tableDesignJson keep their stored values
        // and change only through their own update methods.
        super.updateObject(new String[]{
            "preModuleId","moduleName","moduleType", "pageCode", "isInToolbar","orderInd",
                "iconUri", "lastUpdator","lastUpdateTime"},moduleInfo);
    }

    public void updateModuleRequirementDesc(ModuleInfo moduleInfo) {
        super.updateObject(new String[]{"requirementDesc", "lastUpdator","lastUpdateTime"},moduleInfo);
    }

    public void updateModuleTableDesignJson(ModuleInfo moduleInfo) {
        super.updateObject(new String[]{"tableDesignJson", "lastUpdator","lastUpdateTime"},moduleInfo);
    }

    public void deleteModule(String moduleId) {
        super.deleteObjectById(moduleId);
    }

    public String getModuleRequirementDesc(String moduleId) {
        String sql = "select REQUIREMENT_DESC from F_MODULE_INFO where MODULE_ID = ?";
        Object resObject = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{moduleId});
        return StringBaseOpt.castObjectToString(resObject);
    }

    public JSONObject getModuleTableDesignJson(String moduleId) {
        String sql = "select TABLE_DESIGN_JSON from F_MODULE_INFO where MODULE_ID = ?";
        Object resObject = DatabaseOptUtils.getScalarObjectQuery(this, sql, new Object[]{moduleId});
        String jsonStr = StringBaseOpt.castObjectToString(resObject);
        // A missing row or a blank column gives null rather than an empty object; non-blank text
        // is parsed as a JSON object.
        if (StringUtils.isBlank(jsonStr)) {
            return null;
        } else {
            return JSON.parseObject(jsonStr);
        }
    }

    public ModuleInfo getCommonModule(String applicationId) {
        // The common module is the application's module with moduleType "C".
        return super.getObjectByProperties(CollectionsOpt.createHashMap("applicationId",
            applicationId, "moduleType", "C"
        ));
    }

    public void updateSourceId(String applicationId) {
        // Afterwards every module of the application has a SOURCE_ID, with its own MODULE_ID as
        // the fallback; rows that already had one are unchanged.
        DatabaseOptUtils.doExecuteSql(this,
            "update F_MODULE_INFO set SOURCE_ID = MODULE_ID where APPLICATION_ID = ? and SOURCE_ID is null",
            new Object[]{applicationId});
    }

    public String findSimilarModule(String applicationId, String sourceId, String moduleName) {
        String moduleId  = StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select MODULE_ID from F_MODULE_INFO where APPLICATION_ID = ? and SOURCE_ID = ?",
            new Object[]{applicationId, sourceId}));
        // Only when no module carries the source id does it fall back to a same-named module whose
        // SOURCE_ID is still null. For example, sourceId "S1" with no match returns a module named
        // "Orders" that has no source id.
        if(StringUtils.isNotBlank(moduleId))
            return moduleId;
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select MODULE_ID from F_MODULE_INFO where APPLICATION_ID = ? and SOURCE_ID is null and MODULE_NAME = ?",
            new Object[]{applicationId, moduleName}));
    }

    public String findApplicationId(String moduleId){
        return StringBaseOpt.castObjectToString(DatabaseOptUtils.getScalarObjectQuery(this,
            "select APPLICATION_ID from F_MODULE_INFO where MODULE_ID = ?",
            new Object[]{moduleId}));
    }

    /**
     * onlyInToolbar keeps the modules shown in the toolbar (isInToolbar "T").
     */
    public List<ModuleInfo> listModulesByApp(String applicationId, boolean onlyInToolbar){
        List<ModuleInfo> modules =  listObjectsByProperties(
            CollectionsOpt.createHashMap("applicationId", applicationId, "isInToolbar", onlyInToolbar ? "T" : null));
        // Reorders the list in place into tree order, linking each module's preModuleId to its
        // parent's moduleId.
        CollectionsOpt.sortAsTree(modules,
            CollectionsOpt.mapParentAndChild(ModuleInfo::getModuleId, ModuleInfo::getPreModuleId));
        return modules;
    }

    /**
     * 用户有权操作的模块：模块中有已发布的接口授权给了用户的角色
     */
    public List<ModuleInfo> listUserOptModules(String applicationId, String userCode){
        // applicationId is bound twice, once for the outer module table and once for the inner API
        // table, so the array must follow the placeholder order. A module qualifies when any
        // non-deleted API in it is granted to any role the user holds.
        return listObjectsByFilter("APPLICATION_ID = ? and MODULE_ID in (select api.MODULE_ID from F_OPT_API_INFO api" +
                " join F_ROLE_POWER rp on rp.OPT_API_ID = api.OPT_API_ID" +
                " join F_USER_ROLE ur on ur.ROLE_CODE = rp.ROLE_CODE" +
                " where api.APPLICATION_ID = ? and api.IS_DELETED = 'F' and ur.USER_CODE = ?)",
            new Object[]{applicationId, applicationId, userCode});
    }

    public List<ModuleInfo> listModulesWithDesignByApp(String applicationId){
        // Builds the select from ModuleInfo's mapped table metadata with APPLICATION_ID = ? as its
        // filter; only the SQL text of the returned pair is used, and applicationId fills its
        // single placeholder.
        Pair<String, TableField[]> querySql = GeneralJsonObjectDao.buildSelectSqlWithFields(JpaMetadata.fetchTableMapInfo(ModuleInfo.class),
            null, false, "APPLICATION_ID = ? ", false, null);
        return listObjectsBySql(querySql.getLeft(), new Object[]{applicationId});
    }

    /**
     * The direct children of the given modules.
     */
    public List<ModuleInfo> listSubModulesByParentIds(List<String> parentIds, boolean onlyInToolbar) {
        // Returns modules whose preModuleId is any of parentIds, ordered by orderInd and not
        // sorted into a tree.
        return listObjectsByProperties(CollectionsOpt.createHashMap("preModuleId_in", parentIds,
            "isInToolbar", onlyInToolbar ? "T" : null, "ORDER_BY", "orderInd"));
    }
}
