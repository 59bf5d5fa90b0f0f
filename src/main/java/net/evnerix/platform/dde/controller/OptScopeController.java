/*
 * Serves REST endpoints under /dde/optScope that create, update, delete and list the data
 * operation scopes attached to modules. Each handler gets the session user and passes the relevant
 * module through checkOptModulePower before delegating to OptDataScopeManager. That check goes
 * from the module to its application to find the tenant, and then requires admin or developer
 * rights on that application. Update checks both the stored scope's module and the module named in
 * the body.
 */
package net.evnerix.platform.dde.controller;

import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ModuleManager;
import net.evnerix.platform.dde.po.OptDataScope;
import net.evnerix.platform.dde.service.OptDataScopeManager;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dde/optScope")
@Tag(name = "接口数据操作范围维护，用于权限和角色关联")
public class OptScopeController extends DoApiController {

    /**
     * All reading and writing of data scopes goes through this manager, and it is also used to
     * load the stored scope for update and delete.
     */
    @Autowired
    private OptDataScopeManager optDataScopeManager;

    @Autowired
    private ModuleManager moduleManager;

    @Autowired
    private ApplicationManager applicationManager;



    /**
     * Finds the module, then the application that owns it, and asserts that the user is an admin
     * or developer of that application within its tenant; an unknown module id ends with code 611
     * before any application lookup.
     */
    private void checkOptModulePower(String moduleId, UserInfo currentUser) {
        ModuleInfo moduleInfo= this.moduleManager.getModuleById(moduleId);
        if(moduleInfo==null){
            throw new ObjectException(611,"模块"+moduleId+"不存在");
        }

        // The tenant comes from the application record, while the application id passed to the
        // assertion comes from the module itself.
        ApplicationInfo applicationInfo=applicationManager.getApplicationInfoById(moduleInfo.getApplicationId());
        assert applicationInfo != null;
        SecurityMetadata.assertAdminOrDeveloper(applicationInfo.getTopUnit(),
                moduleInfo.getApplicationId(), currentUser.getUserCode());
    }

    @PostMapping
    @Operation(summary = "新增数据权限范围", description = "创建新的数据权限范围")
    @WrapUpResponseBody
    public OptDataScope createOptDataScope(
            @Parameter(description = "数据权限范围信息", required = true)
            @RequestBody OptDataScope optDataScope, HttpServletRequest request){
        // The rights check uses the moduleId in the request body, because a new scope has no
        // stored record yet.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        checkOptModulePower(optDataScope.getModuleId(), currentUser);
        optDataScope.setLastUpdator(currentUser.getUserCode());
        return optDataScopeManager.createOptDataScope(optDataScope);
    }

    @PutMapping
    @Operation(summary = "修改数据权限范围", description = "更新已有的数据权限范围")
    @WrapUpResponseBody
    public OptDataScope updateOptDataScope(
            @Parameter(description = "数据权限范围信息", required = true)
            @RequestBody OptDataScope optDataScope, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Rights are checked against the stored scope's module and the moduleId in the body.
        OptDataScope storedScope = optDataScopeManager.getOptDataScope(optDataScope.getOptScopeCode());
        // If no scope with this code is stored yet, only the body's module is checked. If one is
        // stored, moving a scope from module A to module B requires rights on both A and B.
        if (storedScope != null) {
            checkOptModulePower(storedScope.getModuleId(), currentUser);
        }
        checkOptModulePower(optDataScope.getModuleId(), currentUser);
        // The last updator comes from the session, and any value in the body is overwritten.
        optDataScope.setLastUpdator(currentUser.getUserCode());
        return optDataScopeManager.updateOptDataScope(optDataScope);
    }

    @DeleteMapping("/{optScopeCode}")
    @Operation(summary = "删除数据权限范围", description = "删除指定的数据权限范围")
    @WrapUpResponseBody
    public void deleteOptDataScope(
            @Parameter(description = "数据权限代码", required = true)
            @PathVariable String optScopeCode, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Rights are checked against the module of the stored scope, not against anything the
        // client supplies.
        OptDataScope optDataScope = optDataScopeManager.getOptDataScope(optScopeCode);
        checkOptModulePower(optDataScope.getModuleId(), currentUser);
        optDataScopeManager.deleteOptDataScope(optScopeCode);
    }

    @GetMapping("/module/{moduleId}")
    @Operation(summary = "按模块查询数据权限范围", description = "根据模块ID查询数据权限范围列表")
    @WrapUpResponseBody
    public List<OptDataScope> listOptDataScopesByModule(
            @Parameter(description = "模块ID", required = true)
            @PathVariable String moduleId, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Listing requires the same admin or developer rights as changing scopes, not just read
        // access.
        checkOptModulePower(moduleId, currentUser);
        return optDataScopeManager.listOptDataScopesByModule(moduleId);
    }
}
