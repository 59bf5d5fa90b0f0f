/*
 * Declares the module operations: create, fetch, update and delete a module, read and write its
 * requirement description and table design JSON, and list an application's modules, with a flag
 * that also admits disabled ones.
 */
package net.evnerix.platform.application.service;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.system.po.UserInfo;

public interface ModuleManager {

    ModuleInfo createModule(ModuleInfo moduleInfo, UserInfo loginUser);

    void deleteModule(ModuleInfo moduleInfo);

    ModuleInfo getModuleById(String moduleId);

    void updateModuleInfo(ModuleInfo moduleInfo, ModuleInfo oweModuleInfo, UserInfo loginUser);

    String getModuleRequirementDesc(String moduleId);

    /**
     * Readers take a moduleId, but the writers take a ModuleInfo plus the login user.
     */
    void updateModuleRequirementDesc(ModuleInfo moduleInfo, String requirementDesc, UserInfo loginUser);

    JSONObject getModuleTableDesignJson(String moduleId);

    void updateModuleTableDesignJson(ModuleInfo moduleInfo, JSONObject tableDesignJson, UserInfo loginUser);

    List<ModuleInfo> listModulesByApp(String appId, boolean includeDisabled);

    List<ModuleInfo> listSubModules(String appId, boolean includeDisabled);

    /**
     * Takes an application id and a user code, not a module id, so the check is scoped to the
     * application.
     */
    void checkModuleDeveloper(String appId, String userCode);

}
