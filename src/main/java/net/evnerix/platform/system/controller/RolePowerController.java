/*
 * Exposes HTTP endpoints under /sys/power for maintaining roles, the API powers granted to roles,
 * and user–role assignments, with storage handled by RolePowerManager. Write endpoints first load
 * the stored role, API or user-role link, work out which tenant top unit governs it, and pass that
 * to checkUserEditRolePower or a SecurityMetadata assertion before changing anything. The codes
 * "public" and "anonymous" take their top unit from the request instead of the stored role.
 * Changes are logged through the RecordOperationLog annotation or, in the delete methods, by an
 * OperationLog built after the manager call. Several read endpoints compare the stored top unit
 * with the requested one and answer a mismatch with null, an empty array or a 403.
 */
package net.evnerix.platform.system.controller;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.po.RolePower;
import net.evnerix.platform.dde.service.OptApiInfoManager;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.dictionary.DictionaryMapUtils;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.RoleInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserRole;
import net.evnerix.platform.system.service.RolePowerManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Tag(name = "权限管理接口", description = "新建角色、修改角色、删除角色、给用户添加角色")
@Controller
@RequestMapping("/sys/power")
public class RolePowerController extends BaseController {
    @Autowired
    private RolePowerManager rolePowerManager;
    @Autowired
    private ApplicationManager applicationManager;
    @Autowired
    private OptApiInfoManager optApiInfoManager;

    /**
     * Throws a 403 ObjectException unless at least one check passes: the user is tenant admin of
     * topUnit, or developer of the role's application within topUnit. Callers run it before any
     * write, so a failure leaves storage untouched.
     */
    private void checkUserEditRolePower(String topUnit, RoleInfo roleInfo, UserInfo userInfo) {
        if(!SecurityMetadata.isTenantAdmin(topUnit, userInfo.getUserCode())
            && !SecurityMetadata.isApplicationDeveloper(topUnit, roleInfo.getApplicationId(), userInfo.getUserCode())){
            throw new ObjectException(403, I18nSupport.getMessage("error.403.no_role_maintain_power", topUnit));
        }
    }

