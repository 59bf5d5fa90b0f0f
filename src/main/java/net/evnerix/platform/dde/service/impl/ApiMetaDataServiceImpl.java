/*
 * Serves API metadata and documentation for callers. It lists the published APIs a user reaches
 * through role grants, fetches one API with its application and module names, and saves edited
 * documentation. It also assembles documentation views for a single API, a module or a whole
 * application. Documentation for one API loads its module and application by id and hands them to
 * ApiDocAssembler. Module and application documents keep only APIs whose opt status is "N". Saving
 * a document writes it to both the published and draft tables and then evicts the API from
 * OptApiInfoCache, so the next cached read reloads it.
 */
package net.evnerix.platform.dde.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.StringBaseOpt;
import com.centit.support.common.ObjectException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.evnerix.platform.application.dao.ApplicationInfoDao;
import net.evnerix.platform.application.dao.ModuleInfoDao;
import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.dde.dao.OptApiDraftDao;
import net.evnerix.platform.dde.dao.OptApiInfoDao;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.service.ApiMetaDataService;
import net.evnerix.platform.dde.utils.ApiDocAssembler;
import net.evnerix.platform.dde.utils.ExtPropsSupport;
import net.evnerix.platform.dde.utils.PostmanCollectionExporter;
import net.evnerix.platform.dde.vo.ApiDocView;
import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ApiMetaDataServiceImpl implements ApiMetaDataService {
    private static final Logger log = LoggerFactory.getLogger(ApiMetaDataServiceImpl.class);

    /**
     * Logger for query failures in the listing and single-API lookups.
     */
    private static final Logger logger = LoggerFactory.getLogger(ApiMetaDataServiceImpl.class);

    @Autowired
    private OptApiInfoDao optApiInfoDao;

    @Autowired
    private OptApiDraftDao optApiDraftDao;

    /**
     * Holds published API metadata; its entry is evicted after a documentation write so readers
     * see the new document.
     */
    @Autowired
    private OptApiInfoCache optApiInfoCache;

    @Autowired
    private ApplicationInfoDao applicationInfoDao;

    @Autowired
    private ModuleInfoDao moduleInfoDao;

    // ===== 查询 API 列表 =====

    @Override
    public JSONArray listUserApis(String topUnit, String userCode,
            String applicationId, String moduleId, String apiTag, String taskType,
            String keyword, String cursor) {
        // The base query joins role grants to the user's roles, and DISTINCT returns an API once
        // even when several roles grant it. Only APIs that are not deleted, have status "N" and
        // have a publish time qualify. Each optional filter below adds its clause only when its
        // argument is not blank, so a blank argument means no restriction on that column.
        StringBuilder sql = new StringBuilder(
                "select distinct api.OPT_API_ID, api.OPT_NAME, api.OPT_DESC, " +
                        "api.route_url, api.task_type, api.api_tag, " +
                        "api.APPLICATION_ID, api.MODULE_ID, api.EXT_PROPS " +
                        "from F_ROLE_POWER rp " +
                        "inner join F_OPT_API_INFO api on rp.OPT_API_ID = api.OPT_API_ID " +
                        "inner join f_user_role ur on ur.ROLE_CODE = rp.ROLE_CODE " +
                        " where ur.user_code = :userCode and api.TOP_UNIT = :topUnit " +
                        "and api.is_deleted = 'F' and api.opt_status = 'N' and api.publish_time is not null ");
        Map<String, Object> params = CollectionsOpt.createHashMap("userCode", userCode, "topUnit", topUnit);
        if (StringUtils.isNotBlank(applicationId)) {
            sql.append("and api.APPLICATION_ID = :applicationId ");
            params.put("applicationId", applicationId);
        }
        if (StringUtils.isNotBlank(moduleId)) {
            sql.append("and api.MODULE_ID = :moduleId ");
            params.put("moduleId", moduleId);
        }
        if (StringUtils.isNotBlank(apiTag)) {
            sql.append("and api.api_tag = :apiTag ");
            params.put("apiTag", apiTag);
        }
        if (StringUtils.isNotBlank(taskType)) {
            sql.append("and api.task_type = :taskType ");
            params.put("taskType", taskType);
        }
        if (StringUtils.isNotBlank(keyword)) {
            sql.append("and (api.OPT_NAME like :kw or api.OPT_DESC like :kw) ");
            // The keyword is wrapped in % so it matches anywhere in the name or description:
            // "user" becomes "%user%".
            params.put("kw", "%" + keyword + "%");
        }
        // The cursor is the last OPT_API_ID of the previous page. Because rows are ordered by that
        // id, passing it returns only later ids, for example every id that sorts after "A10".
        if (StringUtils.isNotBlank(cursor)) {
            sql.append("and api.OPT_API_ID > :cursor ");
            params.put("cursor", cursor);
        }
        sql.append("order by api.OPT_API_ID ");
        // Any query failure is logged and rethrown, so callers can tell an error from
        // "no matching APIs".
        try {
            JSONArray rows = DatabaseOptUtils.listObjectsByNamedSqlAsJson(optApiInfoDao, sql.toString(), params);
            // A null result becomes an empty array, so "no rows" reaches the caller as an empty
            // list and not as null.
            return rows == null ? new JSONArray() : rows;
        } catch (Exception e) {
            logger.warn("listUserApis 查询失败: {}", e.getMessage());
            throw new RuntimeException("listUserApis 查询失败", e);
        }
    }

    @Override
    public JSONObject getApiById(String optApiId) {
        // A blank id returns null without querying.
        if (StringUtils.isBlank(optApiId)) {
            return null;
        }
        // Left joins keep the API row even when its application or module row is absent, and the
        // joined name then comes back null. Deleted APIs are excluded, but this lookup does not
        // filter on status or publish time.
        String sql = "select api.OPT_API_ID, api.OPT_NAME, api.OPT_DESC, " +
                "api.route_url, api.task_type, api.api_tag, " +
                "api.APPLICATION_ID, api.MODULE_ID, api.EXT_PROPS, " +
                "app.APP_NAME as applicationName, m.MODULE_NAME as moduleName " +
                "from F_OPT_API_INFO api " +
                "left join F_APPLICATION_INFO app on api.APPLICATION_ID = app.APPLICATION_ID " +
                "left join F_MODULE_INFO m on api.MODULE_ID = m.MODULE_ID " +
                "where api.OPT_API_ID = ? and api.is_deleted = 'F' ";
        // Returns null for an unknown id; a failed query is rethrown with its cause.
        try {
            return DatabaseOptUtils.getObjectBySqlAsJson(optApiInfoDao, sql, new Object[]{optApiId});
        } catch (Exception e) {
            logger.warn("getApiById 查询失败: optApiId={}", optApiId);
            throw new RuntimeException("getApiById 查询失败: optApiId=" + optApiId, e);
        }
    }

    // ===== 写入 API 文档 =====

    @Override
    public List<String> updateApiDocument(String optApiId, JSONObject extProps, Object fakeData) {
        if (StringUtils.isBlank(optApiId)) {
            // A blank id is rejected with code 701 before anything is read or written.
            throw new ObjectException(701, I18nSupport.getMessage("dde.611.opt_api_id_required"));
        }

        // The stored route URL is read first so the new extension properties can be checked
        // against it.
        String routeUrl = StringBaseOpt.castObjectToString(
                DatabaseOptUtils.getScalarObjectQuery(optApiInfoDao,
                        "select route_url from F_OPT_API_INFO where OPT_API_ID = ?", new Object[]{optApiId}));

        // The warnings are only returned to the caller. The update below runs whatever they
        // contain.
        List<String> warnings = ExtPropsSupport.validate(extProps, routeUrl);

        String fakeDataStr = normalizeFakeData(fakeData);

        // The same document and fake data go to the published row and to its draft, so both tables
        // carry the edit.
        optApiInfoDao.updateApiDocument(optApiId, extProps, fakeDataStr);
        optApiDraftDao.updateApiDocument(optApiId, extProps, fakeDataStr);

        // 清除缓存使文档更新立即生效
        optApiInfoCache.evict(optApiId);
        return warnings;
    }

    // ===== 按资源层级获取文档 =====

    @Override
    public ApiDocView getApiDocument(OptApiInfo apiInfo) {
        // The module and application are loaded only when their ids are set. Otherwise null is
        // passed to the assembler.
        ModuleInfo module = StringUtils.isNotBlank(apiInfo.getModuleId())
                ? moduleInfoDao.getObjectById(apiInfo.getModuleId()) : null;
        ApplicationInfo app = StringUtils.isNotBlank(apiInfo.getApplicationId())
                ? applicationInfoDao.getObjectById(apiInfo.getApplicationId()) : null;
        // After the view is built, validation warnings for the API's extension properties and
        // route URL are attached to it.
        ApiDocView view = ApiDocAssembler.buildApiDoc(apiInfo, module, app);

        // 添加校验警告
        view.setWarnings(ExtPropsSupport.validate(
                apiInfo.getExtProps(), apiInfo.getRouteUrl()));

        return view;
    }

    @Override
    public JSONObject getAppDoc(ApplicationInfo appInfo) {
        // The (a, b) -> a merge keeps the first module when two share an id. Collectors.toMap
        // would throw IllegalStateException on a duplicate key without it.
        List<ModuleInfo> modules = moduleInfoDao.listModulesByApp(appInfo.getApplicationId(), false);
        Map<String, ModuleInfo> moduleMap = modules.stream()
                .collect(Collectors.toMap(ModuleInfo::getModuleId, m -> m, (a, b) -> a));
        List<OptApiInfo> apis = optApiInfoDao.listApiWithDefByApplicationId(appInfo.getApplicationId());

        // Only APIs with status "N" are documented. An API without a module id, or whose module is
        // not in the map, is assembled with a null module.
        List<ApiDocView> views = apis.stream()
                .filter(a -> "N".equals(a.getOptStatus()))
                .map(a -> ApiDocAssembler.buildApiDoc(a,
                        a.getModuleId() == null ? null : moduleMap.get(a.getModuleId()),
                        appInfo))
                .collect(Collectors.toList());
        return ApiDocAssembler.buildAppDoc(appInfo, modules, views);
    }

    @Override
    public JSONObject getModuleDoc(ModuleInfo module) {
        // A module document needs its owning application. When the module has no application id,
        // or that application is not found, an empty JSON object is returned.
        ApplicationInfo app = StringUtils.isNotBlank(module.getApplicationId())
                ? applicationInfoDao.getObjectById(module.getApplicationId()) : null;
        if (app == null) {
            return new JSONObject();
        }
        // A blank module id yields no APIs, so the document holds the module alone.
        List<OptApiInfo> apis = StringUtils.isNotBlank(module.getModuleId())
                ? optApiInfoDao.listApiWithDefByModuleId(module.getModuleId())
                : Collections.emptyList();

        List<ApiDocView> views = apis.stream()
                .filter(a -> "N".equals(a.getOptStatus()))
                .map(a -> ApiDocAssembler.buildApiDoc(a, module, app))
                .collect(Collectors.toList());
        // The application-document builder is reused with a one-element module list, so the result
        // has the same shape as getAppDoc.
        return ApiDocAssembler.buildAppDoc(app, List.of(module), views);
    }

    @Override
    public JSONObject exportPostman(OptApiInfo apiInfo) {
        // The Postman collection is built from the same view getApiDocument returns, warnings
        // included.
        ApiDocView view = getApiDocument(apiInfo);
        if (view == null) {
            return null;
        }
        return PostmanCollectionExporter.buildSingleCollection(view);
    }

    // ===== 获取用户的应用列表（含 API 数量） =====

    @Override
    public JSONArray listUserApplications(String topUnit, String userCode) {
        // Application ids come from the security metadata for this user and top unit. Null or
        // empty gives an empty array.
        Set<String> appIds = SecurityMetadata.getUserAppsByTopUnit(topUnit, userCode);
        JSONArray apps = new JSONArray();
        if (appIds == null || appIds.isEmpty()) {
            return apps;
        }

        for (String appId : appIds) {
            ApplicationInfo app = applicationInfoDao.getObjectById(appId);
            // The LinkedHashMap keeps the output keys in insertion order: applicationId,
            // applicationName, apiCount.
            JSONObject a = new JSONObject(new LinkedHashMap<>());
            a.put("applicationId", appId);
            // The name falls back to the application id when the application row is missing or its
            // name is blank.
            a.put("applicationName", app != null && org.apache.commons.lang3.StringUtils.isNotBlank(app.getAppName())
                    ? app.getAppName() : appId);
            // Each application costs one extra count query.
            a.put("apiCount", countUserApisInApp(userCode, appId));
            apps.add(a);
        }
        return apps;
    }

    /**
     * Counts distinct non-deleted APIs in the application that any of the user's roles grants. The
     * filter here is the deleted flag only, with no status or publish-time condition.
     */
    private int countUserApisInApp(String userCode, String applicationId) {
        String sqlSen = "select count(distinct a.OPT_API_ID) as api_count "
                + "  from f_opt_api_info a "
                + "join f_role_power b on a.OPT_API_ID = b.OPT_API_ID "
                + "  join f_user_role c on b.ROLE_CODE  = c.ROLE_CODE "
                + "   where a.is_deleted ='F' and a.APPLICATION_ID = ? and c.USER_CODE = ?";
        // 0 is the fallback when the scalar result cannot be read as an integer.
        return NumberBaseOpt.castObjectToInteger(DatabaseOptUtils.getScalarObjectQuery(optApiInfoDao, sqlSen, new Object[]{applicationId, userCode}), 0);
    }

    /**
     * Null stays null, and a String is stored as given, so JSON text is not quoted a second time.
     * Any other object is serialized with fastjson2: a map with key a and value 1 becomes {"a":1}.
     */
    private String normalizeFakeData(Object fakeData) {
        if (fakeData == null) {
            return null;
        }
        if (fakeData instanceof String fakeDataStr) {
            return fakeDataStr;
        }
        return JSON.toJSONString(fakeData);
    }
}
