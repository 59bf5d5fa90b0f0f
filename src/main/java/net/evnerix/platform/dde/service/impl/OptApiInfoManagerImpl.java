/*
 * Manages API drafts and their published copies. Drafts are created and edited in the draft table.
 * Publishing copies a draft into the published table and stamps both with the same publish time.
 * It then evicts the cache entry and rebuilds the application's route metadata tree. Moving to the
 * recycle bin, restoring and purging act on both tables and rebuild the tree too. A separate query
 * builds, per top unit, a tree of applications, modules, and the APIs and data scopes of each
 * module.
 */
package net.evnerix.platform.dde.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.TreeNode;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.dde.dao.OptApiDraftDao;
import net.evnerix.platform.dde.dao.OptApiInfoDao;
import net.evnerix.platform.dde.engine.RouteMetadata;
import net.evnerix.platform.dde.po.OptApiDraft;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.service.OptApiInfoManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * api 操作管理器 (OptApiInfoManager) 实现类
 * <p>
 * 实现 api 操作及其草稿的持久化访问
 * </p>
 */
@Service("optApiInfoManager")
@Transactional
public class OptApiInfoManagerImpl implements OptApiInfoManager {

    @Autowired
    private OptApiInfoDao optApiInfoDao;

    @Autowired
    private OptApiDraftDao optApiDraftDao;

    /**
     * Rebuilt for an application after each change to its published or recycled APIs.
     */
    @Autowired
    private RouteMetadata routeMetadata;

    @Autowired
    private OptApiInfoCache optApiInfoCache;

    @Override
    public OptApiInfo getOptApiInfo(String optApiId) {
        return optApiInfoDao.getObjectById(optApiId);
    }

    @Override
    public Date getApiPublishTime(String optApiId) {
        return optApiInfoDao.getApiPublishTime(optApiId);
    }

    @Override
    public OptApiDraft getOptApiDraft(String optApiId) {
        return optApiDraftDao.getObjectById(optApiId);
    }

    @Override
    public OptApiDraft createOptApiDraft(OptApiDraft apiDraft) {
        // A blank id gets a new 22-character UUID string. An id the caller supplied is kept.
        if (StringUtils.isBlank(apiDraft.getOptApiId()))
            apiDraft.setOptApiId(UuidOpt.getUuidAsString22());
        // One timestamp serves for both creation and last update, so a new draft shows them equal.
        Date now = DatetimeOpt.currentUtilDate();
        apiDraft.setCreateTime(now);
        apiDraft.setLastUpdateTime(now);
        optApiDraftDao.saveNewObject(apiDraft);
        return apiDraft;
    }

    @Override
    public OptApiDraft saveOptApiDraft(OptApiDraft apiDraft) {
        // 如果 optApiId 为空，走新建草稿流程（同样操作草稿表）
        if (StringUtils.isBlank(apiDraft.getOptApiId()))
            return createOptApiDraft(apiDraft);
        return updateOptApiDraft(apiDraft);
    }

    @Override
    public OptApiDraft updateOptApiDraft(OptApiDraft apiDraft) {
        apiDraft.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        optApiDraftDao.updateObject(apiDraft);
        return apiDraft;
    }

    @Override
    public void moveToRecycleBin(String optApiId) {
        // The published row is read before it is moved, so its application id is known for the
        // rebuild. When no published row exists, the tree is not rebuilt.
        OptApiInfo apiInfo = optApiInfoDao.getObjectById(optApiId);
        optApiDraftDao.moveToRecycleBin(optApiId);
        optApiInfoDao.moveToRecycleBin(optApiId);
        // the publish time is kept to the second, so a run in the same second would find the cached copy
        optApiInfoCache.evict(optApiId);
        if (apiInfo != null)
            routeMetadata.rebuildMetadataTree(apiInfo.getApplicationId());
    }

    @Override
    public void recoverFromRecycleBin(String optApiId) {
        optApiDraftDao.recoverFromRecycleBin(optApiId);
        optApiInfoDao.recoverFromRecycleBin(optApiId);
        optApiInfoCache.evict(optApiId);
        // 恢复后重建元数据树
        OptApiInfo apiInfo = optApiInfoDao.getObjectById(optApiId);
        if (apiInfo != null)
            routeMetadata.rebuildMetadataTree(apiInfo.getApplicationId());
    }

    @Override
    public void deleteFromRecycleBin(String applicationId, List<String> optApiIds) {
        // The filter limits the purge to the given application, rows whose deleted flag is "T",
        // and the listed ids. The same map is applied to both tables.
        Map<String, Object> idMap = CollectionsOpt
            .createHashMap("applicationId", applicationId, "deleted", "T", "optApiId_in", optApiIds);
        optApiInfoDao.deleteObjectsByProperties(idMap);
        optApiDraftDao.deleteObjectsByProperties(idMap);
        // A blank application id skips the rebuild.
        if (StringUtils.isNotBlank(applicationId))
            routeMetadata.rebuildMetadataTree(applicationId);
    }

