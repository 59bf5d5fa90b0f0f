/*
 * A REST controller under /res/roleFormula that stores, edits and deletes role formulas, which are
 * permission expressions kept per tenant (topUnit), and previews the users or units a formula
 * resolves to. Every lookup, save and evaluation goes through RoleFormulaManager. The list,
 * create, update and preview endpoints check access with @CertificateFilter before running. The
 * get, update, delete and view-by-code endpoints load the stored formula first and then check the
 * session user against that record's topUnit through SecurityMetadata. Writes stamp the session
 * user and the current time; create and update are logged by annotation, and delete logs in code.
 */
package net.evnerix.platform.resource.controller;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;
import com.centit.support.network.HtmlFormUtils;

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
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.common.WebOptUtils;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.OperationLog;
import net.evnerix.platform.framework.logbook.OperationLogCenter;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.resource.po.RoleFormula;
import net.evnerix.platform.resource.service.RoleFormulaManager;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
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
 * 权限表达式管理接口
 | 接口 | HTTP方式 | 权限表达式 | 描述 |
 | --- | --- | --- | --- |
 | / | GET | topUnit:gT;groupRole:aT | 分页查询权限表达式接口 |
 | /{formulaCode} | GET | topUnit:gT;groupRole:aT | 根据代码获取权限表达式 |
 | / | POST | topUnit:gT;groupRole:rA | 新增权限表达式 |
 | / | PUT | topUnit:gT;groupRole:rA | 维护权限表达式 |
 | /{formulaCode} | DELETE | topUnit:gT;groupRole:rA | 删除指定的权限表达式 |
 | /viewFormulaUser/{formulaCode} | GET | topUnit:gT;groupRole:aT | 查询权限表达式对应用户 |
 | /calcUsers?formula=权限表达式 | GET | topUnit:gT;groupRole:aT | 预览权限表达式对应用户 |
 | /calcUnits?formula=权限表达式 | GET | topUnit:gT;groupRole:aT | 预览权限表达式对应机构 |
 */
@Tag(name = "权限表达式接口", description = "权限表达式维护接口")
@Controller
@RequestMapping("/res/roleFormula")
public class RoleFormulaController extends BaseController {
    /**
     * The only collaborator: every query, persistence call and formula evaluation in this
     * controller is delegated here.
     */
    @Autowired
    private RoleFormulaManager roleFormulaManager;

    @Operation(summary = "权限表达式列表", description = "分页查询权限表达式列表")
    @GetMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
    public PageQueryResult<RoleFormula> listRoleFormulas(
        @Parameter(description="租户ID", required = true) String topUnit,
        @Parameter(description="分页信息") PageDesc pageDesc, HttpServletRequest request){
        // Every request parameter becomes a filter entry. topUnit is put afterwards so the filter
        // carries the bound tenant value, the same one @CertificateFilter checked, whatever else
        // the request contained.
        Map<String, Object> filterMap = BaseController.collectRequestParameters(request);
        filterMap.put("topUnit", topUnit);
        // The same PageDesc object goes to the query and then to createResult, so the page
        // returned and the paging info describe one query.
        List<RoleFormula> formulas = roleFormulaManager.listRoleFormulas(filterMap, pageDesc);
        return PageQueryResult.createResult(formulas, pageDesc);
    }

    @Operation(summary = "获取权限表达式", description = "根据表达式代码获取权限表达式")
    @GetMapping("/{formulaCode}")
    @WrapUpResponseBody
    public RoleFormula getRoleFormula(
        @Parameter(description="表达式代码", required = true) @PathVariable String formulaCode, HttpServletRequest request){
        // This endpoint has no @CertificateFilter because the tenant is only known after loading.
        // An unknown code returns null before any session lookup, so no login or permission check
        // happens for missing codes.
        RoleFormula roleFormula = roleFormulaManager.getRoleFormulaByCode(formulaCode);
        if(roleFormula==null)
            return null;
        //权限验证
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        // The team-membership check uses the tenant stored on the record, not anything supplied by
        // the caller.
        SecurityMetadata.assertAnyTeamMember(roleFormula.getTopUnit(), user.getUserCode());
        return roleFormula;
    }

