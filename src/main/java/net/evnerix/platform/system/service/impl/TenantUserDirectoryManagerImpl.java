/*
 * Service layer for tenant user directories that hands every operation straight to
 * TenantUserDirectoryDao inside a Spring transaction. Directories can be listed per tenant by top
 * unit, listed by directory type as JSON, or read, inserted, updated and deleted by id.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSONArray;

import java.util.List;

import net.evnerix.platform.system.dao.TenantUserDirectoryDao;
import net.evnerix.platform.system.po.TenantUserDirectory;
import net.evnerix.platform.system.service.TenantUserDirectoryManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 租户用户目录管理实现
 *
 */
@Service
@Transactional
public class TenantUserDirectoryManagerImpl implements TenantUserDirectoryManager {
    @Autowired
    private TenantUserDirectoryDao tenantUserDirectoryDao;

    @Override
    public List<TenantUserDirectory> listTenantUserDirectory(String topUnit) {
        return tenantUserDirectoryDao.listTenantUserDirectory(topUnit);
    }
    @Override
    public JSONArray listLoginUserDirectory(String directoryType) {
        // Filters by directory type rather than by tenant, and returns JSON rows instead of
        // entities.
        return tenantUserDirectoryDao.listLoginUserDirectory(directoryType);
    }
    
    @Override
    public TenantUserDirectory getTenantUserDirectoryById(String directoryId) {
        return tenantUserDirectoryDao.getObjectById(directoryId);
    }

    @Override
    public void saveTenantUserDirectory(TenantUserDirectory userDirectory) {
        tenantUserDirectoryDao.saveNewObject(userDirectory);
    }

    @Override
    public void updateTenantUserDirectory(TenantUserDirectory userDirectory) {
        // The whole object is passed to the DAO, unlike the column-list updates used in the tenant
        // service.
        tenantUserDirectoryDao.updateObject(userDirectory);
    }

    @Override
    public void deleteTenantUserDirectoryById(String directoryId) {
        tenantUserDirectoryDao.deleteObjectById(directoryId);
    }
    
}
