/*
 * Creates, updates and quota-checks tenants, and manages each tenant's owner and admins. One
 * topUnit value ties a tenant to its root unit, its work group's group id, the owner's user-unit
 * link and the prefix of its dictionary catalog codes. createTenant fills null settings from
 * application properties and saves the tenant first. It then adds the owner to the work group,
 * creates the root unit and the owner's link to it, seeds five dictionary catalogs, and evicts
 * caches last. Admin and ownership changes go through the work group DAO, and each one evicts the
 * cached permissions of the users it touches. assertCanCreateResource and getTenantStat read the
 * same DAO counts, so the quota check and the statistics agree.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.resource.dao.DataCatalogDao;
import net.evnerix.platform.resource.dao.DataDictionaryDao;
import net.evnerix.platform.resource.dao.DataServiceDao;
import net.evnerix.platform.resource.po.DataCatalog;
import net.evnerix.platform.resource.po.DataDictionary;
import net.evnerix.platform.system.dao.TenantInfoDao;
import net.evnerix.platform.system.dao.UnitInfoDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.dao.WorkGroupDao;
import net.evnerix.platform.system.po.TenantInfo;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.TenantManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 租户管理实现
 *
 */
@Service
@Transactional
public class TenantManagerImpl implements TenantManager {

    /**
     * Holds the tenant defaults that createTenant uses for the lifetime and resource limits the
     * caller leaves null.
     */
    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private TenantInfoDao tenantInfoDao;

    @Autowired
    private WorkGroupDao workGroupDao;

    @Autowired
    private UnitInfoDao unitInfoDao;

    @Autowired
    private UserUnitDao userUnitDao;

    @Autowired
    private DataCatalogDao dataCatalogDao;

    @Autowired
    private DataDictionaryDao dataDictionaryDao;

    @Autowired
    private ApplicationInfoDao applicationInfoDao;

    @Autowired
    private DataServiceDao dataServiceDao;


