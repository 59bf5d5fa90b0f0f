/*
 * Serves the /res/service REST endpoints that list, read, create, update and delete tenant-scoped
 * data resources held by DataServiceManager, test their connections, and create a built-in H2 file
 * database for an application. Access is checked in two ways: some methods carry CertificateFilter
 * with a tenant path and group role, while getDataService, deleteDataService and createH2Database
 * load a record first and then assert rights against the session user. Database resources are
 * those whose service type is "D". For them, updates and deletes also call AbstractDBConnectPools
 * so the connection pool follows the stored record. Update and connection test both fill blank
 * fields from the stored record before doing anything else.
 */
package net.evnerix.platform.resource.controller;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ApplicationResources;
import net.evnerix.platform.application.service.ApplicationManager;
import net.evnerix.platform.application.service.ApplicationResourcesManager;
import net.evnerix.platform.config.ApplicationProperties;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.resource.po.DataService;
import net.evnerix.platform.resource.service.DataServiceManager;
import net.evnerix.platform.resource.transaction.AbstractDBConnectPools;
import net.evnerix.platform.system.po.UserInfo;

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

/**
 * @description: 数据资源维护接口
 **/
@Tag(name = "数据资源维护接口", description = "数据资源包括：数据库、文件服务器、消息队列、第三方服务等等")
@Controller
@RequestMapping("/res/service")
public class DataServiceController extends BaseController {

    /**
     * Read only by createH2Database, to find the directory that holds file databases.
     */
    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Persistence for every endpoint here; getDataService doubles as the existence check before
     * create, update, delete and H2 creation.
     */
    @Autowired
    private DataServiceManager dataServiceManager;

    /**
     * Used only by createH2Database, to load the application and its tenant.
     */
    @Autowired
    private ApplicationManager applicationManager;

    /**
     * Used only by createH2Database, to link the new H2 resource to its application.
     */
    @Autowired
    private ApplicationResourcesManager applicationResourcesManager;

