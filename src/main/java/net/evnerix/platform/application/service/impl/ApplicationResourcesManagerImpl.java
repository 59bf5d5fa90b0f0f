/*
 * Attaches resources to applications and decides who may edit a data service.
 * assertDataServicePower loads the service, then lets through a user who holds one of three listed
 * roles in the service's tenant, or who is a developer of any application that uses the service;
 * anyone else gets 403. configureApplicationResources sets the tenant, time and user on a new link
 * before saving it. Listing, deleting and statistics go straight to the DAOs. The class is a
 * Spring @Transactional service, so each public method runs in a transaction.
 */
package net.evnerix.platform.application.service.impl;

import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.dao.ApplicationResourcesDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ApplicationResources;
import net.evnerix.platform.application.service.ApplicationResourcesManager;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.resource.dao.DataServiceDao;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ApplicationResourcesManagerImpl implements ApplicationResourcesManager {
    private static final Logger log = LoggerFactory.getLogger(ApplicationResourcesManagerImpl.class);

    @Autowired
    private ApplicationResourcesDao applicationResourcesDao;

    @Autowired
    private ApplicationInfoDao applicationInfoDao;

    @Autowired
    private DataServiceDao dataServiceDao;

    /**
     * 校验权限
     * @param serviceId 服务ID
     * @param userCode  用户代码
     */
    @Override
    public void assertDataServicePower(String serviceId, String userCode) {
        // A null, empty or whitespace-only id is rejected with 611 before any lookup is made.
        if (StringUtils.isBlank(serviceId)) {
            throw new ObjectException(611,
                    I18nSupport.getMessage("error.611.resource_code_required"));
        }

        // The service must exist, because its tenant drives both checks below; an unknown id gives
        // 604.
        DataService dataService = dataServiceDao.getDataServiceById(serviceId);
        if (dataService == null) {
            throw new ObjectException(604,
                    I18nSupport.getMessage("error.604.resource_not_found"));
        }

        // 检查用户在租户org下的角色，如果是 管理员或租户拥有者，那么直接通过
        String userGroupRole = SecurityMetadata.getUserGroupRoleCode(dataService.getTopUnit(), userCode, dataService.getTopUnit());
        // Strings.CS compares case-sensitively, so "TenantAdmin" would not match. A null role code
        // matches none of the three and falls through to the developer check.
        if (Strings.CS.equalsAny(userGroupRole, "resourceAdmin", "tenantAdmin", "tenantOwner")) {
            return;
        }
        // 如果不是，那么看 serviceId 被应用占用的 应用中，当前userCode能否编辑，有一个能编辑，即可编辑。
        List<String> resourceApps = applicationResourcesDao.listResourceApps(serviceId);
        // A null or empty list of using applications skips the loop and ends in the 403 below.
        if(resourceApps != null && !resourceApps.isEmpty()) {
            for (String appId : resourceApps) {
                if(SecurityMetadata.isApplicationDeveloper(dataService.getTopUnit(), appId, userCode)) {
                    return;
                }
            }
        }
        // Reached only when the user has none of the three roles and is a developer of no
        // application using the service. The tenant code is passed into the message.
        throw new ObjectException(403,
            I18nSupport.getMessage("error.403.not_admin_or_developer", dataService.getTopUnit()));
    }


    @Override
    public void configureApplicationResources(ApplicationResources applicationResources, UserInfo currentUser) {
        // The application must exist. When it is unknown, nothing is changed or saved.
        ApplicationInfo existingApp = applicationInfoDao.getObjectById(applicationResources.getApplicationId());
        if (existingApp == null) {
            throw new ObjectException(404,
                I18nSupport.getMessage("error.604.application_not_found"));
        }

        // The tenant is copied from the application, overriding any value the caller set.
        applicationResources.setTopUnit(existingApp.getTopUnit());
        // Allot time and allot user are always set here, overwriting any incoming values.
        // currentUser must be non-null because its user code is read.
        applicationResources.setAllotTime(DatetimeOpt.currentUtilDate());
        applicationResources.setAllotUser(currentUser.getUserCode());

        // The record is inserted only after the tenant, time and user have been filled in, so they
        // are part of the same insert.
        applicationResourcesDao.saveNewObject(applicationResources);
    }

    @Override
    public List<ApplicationResources> listApplicationResources(String applicationId, String resourceType, PageDesc pageDesc) {
        // The result is filtered on both applicationId and resourceType. pageDesc is handed to the
        // DAO for paging.
        Map<String, Object> filterMap = CollectionsOpt.createHashMap(
                "applicationId", applicationId,
                "resourceType", resourceType);

        return applicationResourcesDao.listObjectsByProperties(filterMap, pageDesc);
    }

    @Override
    public void deleteApplicationResource(String applicationId, String resourceId) {
        // The key is applicationId plus resourceId; the resource type is not part of it.
        applicationResourcesDao.deleteObjectById(CollectionsOpt.createHashMap(
                "applicationId", applicationId,
                "resourceId", resourceId));
    }

    @Override
    public Map<String, Object> getApplicationStatistics(String applicationId) {
        // The statistics map comes entirely from the application DAO, which defines its keys.
        return applicationInfoDao.statApplicationInfo(applicationId);
    }


}
