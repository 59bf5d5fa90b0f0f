/*
 * Resolves HTTP requests to published API ids from an in-memory route table grouped by
 * application. rebuildMetadataTree reloads one application's routes from the database. The first
 * lookup loads every application that has a route. mapUrlToApiId then scans all routes across all
 * applications, keeps those whose task type and Ant pattern fit the request, and returns the most
 * specific pattern with every API id registered under it.
 */
package net.evnerix.platform.dde.engine.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evnerix.platform.dde.dao.OptApiInfoDao;
import net.evnerix.platform.dde.engine.RouteMetadata;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;

/**
 * 接口路由：按应用缓存已发布接口的路由 URL（Ant 风格）和请求方式（task_type：G、P、U、D，T 为任意方式），
 * 接口发布或删除后由 OptApiInfoManager 按应用重建
 */
@Service
public class RouteMetadataImpl implements RouteMetadata {

    /**
     * One published route: the Ant pattern as stored, its task type letter and the API id it leads
     * to.
     */
    private record Route(String pattern, String taskType, String apiId) {
    }

    /**
     * Each application's list is built fully and then swapped in with one put, so a lookup
     * iterating values() sees either the old list or the new one, never a half-filled list.
     */
    private final Map<String, List<Route>> routesByApplication = new ConcurrentHashMap<>();
    private final AntPathMatcher pathMatcher = new AntPathMatcher();
    /**
     * Read without the lock by mapUrlToApiId and checked again inside the synchronized
     * loadAllRoutes, so only one thread runs the initial load.
     */
    private volatile boolean loaded = false;

    @Autowired
    private OptApiInfoDao optApiInfoDao;

    @Override
    public void rebuildMetadataTree(String applicationId) {
        // Built in a local list so an application whose query returns no rows ends up with an
        // empty list rather than keeping stale routes.
        List<Route> routes = new ArrayList<>();
        JSONArray apis = optApiInfoDao.listApiWithRoute(applicationId);
        for (Object api : apis) {
            JSONObject json = (JSONObject) api;
            routes.add(new Route(json.getString("routeUrl"), json.getString("taskType"), json.getString("optApiId")));
        }
        routesByApplication.put(applicationId, routes);
    }

    @Override
    public String getPublishedApiId(String optContentId, String currentScoping, String version) {
        // Returns optContentId unchanged; the scoping and version arguments play no part.
        return optContentId;
    }

    /**
     * 路由 URL 与请求 URL 的结尾部分匹配（请求 URL 前面可以有 /dde/gateway 等前缀）；
     * 多个路由匹配时取最具体的路由
     */
    /**
     * 第一次路由时加载所有应用的路由
     */
    private synchronized void loadAllRoutes() {
        if (!loaded) {
            JSONArray applications = DatabaseOptUtils.listObjectsBySqlAsJson(optApiInfoDao,
                "select distinct APPLICATION_ID from F_OPT_API_INFO where route_url is not null", new Object[]{});
            for (Object application : applications) {
                String applicationId = ((JSONObject) application).getString("applicationId");
                // Applications already rebuilt before this first load, for example by a publish,
                // are kept rather than reloaded.
                if (!routesByApplication.containsKey(applicationId)) {
                    rebuildMetadataTree(applicationId);
                }
            }
            // Set only after every application is loaded, so an exception part way leaves it false
            // and the next lookup tries again.
            loaded = true;
        }
    }

    @Override
    public Pair<String, List<String>> mapUrlToApiId(String httpUrl, String method) {
        if (!loaded) {
            loadAllRoutes();
        }
        String taskType = taskTypeOfMethod(method);
        String pattern = null;
        List<String> ids = new ArrayList<>();
        // The comparator ranks more specific patterns for this URL first, so compare(a, b) < 0
        // means a is more specific than b.
        Comparator<String> specificity = pathMatcher.getPatternComparator(httpUrl);
        for (List<Route> routes : routesByApplication.values()) {
            for (Route route : routes) {
                if (!StringUtils.equalsAny(route.taskType(), taskType, "T")
                    || !pathMatcher.match("/**" + StringUtils.prependIfMissing(route.pattern(), "/"), httpUrl)) {
                    continue;
                }
                // A more specific pattern restarts the id list. A different pattern that ranks
                // equal keeps the first one found.
                if (pattern == null || specificity.compare(route.pattern(), pattern) < 0) {
                    pattern = route.pattern();
                    ids.clear();
                }
                // Ids are collected only for the chosen pattern, so the same pattern in several
                // applications yields several ids.
                if (route.pattern().equals(pattern)) {
                    ids.add(route.apiId());
                }
            }
        }
        return pattern == null ? null : new ImmutablePair<>(pattern, ids);
    }

    /**
     * 请求方式对应的接口类型：GET G、POST P、PUT U、DELETE D
     */
    public static String taskTypeOfMethod(String method) {
        // PUT maps to U because P already stands for POST. Any other method gives its first letter
        // in upper case, so DELETE gives D, and a null method gives null.
        return "PUT".equalsIgnoreCase(method) ? "U" : StringUtils.upperCase(StringUtils.left(method, 1));
    }
}