    /**
     * 查询资源列表
     * @param topUnit 租户ID
     * @param pageDesc 分页信息
     * @param request HTTP请求
     * @return 资源列表和分页信息
     */
    @Operation(summary = "查询资源列表", description = "分页查询资源列表")
    @GetMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "anyTeam")
    public PageQueryResult<DataService> listResources(
            @Parameter(description = "租户ID", required = true) String topUnit,
            @Parameter(description = "分页信息") PageDesc pageDesc,
            HttpServletRequest request) {
        
        // Every request parameter becomes a filter entry. topUnit is put afterwards so the query
        // uses the tenant named in the CertificateFilter, replacing any collected value under that
        // key.
        Map<String, Object> filterMap = collectRequestParameters(request);
        filterMap.put("topUnit", topUnit);
        
        // The same pageDesc object passed to the manager is handed to createResult, so the result
        // carries whatever paging state the manager leaves in it.
        List<DataService> resources = dataServiceManager.listResources(filterMap, pageDesc);
        return PageQueryResult.createResult(resources, pageDesc);
    }

    /**
     * 获取资源详情
     * @param resourceId 资源ID
     * @param request HTTP请求
     * @return 资源详情
     */
    @Operation(summary = "获取资源详情", description = "根据资源ID获取资源详情")
    @GetMapping("/{resourceId}")
    @WrapUpResponseBody
    public DataService getDataService(
            @Parameter(description = "资源ID", required = true) @PathVariable String resourceId,
            HttpServletRequest request) {
        
        // An unknown id returns null at once, before the session user is read or any tenant check
        // runs.
        DataService dataService = dataServiceManager.getDataService(resourceId);
        if (dataService == null) {
            return null;
        }

        // Rights come from the stored record's tenant, not from a request value, so the session
        // user must pass assertTenantUser for that tenant.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        SecurityMetadata.assertTenantUser(dataService.getTopUnit(), currentUser.getUserCode());

        return dataService;
    }

    /**
     * 创建新资源
     * @param dataService 资源信息
     * @param request HTTP请求
     * @return 创建结果
     */
    @Operation(summary = "新增资源", description = "创建新的资源信息")
    @PostMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "dataService.topUnit", groupRole = "resourceAdmin")
    public DataService createDataService(
            @Parameter(description = "资源信息", required = true) @RequestBody DataService dataService,
            HttpServletRequest request) {
        
        // 检查资源编号是否重复
        if (StringUtils.isNotBlank(dataService.getServiceId()) && dataServiceManager.getDataService(dataService.getServiceId()) != null) {
            // The duplicate check runs only when the caller supplies an id; a blank id goes
            // straight on to saveNewService.
            throw new ObjectException(611, 
                I18nSupport.getMessage("error.702.resource_code_exists"));
        }
        
        // 设置创建人和创建时间
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // Creator and creation time are set on the server, replacing any values sent in the body.
        dataService.setCreator(currentUser.getUserCode());
        dataService.setCreateTime(DatetimeOpt.currentUtilDate());
        
        // 保存资源信息
        dataServiceManager.saveNewService(dataService);
        
        return dataService;
    }

    /**
     * 修改资源
     * @param dataService 资源信息
     * @param request HTTP请求
     * @return 修改结果
     */
    @Operation(summary = "修改资源", description = "更新已有的资源信息")
    @PutMapping
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "dataService.topUnit", groupRole = "resourceAdmin")
    public ResponseData updateDataService(
            @Parameter(description = "资源信息", required = true) @RequestBody DataService dataService,
            HttpServletRequest request) {
        
        // 检查资源编号是否为空
        if (StringUtils.isBlank(dataService.getServiceId())) {
            // The id is required because the stored record, which supplies missing fields and the
            // audit data, is loaded by it.
            throw new ObjectException(611, 
                    I18nSupport.getMessage("error.611.resource_code_required"));
        }
        
        DataService dbResource = dataServiceManager.getDataService(dataService.getServiceId());
        // The role check on this method is keyed to the topUnit in the body. A stored record whose
        // tenant differs from it is answered as not found (604) and is never merged or updated.
        if (dbResource == null || !dbResource.getTopUnit().equals(dataService.getTopUnit())) {
            return ResponseData.makeErrorMessage(604, 
                getI18nMessage("error.604.object_not_found", request, "DataService", dataService.getServiceId()));
        }

        // Blank fields mean "keep the stored value". For example, a body with only a new
        // serviceName and a blank password keeps the stored URL, type, username and password.
        // extProps is replaced only when it is null, so an empty map still clears it.
        if(StringUtils.isBlank(dataService.getUsername())) {
            dataService.setUsername(dbResource.getUsername());
        }

        if(StringUtils.isBlank(dataService.getPassword())) {
            dataService.setPassword(dbResource.getPassword());
        }

        if(StringUtils.isBlank(dataService.getServiceUrl())){
            dataService.setServiceUrl(dbResource.getServiceUrl());
        }

        if(StringUtils.isBlank(dataService.getServiceType())){
            dataService.setServiceType(dbResource.getServiceType());
        }

        if(dataService.getExtProps() == null){
            dataService.setExtProps(dbResource.getExtProps());
        }

        // 设置创建人和创建时间
        dataService.setCreator(dbResource.getCreator());
        dataService.setCreateTime(dbResource.getCreateTime());

        // The connection is tested only when URL, username or password differs after the merge.
        // Changing only the name of a "D" resource skips the test. Changing the password runs
        // testConnect with the new values.
        if("D".equals(dataService.getServiceType())) {
            if (!Strings.CS.equals(dataService.getServiceUrl(), dbResource.getServiceUrl()) ||
                    !Strings.CS.equals(dataService.getUsername(), dbResource.getUsername()) ||
                    !Strings.CS.equals(dataService.getPassword(), dbResource.getPassword())) {
                    // 测试连接状态
                try {
                    AbstractDBConnectPools.testConnect(dataService);
                } catch (SQLException e) {
                    // A failed test returns 500 before updateService, so the stored record and the
                    // pool stay as they were.
                    return ResponseData.makeErrorMessage(500, e.getMessage());
                }
            }
        }
        // 更新资源信息
        dataServiceManager.updateService(dataService);
        // The pool is refreshed only after the new settings are persisted, so it is rebuilt from
        // the saved values.
        if("D".equals(dataService.getServiceType())) {
            AbstractDBConnectPools.refreshDataSource(dataService);
        }
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 删除资源
     * @param resourceId 资源ID
     * @param request HTTP请求
     * @return 删除结果
     */
    @Operation(summary = "删除资源", description = "删除指定资源")
    @DeleteMapping("/{resourceId}")
    @WrapUpResponseBody
    public ResponseData deleteDataService(
            @Parameter(description = "资源ID", required = true) @PathVariable String resourceId,
            HttpServletRequest request) {
        
        // 检查资源是否存在
        DataService dataService = dataServiceManager.getDataService(resourceId);
        // The existence check comes first because the tenant used for authorization is read from
        // the stored record.
        if (dataService == null) {
            return ResponseData.makeErrorMessage(604, 
                getI18nMessage("error.604.object_not_found", request, "DataService", resourceId));
        }

        // 检查用户是否为该租户的资源管理员
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);
        // This method has no CertificateFilter, so the resource-admin check happens here, against
        // the tenant of the stored record.
        SecurityMetadata.assertResourceAdmin(dataService.getTopUnit(), currentUser.getUserCode());
        // 删除资源信息
        dataServiceManager.deleteService(resourceId);
        // 移除连接池中的数据源
        if("D".equals(dataService.getServiceType())) {
            // The record is deleted first; for "D" resources the matching pool entry is then
            // removed, using the loaded record.
            AbstractDBConnectPools.delDataSource(dataService);
        }
        return ResponseData.makeSuccessResponse();
    }

    /**
     * 资源连接测试
     * @param dataService 资源信息
     * @return 测试结果
     */
    @Operation(summary = "资源连接测试", description = "测试资源连接是否可用")
    @PostMapping("/testConnect")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "dataService.topUnit", groupRole = "resourceAdmin")
    public ResponseData testConnect(
            @Parameter(description = "资源信息", required = true) @RequestBody DataService dataService) {
        // 如果是更新操作，先通过serviceId获取现有资源信息，补全前端未提供的字段
        if(StringUtils.isNotBlank(dataService.getServiceId())){
            // Fields are filled from the stored record only when it exists and belongs to the same
            // tenant as the body. Otherwise the body is tested exactly as sent.
            DataService dbResource = dataServiceManager.getDataService(dataService.getServiceId());
            if(dbResource != null && Strings.CS.equals(dbResource.getTopUnit(), dataService.getTopUnit())) {
                if(StringUtils.isBlank(dataService.getServiceUrl())) {
                    dataService.setServiceUrl(dbResource.getServiceUrl());
                }

                if(StringUtils.isBlank(dataService.getServiceType())) {
                    dataService.setServiceType(dbResource.getServiceType());
                }

                if(StringUtils.isBlank(dataService.getUsername())) {
                    dataService.setUsername(dbResource.getUsername());
                }

                if(StringUtils.isBlank(dataService.getPassword())) {
                    dataService.setPassword(dbResource.getPassword());
                }

                // 如果前端没有提供扩展属性
                if(dataService.getExtProps() == null) {
                    dataService.setExtProps(dbResource.getExtProps());
                }
            }
        }
        // The type check runs after the merge, so a request carrying only the id of a stored "D"
        // resource can still be tested. Any other type is rejected with 500.
        if(!"D".equals(dataService.getServiceType())) {
            return ResponseData.makeErrorMessage(500, I18nSupport.getMessage("error.611.unsupported_resource_type_test"));
        }
        try {
            // A SQLException message is returned as a 500 error. Success returns a localized
            // message and changes no stored data.
            AbstractDBConnectPools.testConnect(dataService);
            return ResponseData.makeSuccessResponse(I18nSupport.getMessage("info.200.connect_test_success"));
        } catch (SQLException e) {
            return ResponseData.makeErrorMessage(500, e.getMessage());
        }
    }

    /**
     * 创建文件数据库
     * @param applicationId 应用ID
     * @param request HTTP请求
     * @return 创建结果
     */
    @Operation(summary = "创建文件数据库", description = "为应用创建内置文件数据库(H2)")
    @PostMapping("/createH2/{applicationId}")
    @WrapUpResponseBody
    public ResponseData createH2Database(
            @Parameter(description = "应用ID", required = true) @PathVariable String applicationId,
            HttpServletRequest request) {
        // A session user is required before anything else; it is used for the rights check, as
        // creator and for the resource link.
        UserInfo currentUser = SessionDataUtils.assertGetSessionUser(request);

        ApplicationInfo applicationInfo = applicationManager.getApplicationInfoById(applicationId);
        if (applicationInfo == null) {
            // A missing application is thrown as an ObjectException with code 611, unlike the 500
            // responses used below.
            throw new ObjectException(611, I18nSupport.getMessage("error.604.application_not_found"));
        }
        // There is one fixed id per application, e.g. application "app01" gives "app01:H2", which
        // also serves as the duplicate key below.
        String h2DbId = applicationId + ":H2";
        // Authorization follows the lookup because the tenant comes from the loaded application.
        SecurityMetadata.assertAdminOrDeveloper(applicationInfo.getTopUnit(), applicationId, currentUser.getUserCode());


        // A second H2 database for the same application is refused with 500.
        if (dataServiceManager.getDataService(h2DbId) != null) {
            return ResponseData.makeErrorMessage(500, I18nSupport.getMessage("error.611.h2_database_already_created"));
        }

        // A missing app section or a blank directory both end in the "not configured" error.
        String fileDbDir = applicationProperties.getApp() == null ? null : applicationProperties.getApp().getFileDbDir();
        if (StringUtils.isBlank(fileDbDir)) {
            return ResponseData.makeErrorMessage(500, I18nSupport.getMessage("error.611.file_db_dir_not_configured"));
        }

        // 构建数据库路径
        String dbPath = fileDbDir + File.separatorChar + "h2" + File.separatorChar + applicationId;
        // For directory "/data", "app01" gives "jdbc:h2:file:/data/h2/app01;MODE=MySQL" on a
        // system whose separator is '/'. MODE=MySQL turns on H2's MySQL compatibility mode.
        String url = "jdbc:h2:file:" + dbPath + ";MODE=MySQL";

        // 创建数据服务对象
        DataService dataService = new DataService();
        dataService.setServiceId(h2DbId);
        dataService.setServiceName(applicationInfo.getAppName() + "【内置文件数据库】");
        dataService.setServiceType("D"); // D表示数据库
        dataService.setServiceUrl(url);
        dataService.setTopUnit(applicationInfo.getTopUnit());
        dataService.setCreator(currentUser.getUserCode());
        dataService.setCreateTime(DatetimeOpt.currentUtilDate());
        // The built-in database always uses user "sa" with an empty password.
        dataService.setUsername("sa");
        dataService.setPassword("");

        // The test connection comes first. In H2 file mode, opening a connection creates the
        // database file if it does not exist. If it throws SQLException, the method returns 500
        // before saving the service or the link.
        try {
            // 测试连接
            AbstractDBConnectPools.testConnect(dataService);
            
            // 保存数据服务
            dataServiceManager.saveNewService(dataService);
            
            // 创建应用-资源关联
            ApplicationResources applicationResources = new ApplicationResources();
            applicationResources.setApplicationId(applicationId);
            applicationResources.setResourceId(h2DbId);
            // The link is stored with resource type "1" and association type "W" as given.
            applicationResources.setResourceType("1");
            applicationResources.setAssociationType("W");
            applicationResourcesManager.configureApplicationResources(applicationResources,currentUser);

            // On success the response data is the new service id, e.g. "app01:H2".
            return ResponseData.makeResponseData(dataService.getServiceId());
        } catch (SQLException e) {
            return ResponseData.makeErrorMessage(500, e.getMessage());
        }
    }
}
