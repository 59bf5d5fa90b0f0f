package net.evnerix.platform.dde.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.vo.ApiDocView;

/**
 * Results here are fastjson2 JSON rather than entities; only getApiDocument returns a typed view.
 */
public interface ApiMetaDataService {
    /**
     * 用户的可以使用的API列表
     * @param topUnit 租户
     * @param userCode  用户代码
     * @param applicationId   应用Id
     * @param moduleId 模块Id
     * @param apiTag 接口标签
     * @param taskType 接口类型
     * @param keyword 关键字
     * @param cursor 上一页最后一个接口的Id
     * @return API列表
     */
    JSONArray listUserApis(String topUnit, String userCode, String applicationId, String moduleId, String apiTag,
                             String taskType, String keyword, String cursor);

    /**
     * Gives the API as JSON, while OptApiInfoManager.getOptApiInfo returns the OptApiInfo entity
     * for the same id.
     */
    JSONObject getApiById(String optApiId);
    List<String> updateApiDocument(String optApiId, JSONObject apiDoc , Object attachData);
    /*
     * 从数据库表中返回文档数据
     */
    ApiDocView getApiDocument(OptApiInfo optApiInfo);
    /*
     * 从数据库中构造应用目录
     */
    JSONObject getAppDoc(ApplicationInfo applicationInfo);
    JSONObject getModuleDoc(ModuleInfo moduleInfo);

    JSONObject exportPostman(OptApiInfo optApiInfo);
    /**
     * The tenant is passed alongside the user, so results depend on both.
     */
    JSONArray listUserApplications(String topUnit, String userCode);


}