    @Operation(summary = "新增权限表达式", description = "创建新的权限表达式")
    @PostMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "roleFormula.topUnit", groupRole = "resourceAdmin")
    @RecordOperationLog(content = "创建权限表达式：{roleFormula.formulaCode}", module = "roleFormula", method = "create", topUnit = "roleFormula.topUnit")
    public RoleFormula createRoleFormula(
        @Parameter(description="权限表达式", required = true) @RequestBody RoleFormula roleFormula, HttpServletRequest request){
        //验证表达式是否存在
        if(StringUtils.isNotBlank(roleFormula.getFormulaCode()) && roleFormulaManager.getRoleFormulaByCode(roleFormula.getFormulaCode())!=null){
            // A duplicate check runs only for a non-blank code. A blank or absent code skips it
            // and goes straight to saveRoleFormula.
            throw new ObjectException(611,
                I18nSupport.getMessage("error.702.role_formula_code_exists"));
        }
        //获取当前用户信息
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        // The updater and time always come from the session and the clock; values sent in the body
        // for these fields are overwritten.
        roleFormula.setLastUpdator(user.getUserCode());
        roleFormula.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        roleFormulaManager.saveRoleFormula(roleFormula);
        return roleFormula;
    }

    @Operation(summary = "修改权限表达式", description = "更新已有的权限表达式")
    @PutMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "roleFormula.topUnit", groupRole = "resourceAdmin")
    @RecordOperationLog(content = "修改权限表达式：{roleFormula.formulaCode}", module = "roleFormula", method = "update", topUnit = "roleFormula.topUnit")
    public ResponseData updateRoleFormula(
        @Parameter(description="权限表达式", required = true) @RequestBody RoleFormula roleFormula, HttpServletRequest request){
        // The code is the key for the lookup below, so a blank code is rejected with an exception
        // before any database access.
        if(StringUtils.isBlank(roleFormula.getFormulaCode())){
            throw new ObjectException(611,
                I18nSupport.getMessage("error.611.role_formula_code_required"));
        }
        RoleFormula dbRoleFormula = roleFormulaManager.getRoleFormulaByCode(roleFormula.getFormulaCode());
        if(dbRoleFormula==null){
            // An unknown code is reported as a 604 error response rather than an exception, unlike
            // the blank-code case above.
            return ResponseData.makeErrorMessage(604,
                getI18nMessage("error.604.object_not_found", request, "RoleFormula", roleFormula.getFormulaCode()));
        }
        //租户信息保持数据库中的原值
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        // The filter above checked the topUnit in the body; this check repeats against the stored
        // tenant. For example, body topUnit "A" with stored "B" needs admin rights in A to pass
        // the filter and in B to pass here.
        SecurityMetadata.assertResourceAdmin(dbRoleFormula.getTopUnit(), user.getUserCode());
        // The saved topUnit is reset to the stored value, so an update can never move a formula to
        // another tenant; in the example above it is saved with "B".
        roleFormula.setTopUnit(dbRoleFormula.getTopUnit());
        roleFormula.setLastUpdator(user.getUserCode());
        roleFormula.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        roleFormulaManager.saveRoleFormula(roleFormula);
        return ResponseData.makeSuccessResponse();
    }

    /**
     * Like the get endpoint, there is no annotation filter, because the tenant comes from the
     * loaded record. Deleting an unknown code returns a 604 error response.
     */
    @Operation(summary = "删除权限表达式", description = "删除指定的权限表达式")
    @DeleteMapping("/{formulaCode}")
    @WrapUpResponseBody
    public ResponseData deleteRoleFormula(
        @Parameter(description="表达式代码", required = true) @PathVariable String formulaCode, HttpServletRequest request){
        RoleFormula roleFormula = roleFormulaManager.getRoleFormulaByCode(formulaCode);
        if(roleFormula==null){
            return ResponseData.makeErrorMessage(604,
                getI18nMessage("error.604.object_not_found", request, "RoleFormula", formulaCode));
        }
        //只有资源管理员才能删除权限表达式
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertResourceAdmin(roleFormula.getTopUnit(), user.getUserCode());
        // Deletion happens only after the admin check passes. The log entry below is written only
        // if deleteRoleFormulaByCode returns normally.
        roleFormulaManager.deleteRoleFormulaByCode(formulaCode);
        // Deletion is logged by hand rather than by @RecordOperationLog. This keeps the tenant and
        // the client address taken from the loaded record and the request, since a DELETE has no
        // body to read them from.
        OperationLogCenter.log(OperationLog.create().module("roleFormula").method("delete")
            .user(user.getUserCode()).topUnit(roleFormula.getTopUnit())
            .loginIp(WebOptUtils.getRequestAddr(request))
            .content("删除权限表达式："+formulaCode));
        return ResponseData.makeSuccessResponse();
    }

    @Operation(summary = "查询权限表达式对应用户", description = "根据表达式代码预览对应用户")
    @GetMapping("/viewFormulaUser/{formulaCode}")
    @WrapUpResponseBody
    public JSONArray viewRoleFormulaUsers(
        @Parameter(description="表达式代码", required = true) @PathVariable String formulaCode,
        @Parameter(description="机构代码") @RequestParam(required = false) String unitCode, HttpServletRequest request){
        // A missing formula returns null before the session check, the same as in getRoleFormula.
        RoleFormula roleFormula = roleFormulaManager.getRoleFormulaByCode(formulaCode);
        if(roleFormula ==null)
            return null;
        //权限验证
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertAnyTeamMember(roleFormula.getTopUnit(), user.getUserCode());
        // The unit used for evaluation defaults to the formula's own tenant. For example, unitCode
        // "" or omitted with a stored topUnit "T1" evaluates against "T1".
        String usedUnitCode = StringUtils.defaultIfBlank(unitCode, roleFormula.getTopUnit());
        return roleFormulaManager.viewRoleFormulaUsers(formulaCode,
            user.getUserCode(), usedUnitCode);
    }

    @Operation(summary = "预览权限表达式对应用户", description = "表达式为itemExp ([或| itemExp][与& itemExp][非! itemExp])的形式，itemExp为下列形式\n" +
        "D()P()DT()DL()GW()XZ()R()UT()UL()U()RO()" +
        "\n* D 根据机构代码过滤 D(机构表达式)\n" +
        "* P 根据机构代码过滤主要机构\n" +
        "* DT 根据机构类型过滤 DT(\"角色代码常量\" [,\"角色代码常量\"])\n" +
        "* DL 根据机构标签过滤 DL(\"角色代码常量\" [,\"角色代码常量\"])\n" +
        "* GW 根据岗位过滤 GW(\"角色代码常量\" [,\"角色代码常量\"])\n" +
        "* XZ 根据行政职务过滤 XZ(\"角色代码常量\" [,\"角色代码常量\"])\n" +
        "* R 根据行政职务等级过滤 R(U) / R(U-) / R(U-1) / R(U--) /R(U-1--)\n" +
        "* U 根据用户代码过滤 U(用户变量|\"用户代码常量\" [,用户变量|\"用户代码常量])\n" +
        "* UT 根据用户类型过滤 UT(\"用户类型常量\" [,\"用户类型常量\"])\n" +
        "* UL 根据用户标签过滤 UL(\"用户标记常量\" [,\"用户标记常量\"])\n" +
        "* RO 根据用户角色过滤 RO(\"系统角色代码常量\" [,\"系统角色代码常量\"])")
    @GetMapping("/calcUsers")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
    public JSONArray viewFormulaUsers(
        @Parameter(description="权限表达式", required = true) String formula,
        @Parameter(description="租户ID", required = true) String topUnit,
        @Parameter(description="机构代码") @RequestParam(required = false) String unitCode,  HttpServletRequest request){
        // A blank formula returns null before the session lookup, so it never reaches the manager.
        if(StringUtils.isBlank(formula))
            return null;
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        // Unlike viewRoleFormulaUsers, the fallback unit is the topUnit request parameter, because
        // there is no stored record here.
        String usedUnitCode = StringUtils.defaultIfBlank(unitCode, topUnit);
        // The raw formula goes through HtmlFormUtils.htmlString before evaluation, and the session
        // user code is passed along with the unit.
        return roleFormulaManager.viewFormulaUsers(
            HtmlFormUtils.htmlString(formula), user.getUserCode(), usedUnitCode);
    }


    /**
     * Follows the same steps as viewFormulaUsers: a blank formula returns null, the unit falls
     * back to topUnit, and the formula goes through htmlString. The only difference is that
     * evaluation is delegated to viewFormulaUnits, which returns units instead of users.
     */
    @Operation(summary = "预览权限表达式对应机构", description = "表达式为itemExp ([或| itemExp][与& itemExp][非! itemExp])的形式，itemExp为下列形式:\n" +
        "D()P()DT()DL()" +
        "\n* D 根据机构代码过滤 D(机构表达式)\n" +
        "* P 根据机构代码过滤主要机构\n" +
        "* DT 根据机构类型过滤 DT(\"角色代码常量\" [,\"角色代码常量\"])\n" +
        "* DL 根据机构标签过滤 DL(\"角色代码常量\" [,\"角色代码常量\"])])")
    @GetMapping("/calcUnits")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
    public JSONArray viewFormulaUnits(
       @Parameter(description="权限表达式", required = true) String formula,
       @Parameter(description="租户ID", required = true) String topUnit,
       @Parameter(description="机构代码") @RequestParam(required = false) String unitCode, HttpServletRequest request){
        if(StringUtils.isBlank(formula))
            return null;
        UserInfo user = SessionDataUtils.assertGetSessionUser(request);
        // For example, with topUnit "T1" and no unitCode, units are computed relative to "T1".
        String usedUnitCode = StringUtils.defaultIfBlank(unitCode, topUnit);
        return roleFormulaManager.viewFormulaUnits(
            HtmlFormUtils.htmlString(formula), user.getUserCode(), usedUnitCode);
    }
}
