/*
 * Moves an application's design assets between databases as JSON: the export methods read modules,
 * data services, table metadata, dictionaries, check rules, role formulas, page and API drafts,
 * workflow definitions and static file folders, and the import methods write them back under a
 * target application and top unit. Each single-record importer resolves identity the same way: it
 * first looks for a similar existing record by sourceId and name, then reuses the incoming ID if
 * that ID is unknown or already belongs to the same application or top unit, and otherwise mints a
 * fresh ID with UuidOpt.getUuidAsString22. The batch importers loop over a JSON array and return
 * maps that hold only the IDs that changed, so callers can rewrite references to remapped records.
 * Several exports call an updateSourceId-style DAO method before reading, so that write happens
 * first within the same transaction.
 */
package net.evnerix.platform.application.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.LeftRightPair;
import com.centit.support.common.ObjectException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.dao.ApplicationResourcesDao;
import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ApplicationResources;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ExchangeManager;
import net.evnerix.platform.dde.dao.OptApiDraftDao;
import net.evnerix.platform.dde.dao.OptApiInfoDao;
import net.evnerix.platform.dde.po.OptApiDraft;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.file.dao.FileFolderInfoDao;
import net.evnerix.platform.file.dao.FileInfoDao;
import net.evnerix.platform.file.dao.FileStoreInfoDao;
import net.evnerix.platform.file.po.FileFolderInfo;
import net.evnerix.platform.file.po.FileInfo;
import net.evnerix.platform.file.service.FileManager;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.page.dao.PageDefineDao;
import net.evnerix.platform.page.dao.PageDraftDao;
import net.evnerix.platform.page.po.PageDefine;
import net.evnerix.platform.page.po.PageDraft;
import net.evnerix.platform.resource.dao.DataCatalogDao;
import net.evnerix.platform.resource.dao.DataCheckRuleDao;
import net.evnerix.platform.resource.dao.DataDictionaryDao;
import net.evnerix.platform.resource.dao.DataServiceDao;
import net.evnerix.platform.resource.dao.MetaTableDao;
import net.evnerix.platform.resource.dao.RoleFormulaDao;
import net.evnerix.platform.resource.dao.TableStructDao;
import net.evnerix.platform.resource.po.DataCatalog;
import net.evnerix.platform.resource.po.DataCheckRule;
import net.evnerix.platform.resource.po.DataDictionary;
import net.evnerix.platform.resource.po.MetaTable;
import net.evnerix.platform.resource.po.RoleFormula;
import net.evnerix.platform.resource.po.TableStruct;
import net.evnerix.platform.workflow.dao.FlowInfoDao;
import net.evnerix.platform.workflow.dao.FlowOrganizeDefineDao;
import net.evnerix.platform.workflow.dao.FlowRoleDefineDao;
import net.evnerix.platform.workflow.dao.FlowStageDefineDao;
import net.evnerix.platform.workflow.dao.FlowVariableDefineDao;
import net.evnerix.platform.workflow.po.FlowInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ExchangeManagerImpl implements ExchangeManager {

    /**
     * Used only to build the localized text for the 604 error raised when the target application
     * of an import does not exist.
     */
    @Autowired
    private MessageSource messageSource;
    @Autowired
    private ApplicationInfoDao applicationInfoDao;
    @Autowired
    private ModuleInfoDao moduleInfoDao;
    @Autowired
    private DataServiceDao dataServiceDao;
    @Autowired
    private ApplicationResourcesDao applicationResourcesDao;
    @Autowired
    private DataCatalogDao dataCatalogDao;
    @Autowired
    private DataDictionaryDao dataDictionaryDao;
    @Autowired
    private TableStructDao tableStructDao;
    @Autowired
    private MetaTableDao metaTableDao;
    @Autowired
    private DataCheckRuleDao dataCheckRuleDao;
    @Autowired
    private RoleFormulaDao roleFormulaDao;
    @Autowired
    private PageDraftDao pageDraftDao;
    @Autowired
    private PageDefineDao pageDefineDao;
    @Autowired
    private OptApiDraftDao optApiDraftDao;
    @Autowired
    private OptApiInfoDao optApiInfoDao;
    @Autowired
    private FlowInfoDao flowInfoDao;
    @Autowired
    private FlowRoleDefineDao flowRoleDefineDao;
    @Autowired
    private FlowOrganizeDefineDao flowOrganizeDefineDao;
    @Autowired
    private FlowStageDefineDao flowStageDefineDao;
    @Autowired
    private FlowVariableDefineDao flowVariableDefineDao;
    @Autowired
    private FileFolderInfoDao fileFolderInfoDao;
    @Autowired
    private FileInfoDao fileInfoDao;
    @Autowired
    private FileStoreInfoDao fileStoreInfoDao;

    @Autowired
    private FileManager fileManager;

    @Override
    public LeftRightPair<ApplicationInfo, List<ModuleInfo>> exportApplicationInfo(String appId) {
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(appId);
        if (applicationInfo == null)
            return null;
        // Runs before the module query, so the rows listed below already reflect whatever this DAO
        // call writes.
        moduleInfoDao.updateSourceId(appId);
        JSONObject json = new JSONObject();

        json.put("applicationInfo", applicationInfo);
        List<ModuleInfo> modules = moduleInfoDao.listModulesWithDesignByApp(appId);
        // Orders the modules as a tree, using moduleId as the node key and preModuleId as the
        // parent link. The order matters because importApplicationInfo can remap a parent
        // reference only when that parent appeared earlier in the list.
        CollectionsOpt.sortAsTree(modules,
            CollectionsOpt.mapParentAndChild(ModuleInfo::getModuleId, ModuleInfo::getPreModuleId));
        return LeftRightPair.of(applicationInfo, modules);
    }

    /**
     * 模块 ID 自动管理：优先按 sourceId 和模块名称查找当前应用中已有的模块，找到则覆盖该模块；
     * 没有找到时按原模块ID查找其所属应用：ID 不存在则用原ID新建，
     * 属于当前应用则直接覆盖数据库的记录，属于其他应用则生成新的ID新建
     * （对引用该模块作为上级模块的记录有影响）。
     * @param appId 应用ID
     * @param json 压缩包中的应用数据
     * @return 修改的ID和ID的映射
     */
    @Override
    public Map<String, String> importApplicationInfo(String topUnit, String appId, JSONObject json,
                                                     String optUser) {
        ApplicationInfo applicationInfo = applicationInfoDao.getObjectById(appId);
        if (applicationInfo == null)
            throw new ObjectException(604,
                messageSource.getMessage("error.604.application_not_found",
                    null, LocaleContextHolder.getLocale()));
        // The packaged application record overwrites the stored one, but the target's ID, name and
        // logo file are copied back in first, so an import never renames the application or
        // changes its logo. The update user, update time and top unit come from the caller.
        ApplicationInfo appInfo = json.getObject("applicationInfo", ApplicationInfo.class);
        appInfo.setApplicationId(appId);
        appInfo.setAppName(applicationInfo.getAppName());
        appInfo.setLogoFileId(applicationInfo.getLogoFileId());
        appInfo.setLastUpdator(optUser);
        java.util.Date toDay = DatetimeOpt.currentUtilDate();
        appInfo.setLastUpdateTime(toDay);
        appInfo.setTopUnit(topUnit);
        applicationInfoDao.updateObject(appInfo);
        // The requirement description is also written through its own DAO call, but only when it
        // is non-blank.
        if (StringUtils.isNotBlank(appInfo.getRequirementDesc())) {
            applicationInfoDao.updateApplicationRequirementDesc(appInfo);
        }

        // If the package has no "modules" key, the loop is skipped and an empty map is returned.
        List<ModuleInfo> modules = json.getList("modules", ModuleInfo.class);
        Map<String, String> moduleIdMap = new HashMap<>();
        if (modules != null) {
            for (ModuleInfo moduleInfo : modules) {
                moduleInfo.setApplicationId(appId);
                String oldModuleId = moduleInfo.getModuleId();
                // 优先根据 sourceId和 name 匹配数据是否存在
                boolean isNew;
                // A module already in this application with the same sourceId and name wins, even
                // if its ID differs from the packaged one. For example, packaged module M1 that
                // matches stored module K is updated in place as K, and M1→K goes into the map.
                String newModuleId = moduleInfoDao.findSimilarModule(appId, moduleInfo.getSourceId(),
                    moduleInfo.getModuleName());
                if (StringUtils.isNotBlank(newModuleId)) {
                    isNew = false;
                } else {
                    // 如果以上没有找到 看 ID 是否存在
                    String dbAppId = moduleInfoDao.findApplicationId(oldModuleId);
                    if (StringUtils.isBlank(dbAppId)) {
                        isNew = true;
                        newModuleId = oldModuleId;
                    } else if (appId.equals(dbAppId)) {
                        isNew = false;
                        newModuleId = oldModuleId;
                    } else {
                        isNew = true;
                        newModuleId = UuidOpt.getUuidAsString22();
                    }
                }
                moduleInfo.setModuleId(newModuleId);
                moduleInfo.setLastUpdator(optUser);
                moduleInfo.setLastUpdateTime(toDay);
                // A parent reference is rewritten only if that parent was remapped earlier in this
                // loop. A child listed before its remapped parent keeps the old parent ID, so the
                // input must be in parent-first order, as produced by the export.
                if (moduleIdMap.containsKey(moduleInfo.getPreModuleId())) {
                    moduleInfo.setPreModuleId(moduleIdMap.get(moduleInfo.getPreModuleId()));
                }
                // New rows receive creator and create time. Updates keep the stored creation data
                // and change only the update user and time set above.
                if (isNew) {
                    moduleInfo.setCreator(optUser);
                    moduleInfo.setCreateTime(toDay);
                    moduleInfoDao.saveNewObject(moduleInfo);
                } else {
                    moduleInfoDao.updateObject(moduleInfo);
                }
                // Strings.CS.equals is a null-safe, case-sensitive comparison. Only IDs that
                // actually changed are recorded, so a missing key in the returned map means
                // "unchanged".
                if (!Strings.CS.equals(oldModuleId, newModuleId)) {
                    moduleIdMap.put(oldModuleId, newModuleId);
                }
            }
        }

        return moduleIdMap;
    }

    @Override
    public void updateModuleDesignDoc(ModuleInfo moduleInfo, String optUser) {
        moduleInfo.setLastUpdator(optUser);
        moduleInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        moduleInfoDao.updateObject(new String[]{"requirementDesc", "tableDesignJson",
                "lastUpdator", "lastUpdateTime"}, moduleInfo);
    }

    @Override
    public JSONObject exportDataService(String appId) {
        JSONObject json = new JSONObject();
        json.put("services", dataServiceDao.listServicesByAppId(appId));
        return json;
    }

    @Override
    public JSONArray exportMetaData(Collection<String> tableIds) {
        JSONArray json = new JSONArray();
        for( String tableId : tableIds){
            MetaTable metaTable = metaTableDao.getMetaTableWithColumnsById(tableId);
            metaTableDao.fetchObjectReference(metaTable, "relations");
            json.add(JSONObject.from(metaTable));
        }
        return json;
    }

    @Override
    public LeftRightPair<String, String> importTableStruct(String topUnit,
                                                           String appId,
                                                           JSONObject tableJson,
                                                           String optUser) {
        MetaTable metaTable = tableJson.toJavaObject(MetaTable.class);
        TableStruct tableStruct = tableStructDao.getObjectById(metaTable.getTableId());
        String newTableId; boolean isNew;
        // A struct with this ID exists. If its serviceId matches, it is overwritten in place with
        // status "W". If not, a separate struct is created under a new UUID with status "N", so
        // the existing struct is untouched.
        if(tableStruct != null){
            if(Strings.CS.equals(tableStruct.getServiceId(), metaTable.getServiceId())) {
                isNew = false;
                tableStruct.copyMetaTable(metaTable);
                tableStruct.setPublishStatus("W");
                newTableId = metaTable.getTableId();
            } else {
                isNew = true;
                tableStruct =new TableStruct();
                tableStruct.copyMetaTable(metaTable);
                tableStruct.setPublishStatus("N");
                newTableId = UuidOpt.getUuidAsString22();
            }
        } else {
            // No struct exists, so the published MetaTable with the same ID is checked. A matching
            // serviceId keeps the ID with status "W", a different serviceId gets a new UUID with
            // status "N", and no MetaTable at all keeps the ID with status "N". Every branch here
            // inserts.
            tableStruct =new TableStruct();
            tableStruct.copyMetaTable(metaTable);
            MetaTable dbMetaTable = metaTableDao.getObjectById(metaTable.getTableId());
            if(dbMetaTable!=null){
                if(Strings.CS.equals(dbMetaTable.getServiceId(), metaTable.getServiceId())){
                    // 与快照中的记录一致
                    isNew = true;
                    tableStruct.setPublishStatus("W");
                    newTableId = metaTable.getTableId();
                } else {
                    isNew = true;
                    newTableId = UuidOpt.getUuidAsString22();
                    tableStruct.setPublishStatus("N");
                }
            } else {
                isNew = true;
                newTableId = metaTable.getTableId();
                tableStruct.setPublishStatus("N");
            }
        }
        tableStruct.setTableId(newTableId);
        // The caller's JSON is rewritten with the chosen ID. A later importMetaData call on the
        // same object therefore targets the remapped table, for example T1 stored as X makes
        // importMetaData update X.
        tableJson.put("tableId", newTableId);
        if(isNew) {
            tableStructDao.saveNewObject(tableStruct);
        } else {
            tableStructDao.updateObject(tableStruct);
        }

        // getTableId still returns the packaged ID here, because only the TableStruct copy was
        // renamed, so the left side is the original ID and the right side the stored one.
        return LeftRightPair.of(metaTable.getTableId(), newTableId);
    }

    @Override
    public void importMetaData(String topUnit, String appId, JSONObject tableJson, String optUser) {
        MetaTable metaTable = tableJson.toJavaObject(MetaTable.class);
        metaTableDao.updateOrmConfigField(metaTable);
    }


    @Override
    public JSONArray exportDataDictionary(String appId) {
        // Called before listing so the catalogs read below carry the values this call writes.
        dataCatalogDao.updateSourceId(appId);
        List<DataCatalog> dataCatalogs = dataCatalogDao.listCatalogByApp(appId);
        if (dataCatalogs == null || dataCatalogs.isEmpty())
            return null;
        JSONArray jsonArray = new JSONArray();
        for (DataCatalog dataCatalog : dataCatalogs) {
            JSONObject json = JSONObject.from(dataCatalog);
            json.put("details", dataDictionaryDao.listDataDictionary(dataCatalog.getCatalogCode()));
            jsonArray.add(json);
        }
        return jsonArray;
    }

    @Override
    public LeftRightPair<String, String> importDataDictionary(String topUnit, String appId, JSONObject json, String optUser) {
        DataCatalog dataCatalog = json.toJavaObject(DataCatalog.class);
        List<DataDictionary> dataDictionaries =
            json.getList("details", DataDictionary.class);

        dataCatalog.setTopUnit(topUnit);
        String oldCatalogCode = dataCatalog.getCatalogCode();
        Date toDay = DatetimeOpt.currentUtilDate();
        boolean isNew;
        String newCatalogCode = dataCatalogDao.findSimilarCatalog(topUnit,
            dataCatalog.getSourceId(), dataCatalog.getCatalogName());
        if(StringUtils.isNotBlank(newCatalogCode)) {
            isNew = false;
        } else {
            // Same ownership rule as for modules, keyed on top unit. For example, code C owned by
            // another top unit is stored under a fresh UUID, and the pair returned is (C, new
            // code).
            String dbTopUnit = dataCatalogDao.findTopUnit(oldCatalogCode);
            if (StringUtils.isBlank(dbTopUnit)) {
                isNew = true;
                newCatalogCode = oldCatalogCode;
            } else if (topUnit.equals(dbTopUnit)) {
                isNew = false;
                newCatalogCode = oldCatalogCode;
            } else {
                isNew = true;
                newCatalogCode = UuidOpt.getUuidAsString22();
            }
        }

        dataCatalog.setCatalogCode(newCatalogCode);

        dataCatalog.setLastUpdator(optUser);
        dataCatalog.setLastUpdateTime(toDay);
        if(isNew) {
            dataCatalog.setCreator(optUser);
            dataCatalog.setCreateTime(toDay);
            dataCatalogDao.saveNewObject(dataCatalog);
        } else {
            dataCatalogDao.updateObject(dataCatalog);
        }
        // Every packaged entry is moved onto the resolved catalog code before merging, so entries
        // follow their catalog when it is remapped.
        for (DataDictionary dataDictionary : dataDictionaries) {
            dataDictionary.setCatalogCode(newCatalogCode);
        }
        dataDictionaryDao.mergeDictionaries(newCatalogCode, dataDictionaries);
        // Links the catalog to the importing application as a resource. The merge call lets
        // repeated imports of the same catalog avoid adding a second link record.
        ApplicationResources ar = new ApplicationResources();

        ar.setTopUnit(topUnit);
        ar.setApplicationId(appId);
        ar.setResourceId(newCatalogCode);
        ar.setResourceType("2");
        ar.setAssociationType("W");
        ar.setAllotTime(toDay);
        ar.setAllotUser(optUser);
        applicationResourcesDao.mergeApplicationResource(ar);
        // evict
        CodeRepositoryCache.evictCache("DataDictionary", newCatalogCode);
        return LeftRightPair.of(oldCatalogCode, newCatalogCode);
    }

    @Override
    public Map<String, String> importDataDictionaries(String topUnit, String appId, JSONArray jsonArray, String optUser) {
        Map<String, String> catalogMap = new HashMap<>();
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                LeftRightPair<String, String> pair = importDataDictionary(topUnit, appId, json, optUser);
                if(!Strings.CS.equals(pair.getLeft(), pair.getRight())) {
                    catalogMap.put(pair.getLeft(), pair.getRight());
                }
            }
        }
        return catalogMap;
    }

    @Override
    public JSONArray exportDataCheckRules(String topUnit) {
        dataCheckRuleDao.updateSourceId(topUnit);
        List<DataCheckRule> rules = dataCheckRuleDao.listRulesByTopUnit(topUnit);
        if (rules == null || rules.isEmpty())
            return null;
        return JSONArray.from(rules);
    }

    @Override
    public Map<String, String> importDataCheckRules(String topUnit, JSONArray jsonArray, String optUser) {
        Map<String, String> ruleIdMap = new HashMap<>();
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                LeftRightPair<String, String> pair = importDataCheckRule(topUnit, json, optUser);
                if(!Strings.CS.equals(pair.getLeft(), pair.getRight())) {
                    ruleIdMap.put(pair.getLeft(), pair.getRight());
                }
            }
        }
        return ruleIdMap;
    }

    /**
     * Uses the same three-step identity rule as catalogs, keyed on topUnit: a rule with a similar
     * sourceId and name is updated, then ownership of the packaged rule ID decides between reuse
     * and a new UUID.
     */
    private LeftRightPair<String,String> importDataCheckRule(String topUnit, JSONObject json, String optUser) {
        DataCheckRule dataCheckRule = json.toJavaObject(DataCheckRule.class);
        dataCheckRule.setTopUnit(topUnit);
        dataCheckRule.setLastUpdator(optUser);
        String oldRuleId = dataCheckRule.getRuleId();
        dataCheckRule.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        boolean isNew;
        String newRuleId = dataCheckRuleDao.findSimilarRule(topUnit, dataCheckRule.getSourceId(), dataCheckRule.getRuleName());
        if(StringUtils.isNotBlank(newRuleId)) {
            isNew = false;
        } else {
            String dbTopUnit = dataCheckRuleDao.findTopUnit(oldRuleId);
            if (StringUtils.isBlank(dbTopUnit)) {
                isNew = true;
                newRuleId = oldRuleId;
            } else if (topUnit.equals(dbTopUnit)) {
                isNew = false;
                newRuleId = oldRuleId;
            } else {
                isNew = true;
                newRuleId = UuidOpt.getUuidAsString22();
            }
        }
        dataCheckRule.setRuleId(newRuleId);
        if(isNew) {
            dataCheckRuleDao.saveNewObject(dataCheckRule);
        } else {
            dataCheckRuleDao.updateObject(dataCheckRule);
        }
        return LeftRightPair.of(oldRuleId, newRuleId);
    }

    @Override
    public JSONArray exportRoleFormulas(String topUnit) {
        roleFormulaDao.updateSourceId(topUnit);
        List<RoleFormula> formulas = roleFormulaDao.listFormulasByTopUnit(topUnit);
        if(formulas == null || formulas.isEmpty())
            return null;
        return JSONArray.from(formulas);
    }

    @Override
    public Map<String, String> importRoleFormulas(String topUnit, JSONArray jsonArray, String optUser) {
        Map<String, String> formulaCodeMap = new HashMap<>();
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                LeftRightPair<String, String> pair = importRoleFormula(topUnit, json, optUser);
                if(!Strings.CS.equals(pair.getLeft(), pair.getRight())) {
                    formulaCodeMap.put(pair.getLeft(), pair.getRight());
                }
            }
        }
        return formulaCodeMap;
    }

    /**
     * Identity is resolved on formula code with the topUnit-scoped rule. An ID owned by another
     * top unit is given a fresh UUID so that unit's formula stays intact.
     */
    private LeftRightPair<String,String> importRoleFormula(String topUnit, JSONObject json, String optUser) {
        RoleFormula roleFormula = json.toJavaObject(RoleFormula.class);
        roleFormula.setTopUnit(topUnit);
        String oldFormulaCode = roleFormula.getFormulaCode();
        boolean isNew;
        String newFormulaCode = roleFormulaDao.findSimilarFormula(topUnit, roleFormula.getSourceId(),
            roleFormula.getFormulaName());
        if (StringUtils.isNotBlank(newFormulaCode)) {
            isNew = false;
        } else {
            String dbTopUnit = roleFormulaDao.findTopUnit(oldFormulaCode);
            if (StringUtils.isBlank(dbTopUnit)) {
                isNew = true;
                newFormulaCode = oldFormulaCode;
            } else if (topUnit.equals(dbTopUnit)) {
                isNew = false;
                newFormulaCode = oldFormulaCode;
            } else {
                isNew = true;
                newFormulaCode = UuidOpt.getUuidAsString22();
            }
        }

        roleFormula.setFormulaCode(newFormulaCode);
        roleFormula.setLastUpdator(optUser);
        roleFormula.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        if(isNew) {
            roleFormulaDao.saveNewObject(roleFormula);
        } else {
            roleFormulaDao.updateObject(roleFormula);
        }
        return LeftRightPair.of(oldFormulaCode, newFormulaCode);
    }

    @Override
    public JSONArray exportPageDraftsByModule(String moduleId) {
        pageDraftDao.updateSourceIdByModule(moduleId);
        pageDefineDao.updateSourceIdByModule(moduleId);
        List<PageDraft> pages = pageDraftDao.listPageWithDefByModuleId(moduleId);
        if(pages == null || pages.isEmpty())
            return null;
        return JSONArray.from(pages);
    }

    @Override
    public Map<String, String> importPageDrafts(String topUnit, String appId, JSONArray jsonArray, String optUser) {
        Map<String, String> pageIdMap = new HashMap<>();
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                LeftRightPair<String, String> pair = importPageDraft(topUnit, appId, json, optUser);
                if(!Strings.CS.equals(pair.getLeft(), pair.getRight())) {
                    pageIdMap.put(pair.getLeft(), pair.getRight());
                }
            }
        }
        return pageIdMap;
    }

    /**
     * Returns the chosen page ID paired with whether it must be inserted. Similarity matching is
     * scoped to the application and module, while ownership of the packaged ID is checked only at
     * application level.
     */
    private LeftRightPair<String,Boolean> fetchPageDraftId(String appId, String moduleId,
                                                           String pageId,String sourceId, String pageName) {
        String newPageId = pageDraftDao.findSimilarPage(appId, moduleId,
            sourceId, pageName);
        if (StringUtils.isNotBlank(newPageId)) {
            return LeftRightPair.of(newPageId, false);
        }
        String dbAppId = pageDraftDao.findApplicationId(pageId);
        if (StringUtils.isBlank(dbAppId)) {
            return LeftRightPair.of(pageId, true);
        } else if (appId.equals(dbAppId)) {
            return LeftRightPair.of(pageId, false);
        }
        return LeftRightPair.of(UuidOpt.getUuidAsString22(), true);
    }

    @Override
    public LeftRightPair<String, String> importPageDraft(String topUnit, String appId, JSONObject json, String optUser) {
        PageDraft pageDraft = json.toJavaObject(PageDraft.class);
        pageDraft.setTopUnit(topUnit);
        pageDraft.setApplicationId(appId);
        String oldPageId = pageDraft.getPageId();
        Date toDay = DatetimeOpt.currentUtilDate();

        LeftRightPair<String,Boolean> pair = fetchPageDraftId(appId, pageDraft.getModuleId(),
            oldPageId, pageDraft.getSourceId(), pageDraft.getPageName());
        pageDraft.setPageId(pair.getLeft());
        pageDraft.setLastUpdator(optUser);
        pageDraft.setLastUpdateTime(toDay);
        // On insert, no creator or create time is set here, unlike in importOptApiDraft. Only the
        // update user and time are stamped on both paths.
        if(pair.getRight()){
            pageDraftDao.saveNewObject(pageDraft);
        } else {
            pageDraftDao.updateObject(pageDraft);
        }

        return LeftRightPair.of(oldPageId, pair.getLeft());
    }
    @Override
    public JSONArray exportPageDefinesByModule(String moduleId) {
        pageDraftDao.updateSourceIdByModule(moduleId);
        pageDefineDao.updateSourceIdByModule(moduleId);
        List<PageDefine> pages = pageDefineDao.listPageWithDefByModuleId(moduleId);
        if(pages == null || pages.isEmpty())
            return null;
        return JSONArray.from(pages);
    }

    @Override
    public JSONArray exportOptApiDraftsByModule(String moduleId) {
        optApiDraftDao.updateSourceIdByModule(moduleId);
        optApiInfoDao.updateSourceIdByModule(moduleId);
        List<OptApiDraft> apis = optApiDraftDao.listApiWithDefByModuleId(moduleId);
        if(apis == null || apis.isEmpty())
            return null;
        return JSONArray.from(apis);
    }

    @Override
    public Map<String, String> importOptApiDrafts(String topUnit, String appId, JSONArray jsonArray, String optUser) {
        Map<String, String> apiIdMap = new HashMap<>();
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                LeftRightPair<String, String> pair = importOptApiDraft(topUnit, appId, json, optUser);
                if(!Strings.CS.equals(pair.getLeft(), pair.getRight())) {
                    apiIdMap.put(pair.getLeft(), pair.getRight());
                }
            }
        }
        return apiIdMap;
    }

    /**
     * Returns the resolved API ID and an insert flag. The operation name takes the place of the
     * page name in the similarity lookup.
     */
    private LeftRightPair<String, Boolean> fetchOptApiId(String appId, String moduleId,
                                                         String apiId, String sourceId, String optName) {
        String newApiId = optApiDraftDao.findSimilarApi(appId, moduleId,
            sourceId, optName);
        if (StringUtils.isNotBlank(newApiId)) {
            return LeftRightPair.of(newApiId, false);
        }
        String dbAppId = optApiDraftDao.findApplicationId(apiId);
        if (StringUtils.isBlank(dbAppId)) {
            return LeftRightPair.of(apiId, true);
        } else if (appId.equals(dbAppId)) {
            return LeftRightPair.of(apiId, false);
        }
        return LeftRightPair.of(UuidOpt.getUuidAsString22(), true);
    }


    @Override
    public LeftRightPair<String, String> importOptApiDraft(String topUnit, String appId, JSONObject json, String optUser) {
        OptApiDraft apiDraft = json.toJavaObject(OptApiDraft.class);
        apiDraft.setApplicationId(appId);
        apiDraft.setTopUnit(topUnit);
        String oldApiId = apiDraft.getOptApiId();
        Date toDay = DatetimeOpt.currentUtilDate();
        LeftRightPair<String,Boolean> pair = fetchOptApiId(appId, apiDraft.getModuleId(),
            oldApiId, apiDraft.getSourceId(), apiDraft.getOptName());
        apiDraft.setOptApiId(pair.getLeft());
        apiDraft.setLastUpdator(optUser);
        apiDraft.setLastUpdateTime(toDay);
        if(pair.getRight()){
            apiDraft.setCreator(optUser);
            apiDraft.setCreateTime(toDay);
            optApiDraftDao.saveNewObject(apiDraft);
        } else {
            optApiDraftDao.updateObject(apiDraft);
        }

        return LeftRightPair.of(oldApiId, pair.getLeft());
    }

    @Override
    public JSONArray exportOptApiInfosByModule(String moduleId) {
        optApiInfoDao.updateSourceIdByModule(moduleId);
        optApiDraftDao.updateSourceIdByModule(moduleId);
        List<OptApiInfo> apis = optApiInfoDao.listApiWithDefByModuleId(moduleId);
        if(apis == null || apis.isEmpty())
            return null;
        return JSONArray.from(apis);
    }

    @Override
    public JSONObject exportFlowContextDefines(String moduleId) {
        JSONObject result = new JSONObject();
        result.put("flowRoles", flowRoleDefineDao.listFlowRoleByModule(moduleId));
        result.put("flowOrganizes", flowOrganizeDefineDao.listFlowOrganizeByModule(moduleId));
        result.put("flowStages", flowStageDefineDao.listFlowStageByModule(moduleId));
        result.put("flowVariables", flowVariableDefineDao.listFlowVariableByModule(moduleId));
        return result;
    }

    @Override
    public JSONArray exportFlowDrafts(String moduleId) {
        flowInfoDao.updateSourceIdByModule(moduleId);
        List<?> flows = flowInfoDao.listFlowDraftByModule(moduleId);
        if(flows == null || flows.isEmpty())
            return null;
        return JSONArray.from(flows);
    }

    @Override
    public JSONArray exportFlowLastVersion(String moduleId) {
        flowInfoDao.updateSourceIdByModule(moduleId);
        List<?> flows = flowInfoDao.listLastVersionFlowByModule(moduleId);
        if(flows == null || flows.isEmpty())
            return null;
        return JSONArray.from(flows);
    }

    @Override
    public Map<String, String> importFlowDefines(String topUnit, String appId, JSONArray jsonArray, String optUser) {
        Map<String, String> flowCodeMap = new HashMap<>();
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                LeftRightPair<String, String> pair = importFlowDefine(topUnit, appId, json, optUser);
                if(!Strings.CS.equals(pair.getLeft(), pair.getRight())) {
                    flowCodeMap.put(pair.getLeft(), pair.getRight());
                }
            }
        }
        return flowCodeMap;
    }

    /**
     * Resolves the flow code with the same application-and-module-scoped lookup as pages and APIs,
     * returning the code and whether it must be inserted.
     */
    private LeftRightPair<String,Boolean> fetchFlowCode(String appId, String moduleId,
                                                         String oldFlowCode, String sourceId, String flowName) {
        String newFlowCode = flowInfoDao.findSimilarFlow(appId, moduleId,
            sourceId, flowName);
        if (StringUtils.isNotBlank(newFlowCode)) {
            return LeftRightPair.of(newFlowCode, false);
        }
        String dbAppId = flowInfoDao.findApplicationId(oldFlowCode);
        if (StringUtils.isBlank(dbAppId)) {
            return LeftRightPair.of(oldFlowCode, true);
        } else if (appId.equals(dbAppId)) {
            return LeftRightPair.of(oldFlowCode, false);
        }
        return LeftRightPair.of(UuidOpt.getUuidAsString22(), true);
    }

    @Override
    public LeftRightPair<String, String> importFlowDefine(String topUnit, String appId, JSONObject json, String optUser) {
        FlowInfo flowInfo = json.toJavaObject(FlowInfo.class);
        String oldFlowCode = flowInfo.getFlowCode();
        flowInfo.setTopUnit(topUnit);
        flowInfo.setApplicationId(appId);
        flowInfo.setLastUpdator(optUser);
        flowInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());

        LeftRightPair<String,Boolean> pair = fetchFlowCode(appId, flowInfo.getModuleId(),
            oldFlowCode, flowInfo.getSourceId(), flowInfo.getFlowName());
        flowInfo.setFlowCode(pair.getLeft());
        // The version is forced to 0 whatever the package carried, so drafts and last-version
        // exports are both stored with version 0.
        flowInfo.setFlowVersion(0);
        if(pair.getRight()){
            flowInfoDao.saveNewObject(flowInfo);
        } else {
            flowInfoDao.updateObject(flowInfo);
        }

        return LeftRightPair.of(oldFlowCode, pair.getLeft());
    }

    @Override
    public JSONArray exportFileFolders(String appId) {
        FileFolderInfo staticFolders = fileFolderInfoDao.getObjectByProperties(
            CollectionsOpt.createHashMap("libraryId", appId , "folderName", "static"));
        if (staticFolders == null)
            return new JSONArray();
        List<FileFolderInfo> allFolders = new ArrayList<>();
        allFolders.add(staticFolders);
        List<FileFolderInfo> subFolders = fileFolderInfoDao.listSubFolders(staticFolders.getFolderId());
        allFolders.addAll(subFolders);
        CollectionsOpt.sortAsTree(allFolders,
            CollectionsOpt.mapParentAndChild(FileFolderInfo::getFolderId, FileFolderInfo::getParentFolder));

        return JSONArray.from(allFolders);
    }

    @Override
    public JSONArray exportFileList(String appId) {
        List<FileInfo> files = fileInfoDao.listFilesByLibraryAndCatalogAB(appId);
        return JSONArray.from(files);
    }
}
