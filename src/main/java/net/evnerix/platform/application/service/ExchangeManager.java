package net.evnerix.platform.application.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.LeftRightPair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;

// 用标准化的交换格式（建模、流程）交换应用系统中的模块、页面、接口、流程、资源数据
public interface ExchangeManager {

    // 导出应用
    LeftRightPair<ApplicationInfo, List<ModuleInfo>> exportApplicationInfo(String appId);


    // 导入应用
    Map<String,String> importApplicationInfo(String appId, String userCode, JSONObject application, String mode);

    // 更新模块DesignDoc
    void updateModuleDesignDoc(ModuleInfo moduleInfo, String designDoc);

    /**
     * 导出数据服务
     * @param dataServiceId 数据服务ID
     */
    JSONObject exportDataService(String dataServiceId);

    /**
     * 导出元数据
     * @param propertyIds
     */
    JSONArray exportMetaData(Collection<String> propertyIds);

    /**
     * 导入表结构
     * @param appId
     * @param userCode
     * @param tableDesign
     * @param importMode
     */
    LeftRightPair<String,String> importTableStruct(String appId, String userCode, JSONObject tableDesign, String importMode);
    /**
     * 导入元数据
     * @param dsId
     * @param userCode
     * @param dataServiceDto
     */
    void importMetaData(String dsId, String userCode, JSONObject dataServiceDto, String importMode);

    /**
     * 根据业务模块导出数据字典
     * @param appId
     */
    JSONArray exportDataDictionary(String appId);

    /**
     * Single-item form of importDataDictionaries. It returns one LeftRightPair, where the batch
     * form returns a Map keyed by dicCode.
     */
    LeftRightPair<String,String> importDataDictionary(String appId, String userCode, JSONObject dicInfo, String importMode);

    /**
     * 导入数据字典
     * @param appId:    导入的应用dsId
     * @param importMode:    是否覆盖导入
     * @return 导入结果（"导入成功的dicCode":"导入信息"）
     */
    Map<String, String> importDataDictionaries(String appId, String userCode, JSONArray dicInfos, String importMode);

    /**
     * 根据业务模块导出数据规则
     * @param appId
     */
    JSONArray exportDataCheckRules(String appId);

    /**
     * 导入数据规则
     * @param dsId
     * @param dataCheckRuleInfos
     * @param importMode
     */
    Map<String, String> importDataCheckRules(String dsId, JSONArray dataCheckRuleInfos,String importMode);

    /**
     * 根据业务模块导出角色分配逻辑
     * @param dsId
     */
    JSONArray exportRoleFormulas(String dsId);

    /**
     * 导入角色分配逻辑
     * @param dsId
     * @param roleDtos
     * @param importMode
     */
    Map<String, String> importRoleFormulas(String dsId, JSONArray roleDtos, String importMode);

    /**
     * 根据模块导出页面
     * @param moduleId
     */
    JSONArray exportPageDraftsByModule(String moduleId);

    /**
     * 导入页面
     * @param moduleId
     * @param userCode
     * @param pageDrafts
     * @param importMode
     */
    Map<String,String> importPageDrafts(String moduleId, String userCode, JSONArray pageDrafts, String importMode);

    /**
     * 导入页面
     * @param moduleId
     * @param userCode
     * @param draftData
     * @param importMode
     */
    LeftRightPair<String,String> importPageDraft(String moduleId, String userCode, JSONObject draftData, String importMode);


    /**
     * 根据模块导出页面lastVersion
     * @param moduleId
     */
    JSONArray exportPageDefinesByModule(String moduleId);

    /**
     * 根据业务ID导出restful接口草稿(drafts)
     * @param moduleId 模块ID
     */
    JSONArray exportOptApiDraftsByModule(String moduleId);

    /**
     * 导入darfts
     * @param moduleId 模块ID
     * @param userCode 用户Code
     * @param optDrafts Restful接口草稿(Drafts)
     * @param importMode
     */
    Map<String,String> importOptApiDrafts(String moduleId, String userCode, JSONArray optDrafts, String importMode);
    /**
     * 导入接口草稿
     * @param moduleId 模块ID
     * @param userCode 用户Code
     * @param optDraft Restful接口草稿(Drafts)
     * @param importMode
     */
    LeftRightPair<String,String> importOptApiDraft(String moduleId, String userCode, JSONObject optDraft, String importMode);

    /**
     * 根据业务ID导出restful接口定义(defines)
     * @param moduleId 模块ID
     */
    JSONArray exportOptApiInfosByModule(String moduleId);

    /**
     * 根据业务ID导出流程上下文定义
     * @param moduleId 模块ID
     */
    JSONObject exportFlowContextDefines(String moduleId);

    /**
     * 根据模块ID导出流程(draft)
     * @param moduleId 模块ID
     */
    JSONArray exportFlowDrafts(String moduleId);

    /**
     * 根据模块ID导出流程(lastVersion)
     * @param moduleId 模块ID
     */
    JSONArray exportFlowLastVersion(String moduleId);

    /**
     * 导入流程信息
     * @param moduleId 模块ID
     * @param userCode 用户Code
     * @param flowDrafts 导入流程(darfts)
     * @param importMode
     */
    Map<String,String> importFlowDefines(String moduleId, String userCode, JSONArray flowDrafts, String importMode);

    /**
     * 导入流程信息
     * @param moduleId 模块ID
     * @param userCode 用户Code
     * @param flowDraft 导入流程(darfts)
     * @param importMode
     */
    LeftRightPair<String,String> importFlowDefine(String moduleId, String userCode, JSONObject flowDraft, String importMode);

    /**
     * 导出文件夹信息
     * @param newAppId
     */
    JSONArray exportFileFolders(String newAppId);

    /**
     * 导出文件信息
     * @param newAppId
     */
    JSONArray exportFileList(String newAppId);
}
