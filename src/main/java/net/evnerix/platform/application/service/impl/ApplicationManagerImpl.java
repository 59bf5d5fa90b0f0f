/*
 * Manages applications as one transactional Spring service. Creating an application validates the
 * input, saves the record, and then builds linked records that reuse the application id as their
 * key: two default modules, a manager work-group row, a file library with three folders, and an IM
 * group. Deleting is a soft delete: the status is set to F, the application's roles and their
 * power and user bindings are removed, and the related security caches are evicted afterwards. The
 * other methods do partial updates, swap the project manager, check developer rights, and list
 * resources linked through f_application_resources by resource_type code.
 */
package net.evnerix.platform.application.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.dde.dao.RolePowerDao;
import net.evnerix.platform.dde.po.RolePower;
import net.evnerix.platform.file.po.FileFolderInfo;
import net.evnerix.platform.file.po.FileLibraryInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.framework.dictionary.DictionaryMapColumn;
import net.evnerix.platform.framework.dictionary.DictionaryMapUtils;
import net.evnerix.platform.im.dao.ImGroupDao;
import net.evnerix.platform.im.po.ImGroup;
import net.evnerix.platform.resource.dao.DataCatalogDao;
import net.evnerix.platform.resource.dao.DataCheckRuleDao;
import net.evnerix.platform.resource.dao.DataServiceDao;
import net.evnerix.platform.resource.dao.RoleFormulaDao;
import net.evnerix.platform.system.dao.RoleInfoDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.WorkGroupDao;
import net.evnerix.platform.system.po.RoleInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserRole;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.TenantManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("applicationManager")
@Transactional
public class ApplicationManagerImpl implements ApplicationManager {

    @Autowired
    private ApplicationInfoDao applicationInfoDao;

    @Autowired
    private ModuleInfoDao moduleInfoDao;

    @Autowired
    private WorkGroupDao workGroupDao;

    @Autowired
    private ImGroupDao imGroupDao;

    @Autowired
    private TenantManager tenantManager;

    @Autowired
    private FileManager fileManager;

    @Autowired
    private DataServiceDao dataServiceDao;
    @Autowired
    private DataCatalogDao dataCatalogDao;
    @Autowired
    private DataCheckRuleDao dataCheckRuleDao;
    @Autowired
    private RoleFormulaDao roleFormulaDao;
    @Autowired
    private RoleInfoDao roleInfoDao;
    @Autowired
    private RolePowerDao rolePowerDao;
    @Autowired
    private UserRoleDao userRoleDao;

    @Override
    public ApplicationInfo getApplicationInfoById(String applicationId) {
        return applicationInfoDao.getObjectById(applicationId);
    }

    @Override
    public ApplicationInfo getAppRunningInfoById(String applicationId) {
        // Loads the record without its lazy columns, then fetches only appSetUp. The running view
        // therefore carries the setup config but no other lazy column.
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectExcludeLazyById(applicationId);
        applicationInfoDao.fetchObjectLazyColumn(applicationInfo,"appSetUp");
        return applicationInfo;
    }

