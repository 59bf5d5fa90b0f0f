/*
 * Declares create, read, update, delete and per-module listing for OptDataScope records, the named
 * filter conditions attached to a business module.
 */
package net.evnerix.platform.dde.service;

import java.util.List;

import net.evnerix.platform.dde.po.OptDataScope;

public interface OptDataScopeManager {

    OptDataScope getOptDataScope(String optScopeCode);//获取数据权限

    OptDataScope createOptDataScope(OptDataScope optDataScope);//新增数据权限
    OptDataScope updateOptDataScope(OptDataScope optDataScope);//更新数据权限
    void deleteOptDataScope(String datascopeId);//删除数据权限

    List<OptDataScope> listOptDataScopesByModule(String moduleId); // 列出模块下的数据权限
}
