/*
 * Covers the tenant lifecycle: listing, creating, updating, transferring and deregistering
 * tenants. Tenant admins are granted and removed through WorkGroup records. Resource quotas are
 * handled by a pair of methods: configureResources sets them from a TenantInfo, and
 * assertCanCreateResource checks one resource category for a tenant.
 */
package net.evnerix.platform.system.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.system.po.TenantInfo;
import net.evnerix.platform.system.po.WorkGroup;

public interface TenantManager {

    //查询条件 1、创建人、租户管理员；2、租户代码和租户名称
    List<TenantInfo> listTenants(Map<String,Object> searchProp, PageDesc pageDesc);

    /**
     * Uses the same search map and paging as listTenants but returns a JSONArray instead of
     * entities.
     */
    JSONArray listTenantsName(Map<String,Object> searchProp, PageDesc pageDesc);

    // 根据用户查询其创建或隶属的租户
    JSONArray listUserTenants(String userCode);

    /**
     * Counts only the tenants that userCode created. listUserTenants also returns tenants the user
     * belongs to.
     */
    int countUserCreateTenant(String userCode);

    // 创建租户
    void createTenant(TenantInfo tenantInfo);

    // 相当于授权workGroup，并且是租户管理员的角色授权的
    void setTenantAdmin(WorkGroup workGroup);

    // 查询租户管理员
    List<WorkGroup> listTenantAdmin(String topUnit, Map<String,Object> searchProps,PageDesc pageDesc);

    // 删除租户管理员
    void deleteTenantAdmin(String userCode, String tenantId);

    // 转移租户给他人
    void transferTenant(String oldAdmin, String newAdmin, String tenantId);

    // 注销租户
    void deregisterTenant(String tenantId);

    //获取租户信息
    TenantInfo getTenant(String tenantId);

    // 更新租户信息
    void updateTenant(TenantInfo tenantInfo);

    //修改租户资源配额
    void configureResources(TenantInfo tenantInfo);

    //资源分配校验
    void assertCanCreateResource(String tenantId, String category);

    //租户资源使用统计
    JSONObject getTenantStat(String category);

}
