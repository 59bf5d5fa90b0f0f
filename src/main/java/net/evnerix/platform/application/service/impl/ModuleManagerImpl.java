/*
 * Manages application modules: creation, updates of a previously loaded record, requirement text
 * and table design edits, tree-ordered listing and a developer-rights check. Every write stamps
 * the current user's code and the current time as the last updater before handing the entity to
 * ModuleInfoDao. listSubModules collects all descendants level by level rather than only direct
 * children. checkModuleDeveloper resolves the module's application and checks the user against
 * that application's top unit.
 */
package net.evnerix.platform.application.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 模块管理服务实现类
 */
@Service
@Transactional
public class ModuleManagerImpl implements ModuleManager {
    private static final Logger log = LoggerFactory.getLogger(ModuleManagerImpl.class);

    @Autowired
    private ModuleInfoDao moduleInfoDao;

    @Autowired
    private ApplicationInfoDao applicationInfoDao;

    @Override
    public ModuleInfo createModule(ModuleInfo moduleInfo, UserInfo currentUser) {
        String appId = moduleInfo.getApplicationId();
        // A module must name its application; a null or blank ID fails with code 701 before
        // anything is saved.
        if (StringUtils.isBlank(appId)) {
            throw new ObjectException(701, I18nSupport.getMessage("error.611.application_id_blank"));
        }

        // 设置创建信息
        Date now = DatetimeOpt.currentUtilDate();
        // On creation the creator and the last updater are the same user, and both timestamps
        // share one instant.
        moduleInfo.setCreator(currentUser.getUserCode());
        moduleInfo.setCreateTime(now);
        moduleInfo.setLastUpdator(currentUser.getUserCode());
        moduleInfo.setLastUpdateTime(now);

        // 保存模块信息
        moduleInfoDao.saveModuleInfo(moduleInfo);
        return moduleInfo;
    }

    @Override
    public void deleteModule(ModuleInfo moduleInfo) {
        // Only the module ID of the passed object is used for the delete.
        moduleInfoDao.deleteModule(moduleInfo.getModuleId());
    }

    @Override
    public ModuleInfo getModuleById(String moduleId) {
        return moduleInfoDao.getModuleById(moduleId);
    }

    @Override
    public void updateModuleInfo(ModuleInfo dbModuleInfo, ModuleInfo moduleInfo, UserInfo currentUser) {
        // 从预先查询的 dbModuleInfo 对象更新字段
        dbModuleInfo.setPreModuleId(moduleInfo.getPreModuleId());
        // dbModuleInfo must be the record the caller already loaded; this field and the others
        // copied here are overwritten even with null, so the caller has to send every field.
        dbModuleInfo.setModuleName(moduleInfo.getModuleName());
        dbModuleInfo.setModuleType(moduleInfo.getModuleType());
        dbModuleInfo.setPageCode(moduleInfo.getPageCode());
        dbModuleInfo.setIsInToolbar(moduleInfo.getIsInToolbar());
        dbModuleInfo.setOrderInd(moduleInfo.getOrderInd());
        dbModuleInfo.setIconUri(moduleInfo.getIconUri());
        // A null config keeps the stored config instead of clearing it.
        if (moduleInfo.getModuleConfig() != null) {
            dbModuleInfo.setModuleConfig(moduleInfo.getModuleConfig());
        }
        dbModuleInfo.setLastUpdator(currentUser.getUserCode());
        dbModuleInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());

        // 保存更新（持久化已加载的 dbModuleInfo 对象）
        moduleInfoDao.updateModuleInfo(dbModuleInfo);
    }

    @Override
    public String getModuleRequirementDesc(String moduleId) {
        return moduleInfoDao.getModuleRequirementDesc(moduleId);
    }

    @Override
    public void updateModuleRequirementDesc(ModuleInfo moduleInfo, String requirementDesc, UserInfo currentUser) {
        // 从预先查询的 moduleInfo 对象更新
        moduleInfo.setRequirementDesc(requirementDesc);
        // The requirement text is stored as given, with null or blank accepted.
        moduleInfo.setLastUpdator(currentUser.getUserCode());
        moduleInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());

        // 保存更新
        moduleInfoDao.updateModuleRequirementDesc(moduleInfo);
    }

    @Override
    public JSONObject getModuleTableDesignJson(String moduleId) {
        return moduleInfoDao.getModuleTableDesignJson(moduleId);
    }

    @Override
    public void updateModuleTableDesignJson(ModuleInfo moduleInfo, JSONObject tableDesignJson, UserInfo currentUser) {
        // 从预先查询的 moduleInfo 对象更新
        moduleInfo.setTableDesignJson(tableDesignJson);
        // The table design is replaced as a whole; a null design clears it.
        moduleInfo.setLastUpdator(currentUser.getUserCode());
        moduleInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());

        // 保存更新
        moduleInfoDao.updateModuleTableDesignJson(moduleInfo);
    }

    @Override
    public List<ModuleInfo> listModulesByApp(String applicationId, boolean onlyInToolbar) {
        List<ModuleInfo> modules = moduleInfoDao.listModulesByApp(applicationId, onlyInToolbar);
        // sortAsTree reorders the list in place by the moduleId and preModuleId links, so parents
        // come before their children.
        CollectionsOpt.sortAsTree(modules, CollectionsOpt.mapParentAndChild(ModuleInfo::getModuleId, ModuleInfo::getPreModuleId));
        return modules;
    }

    @Override
    public List<ModuleInfo> listSubModules(String moduleId, boolean onlyInToolbar) {
        // Breadth-first walk: each pass fetches the children of every ID in the current level with
        // one DAO call and stops once a level has no children.
        List<ModuleInfo> result = new ArrayList<>();
        List<String> currentLevelIds = new ArrayList<>();
        currentLevelIds.add(moduleId);
        while (!currentLevelIds.isEmpty()) {
            List<ModuleInfo> children = moduleInfoDao.listSubModulesByParentIds(currentLevelIds, false);
            if (children == null || children.isEmpty()) {
                break;
            }
            currentLevelIds = new ArrayList<>();
            for (ModuleInfo child : children) {
                // The toolbar filter only decides what is returned. Filtered-out children are
                // still queued, so for a hidden module with a toolbar child, the child is still
                // found and returned.
                if (!onlyInToolbar || "T".equals(child.getIsInToolbar())) {
                    result.add(child);
                }
                currentLevelIds.add(child.getModuleId());
            }
        }
        // The result holds only descendants, without the starting module, and is ordered as a tree
        // like listModulesByApp.
        CollectionsOpt.sortAsTree(result, CollectionsOpt.mapParentAndChild(ModuleInfo::getModuleId, ModuleInfo::getPreModuleId));
        return result;
    }

    @Override
    public void checkModuleDeveloper(String moduleId, String userCode) {
        // A missing module or a missing application both fail with code 701 before the rights
        // check runs.
        ModuleInfo moduleInfo = moduleInfoDao.getObjectExcludeLazyById(moduleId);
        if(moduleInfo == null){
            throw new ObjectException(701, I18nSupport.getMessage("error.604.module_not_found"));
        }
        // The top unit comes from the application, not the module, and the rights check is scoped
        // to that application.
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectExcludeLazyById(moduleInfo.getApplicationId());
        if(null == applicationInfo){
            throw new ObjectException(701, I18nSupport.getMessage("error.604.application_not_found"));
        }

        // 检查用户是否为模块所属应用的管理员或开发者
        SecurityMetadata.assertAdminOrDeveloper(applicationInfo.getTopUnit(), moduleInfo.getApplicationId(), userCode);
    }
}
