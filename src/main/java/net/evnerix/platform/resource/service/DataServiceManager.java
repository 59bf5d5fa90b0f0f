/*
 * Declares create, read, update, delete and paged filtered listing of data service records. Each
 * service is identified by its service id, which deleteService receives under the name resourceId.
 */
package net.evnerix.platform.resource.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.resource.po.DataService;

public interface DataServiceManager  {

    void saveNewService(DataService dataService);

    /**
     * 根据 databaseCode 获取 DataService
     *
     * @param serviceId
     * @return
     */
    DataService getDataService(String serviceId);

    void updateService(DataService dataService);

    void deleteService(String resourceId);

    List<DataService> listResources(Map<String, Object> filterMap, PageDesc pageDesc);
}
