package net.evnerix.platform.application.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.system.po.UserInfo;

/**
 * 应用管理
 */
public interface ApplicationManager {
    /**
     * Looks up the stored record by primary key. It returns the same type as
     * getAppRunningInfoById, so the compiler will not catch a call to the wrong one of the two.
     */
    ApplicationInfo getApplicationInfoById(String id);

    /**
     * Takes the same id as getApplicationInfoById. Callers pick between the two lookups by name
     * only.
     */
    ApplicationInfo getAppRunningInfoById(String id);

    /**
     * 创建应用
     * @param appInfo   应用基本信息: 必须要包含：appName、appType(MainApp)、appRepo路径<可以留空>, clientType、appSummary<可以留空>，
     * @param userInfo  创建人员，当前登录的用户信息
     * @return 应用主键 id
     */
    String createApplication(ApplicationInfo appInfo, UserInfo userInfo);

    /**
     * The signature carries no result, so the only way to learn of a rejected update is an
     * exception. The caller passes the acting user explicitly.
     */
    void updateApplicationInfo(ApplicationInfo appInfo, UserInfo loginUser);

    /**
     * Deletes by id rather than by record, and needs the acting user as well.
     */
    void deleteApplication(String appId, UserInfo userInfo);

    /**
     * 根据用户名和应用信息，获取应用列表
     * @param userCode      当前登录用户的编号,可以为空，此时返回游客能看到的主页应用
     * @param pageDesc      分页信息
     * @param extendProp    扩展属性:如 appName、appType、clientType、appState<状态（是否上线等）>等，用于过滤
     * @return 应用列表
     */
    JSONArray listApplications(String userCode, PageDesc pageDesc, Map<String, Object> extendProp);

    /**
     * The frontend config is passed as a raw String. The signature does not validate it as JSON.
     */
    void updateApplicationFrontendConfig(String appId, String frontendConfig, UserInfo loginUser);

    /**
     * The boolean is the only result this method declares. Callers should check it rather than
     * assume the manager changed.
     */
    boolean changeApplicationManager(String appId, String userCode, UserInfo loginUser);

    /**
     * Returns void, so a failed developer check can only surface as an exception. Code after this
     * call assumes the check passed.
     */
    void checkApplicationDeveloper(String appId, String userCode);

    /**
     * Same check as the String overload, for callers that already hold the ApplicationInfo. Prefer
     * this one to avoid looking the record up again.
     */
    void checkApplicationDeveloper(ApplicationInfo applicationInfo, String userCode);

    /**
     * 列举应用提供的服务, 以供接入
     * 1. 主应用提供的服务，有user相关的，opt相关的，还有file相关的
     * @param appId:        应用Id
     * @param userCode:     当前用户的编号
     * @param pageDesc:     分页信息
     * @return              [serviceCard]服务卡片列表，包含服务的名称、服务的简介、服务的类型、服务URL路径、管理员？等字段，这些都是明码传输
     */
    JSONArray listApplicationDataServices(String appId, String userCode, PageDesc pageDesc);

    /**
     * 接入功能应用，从主应用那拿到目录树
     * @param jointAppId    接入应用Id
     * @param pageDesc      分页信息
     */
    JSONArray listApplicationDataCatalogs(String jointAppId, PageDesc pageDesc);


    /**
     * Keyed by dsAppId, not appId like most methods here. Pass the id that names the data-service
     * side.
     */
    JSONArray listApplicationDataCheckRules(String dsAppId, PageDesc pageDesc);

    /**
     * Also keyed by dsAppId and paged, like listApplicationDataCheckRules.
     */
    JSONArray listApplicationRoleFormulas(String dsAppId, PageDesc pageDesc);

    /**
     * Plain-text read paired with updateApplicationRequirementDesc.
     */
    String getApplicationRequirementDesc(String appId);

    /**
     * Unlike the read, this write needs the acting user.
     */
    void updateApplicationRequirementDesc(String appId, String requirementDesc, UserInfo loginUser);
}
