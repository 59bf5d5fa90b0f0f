/*
 * Declares the operations for listing, reading, saving, updating and deleting TenantUserDirectory
 * records, synchronising one directory, and an enterprise login that takes the login data together
 * with the HTTP request.
 */
package net.evnerix.platform.system.service;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import net.evnerix.platform.system.dto.LoginDto;
import net.evnerix.platform.system.po.TenantUserDirectory;
import net.evnerix.platform.system.po.UserInfo;

public interface EnterpriseUserManager {
    List<TenantUserDirectory> listTenantUserDirectory(String tenantId);
    /**
     * Unlike listTenantUserDirectory, it takes no tenant id.
     */
    List<TenantUserDirectory> listLoginUserDirectory();
    TenantUserDirectory getTenantUserDirectoryById(String id);
    void saveTenantUserDirectory(TenantUserDirectory entity);
    void updateTenantUserDirectory(TenantUserDirectory entity);
    void deleteTenantUserDirectoryById(String id);

    int synchroniseUserDirectory(TenantUserDirectory entity);


    UserInfo enterpriseLogin(LoginDto loginObject, HttpServletRequest request);
}
