/*
 * Serves HTTP endpoints under /sys/org that create, change, delete and list organization units and
 * user–unit memberships, and that handle tenant invitations and join applications. Each handler
 * reads the session user where it needs one and checks that the tenant code (topUnit) in the
 * request agrees with stored data. All the real work is handed to the injected OrganizeManager.
 * Permission checks and audit records mostly come from the CertificateFilter and
 * RecordOperationLog annotations, whose topUnit attributes point at request properties such as
 * unitInfo.topUnit. The two delete handlers have no such properties, so they call SecurityMetadata
 * and OperationLogCenter themselves.
 */
package net.evnerix.platform.system.controller;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.dictionary.DictionaryMapUtils;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.TenantMemberApply;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.OrganizeManager;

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

/**
 * The handlers keep no state between calls apart from the manager reference, so each request is
 * handled on its own. Return values pass through WrapUpResponseBody rather than being written to
 * the response directly.
 */
@Tag(name = "组织架构管理接口", description = "用于用户、机构和用户与机构关系管理")
@Controller
@RequestMapping("/sys/org")
public class OrganizeController extends BaseController {

    /**
     * Every read, write and tree query in this controller goes through this manager.
     */
    @Autowired
    private OrganizeManager organizeManager;

    @PostMapping("/unit")
    @WrapUpResponseBody
    @Operation(summary = "新建机构")
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "unitInfo.topUnit")
    @RecordOperationLog(content = "创建机构：{unitInfo.unitName}",
        module = "organize", method = "create", topUnit = "unitInfo.topUnit")
    public void saveUnit(@RequestBody UnitInfo unitInfo, HttpServletRequest request) {
        // The creator and last updator both come from the session user's code and override
        // whatever the request body carried, so the body cannot choose who is recorded as the
        // author.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        unitInfo.setCreator(currentUser.getUserCode());
        unitInfo.setLastUpdator(currentUser.getUserCode());
        organizeManager.saveUnit(unitInfo);
    }

    @PutMapping("/unit")
    @WrapUpResponseBody
    @Operation(summary = "修改机构")
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "unitInfo.topUnit")
    @RecordOperationLog(content = "修改机构：{unitInfo.unitName}",
        module = "organize", method = "update", topUnit = "unitInfo.topUnit")
    public void updateUnit(@RequestBody UnitInfo unitInfo, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The stored unit is loaded so that an update cannot move a unit into another tenant. If
        // the stored topUnit differs from the body's, the request is rejected with 611. The
        // comparison is case-sensitive: stored "T1" against body "t1" is rejected. If no unit is
        // stored under that code, the check is skipped and the body goes straight to updateUnit.
        UnitInfo storedUnit = organizeManager.getUnitByCode(unitInfo.getUnitCode());
        if(storedUnit != null && !Strings.CS.equals(storedUnit.getTopUnit(), unitInfo.getTopUnit())){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.data_validate_error"));
        }
        unitInfo.setLastUpdator(currentUser.getUserCode());
        organizeManager.updateUnit(unitInfo);
    }

    @DeleteMapping("/unit/{unitCode}")
    @WrapUpResponseBody
    @Operation(summary = "删除机构")
    public void deleteUnit( @PathVariable String unitCode, HttpServletRequest request) {
        // No CertificateFilter guards this handler because the path carries only the unit code.
        // The tenant is read from the stored unit, and assertOrganizeAdmin checks the caller
        // against that tenant before deleteUnit runs. The topUnit is captured before deletion and
        // reused for the log entry. The log is written only after deleteUnit returns, so a delete
        // that throws leaves no record.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        UnitInfo unitInfo = organizeManager.getUnitByCode(unitCode);
        SecurityMetadata.assertOrganizeAdmin(unitInfo.getTopUnit(), currentUser.getUserCode());
        organizeManager.deleteUnit(unitCode);
        OperationLogCenter.log(
            OperationLog.create().module("organize").method("delete")
                .user(currentUser.getUserCode()).topUnit(unitInfo.getTopUnit())
                .loginIp(WebOptUtils.getRequestAddr(request)).content("删除机构："+ unitCode));
    }

    @GetMapping("/unit/{unitCode}")
    @WrapUpResponseBody
    @Operation(summary = "获取机构信息")
    @CertificateFilter(topUnit = "topUnit")
    public UnitInfo getUnitByCode(@PathVariable String unitCode, String topUnit) {
        // The unit is returned only when its topUnit equals the requested topUnit. An unknown
        // code, or a unit of another tenant, yields null rather than an error.
        UnitInfo unitInfo = organizeManager.getUnitByCode(unitCode);
        if(unitInfo != null){
            if(unitInfo.getTopUnit().equals(topUnit)){
                return unitInfo;
            }
        }
        return null;
    }

    @GetMapping("/list/unit")
    @WrapUpResponseBody
    @Operation(summary = "查询机构信息列表")
    @CertificateFilter(topUnit = "topUnit")
    public PageQueryResult<UnitInfo> queryUnits(String topUnit, PageDesc pageDesc, HttpServletRequest request) {
        // The filter map is built from the request by the inherited collectRequestParameters. The
        // same pageDesc is passed to the query and then to the result wrapper.
        Map<String, Object> filters = collectRequestParameters(request);
        List<UnitInfo> units = organizeManager.listUnitInfosByParams(topUnit, filters, pageDesc);
        return PageQueryResult.createResult(units, pageDesc);
    }

    @GetMapping("/subUnit/{parentCode}")
    @WrapUpResponseBody
    @Operation(summary = "查询子机构")
    @CertificateFilter(topUnit = "topUnit")
    public JSONArray listSubUnits(@PathVariable("parentCode") String parentCode, String topUnit) {
        // A blank parent code makes the tenant code itself the starting parent. For example,
        // topUnit "T1" with parentCode " " becomes listSubUnits("T1", ["T1"]), which lists from
        // the tenant's top level.
        if(StringUtils.isBlank(parentCode)) {
            return organizeManager.listSubUnits(topUnit, List.of(topUnit));
        }

        return organizeManager.listSubUnits(topUnit, List.of(parentCode));
    }

    @GetMapping("/subUnitUser/{parentCode}")
    @WrapUpResponseBody
    @Operation(summary = "查询子机构")
    @CertificateFilter(topUnit = "topUnit")
    public JSONArray listSubUnitsWithUser(@PathVariable("parentCode") String parentCode, String topUnit) {
        // Follows the same blank-parent rule as listSubUnits, but the manager's result also
        // includes the users of each unit.
        if(StringUtils.isBlank(parentCode)) {
            return organizeManager.listSubUnitsWithUser(topUnit, List.of(topUnit));
        }
        return organizeManager.listSubUnitsWithUser(topUnit,List.of(parentCode));
    }

    @GetMapping("/managedUnit")
    @WrapUpResponseBody
    @Operation(summary = "管理的组织，只有组织管理员可以调用这个接口")
    @CertificateFilter(topUnit = "topUnit", groupRole = "orgAdmin")
    public JSONArray listManagedUnits(String topUnit, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The caller's group-role parameter for this tenant holds the unit codes they manage,
        // separated by commas. For example, "U1,U2" becomes ["U1","U2"], and each code is a root
        // for listSubUnits. A blank parameter means the admin role has no units configured, so the
        // request is refused with 403 instead of returning an empty tree.
        String parentUnitCodes = SecurityMetadata.getUserGroupRoleParameter(topUnit,
            currentUser.getUserCode(), topUnit);
        if (StringUtils.isBlank(parentUnitCodes)) {
            throw new ObjectException(403,
                I18nSupport.getMessage("error.403.organize_admin_role_config_error"));
        }
        String[] unitCodeList = parentUnitCodes.split(",");
        return organizeManager.listSubUnits(topUnit, CollectionsOpt.arrayToList(unitCodeList));
    }

    @GetMapping("/managedUnitUser")
    @WrapUpResponseBody
    @Operation(summary = "管理的组织用户，只有组织管理员可以调用这个接口")
    @CertificateFilter(topUnit = "topUnit", groupRole = "orgAdmin")
    public JSONArray listManagedUnitUsers(String topUnit, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Resolves the managed unit codes exactly as listManagedUnits does, then asks for the
        // subtrees together with their users.
        String parentUnitCodes = SecurityMetadata.getUserGroupRoleParameter(topUnit,
            currentUser.getUserCode(), topUnit);
        if (StringUtils.isBlank(parentUnitCodes)) {
            throw new ObjectException(403,
                I18nSupport.getMessage("error.403.organize_admin_role_config_error"));
        }
        String[] unitCodeList = parentUnitCodes.split(",");
        return organizeManager.listSubUnitsWithUser(topUnit, CollectionsOpt.arrayToList(unitCodeList));
    }

    @PostMapping("/userUnit")
    @WrapUpResponseBody
    @Operation(summary = "添加用户机构关系")
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "userUnit.topUnit")
    @RecordOperationLog(content = "添加用户机构关系：{userUnit.userCode}",
        module = "organize", method = "addUserUnit", topUnit = "userUnit.topUnit")
    public void saveUserUnit(@RequestBody UserUnit userUnit, HttpServletRequest request) {
        // Only the last updator is stamped from the session here. The membership's other fields,
        // including topUnit, come from the body as sent and have already been checked by the
        // CertificateFilter.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        userUnit.setLastUpdator(currentUser.getUserCode());
        organizeManager.saveUserUnit(userUnit);
    }

    @PutMapping("/userUnit")
    @WrapUpResponseBody
    @Operation(summary = "修改用户机构关系")
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "userUnit.topUnit")
    @RecordOperationLog(content = "修改用户机构关系：{userUnit.userCode}",
        module = "organize", method = "updateUserUnit", topUnit = "userUnit.topUnit")
    public void updateUserUnit(@RequestBody UserUnit userUnit, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The stored membership is found by userUnitId, and its topUnit must equal the body's
        // (case-sensitive), or the request fails with 611. As in updateUnit, a missing stored
        // record skips the check.
        UserUnit storedUserUnit = organizeManager.getUserUnit(userUnit.getUserUnitId());
        if(storedUserUnit != null && !Strings.CS.equals(storedUserUnit.getTopUnit(), userUnit.getTopUnit())){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.data_validate_error"));
        }
        userUnit.setLastUpdator(currentUser.getUserCode());
        organizeManager.updateUserUnit(userUnit);
    }

    @DeleteMapping("/userUnit/{userUnitId}")
    @WrapUpResponseBody
    @Operation(summary = "删除用户机构关系")
    public void deleteUserUnit(@PathVariable String userUnitId,  HttpServletRequest request) {
        // The membership is loaded before the session and admin checks because its topUnit decides
        // which tenant's admin rights are required. That record also supplies the userCode for the
        // log entry written after deletion.
        UserUnit userUnit = organizeManager.getUserUnit(userUnitId);
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertOrganizeAdmin(userUnit.getTopUnit(), currentUser.getUserCode());
        organizeManager.deleteUserUnit(userUnitId);
        OperationLogCenter.log(
            OperationLog.create().module("organize").method("deleteUserUnit")
                .user(currentUser.getUserCode()).topUnit(userUnit.getTopUnit())
                .loginIp(WebOptUtils.getRequestAddr(request)).content("删除用户机构关系："+ userUnit.getUserCode()));
    }

    @GetMapping("/userUnits/{topUnit}/{userCode}")
    @WrapUpResponseBody
    @Operation(summary = "查询用户的机构关系")
    @CertificateFilter(topUnit ="topUnit")
    public JSONArray listUserUnits(@PathVariable String topUnit, @PathVariable String userCode) {
        // The memberships are looked up by tenant and user, then turned into JSON by
        // DictionaryMapUtils with the same tenant code.
        List<UserUnit> userUnits = organizeManager.listUserUnits(topUnit, userCode);
        return DictionaryMapUtils.objectsToJSONArray(topUnit, userUnits);
    }

    @GetMapping("/unitUsers/{topUnit}/{unitCode}")
    @WrapUpResponseBody
    @Operation(summary = "查询机构的用户")
    @CertificateFilter(topUnit ="topUnit")
    public JSONArray listUnitUsers(@PathVariable String topUnit, @PathVariable String unitCode) {
        // The lookup uses the unit code alone, and the tenant is checked afterwards against the
        // first row only. An empty list returns an empty array without any tenant check. If the
        // first row's topUnit differs from the path's, the request fails with 611. For example,
        // unit "U9" of tenant "T2" requested under "/unitUsers/T1/U9" is rejected.
        List<UserUnit> userUnits = organizeManager.listUnitUsers(unitCode);
        if(userUnits.isEmpty()){
            return new JSONArray();
        }
        if(!Strings.CS.equals(userUnits.get(0).getTopUnit(),topUnit)){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.data_validate_error"));
        }
        return DictionaryMapUtils.objectsToJSONArray(topUnit, userUnits);
    }

    @GetMapping("/applyList")
    @WrapUpResponseBody
    @Operation(summary = "查询租户邀请和用户申请列表",
        description = "查询指定租户的邀请和用户申请信息")
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "topUnit")
    public PageQueryResult<Object> listTenantInviteUser(
        @Parameter(description = "租户代码", required = true, example = "tenant001")
        @RequestParam String topUnit,
        @Parameter(description = "申请类型：U-用户申请加入，T-租户邀请用户", example = "U")
        @RequestParam String applyType,
        @Parameter(description = "申请状态：A-申请中，C-已接受，R-已拒绝，D-已撤销", example = "A")
        @RequestParam(required = false) String[] applyStates,
        PageDesc pageDesc) {
        // applyStates is optional and is passed on as received when absent. applyType picks user
        // applications ("U") or tenant invitations ("T"), as the parameter descriptions state. The
        // manager's JSON array and pageDesc are wrapped into the paged result.
        JSONArray applies = organizeManager.listTenantInviteUser(topUnit, applyType, applyStates, pageDesc);
        return PageQueryResult.createJSONArrayResult(applies, pageDesc);
    }

    @PostMapping("/inviteUser")
    @WrapUpResponseBody
    @Operation(summary = "邀请用户加入租户",
            description = "租户管理员邀请用户加入租户")
    @CertificateFilter
    @RecordOperationLog(content = "邀请用户加入租户：{tenantMemberApply.userCode}",
        module = "organize", method = "inviteUser", topUnit = "tenantMemberApply.topUnit")
    public void inviteUserJoinTenant(@RequestBody TenantMemberApply tenantMemberApply,
                                                  HttpServletRequest request) {
        // A blank userCode is rejected with 611 before the session is read or anything is stored.
        // Unlike the other application handlers, the filter here names no group role or topUnit.
        // The current user is passed to the manager together with the application.
        if (StringUtils.isBlank(tenantMemberApply.getUserCode())) {
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.user_code_required"));
        }
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        organizeManager.inviteUserJoinTenant(tenantMemberApply, currentUser);
    }

    @PostMapping("/cancelInvite")
    @WrapUpResponseBody
    @Operation(summary = "取消邀请",
            description = "租户管理员取消对用户的邀请")
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "tenantMemberApply.topUnit")
    @RecordOperationLog(content = "取消邀请用户：{tenantMemberApply.userCode}",
        module = "organize", method = "cancelInvite", topUnit = "tenantMemberApply.topUnit")
    public void cancelInviteUserJoinTenant(@RequestBody TenantMemberApply tenantMemberApply) {
        // The request body is handed to the manager unchanged. Only the annotation's orgAdmin
        // check for tenantMemberApply.topUnit stands in front of it.
        organizeManager.cancelInviteUserJoinTenant(tenantMemberApply);
    }

    @PostMapping("/acceptApply")
    @WrapUpResponseBody
    @Operation(summary = "接受用户加入申请",
            description = "租户管理员接受用户的加入申请")
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "tenantMemberApply.topUnit")
    @RecordOperationLog(content = "接受用户加入申请：{tenantMemberApply.userCode}",
        module = "organize", method = "acceptApply", topUnit = "tenantMemberApply.topUnit")
    public void acceptUserApplyJoinTenant(@RequestBody TenantMemberApply tenantMemberApply) {
        // Acceptance is passed to the manager with the body as received. Whatever state changes an
        // acceptance makes are left to the manager.
        organizeManager.acceptUserApplyJoinTenant(tenantMemberApply);
    }

    @PostMapping("/rejectApply")
    @WrapUpResponseBody
    @Operation(summary = "拒绝用户加入申请",
            description = "租户管理员拒绝用户的加入申请")
    @CertificateFilter(groupRole = "orgAdmin", topUnit = "tenantMemberApply.topUnit")
    @RecordOperationLog(content = "拒绝用户加入申请：{tenantMemberApply.userCode}",
        module = "organize", method = "rejectApply", topUnit = "tenantMemberApply.topUnit")
    public void rejectUserApplyJoinTenant(@RequestBody TenantMemberApply tenantMemberApply) {
        // The state is forced to "R", the rejected value listed in applyStates, before the manager
        // sees it, so any state sent in the body is overridden.
        tenantMemberApply.setApplyState("R");
        organizeManager.rejectUserApplyJoinTenant(tenantMemberApply);
    }

}