    @Override
    public List<TenantInfo> listTenants(Map<String, Object> filterMap, PageDesc pageDesc) {
        return tenantInfoDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public JSONArray listTenantsName(Map<String, Object> filterMap, PageDesc pageDesc) {
        // The bracketed sections are conditional clauses keyed on tenantName and tenantDesc in
        // filterMap. Only three columns are returned, as JSON rows rather than TenantInfo objects.
        return DatabaseOptUtils.listObjectsByParamsDriverSqlAsJson(tenantInfoDao,
            "select top_unit, tenant_name, tenant_desc from f_tenant_info where 1=1 [ :(like)tenantName | and tenant_name like :tenantName] [ :(like)tenantDesc | and tenant_desc like :tenantDesc]",
            filterMap, pageDesc);
    }

    @Override
    public JSONArray listUserTenants(String userCode) {
        return tenantInfoDao.listUserTenants(userCode);
    }

    @Override
    public int countUserCreateTenant(String userCode) {
        return tenantInfoDao.countUserCreateTenant(userCode);
    }


    // ==================== 租户创建辅助方法 ====================

    /**
     * 根据租户信息创建单位信息
     *
     * @param tenantInfo 租户基本信息
     * @return 单位信息
     */
    private UnitInfo saveUnitInfoByTenantInfo(TenantInfo tenantInfo){
        // The unit's code, word and top unit are all the tenant's topUnit, so the unit is the root
        // of its own tenant. updateTenant depends on this when it looks the unit up by topUnit.
        // Type "A" is the one entry that initTenantDictionary seeds into the -DT catalog.
        UnitInfo unitInfo = new UnitInfo();
        unitInfo.setCreateTime(tenantInfo.getCreateTime());
        unitInfo.setCreator(tenantInfo.getCreator());
        unitInfo.setUnitStatus("T");
        unitInfo.setTopUnit(tenantInfo.getTopUnit());
        unitInfo.setUnitCode(tenantInfo.getTopUnit());
        unitInfo.setUnitWord(tenantInfo.getTopUnit());
        unitInfo.setUnitName(tenantInfo.getTenantName());
        unitInfo.setUnitOrder(1L);
        unitInfo.setUnitType("A");
        unitInfoDao.saveNewUnitInfo(unitInfo);
        // The saved object is returned so the caller can copy its unit code, top unit and create
        // time into the owner's link.
        return unitInfo;
    }

    /**
     * 根据用户和单位信息保存用户单位关系信息
     */
    private void saveUserUnitByTenantAndUnit(String userCode, UnitInfo unitInfo){
        // The station "PT", rank "YG", post rank "A0" and relation "T" match entries that
        // initTenantDictionary seeds into the -ST, -RT, -PR and -RL catalogs. The update time is
        // the unit's create time, which is the tenant's create time.
        UserUnit userUnit = new UserUnit();
        userUnit.setUserCode(userCode);
        userUnit.setUserOrder(1L);
        userUnit.setUnitCode(unitInfo.getUnitCode());
        userUnit.setTopUnit(unitInfo.getTopUnit());
        userUnit.setLastUpdateTime(unitInfo.getCreateTime());
        userUnit.setLastUpdator(userCode);
        userUnit.setUserStation("PT");
        userUnit.setUserRank("YG");
        userUnit.setPostRank("A0");
        userUnit.setRelType("T");
        userUnitDao.saveNewObject(userUnit);
    }

    /**
     * Every entry is saved with style "S", status "T" and order 1, so the two -RL entries share
     * the same order.
     */
    private void saveDataDictionary(String catalogCode, String dataCode, String dataValue) {
        DataDictionary dataDictionary = new DataDictionary();
        dataDictionary.setCatalogCode(catalogCode);
        dataDictionary.setDataCode(dataCode);
        dataDictionary.setDataValue(dataValue);
        dataDictionary.setDataStyle("S");
        dataDictionary.setDataStatus("T");
        dataDictionary.setDataOrder(1);
        dataDictionaryDao.saveNewObject(dataDictionary);
    }

    /**
     * The catalog code is the top unit plus the suffix. For example, "T1" with "-PR" gives
     * "T1-PR", so each tenant's catalogs have distinct codes.
     */
    private DataCatalog defaultDataCatalog(String createUser, String topUnitCode, String catalogCodeSuffix, String catalogName, String catalogDesc) {
        DataCatalog dataCatalog = new DataCatalog();
        dataCatalog.setCreator(createUser);
        dataCatalog.setCatalogName(catalogName);
        dataCatalog.setTopUnit(topUnitCode);
        dataCatalog.setCatalogCode(topUnitCode + catalogCodeSuffix);
        dataCatalog.setCatalogDesc(catalogDesc);
        dataCatalog.setCatalogType("L");
        dataCatalog.setCatalogStyle("F");
        // The dataValue label is filled from the catalog name, and extraCode is switched off with
        // "F".
        String fieldDesc = """
                {"dataCode":{"isUse":"T","value":"编码"},
                "dataOrder":{"isUse":"T","value":"排序"},
                "dataValue":{"isUse":"T","value":"%s"},
                "dataTag":{"isUse":"T","value":"启用"},
                "dataDesc":{"isUse":"T","value":"描述"},
                "extraCode":{"isUse":"F","value":"扩展编码"}}
                """;
        // The name is inserted without escaping. Callers pass fixed names; a name containing a
        // double quote would break the JSON parse.
        dataCatalog.setFieldDesc(JSONObject.parseObject(fieldDesc.formatted(catalogName)));
        dataCatalog.setCreateTime(DatetimeOpt.currentUtilDate());
        dataCatalogDao.saveNewObject(dataCatalog);
        return dataCatalog;
    }
    /**
     * 创建租户默认的数据字典
     * 目录 机构类别-DT
     *    A 一般机构
     * 目录 行政职务-RT
     *    YG 普通员工
     * 目录 用户岗位-ST
     *    PT 日常岗位
     * 目录 职级-PR
     *    A0 普通等级
     * 目录 用户机构关系-RL
     *    T 从属关系
     *    F 工作关系
     *
     */
    private void initTenantDictionary(String topUnit, String userCode){
        // 单位类别
        DataCatalog unitTypeDataCatalog = defaultDataCatalog(userCode, topUnit, "-DT",
            "机构类别",
            "平台内置的字典，用于创建子机构时指定");
        // Each catalog is saved before its entries, and every entry is keyed by the returned
        // catalog code.
        saveDataDictionary(unitTypeDataCatalog.getCatalogCode(), "A", "一般机构");

        // 行政职务
        DataCatalog rankTypeDataCatalog = this.defaultDataCatalog(userCode, topUnit, "-RT",
            "行政职务",
            "平台内置的字典，用于关联用户和单位时指定");
        saveDataDictionary(rankTypeDataCatalog.getCatalogCode(), "YG", "普通员工");

        // 用户岗位
        DataCatalog stationTypeDataCatalog = this.defaultDataCatalog(userCode, topUnit, "-ST",
            "用户岗位",
            "平台内置的字典，用于关联用户和单位时指定");
        saveDataDictionary(stationTypeDataCatalog.getCatalogCode(), "PT", "日常岗位");

        // 职级
        DataCatalog postRankDataCatalog = this.defaultDataCatalog(userCode, topUnit, "-PR",
            "职级",
            "平台内置的字典，用于关联用户和单位时指定");
        saveDataDictionary(postRankDataCatalog.getCatalogCode(), "A0", "普通等级");

        // 用户机构关系
        DataCatalog relTypeDataCatalog = this.defaultDataCatalog(userCode, topUnit, "-RL",
            "用户机构关系",
            "平台内置的字典，用于关联用户和单位时指定");
        saveDataDictionary(relTypeDataCatalog.getCatalogCode(), "T", "从属关系");
        // "-RL" is the only catalog that gets two entries. saveUserUnitByTenantAndUnit links the
        // owner with "T".
        saveDataDictionary(relTypeDataCatalog.getCatalogCode(), "F", "工作关系");
    }

    /**
     * 创建租户
     * 同时需要创建一个对应的单位，否则不能进行授权工作
     *
     * @param tenantInfo 租户信息
     */
    @Override
    public void createTenant(TenantInfo tenantInfo) {
        // The create time is always overwritten. Each setting below is filled only when the caller
        // left it null, so values the caller supplied are kept.
        tenantInfo.setCreateTime(DatetimeOpt.currentUtilDate());
        if(tenantInfo.getTenantStatus()==null) {
            tenantInfo.setTenantStatus("T");
        }
        if(tenantInfo.getUseLimitTime()== null) {
            // The expiry is now plus the configured number of days; with 365, for example, the
            // tenant expires a year after creation.
            tenantInfo.setUseLimitTime(DatetimeOpt.addDays(DatetimeOpt.currentUtilDate(),
                applicationProperties.getDefaultValues().getTenant().getUseLimitDays()));
        }
        if(tenantInfo.getUserNumberLimit()== null) {
            tenantInfo.setUserNumberLimit(applicationProperties.getDefaultValues().getTenant().getUserNumberLimit());
        }
        if(tenantInfo.getServiceNumberLimit()== null) {
            tenantInfo.setServiceNumberLimit(applicationProperties.getDefaultValues().getTenant().getServiceNumberLimit());
        }
        if(tenantInfo.getAppNumberLimit()== null) {
            tenantInfo.setAppNumberLimit(applicationProperties.getDefaultValues().getTenant().getAppNumberLimit());
        }
        if(tenantInfo.getFileSpaceLimit()== null) {
            tenantInfo.setFileSpaceLimit(applicationProperties.getDefaultValues().getTenant().getFileSpaceLimit());
        }
        if(tenantInfo.getDataSpaceLimit()== null) {
            tenantInfo.setDataSpaceLimit(applicationProperties.getDefaultValues().getTenant().getDataSpaceLimit());
        }
        if(tenantInfo.getUnitNumberLimit()== null) {
            tenantInfo.setUnitNumberLimit(applicationProperties.getDefaultValues().getTenant().getUnitNumberLimit());
        }

        // A blank topUnit skips the duplicate check and goes to the save unchanged. A topUnit that
        // already exists stops creation before anything is written.
        if(StringUtils.isNotBlank(tenantInfo.getTopUnit()) && tenantInfoDao.isExistTopUnit(tenantInfo.getTopUnit())){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.702.topunit_already_exists", tenantInfo.getTopUnit()));
        }
        // The later steps read topUnit from tenantInfo after this save, so they use whatever value
        // the save leaves there.
        tenantInfoDao.saveNewObject(tenantInfo);

        // 添加租户拥有者权限
        WorkGroup workGroup = new WorkGroup();
        // The group id equals the top unit. listTenantAdmin, deleteTenantAdmin and transferTenant
        // find a tenant's members through this same key.
        workGroup.setTopUnit(tenantInfo.getTopUnit());
        workGroup.setGroupId(tenantInfo.getTopUnit());
        workGroup.setUserCode(tenantInfo.getOwnUser());
        //租户拥有者
        workGroup.setRoleCode("tenantOwner");
        workGroup.setCreateTime(DatetimeOpt.currentUtilDate());
        workGroup.setCreator(tenantInfo.getCreator());
        workGroup.setUserOrder(1);
        workGroup.setAuthDesc("创建租户时指定");
        workGroupDao.saveNewObject(workGroup);
        // 清空用户权限缓存，使新角色生效
        SecurityMetadata.evictUserPowerInfo(tenantInfo.getOwnUser());
        // 创建和租户关联的单位，使其能进行授权
        UnitInfo unitInfo = saveUnitInfoByTenantInfo(tenantInfo);
        // 创建租户拥有者和租户之间的关联关系
        saveUserUnitByTenantAndUnit(tenantInfo.getOwnUser(), unitInfo);
        // 初始化租户的字典
        initTenantDictionary(tenantInfo.getTopUnit(), tenantInfo.getOwnUser());
        // 刷新单位和用户单位缓存
        CodeRepositoryCache.evictCache("UnitInfo", tenantInfo.getTopUnit());
        // Both caches are evicted only after the unit and the user-unit link are saved.
        CodeRepositoryCache.evictCache("UserUnit", tenantInfo.getTopUnit());
    }


    @Override
    public void setTenantAdmin(WorkGroup workGroup) {
        // This method can never grant tenantOwner: such a request is stored as tenantAdmin. In
        // this class, the owner role is set only by createTenant and transferTenant.
        workGroup.setCreateTime(DatetimeOpt.currentUtilDate());
        if("tenantOwner".equals(workGroup.getRoleCode())) {
            workGroup.setRoleCode("tenantAdmin");
        }
        workGroupDao.mergeObject(workGroup);
        // 清空用户权限缓存，使新角色生效
        SecurityMetadata.evictUserPowerInfo(workGroup.getUserCode());
    }

    @Override
    public List<WorkGroup> listTenantAdmin(String topUnit, Map<String, Object> filterMap, PageDesc pageDesc) {
        // filterMap must be non-null and mutable. Any topUnit or groupId the caller put in it is
        // overwritten, so results stay within this tenant's group.
        filterMap.put("topUnit", topUnit);
        filterMap.put("groupId", topUnit);
        return workGroupDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public void deleteTenantAdmin(String topUnit, String userCode) {
        WorkGroup workGroup = workGroupDao.getMember(topUnit, userCode);
        // A missing member, or the tenant owner, returns silently without an error. The owner can
        // leave only through transferTenant.
        if(workGroup == null || "tenantOwner".equals(workGroup.getRoleCode())) {
            return;
        }
        workGroupDao.deleteMember(topUnit,userCode);
        // 清空用户权限缓存，使新角色生效
        SecurityMetadata.evictUserPowerInfo(userCode);
    }

    @Override
    public void transferTenant(String topUnit, String ownerUser, String newOwnerUser) {
        // If the new owner is already a member, the existing entry is passed on. Otherwise a new
        // tenantOwner entry is built, with the current owner as creator.
        WorkGroup workGroup = workGroupDao.getMember(topUnit, newOwnerUser);
        if(workGroup == null){
            workGroup = new WorkGroup();
            workGroup.setTopUnit(topUnit);
            workGroup.setGroupId(topUnit);
            workGroup.setUserCode(newOwnerUser);
            workGroup.setRoleCode("tenantOwner");
            workGroup.setCreateTime(DatetimeOpt.currentUtilDate());
            workGroup.setCreator(ownerUser);
            workGroup.setUserOrder(1);
            workGroup.setAuthDesc("租户转移时指定");
        }
        // The old owner and the role "tenantAdmin" are passed with the entry; the role change
        // itself happens inside the DAO.
        workGroupDao.leaderHandOver(workGroup, ownerUser, "tenantAdmin");
        // 租户的所有人随之变更
        TenantInfo tenantInfo = tenantInfoDao.getObjectById(topUnit);
        // The tenant must exist; only the ownUser column is written back.
        tenantInfo.setOwnUser(newOwnerUser);
        tenantInfoDao.updateObject(new String[]{"ownUser"}, tenantInfo);
        // 清空用户权限缓存，使新角色生效
        SecurityMetadata.evictUserPowerInfo(ownerUser);
        // 清空用户权限缓存，使新角色生效
        SecurityMetadata.evictUserPowerInfo(newOwnerUser);

        // The log entry is filed under top unit "system", with the tenant as unit and tag. The old
        // and new owner codes are recorded as the old and new objects.
        OperationLogCenter.log(OperationLog.create().level("0")
            .user(ownerUser)
            .unit(topUnit)
            .topUnit("system")
            .module("tenant")
            .tag(topUnit)
            .method("transfer")
            .application("system")
            .content("租户转移: "+ ownerUser+" 将租户转移给 " + newOwnerUser +"。")
            .newObject(newOwnerUser)
            .oldObject(ownerUser)
        );
    }

    /**
     * Every call throws, and no data is changed.
     */
    @Override
    public void deregisterTenant(String topUnit) {
        // 暂不支持注销租户操作
        throw new ObjectException(613,
            I18nSupport.getMessage("error.611.deregister_tenant_not_supported"));
    }


    @Override
    public TenantInfo getTenant(String topUnit) {
        return tenantInfoDao.getObjectById(topUnit);
    }

    @Override
    public void updateTenant(TenantInfo tenantInfo) {
        // A missing tenant throws before anything is written.
        TenantInfo dbTenant = tenantInfoDao.getObjectById(tenantInfo.getTopUnit());
        if(dbTenant == null) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.604.tenant_not_found", tenantInfo.getTopUnit()));
        }
        tenantInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        // Only these five columns are written. Limits, status and owner are left unchanged;
        // configureResources and transferTenant change those.
        tenantInfoDao.updateObject(new String[]{"tenantName", "tenantDesc",
            "logoFileId", "lastUpdator","lastUpdateTime"}, tenantInfo);
        // 同步更新对应的单位名称
        if(StringUtils.isNotBlank(tenantInfo.getTenantName())
            && !Strings.CS.equals(dbTenant.getTenantName(), tenantInfo.getTenantName())) {
            UnitInfo unitInfo = unitInfoDao.getObjectById(dbTenant.getTopUnit());
            // If no root unit is found, the rename is skipped without an error.
            if(unitInfo != null) {
                unitInfo.setUnitName(tenantInfo.getTenantName());
                unitInfoDao.updateObject(new String[]{"unitName"}, unitInfo);
            }
        }
    }

    @Override
    public void configureResources(TenantInfo tenantInfo) {
        // The seven limit and expiry columns are written as given. Unlike createTenant, there is
        // no null defaulting and no existence check.
        tenantInfoDao.updateObject(new String[]{"userNumberLimit","unitNumberLimit","serviceNumberLimit",
            "appNumberLimit", "fileSpaceLimit","dataSpaceLimit", "useLimitTime"}, tenantInfo);
    }

    @Override
    public void assertCanCreateResource(String topUnit, String resourceType) {
        TenantInfo tenantInfo = tenantInfoDao.getObjectById(topUnit);
        if(tenantInfo == null) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.604.tenant_not_found", topUnit));
        }
        // "U" checks users, "D" units, "S" data services and "A" applications. Any other code
        // passes unchecked, and a null code throws NullPointerException from the switch.
        switch (resourceType) {
            case "U":
                // The check fails when the current count has already reached the limit. With a
                // limit of 10, a count of 10 throws and a count of 9 passes.
                if(tenantInfo.getUserNumberLimit() <= userUnitDao.countUserByTopUnit(topUnit)) {
                    throw new ObjectException(611,
                        I18nSupport.getMessage("error.611.tenant_user_limit_reached", tenantInfo.getUserNumberLimit()));
                }
                break;
            case "D":
                if(tenantInfo.getUnitNumberLimit() <= unitInfoDao.countUnitByTopUnit(topUnit)) {
                    throw new ObjectException(611,
                        I18nSupport.getMessage("error.611.tenant_unit_limit_reached", tenantInfo.getUnitNumberLimit()));
                }
                break;
            case "S":
                if(tenantInfo.getServiceNumberLimit() <= dataServiceDao.countServicesByUnit(topUnit)) {
                    throw new ObjectException(611,
                        I18nSupport.getMessage("error.611.tenant_db_limit_reached", tenantInfo.getServiceNumberLimit()));
                }
                break;
            case "A":
                if(tenantInfo.getAppNumberLimit() <= applicationInfoDao.countApplicationByTopUnit(topUnit)) {
                    throw new ObjectException(611,
                        I18nSupport.getMessage("error.611.tenant_app_limit_reached", tenantInfo.getAppNumberLimit()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public JSONObject getTenantStat(String topUnit) {
        TenantInfo tenantInfo = tenantInfoDao.getObjectById(topUnit);
        if(tenantInfo == null) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.604.tenant_not_found", topUnit));
        }
        // The tenant's own properties are copied first, then the four counts that
        // assertCanCreateResource checks against the limits are added.
        JSONObject stat = JSONObject.from(tenantInfo);
        stat.put("unitCount", unitInfoDao.countUnitByTopUnit(topUnit));
        stat.put("userCount", userUnitDao.countUserByTopUnit(topUnit));
        stat.put("appCount", applicationInfoDao.countApplicationByTopUnit(topUnit));
        stat.put("serviceCount", dataServiceDao.countServicesByUnit(topUnit));
        return stat;
    }
}
