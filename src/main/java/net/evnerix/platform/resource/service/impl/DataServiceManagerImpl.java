/*
 * Spring transactional service that passes data service records to DataServiceDao. The only added
 * logic is in creation: it first calls TenantManager.assertCanCreateResource with the record's top
 * unit and the code "S", and saves only after that call returns. Update, delete, lookup and paged
 * listing are not checked. Each goes straight to the DAO, using the service id or the given filter
 * map.
 */
package net.evnerix.platform.resource.service.impl;

import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.dao.DataServiceDao;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.service.DataServiceManager;
import net.evnerix.platform.system.service.TenantManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("dataServiceManager")
@Transactional
public class DataServiceManagerImpl implements DataServiceManager {

    @Autowired
    private DataServiceDao dataServiceDao;

    @Autowired
    private TenantManager tenantManager;

    @Override
    public void saveNewService(DataService dataService) {
        tenantManager.assertCanCreateResource(dataService.getTopUnit(), "S");
        dataServiceDao.saveNewObject(dataService);
    }

    @Override
    public DataService getDataService(String serviceId) {
        // Reads through getDataServiceById on the DAO rather than the generic getObjectById.
        return dataServiceDao.getDataServiceById(serviceId);
    }

    @Override
    public void updateService(DataService dataService) {
        dataServiceDao.updateObject(dataService);
    }

    @Override
    public void deleteService(String resourceId) {
        dataServiceDao.deleteObjectById(resourceId);
    }

    @Override
    public List<DataService> listResources(Map<String, Object> filterMap, PageDesc pageDesc) {
        return dataServiceDao.listObjectsByProperties(filterMap, pageDesc);
    }

}
