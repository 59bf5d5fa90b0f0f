/*
 * REST endpoints under /sys/tenant that stamp session-user fields onto the request body and pass
 * the work to TenantManager. Most write endpoints carry both a CertificateFilter and a
 * RecordOperationLog. The filter's topUnit is either the literal "system" or an argument
 * expression such as tenantInfo.topUnit. The log's content template pulls fields from those same
 * arguments. List endpoints collect request parameters into a filter map and hand it, with the
 * PageDesc, to the manager. The same PageDesc object is then wrapped with the returned rows into a
 * PageQueryResult.
 */
package net.evnerix.platform.system.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.dictionary.DictionaryMapUtils;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.TenantInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.TenantManager;

import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name="租户管理接口", description="新建租户、租户资源配置、租户管理员、租户成员")
@RestController
@RequestMapping("/sys/tenant")
public class TenantController extends BaseController {

    /**
     * Injected by Spring; every endpoint delegates storage and tenant rules to this manager.
     */
    @Autowired
    private TenantManager tenantManager;

    @Operation(summary = "查询租户列表")
    @GetMapping(value = "/list")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin", topUnit = "system")
    public PageQueryResult<TenantInfo> listTenants(PageDesc pageDesc, HttpServletRequest request) {
        // Request parameters become the filter map, so callers narrow the list by sending field
        // names as query parameters.
        Map<String, Object> filterMap = collectRequestParameters(request);
        List<TenantInfo> tenants = tenantManager.listTenants(filterMap, pageDesc);
        // The pageDesc handed to the manager is the same object placed in the result, so any
        // paging totals the manager writes into it reach the client.
        return PageQueryResult.createResult(tenants, pageDesc);
    }

    /**
     * Unlike listTenants, this uses a CertificateFilter with no group role or top unit and returns
     * the manager's JSONArray of names instead of TenantInfo rows, for users choosing a tenant to
     * join.
     */
    @Operation(summary = "查询租户名，供申请加入租户使用")
    @GetMapping(value = "/listTopUnit")
    @WrapUpResponseBody
    @CertificateFilter
    public PageQueryResult<Object> listTenantsName(PageDesc pageDesc, HttpServletRequest request) {
        Map<String, Object> filterMap = collectRequestParameters(request);
        JSONArray tenants = tenantManager.listTenantsName(filterMap, pageDesc);
        return PageQueryResult.createResult(tenants, pageDesc);
    }

    @Operation(summary = "新建租户")
    @PostMapping
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin", topUnit = "system")
    @RecordOperationLog(method = "create", module = "tenant", content = "创建租户：{tenantInfo.tenantName}", topUnit = "system")
    public void createTenant(@RequestBody TenantInfo tenantInfo, HttpServletRequest request) {
        // The creator comes from the session, not the body, so any creator the client sends is
        // overwritten.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        tenantInfo.setCreator(currentUser.getUserCode());
        // Every new tenant starts with status "T", whatever the body sent.
        tenantInfo.setTenantStatus("T");
        tenantManager.createTenant(tenantInfo);
    }

    @Operation(summary = "修改租户基本信息")
    @PutMapping
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin" , topUnit = "tenantInfo.topUnit")
    @RecordOperationLog(method = "update", module = "tenant", content = "修改租户：{tenantInfo.topUnit}", topUnit = "tenantInfo.topUnit")
    public void updateTenant(@RequestBody TenantInfo tenantInfo, HttpServletRequest request) {
        // Only the last updater is stamped here; all other fields go from the body to the manager
        // as sent.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        tenantInfo.setLastUpdator(currentUser.getUserCode());
        tenantManager.updateTenant(tenantInfo);
    }

    @Operation(summary = "设置租户管理员")
    @PostMapping(value = "/admin")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin" , topUnit = "workGroup.topUnit")
    @RecordOperationLog(method = "setAdmin", module = "tenant", content = "设置租户管理员：{workGroup.userCode}", topUnit = "workGroup.topUnit")
    public void setTenantAdmin(@RequestBody WorkGroup workGroup, HttpServletRequest request) {
        // Creator and create time are set on the server, overriding any values in the body, before
        // the admin row is saved.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        workGroup.setCreator(currentUser.getUserCode());
        workGroup.setCreateTime(DatetimeOpt.currentUtilDate());
        tenantManager.setTenantAdmin(workGroup);
    }