    @Override
    public OptApiInfo publishOptApiDraft(String optApiId, String optUser) {
        OptApiDraft apiDraft = optApiDraftDao.getObjectById(optApiId);
        // Without a draft, nothing is written and null is returned.
        if (apiDraft == null) return null;

        OptApiInfo existingInfo = optApiInfoDao.getObjectById(optApiId);
        OptApiInfo apiInfo;
        // An existing published row is updated in place and keeps its creator. A new row gets its
        // creator and create time below.
        if (existingInfo != null) {
            apiInfo = existingInfo;
        } else {
            apiInfo = new OptApiInfo();
            apiInfo.setOptApiId(optApiId);
        }

        // 草稿 -> 正式表
        apiInfo.copyFrom(apiDraft);

        Date now = DatetimeOpt.currentUtilDate();
        // Each publish sets a new publish time. Times kept to the second can compare equal, so the
        // cached entry for this API is evicted below.
        apiInfo.setPublishTime(now);
        apiInfo.setLastUpdator(optUser);
        apiInfo.setLastUpdateTime(now);

        if (existingInfo != null) {
            optApiInfoDao.updateObject(apiInfo);
        } else {
            apiInfo.setCreator(optUser);
            apiInfo.setCreateTime(now);
            optApiInfoDao.saveNewObject(apiInfo);
        }

        // 更新草稿的发布时间
        apiDraft.setPublishTime(now);
        // Only the draft's publishTime column is written, so no other draft field is changed by
        // publishing.
        optApiDraftDao.updateObject(new String[]{"publishTime"}, apiDraft);

        // The cache entry is evicted before the rebuild.
        optApiInfoCache.evict(optApiId);
        // 发布后重建元数据树
        routeMetadata.rebuildMetadataTree(apiInfo.getApplicationId());

        return apiInfo;
    }

    @Override
    public List<OptApiDraft> listOptApiDraftsByModule(String moduleId) {
        return optApiDraftDao.listApisByModuleId(moduleId);
    }

    @Override
    public List<OptApiDraft> listOptApiDrafts(Map<String, Object> filterMap, PageDesc pageDesc) {
        return optApiDraftDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public JSONArray listTopUntOptApiTrees(String topUnit) {
        // 查找顶层组织单位下的应用
        String appSql = "select APPLICATION_ID, APP_NAME from F_APPLICATION_INFO where APP_STATUS = 'T' and TOP_UNIT = ?";
        // Only applications with status 'T' in the top unit are listed. A null or empty result is
        // returned as it came.
        JSONArray jsonArray = DatabaseOptUtils.listObjectsBySqlAsJson(optApiInfoDao, appSql, new Object[]{topUnit});
        if (jsonArray == null || jsonArray.isEmpty()) {
            return jsonArray;
        }
        for (Object jsonObject : jsonArray) {
            if (jsonObject instanceof JSONObject jo) {
                // Result keys are the camel-cased column names, for example APPLICATION_ID read as
                // applicationId.
                String appId = jo.getString("applicationId");
                // 查找应用下所有模块 并 建立树形结构
                String moduleSql = "select MODULE_ID, PRE_MODULE_ID, APPLICATION_ID, MODULE_NAME, IS_IN_TOOLBAR, ORDER_IND " +
                        " from F_MODULE_INFO where APPLICATION_ID =?";
                JSONArray objects = DatabaseOptUtils.listObjectsBySqlAsJson(optApiInfoDao, moduleSql, new Object[]{appId});
                // An application without modules is left without a "modules" key.
                if (objects == null || objects.isEmpty()) {
                    continue;
                }
                List<JSONObject> moduleList = new ArrayList<>(objects.size() + 1);
                for (Object module : objects) {
                    if (module instanceof JSONObject mo) {
                        String moduleId = mo.getString("moduleId");

                        // 查找模块下所有操作API 并填入 模块 optApis 数组字段
                        String optApiSql = "select OPT_API_ID, OPT_NAME, MODULE_ID, OPT_DESC from F_OPT_API_INFO where MODULE_ID = ?";
                        // Each module costs two more queries, one for its APIs and one for its
                        // data scopes.
                        mo.put("optApis", DatabaseOptUtils.listObjectsBySqlAsJson(optApiInfoDao, optApiSql, new Object[]{moduleId}));

                        // 查找模块下所有数据权限范围 并填入 模块 dataScopes 数组字段
                        String optDataScopeSql = "select OPT_SCOPE_CODE, SCOPE_NAME, MODULE_ID, SCOPE_MEMO from F_OPT_DATA_SCOPE where MODULE_ID = ?";
                        mo.put("dataScopes", DatabaseOptUtils.listObjectsBySqlAsJson(optApiInfoDao, optDataScopeSql, new Object[]{moduleId}));
                        moduleList.add(mo);
                    }
                }
                // A child is placed under a parent when the parent's moduleId equals the child's
                // preModuleId. A module B whose preModuleId is "A" nests under module A.
                List<TreeNode<JSONObject>> moduleTree = CollectionsOpt.storedAsTree(moduleList, (JSONObject parent, JSONObject child) -> {
                    return parent.getString("moduleId").equals(child.getString("preModuleId"));
                });
                jo.put("modules", TreeNode.toJSONArray(moduleTree));
            }
        }
        return jsonArray;
    }

}
