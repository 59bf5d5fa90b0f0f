/*
 * Create, read, update and delete for tenant user-directory configurations, each addressed by a
 * string id. Listings are by tenant or by login account.
 */
package net.evnerix.platform.system.service;

import com.alibaba.fastjson2.JSONArray;

import java.util.List;

import net.evnerix.platform.system.po.TenantUserDirectory;

public interface TenantUserDirectoryManager {
    /**
     * Returns entities for a tenant. listLoginUserDirectory returns JSON looked up by the account
     * a user signs in with.
     */
    List<TenantUserDirectory> listTenantUserDirectory(String tenantId);

    JSONArray listLoginUserDirectory(String account);

    TenantUserDirectory getTenantUserDirectoryById(String id);

    void saveTenantUserDirectory(TenantUserDirectory userDirectory);

    void updateTenantUserDirectory(TenantUserDirectory userDirectory);

    void deleteTenantUserDirectoryById(String id);

}