    @Operation(summary = "查询租户管理员")
    @GetMapping(value = "/admin/{topUnit}")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin" , topUnit = "topUnit")
    public PageQueryResult<Object> listTenantAdmin(@Parameter(description = "租户机构代码") @PathVariable String topUnit,
                                                   HttpServletRequest request, PageDesc pageDesc) {
        Map<String, Object> filterMap = collectRequestParameters(request);
        List<WorkGroup> workGroups = tenantManager.listTenantAdmin(topUnit, filterMap, pageDesc);
        // The WorkGroup rows are converted by DictionaryMapUtils in the context of this tenant
        // code. The result is therefore a JSONArray and is wrapped with createJSONArrayResult
        // rather than createResult.
        return PageQueryResult.createJSONArrayResult(DictionaryMapUtils.objectsToJSONArray(topUnit, workGroups),pageDesc);
    }

    @Operation(summary = "删除租户管理员")
    @DeleteMapping(value = "/admin/{topUnit}/{userCode}")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin" , topUnit = "topUnit")
    @RecordOperationLog(method = "deleteAdmin", module = "tenant", content = "删除租户管理员：{userCode}", topUnit = "topUnit")
    public void deleteTenantAdmin(
        @Parameter(description = "租户机构代码") @PathVariable String topUnit,
        @Parameter(description = "用户代码") @PathVariable String userCode) {
        // No session user is read here; authorization rests on the CertificateFilter evaluated
        // against the path's topUnit.
        tenantManager.deleteTenantAdmin(topUnit,userCode);
    }

    /**
     * Requires the tenantOwner role rather than tenantAdmin, since ownership itself changes hands.
     */
    @Operation(summary = "转让租户, WorkGroup中只需要两个属性 topUnit：租户代码，userCode：新的所有人")
    @PostMapping(value = "/transferOwner")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantOwner", topUnit = "workGroup.topUnit")
    @RecordOperationLog(method = "transfer", module = "tenant", content = "转让租户：{workGroup.topUnit}", topUnit = "workGroup.topUnit")
    public void transferTenant(@RequestBody WorkGroup workGroup, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // The current owner is taken from the session, so only topUnit and userCode of the body
        // are read. For example, user u1 sending {topUnit: U1, userCode: u2} results in
        // transferTenant(U1, u1, u2).
        tenantManager.transferTenant(workGroup.getTopUnit(), currentUser.getUserCode(), workGroup.getUserCode());
    }

    @Operation(summary = "注销租户")
    @PostMapping(value = "/blankOut")
    @WrapUpResponseBody
    @RecordOperationLog(method = "deregister", module = "tenant", content = "注销租户：{tenantInfo.topUnit}", topUnit = "tenantInfo.topUnit")
    public void deregisterTenant(@RequestBody TenantInfo tenantInfo, HttpServletRequest request) {
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        // Ownership is checked in code rather than through a CertificateFilter. The stored
        // tenant's owner must equal the session user's code exactly, case-sensitively. Otherwise
        // error 611 is thrown and deregisterTenant is never called.
        TenantInfo dbTenant = tenantManager.getTenant(tenantInfo.getTopUnit());
        if(!Strings.CS.equals(dbTenant.getOwnUser(), currentUser.getUserCode())) {
            throw new ObjectException(611, I18nSupport.getMessage("error.403.only_owner_can_deregister"));
        }
        tenantManager.deregisterTenant(tenantInfo.getTopUnit());
    }

    /**
     * Read endpoints use a bare CertificateFilter with no group role or top unit and return the
     * manager's object unchanged.
     */
    @Operation(summary = "查询特定租户")
    @GetMapping(value = "/{topUnit}")
    @WrapUpResponseBody
    @CertificateFilter
    public TenantInfo getTenant(@Parameter(description = "租户机构代码") @PathVariable String topUnit) {
        return tenantManager.getTenant(topUnit);
    }

    @Operation(summary = "查询租户统计信息", description = "返回租户基本信息及机构数量、人员数量、应用数量、文件空间")
    @GetMapping(value = "/stat/{topUnit}")
    @WrapUpResponseBody
    @CertificateFilter
    public JSONObject getTenantStat(@Parameter(description = "租户机构代码") @PathVariable String topUnit) {
        // Per the operation description, the result combines the tenant's basic data with counts
        // of units, users and applications and its file space.
        return tenantManager.getTenantStat(topUnit);
    }

    @Operation(summary = "给租户配置资源")
    @PostMapping(value = "/configResources")
    @WrapUpResponseBody
    @CertificateFilter(groupRole = "tenantAdmin", topUnit = "system")
    @RecordOperationLog(method = "configResources", module = "tenant", content = "配置租户资源：{tenantInfo.topUnit}", topUnit = "tenantInfo.topUnit")
    public void configureResources(@RequestBody TenantInfo tenantInfo) {
        // The whole body is passed on. Access is guarded by the system-level tenantAdmin filter,
        // while the log entry is attributed to the target tenant's topUnit.
        tenantManager.configureResources(tenantInfo);
    }
}
