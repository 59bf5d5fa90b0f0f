package net.evnerix.platform.application.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationResources;
import net.evnerix.platform.system.po.UserInfo;

/**
 * Manages per-application resources. Access checks here follow the assert style: they return
 * nothing and signal denial by throwing.
 */
public interface ApplicationResourcesManager {

    /**
     * 验证用户是否有服务使用权限
     * 应用的用户权限验证：
     * 1）跨应用服务权限验证。如果提供服务的应用与使用服务的应用不一致（此时意味着是跨应用调用）， 那么必须验证用户是否有该服务的使用权限
     * 2）授权的对象可以是组
     *
     * @param appId     应用 id
     * @param userCode  用户code
     */
    void assertDataServicePower(String appId, String userCode);


    /**
     * 配置应用资源
     * 注意资源信息，包含：
     * 1. 资源分类，如 DataService
     * 2. 资源信息，需求按照 jstree 包装
     * 3. 资源配置信息
     * @param appRes    应用资源信息
     * @param loginUser 当前用户信息
     */
    void configureApplicationResources(ApplicationResources appRes, UserInfo loginUser);

    /**
     * Filtered by resType and paged. The list covers only the requested page.
     */
    List<ApplicationResources> listApplicationResources(String appId, String resType, PageDesc pageDesc);

    /**
     * Needs both appId and resId, so a resource is removed within the scope of one application.
     */
    void deleteApplicationResource(String appId, String resId);

    /**
     * Returns loosely typed figures as a Map. Callers must know the keys and cast the values.
     */
    Map<String, Object> getApplicationStatistics(String appId);
}