    @PostMapping(value = "/role")
    @WrapUpResponseBody
    @Operation(summary = "新增角色")
    @RecordOperationLog(content = "创建角色：{roleInfo.roleName}", module = "rolePower", method = "create", topUnit = "roleInfo.topUnit")
    public void saveRole(@RequestBody RoleInfo roleInfo,
                        HttpServletRequest request) {
        // A new role has no stored record, so the top unit from the body is the only scope
        // available for the permission check; a blank value gives 400 before the session user is
        // read.
        if(StringUtils.isBlank(roleInfo.getTopUnit())){
            throw new ObjectException(400, I18nSupport.getMessage("error.611.role_topunit_required"));
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        checkUserEditRolePower(roleInfo.getTopUnit(), roleInfo, currentUser);
        roleInfo.setCreator(currentUser.getUserCode());
        roleInfo.setLastUpdator(currentUser.getUserCode());
        rolePowerManager.saveRole(roleInfo);
    }


    @PutMapping(value = "/role")
    @WrapUpResponseBody
    @Operation(summary = "更新角色")
    @RecordOperationLog(content = "修改角色：{roleInfo.roleName}", module = "rolePower", method = "update", topUnit = "roleInfo.topUnit")
    public void updateRole(@RequestBody RoleInfo roleInfo,
                    HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The role is reloaded by code so permission is judged on the stored top unit and
        // application, not on values the caller may have changed in the body.
        RoleInfo dbRoleInfo = rolePowerManager.getRoleByCode(roleInfo.getRoleCode());
        if(dbRoleInfo == null){
            throw new ObjectException(404, I18nSupport.getMessage("error.604.role_not_found"));
        }
        checkUserEditRolePower(dbRoleInfo.getTopUnit(), dbRoleInfo, currentUser);
        roleInfo.setLastUpdator(currentUser.getUserCode());
        // The request's roleInfo is what gets saved; the stored record is used only for the
        // permission check.
        rolePowerManager.updateRole(roleInfo);
    }

    @DeleteMapping(value = "/role/{roleCode}")
    @WrapUpResponseBody
    @Operation(summary = "删除角色")
    public void deleteRole(@PathVariable String roleCode,
                    HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        RoleInfo roleInfo = rolePowerManager.getRoleByCode(roleCode);
        if(roleInfo == null){
            throw new ObjectException(404, I18nSupport.getMessage("error.604.role_not_found"));
        }
        checkUserEditRolePower(roleInfo.getTopUnit(), roleInfo, currentUser);
        rolePowerManager.deleteRole(roleCode);
        // Logged explicitly after the delete; the role name comes from the record loaded before
        // deletion, so it is still available here.
        OperationLogCenter.log(OperationLog.create()
                .module("rolePower").method("delete").user(currentUser.getUserCode())
                .topUnit(roleInfo.getTopUnit()).loginIp(WebOptUtils.getRequestAddr(request))
                .content("删除角色："+ roleInfo.getRoleName()+"("+roleCode+")"));
    }

    @GetMapping(value = "/role/{roleCode}")
    @WrapUpResponseBody
    @Operation(summary = "获取角色信息")
    @CertificateFilter(topUnit = "topUnit")
    public RoleInfo getRoleByCode(@PathVariable String roleCode, String topUnit) {
        RoleInfo roleInfo = rolePowerManager.getRoleByCode(roleCode);
        // Returns null both when the role is missing and when it belongs to another top unit, so
        // the caller cannot tell the two cases apart.
        if(roleInfo != null && roleInfo.getTopUnit().equals(topUnit)) {
            return roleInfo;
        }
        return null;
    }


    @GetMapping(value = "/topUnitRole/{topUnit}")
    @WrapUpResponseBody
    @Operation(summary = "按租户查询角色")
    @CertificateFilter(topUnit = "topUnit")
    public List<RoleInfo> listRolesByUnit(@PathVariable String topUnit,
                                           @RequestParam(required = false) String roleType) {
        // roleType is optional and is forwarded as null when the parameter is absent.
        return rolePowerManager.listRolesByTopUnit(topUnit, roleType);
    }

    @GetMapping(value = "/appRole/{applicationId}")
    @WrapUpResponseBody
    @Operation(summary = "按应用查询角色")
    @CertificateFilter(topUnit = "topUnit")
    public List<RoleInfo> listRolesByApplication(@PathVariable String applicationId,
                                                  String topUnit) {
        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(applicationId);
        // Strings.CS.equals is null-safe and case-sensitive: an application stored under top unit
        // "T1" requested with "t1" is rejected with 403, as is an unknown applicationId.
        if(applicationInfo == null || !Strings.CS.equals(applicationInfo.getTopUnit(), topUnit)) {
            throw new ObjectException(403, I18nSupport.getMessage("error.403.no_role_maintain_power", topUnit));
        }
        return rolePowerManager.listRolesByApplication(applicationId);
    }

    @PostMapping(value = "/rolePower")
    @WrapUpResponseBody
    @Operation(summary = "添加角色权限")
    @CertificateFilter(topUnit = "topUnit")
    @RecordOperationLog(content = "添加角色权限：{rolePower.roleCode}", module = "rolePower", method = "addPower", topUnit = "topUnit")
    public void saveRolePower(@RequestBody RolePower rolePower,
                    String topUnit,
                    HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        RoleInfo roleInfo = rolePowerManager.getRoleByCode(rolePower.getRoleCode());
        if(roleInfo == null){
            throw new ObjectException(404, I18nSupport.getMessage("error.604.role_not_found"));
        }
        // For the built-in codes the caller must name the top unit, and that value drives the
        // permission check. For any other role the request's topUnit is overwritten with the
        // role's own, e.g. a role stored under "T1" is checked against "T1" even if the request
        // says "T2".
        if(Strings.CS.equalsAny(rolePower.getRoleCode(), "public", "anonymous")){
            if(StringUtils.isBlank(topUnit)) {
                throw new ObjectException(400, I18nSupport.getMessage("error.611.builtin_role_topunit_required"));
            }
        } else {
            topUnit = roleInfo.getTopUnit();
        }
        checkUserEditRolePower(topUnit, roleInfo, currentUser);
        rolePower.setLastUpdator(currentUser.getUserCode());
        // lastUpdator is stamped from the session user only after the permission check has passed.
        rolePowerManager.saveRolePower(rolePower);
    }

    @DeleteMapping(value = "/rolePower/{roleCode}/{optApiId}")
    @WrapUpResponseBody
    @Operation(summary = "删除角色权限")
    public void deleteRolePower(@PathVariable String roleCode,
                                 @PathVariable String optApiId,
                                 String topUnit,
                                 HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        RoleInfo roleInfo = rolePowerManager.getRoleByCode(roleCode);
        if(roleInfo == null){
            throw new ObjectException(404, I18nSupport.getMessage("error.604.role_not_found"));
        }
        if(Strings.CS.equalsAny(roleCode, "public", "anonymous")){
            if(StringUtils.isBlank(topUnit)) {
                throw new ObjectException(400, I18nSupport.getMessage("error.611.builtin_role_topunit_required"));
            }
            // For built-in roles the API being detached must also belong to the given top unit; a
            // missing API or one stored under another top unit gives 403 before any permission
            // check or delete.
            OptApiInfo optApiInfo = optApiInfoManager.getOptApiInfo(optApiId);
            if(optApiInfo == null || !Strings.CS.equals(optApiInfo.getTopUnit(), topUnit)) {
                throw new ObjectException(403, I18nSupport.getMessage("error.403.no_role_maintain_power", topUnit));
            }
        } else {
            topUnit = roleInfo.getTopUnit();
        }
        checkUserEditRolePower(topUnit, roleInfo, currentUser);
        rolePowerManager.deleteRolePower(roleCode, optApiId);
        // Logged with the resolved topUnit: the request's value for built-in roles, the role's
        // stored value for all others.
        OperationLogCenter.log(OperationLog.create()
                .module("rolePower").method("deletePower").user(currentUser.getUserCode())
                .topUnit(topUnit).loginIp(WebOptUtils.getRequestAddr(request))
                .content("删除角色权限："+roleCode));
    }

    @GetMapping(value = "/rolePower/{roleCode}")
    @WrapUpResponseBody
    @Operation(summary = "查询角色的所有权限")
    @CertificateFilter(topUnit = "topUnit")
    public List<RolePower> listRolePowersByRole(@PathVariable String roleCode,
                                                 String topUnit,
                                                 HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        RoleInfo roleInfo = rolePowerManager.getRoleByCode(roleCode);
        if(roleInfo == null){
            throw new ObjectException(404, I18nSupport.getMessage("error.604.role_not_found"));
        }
        // Same top unit resolution as saveRolePower; the resolved value is also passed to the
        // listing call.
        if(Strings.CS.equalsAny(roleCode, "public", "anonymous")){
            if(StringUtils.isBlank(topUnit)) {
                throw new ObjectException(400, I18nSupport.getMessage("error.611.builtin_role_topunit_required"));
            }
        } else {
            topUnit = roleInfo.getTopUnit();
        }
        // Reading a role's powers requires the same permission as editing them.
        checkUserEditRolePower(topUnit, roleInfo, currentUser);
        return rolePowerManager.listRolePowersByRole(topUnit, roleCode);
    }

    @GetMapping(value = "/rolePower/api/{optApiId}")
    @WrapUpResponseBody
    @Operation(summary = "查询接口的所有角色权限")
    public List<RolePower> listRolePowersByOptApi(@PathVariable String optApiId,
                                                           HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        OptApiInfo optApiInfo = optApiInfoManager.getOptApiInfo(optApiId);
        if(optApiInfo == null) {
            throw new ObjectException(404, I18nSupport.getMessage("dde.604.api_not_found", optApiId));
        }
        // Authorization keys off the API's stored top unit and application, not any request
        // parameter; a missing API gives 404 first.
        SecurityMetadata.assertAdminOrDeveloper(optApiInfo.getTopUnit(), optApiInfo.getApplicationId(), currentUser.getUserCode());
        return rolePowerManager.listRolePowersByOptApi(optApiId);
    }

    @PostMapping(value = "/userRole")
    @WrapUpResponseBody
    @Operation(summary = "添加用户角色")
    @CertificateFilter(topUnit = "userRole.topUnit", groupRole = "orgAdmin")
    @RecordOperationLog(content = "添加用户角色：{userRole.userCode}", module = "rolePower", method = "addUserRole", topUnit = "userRole.topUnit")
    public void saveUserRole(@RequestBody UserRole userRole,
                    HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The creator is stamped from the session user; the body's top unit is the value named in
        // the CertificateFilter annotation.
        userRole.setCreator(currentUser.getUserCode());
        rolePowerManager.saveUserRole(userRole);
    }

    @DeleteMapping(value = "/userRole/{userCode}/{roleCode}")
    @WrapUpResponseBody
    @Operation(summary = "删除用户角色")
    public void deleteUserRole(@PathVariable String userCode,
                                @PathVariable String roleCode,
                                HttpServletRequest request) {
        // The link is loaded first so the admin check uses its stored top unit. A missing link
        // returns silently without reading the session user or writing a log, so repeating the
        // delete is harmless.
        UserRole userRole = rolePowerManager.getUserRoleById(userCode, roleCode);
        if(userRole == null) {
            return;
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertOrganizeAdmin(userRole.getTopUnit(), currentUser.getUserCode());
        rolePowerManager.deleteUserRole(userCode, roleCode);
        OperationLogCenter.log(OperationLog.create()
                .module("rolePower").method("deleteUserRole").user(currentUser.getUserCode())
                .topUnit(userRole.getTopUnit()).loginIp(WebOptUtils.getRequestAddr(request))
                .content("删除用户角色："+userCode +" - "+roleCode));
    }

    @GetMapping(value = "/userRole/{userCode}")
    @WrapUpResponseBody
    @Operation(summary = "查询用户的所有角色")
    @CertificateFilter(topUnit = "topUnit")
    public JSONArray listUserRolesByUser(@PathVariable String userCode,
                                        String topUnit) {
        JSONArray userRoles = rolePowerManager.listUserRoleInfoByUser(topUnit, null, userCode);
        // The raw JSON rows go through dictionary mapping for the columns declared on UserRole,
        // scoped to the requested top unit.
        return DictionaryMapUtils.mapJsonArray(topUnit, userRoles, DictionaryMapUtils.getDictionaryMapColumns(UserRole.class));
    }

    @GetMapping(value = "/roleUser/{roleCode}")
    @WrapUpResponseBody
    @Operation(summary = "查询角色的所有用户")
    @CertificateFilter(topUnit = "topUnit")
    public JSONArray listUserRolesByRole(@PathVariable String roleCode,
                                          String topUnit) {
        RoleInfo roleInfo = rolePowerManager.getRoleByCode(roleCode);
        // A missing role or one in another top unit yields an empty array, not an error, unlike
        // listRolesByApplication, which throws 403.
        if(roleInfo == null || !Strings.CS.equals(roleInfo.getTopUnit(), topUnit)) {
            return new JSONArray();
        }
        JSONArray userRoles = rolePowerManager.listRoleUserByRole(roleCode);
        return DictionaryMapUtils.mapJsonArray(topUnit, userRoles, DictionaryMapUtils.getDictionaryMapColumns(UserRole.class));
    }
}