    /**
     *
     * @param applicationInfo 应用信息
     * @param currentUser 当前登录人员
     * @return id
     */
    @Override
    public String createApplication(ApplicationInfo applicationInfo, UserInfo currentUser) {

        // The duplicate check runs only when the caller supplies an id. A blank id skips the
        // check, and later steps use whatever id the object holds after saveNewObject.
        if (StringUtils.isNotBlank(applicationInfo.getApplicationId())
                && applicationInfoDao.isExistApplication(applicationInfo.getApplicationId())) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.611.application_id_exists",
                            applicationInfo.getApplicationId()));
        }
        // A project manager is required because setApplicationManager later writes a manager
        // work-group row for this user code.
        if (StringUtils.isBlank(applicationInfo.getProjectManager())) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.611.project_manager_required"));
        }

        // 检查是不是可以在当前租户空间创建应用
        tenantManager.assertCanCreateResource(applicationInfo.getTopUnit(), "A");

        // 默认值
        if (StringUtils.isBlank(applicationInfo.getAppType())) {
            // Only a blank type is defaulted to L; any type the caller gave is kept.
            applicationInfo.setAppType("L");
        }

        // applicationInfo
        Date currentTime = DatetimeOpt.currentUtilDate();
        // On creation the creator and the last updator are the same user, and they share one
        // timestamp.
        applicationInfo.setCreator(currentUser.getUserCode());
        applicationInfo.setCreateTime(currentTime);
        applicationInfo.setLastUpdator(currentUser.getUserCode());
        applicationInfo.setLastUpdateTime(currentTime);
        // New applications get status T; deleteApplication later marks them F instead of removing
        // the row.
        applicationInfo.setAppStatus("T");

        // The record must be saved first. The modules, work group, file library and IM group below
        // all read getApplicationId() from this object afterwards.
        applicationInfoDao.saveNewObject(applicationInfo);
        //默认应用模块
        createDefaultModules(applicationInfo.getApplicationId(), currentUser);
        //指定项目经理
        setApplicationManager(applicationInfo, applicationInfo.getProjectManager(), currentUser);
        //创建文件库
        createFileLibrary(applicationInfo, currentUser);
        // 创建应用群组
        ImGroup group = new ImGroup();
        // The IM group id is the application id, which ties one group to each application. Its
        // name is the app name plus a fixed suffix.
        group.setGroupId(applicationInfo.getApplicationId());
        group.setTopUnit(applicationInfo.getTopUnit());
        group.setGroupName(applicationInfo.getAppName() + "-项目群");
        group.setCreator(currentUser.getUserCode());
        group.setLastUpdator(currentUser.getUserCode());
        group.setCreateTime(currentTime);
        group.setLastUpdateTime(currentTime);
        group.setGroupType("W");
        imGroupDao.saveGroup(group);

        return applicationInfo.getApplicationId();
    }

    /**
     * Inserts a work-group row giving the user the role manager in this application, then evicts
     * that user's cached power info. Without the eviction, the new rights would not show until the
     * cache refreshed. Both createApplication and changeApplicationManager (for a user who is not
     * yet a member) call it.
     */
    private void setApplicationManager(ApplicationInfo applicationInfo, String projectManager, UserInfo currentUser) {
        WorkGroup workGroup = new WorkGroup();
        workGroup.setTopUnit(applicationInfo.getTopUnit());
        workGroup.setGroupId(applicationInfo.getApplicationId());
        workGroup.setUserCode(projectManager);
        workGroup.setRoleCode("manager");
        workGroup.setAuthDesc("管理员指定项目经理");
        workGroup.setCreator(currentUser.getUserCode());
        workGroup.setCreateTime(DatetimeOpt.currentUtilDate());
        workGroupDao.saveNewObject(workGroup);
        SecurityMetadata.evictUserPowerInfo(projectManager);
    }

    /**
     * Saves two modules from one reused object: an entry module (type A, order 1) and a common
     * module (type C, order 2). Both share the creator and timestamps.
     */
    private void createDefaultModules(String applicationId, UserInfo currentUser) {
        Date currentTime = DatetimeOpt.currentUtilDate();
        // 应用入口
        ModuleInfo moduleInfo = new ModuleInfo();
        moduleInfo.setApplicationId(applicationId);
        moduleInfo.setModuleName("应用入口");
        moduleInfo.setModuleType("A");
        moduleInfo.setIsInToolbar("F");
        moduleInfo.setOrderInd(1L);
        moduleInfo.setCreator(currentUser.getUserCode());
        moduleInfo.setCreateTime(currentTime);
        moduleInfo.setLastUpdator(currentUser.getUserCode());
        moduleInfo.setLastUpdateTime(currentTime);
        moduleInfoDao.saveNewObject(moduleInfo);

        // 通用模块
        moduleInfo.setModuleId(null);
        moduleInfo.setModuleName("通用模块");
        moduleInfo.setModuleType("C");
        moduleInfo.setOrderInd(2L);
        moduleInfoDao.saveNewObject(moduleInfo);
    }

    /**
     * Creates a file library whose id equals the application id and whose owner unit is the top
     * unit. Three folders are created under the library root, because each folder's parent is the
     * library id. One folder object is reused, and only the id, name and the read/write power
     * codes change between saves.
     */
    private void createFileLibrary(ApplicationInfo applicationInfo, UserInfo currentUser) {
        FileLibraryInfo fileLibraryInfo = new FileLibraryInfo();
        fileLibraryInfo.setLibraryId(applicationInfo.getApplicationId());
        fileLibraryInfo.setLibraryName(applicationInfo.getAppName() + "的文件库");
        fileLibraryInfo.setLibraryType("I");
        fileLibraryInfo.setTopUnit(applicationInfo.getTopUnit());
        fileLibraryInfo.setCreator(currentUser.getUserCode());
        fileLibraryInfo.setOwnUser(currentUser.getUserCode());
        fileLibraryInfo.setLastUpdator(currentUser.getUserCode());
        fileLibraryInfo.setOwnUnit(applicationInfo.getTopUnit());
        fileManager.createFileLibraryInfo(fileLibraryInfo);
        // 默认目录
        FileFolderInfo itemFolder = new FileFolderInfo();
        itemFolder.setLibraryId(fileLibraryInfo.getLibraryId());
        itemFolder.setCreator(fileLibraryInfo.getCreator());
        itemFolder.setLastUpdator(fileLibraryInfo.getCreator());
        itemFolder.setParentFolder(fileLibraryInfo.getLibraryId());
        itemFolder.setFolderId(UuidOpt.getUuidAsString22());
        itemFolder.setFolderName("static");
        itemFolder.setReadPower("A");
        itemFolder.setWritePower("W");
        fileManager.saveFileFolderInfo(itemFolder);

        // A fresh 22-character UUID is needed on every save of the reused folder object. Otherwise
        // the second and third folders would repeat the first folder's id.
        itemFolder.setFolderId(UuidOpt.getUuidAsString22());
        itemFolder.setFolderName("attachments");
        itemFolder.setReadPower("P");
        itemFolder.setWritePower("T");
        fileManager.saveFileFolderInfo(itemFolder);

        itemFolder.setFolderId(UuidOpt.getUuidAsString22());
        itemFolder.setFolderName("项目文档");
        itemFolder.setReadPower("W");
        itemFolder.setWritePower("W");
        fileManager.saveFileFolderInfo(itemFolder);
    }

    /**
     * Partial update: the updater and update time are always written. appName, logoFileId and
     * applicationDesc are written only when non-blank, and gitConfig and appSetUp only when
     * non-null and non-empty. So this method can never clear those fields. For example, passing
     * only appName "X" updates just lastUpdator, lastUpdateTime and appName.
     */
    @Override
    public void updateApplicationInfo(ApplicationInfo applicationInfo, UserInfo currentUser) {
        applicationInfo.setLastUpdator(currentUser.getUserCode());
        applicationInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());

        List<String> fields = new ArrayList<>(10);
        fields.add("lastUpdator");
        fields.add("lastUpdateTime");

        if (StringUtils.isNotBlank(applicationInfo.getAppName())) {
            fields.add("appName");
        }
        if (StringUtils.isNotBlank(applicationInfo.getLogoFileId())) {
            fields.add("logoFileId");
        }
        if (applicationInfo.getGitConfig()!=null && !applicationInfo.getGitConfig().isEmpty()) {
            fields.add("gitConfig");
        }
        if (applicationInfo.getAppSetUp() != null && !applicationInfo.getAppSetUp().isEmpty()) {
            fields.add("appSetUp");
        }
        if (StringUtils.isNotBlank(applicationInfo.getApplicationDesc())) {
            fields.add("applicationDesc");
        }
        applicationInfoDao.updateObject(fields, applicationInfo);
    }

    @Override
    public void deleteApplication(String applicationId, UserInfo currentUser) {
        // An unknown id fails with code 404 before anything is changed.
        ApplicationInfo existingApp = applicationInfoDao.getObjectById(applicationId);
        if (existingApp == null) {
            throw new ObjectException(404,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }
        // Soft delete: the status becomes F, and the row is written back later by updateObject.
        existingApp.setAppStatus("F");
        existingApp.setLastUpdator(currentUser.getUserCode());
        existingApp.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        // 删除 dde_role_power, dde_role_info, dde_user_role
        // 收集 cache evict targets before deleting
        List<RoleInfo> roles = roleInfoDao.listAllRoleByApplication(applicationId);

        // Collect evict targets for caches to invalidate
        Set<String> affectedApiIds = new HashSet<>();
        Set<String> affectedUserCodes = new HashSet<>();

        // A null or empty role list skips the loop, but the app-wide power delete and the status
        // update still run.
        if (roles != null && !roles.isEmpty()) {
            for (RoleInfo role : roles) {
                // Collect API IDs that this role grants power to
                List<RolePower> rolePowers = rolePowerDao.listObjectsByProperties(
                    Map.of("roleCode", role.getRoleCode()));
                // The sets remove duplicates, so an API or user shared by several roles is evicted
                // once. For example, roles R1 granting {api1, api2} and R2 granting {api2} give
                // {api1, api2}.
                rolePowers.forEach(rp -> affectedApiIds.add(rp.getOptApiId()));
                // Collect user codes who have this role
                List<UserRole> roleUsers = userRoleDao.listRoleUsers(role.getRoleCode());
                roleUsers.forEach(ur -> affectedUserCodes.add(ur.getUserCode()));
                // Delete role power binding
                rolePowerDao.deleteRolePowersByRole(role.getRoleCode());
                // Delete user role bindings
                userRoleDao.deleteUserRoleByRoleCode(role.getRoleCode());
                roleInfoDao.deleteObjectById(role.getRoleCode());
            }
        }
        // Also removes power rows tied to the application itself, whether or not any roles were
        // found.
        rolePowerDao.deleteRolePowersByApp(applicationId);

        // A full-object update persists the status F together with the updater and the update
        // time.
        applicationInfoDao.updateObject(existingApp);

        // Invalidate caches for affected entities
        affectedApiIds.forEach(SecurityMetadata::evictRolePowerCache);
        affectedUserCodes.forEach(SecurityMetadata::evictUserPowerInfo);
        CodeRepositoryCache.evictCache("RoleUser", existingApp.getTopUnit());
    }

    @Override
    public JSONArray listApplications( String topUnit, PageDesc pageDesc, Map<String, Object> filterParams) {
        // When the caller passes a map, that same map is used, so a non-blank topUnit is written
        // into the caller's filterParams.
        Map<String, Object> filterMap = filterParams != null ? filterParams : CollectionsOpt.createHashMap();

        if (StringUtils.isNotBlank(topUnit)) {
            filterMap.put("topUnit", topUnit);
        }
        JSONArray result = applicationInfoDao.listApplications(filterMap, pageDesc);

        // Adds the columns creatorName, lastUpdatorName and projectManagerName by looking up each
        // user code within the top unit's dictionary.
        return DictionaryMapUtils.mapJsonArray(topUnit, result,
                List.of(new DictionaryMapColumn("creator", "creatorName", "userCode"),
                        new DictionaryMapColumn("lastUpdator", "lastUpdatorName", "userCode"),
                        new DictionaryMapColumn("projectManager", "projectManagerName", "userCode")));
    }

    @Override
    public void updateApplicationFrontendConfig(String applicationId, String frontendConfig, UserInfo currentUser) {
        ApplicationInfo existingApp = applicationInfoDao.getObjectById(applicationId);
        if (existingApp == null) {
            throw new ObjectException(404,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }

        // The parsed JSON object replaces appSetUp as a whole, with no merge. Only the three
        // listed columns are updated.
        existingApp.setAppSetUp(JSONObject.parse(frontendConfig, new JSONReader.Feature[0]));
        existingApp.setLastUpdator(currentUser.getUserCode());
        existingApp.setLastUpdateTime(DatetimeOpt.currentUtilDate());

        applicationInfoDao.updateObject(new String[]{"appSetUp", "lastUpdator", "lastUpdateTime"}, existingApp);
    }

    @Override
    public boolean changeApplicationManager(String applicationId, String newManagerId, UserInfo currentUser) {
        ApplicationInfo existingApp = applicationInfoDao.getObjectById(applicationId);
        if (existingApp == null) {
            throw new ObjectException(404,
                    I18nSupport.getMessage("error.604.application_not_found"));
        }
        List<WorkGroup> pm = workGroupDao.listMemberByRole(applicationId, "manager");
        if(pm != null && !pm.isEmpty()) {
            for (WorkGroup workGroup : pm) {
                // Strings.CS compares case-sensitively and treats two nulls as equal.
                if (Strings.CS.equals(workGroup.getUserCode(), newManagerId)) {
                    return false;
                }
            }
            for (WorkGroup workGroup : pm) {
               workGroup.setRoleCode("projectMember");
               workGroup.setAuthDesc("管理员更换项目经理！");
               workGroupDao.updateObject(workGroup);
            }
        }
        //看是否在群组里，如果在群组里，那么改为manager;
        // 如果不在群组里，那么添加为 manager。
        WorkGroup workGroup = workGroupDao.getMember(applicationId, newManagerId);
        if(workGroup == null) {
            // 设为manager
            setApplicationManager(existingApp, newManagerId, currentUser);
        } else {
            workGroup.setRoleCode("manager");
            workGroup.setAuthDesc("管理员指定项目经理");
            workGroupDao.updateObject(workGroup);
        }
        return true;
    }

    @Override
    public void checkApplicationDeveloper(ApplicationInfo applicationInfo, String userCode) {
        // A missing application fails with code 701. Otherwise the check is delegated to
        // SecurityMetadata using the top unit and application id, and the result is reported by
        // throwing, not by a return value.
        if(null == applicationInfo){
            throw new ObjectException(701, I18nSupport.getMessage("error.604.application_not_found"));
        }
        SecurityMetadata.assertAdminOrDeveloper(applicationInfo.getTopUnit(),
                applicationInfo.getApplicationId(), userCode);
    }

    @Override
    public void checkApplicationDeveloper(String applicationId, String userCode) {
        // Loads the record without lazy columns, since the check reads only the top unit and the
        // id.
        checkApplicationDeveloper(applicationInfoDao.getObjectExcludeLazyById(applicationId), userCode);
    }

    /**
     * 获取应用相关联的自建数据服务视图列表
     *
     * @param applicationId 应用ID
     * @param serviceType   数据服务类型，A或空表示全部
     * @param pageDesc      分页参数
     */
    @Override
    public JSONArray listApplicationDataServices(String applicationId, String serviceType, PageDesc pageDesc) {
        // A blank type or A lists every data service linked with resource_type '1'. Any other
        // value also filters on service_type.
        if(StringUtils.isBlank(serviceType) || "A".equals(serviceType)){
            return dataServiceDao.listObjectsByFilterAsJson(
                   " where service_id in (select resource_id from f_application_resources where APPLICATION_ID= ? and resource_type = '1') ",
                    new Object[] { applicationId },pageDesc);
        } else {
            return dataServiceDao.listObjectsByFilterAsJson(
                    " where service_type = ? and service_id in (select resource_id from f_application_resources where APPLICATION_ID= ? and resource_type = '1') ",
                    new Object[] {serviceType, applicationId },pageDesc);
        }
    }

    /**
     * 获取应用使用的数据类型列表
     *
     * @param applicationId 应用ID
     * @param pageDesc      分页参数
     */
    @Override
    public JSONArray listApplicationDataCatalogs(String applicationId, PageDesc pageDesc) {
        // Joins the link table so each catalog row also carries the link's ASSOCIATION_TYPE. Only
        // links with resource_type '2' for this application are included.
        return DatabaseOptUtils.listObjectsBySqlAsJson(dataCatalogDao,
                "select a.CATALOG_CODE, a.CATALOG_NAME, a.CATALOG_STYLE, a.CATALOG_TYPE, a.CATALOG_DESC, a.FIELD_DESC," +
                        " a.LAST_UPDATE_TIME, a.CREATE_TIME, a.OPT_TYPE, a.NEED_CACHE,  a.CREATOR, a.last_updator, a.TOP_UNIT," +
                        " b.ASSOCIATION_TYPE  from f_data_catalog a join f_application_resources b " +
                        " on (a.CATALOG_CODE = b.resource_id and b.resource_type = '2') " +
                        " where b.APPLICATION_ID= ? ",
                new Object[] { applicationId },pageDesc);
    }

    /**
     * 获取应用使用的数据校验规则
     *
     * @param applicationId 应用ID
     * @param pageDesc      分页参数
     */
    @Override
    public JSONArray listApplicationDataCheckRules(String applicationId, PageDesc pageDesc) {
        // Check rules are matched through links with resource_type '3'.
        return dataCheckRuleDao.listObjectsByFilterAsJson(
                " where RULE_ID in (select resource_id from f_application_resources where APPLICATION_ID= ? and resource_type = '3') ",
                new Object[] { applicationId },pageDesc);
    }

    /**
     * 获取应用使用的权限重算公式
     *
     * @param applicationId 应用ID
     * @param pageDesc      分页参数
     */
    @Override
    public JSONArray listApplicationRoleFormulas(String applicationId, PageDesc pageDesc) {
        // Role formulas are matched through links with resource_type '4'.
        return roleFormulaDao.listObjectsByFilterAsJson(
                " where FORMULA_CODE in (select resource_id from f_application_resources where APPLICATION_ID= ? and resource_type = '4') ",
                new Object[] { applicationId },pageDesc);
    }

    @Override
    public String getApplicationRequirementDesc(String applicationId) {
        return applicationInfoDao.getApplicationRequirementDesc(applicationId);
    }

    @Override
    public void updateApplicationRequirementDesc(String applicationId, String requirementDesc, UserInfo currentUser) {
        // Builds a new object holding only the id, the requirement text and the updater fields,
        // and leaves the update to the DAO's dedicated requirement method.
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.setApplicationId(applicationId);
        applicationInfo.setRequirementDesc(requirementDesc);
        applicationInfo.setLastUpdator(currentUser.getUserCode());
        applicationInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
         applicationInfoDao.updateApplicationRequirementDesc(applicationInfo);
    }
}
