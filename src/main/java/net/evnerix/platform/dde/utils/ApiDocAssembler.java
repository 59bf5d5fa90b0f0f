package net.evnerix.platform.dde.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.application.po.ApplicationInfo;
import net.evnerix.platform.application.po.ModuleInfo;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.dde.vo.ApiDocView;

import org.apache.commons.lang3.StringUtils;

/**
 * API 文档渲染辅助。
 *
 * <p>职责：
 * <ul>
 *   <li>{@link #buildApiDoc(OptApiInfo, ModuleInfo, ApplicationInfo)} —— 单 API 渲染：taskType → HTTP method 翻译、
 *       路由 URL 标准化形成 gatewayUrl、fakeData 自动 JSON 解析。</li>
 *   <li>{@link #buildAppDoc(ApplicationInfo, List, List)} —— 应用级 swagger 聚合：按 module 分组，
 *       未配 module 的 API 落到 {@code moduleId="" / moduleName="未分组"} 兜底分组。</li>
 * </ul>
 *
 * <p>本类纯静态工具；不做 IO、不依赖 IService。
 */
public final class ApiDocAssembler {

    private ApiDocAssembler() {}

    /**
     * 单个 API 渲染。
     *
     * @param api    原始 API 元数据（必填）
     * @param module 所属模块元数据（可为 null；apiDoc 内 moduleName 为 null）
     * @param app    所属应用元数据（可为 null；apiDoc 内 applicationName 为 null）
     * @return 拼装好的视图模型
     */
    public static ApiDocView buildApiDoc(OptApiInfo api, ModuleInfo module, ApplicationInfo app) {
        ApiDocView view = new ApiDocView();
        view.setOptApiId(api.getOptApiId());
        view.setOptName(api.getOptName());
        view.setOptDesc(api.getOptDesc());
        view.setApplicationId(api.getApplicationId());
        view.setModuleId(api.getModuleId());
        view.setTaskType(api.getTaskType());
        view.setHttpMethod(mapTaskTypeToHttp(api.getTaskType()));
        view.setRouteUrl(api.getRouteUrl());
        view.setApiTag(api.getApiTag());
        view.setGatewayUrl(buildGatewayUrl(api.getRouteUrl()));
        view.setRunUrl("/dde/run/" + api.getOptApiId());

        if (app != null) {
            view.setApplicationName(app.getAppName());
        }
        if (module != null) {
            view.setModuleName(module.getModuleName());
        }

        JSONObject extProps = api.getExtProps();
        if (extProps != null) {
            // A key missing from extProps leaves that field null.
            view.setParameters(extProps.getJSONArray("params"));
            view.setRequestBody(extProps.getJSONObject("requestBody"));
            view.setResponses(extProps.getJSONArray("responses"));
        }

        view.setFakeData(parseFakeData(api.getFakeData()));
        return view;
    }

    /**
     * 应用级 swagger 聚合。
     *
     * <p>返回的 {@link JSONObject} 结构：
     * <pre>{@code
     * {
     *   "application": {...},
     *   "modules": [
     *     {"moduleId":"m1","moduleName":"订单","moduleDesc":"","apis":[ ... ]},
     *     {"moduleId":"","moduleName":"未分组","apis":[ ... ]}
     *   ],
     *   "apiCount": N
     * }
     * }</pre>
     *
     * @param app     应用元数据（必填）
     * @param modules 应用下所有模块（可为 null）
     * @param apis    应用下所有 API（按 module 分组；可为 null）
     */
    public static JSONObject buildAppDoc(ApplicationInfo app, List<ModuleInfo> modules, List<ApiDocView> apis) {
        // LinkedHashMap keeps keys in insertion order in the serialized output.
        JSONObject result = new JSONObject(new LinkedHashMap<>());

        JSONObject appObj = new JSONObject(new LinkedHashMap<>());
        appObj.put("applicationId", app.getApplicationId());
        appObj.put("applicationName", app.getAppName());
        appObj.put("applicationDesc", app.getApplicationDesc());
        result.put("application", appObj);

        Map<String, JSONObject> groupMap = new LinkedHashMap<>();
        JSONArray modulesArr = new JSONArray();
        if (modules != null) {
            for (ModuleInfo m : modules) {
                JSONObject group = new JSONObject(new LinkedHashMap<>());
                group.put("moduleId", m.getModuleId());
                group.put("moduleName", m.getModuleName());
                group.put("moduleDesc", m.getModuleDesc());
                group.put("apis", new JSONArray());
                // If two modules share a moduleId, the later one wins the map slot. Its APIs all
                // land there, and the earlier group stays listed with an empty "apis".
                groupMap.put(m.getModuleId(), group);
                modulesArr.add(group);
            }
        }

        // 兜底分组：moduleId 空 / 命中不到 group 的 API 落到 "未分组"
        JSONObject ungrouped = new JSONObject(new LinkedHashMap<>());
        ungrouped.put("moduleId", "");
        ungrouped.put("moduleName", "未分组");
        ungrouped.put("apis", new JSONArray());

        if (apis != null) {
            for (ApiDocView api : apis) {
                // The null check keeps APIs without a moduleId out of any module whose own
                // moduleId is null. Any id that matches no module also falls through to the
                // ungrouped bucket.
                JSONObject group = (api.getModuleId() == null) ? null : groupMap.get(api.getModuleId());
                if (group != null) {
                    JSONArray arr = (JSONArray) group.get("apis");
                    arr.add(api);
                } else {
                    JSONArray arr = (JSONArray) ungrouped.get("apis");
                    arr.add(api);
                }
            }
        }
        // The fallback group is appended after all real modules, and only when it holds at least
        // one API.
        if (!((JSONArray) ungrouped.get("apis")).isEmpty()) {
            modulesArr.add(ungrouped);
        }

        result.put("modules", modulesArr);
        // Counts every API passed in, including ungrouped ones, so it equals the sum of all "apis"
        // sizes.
        result.put("apiCount", apis == null ? 0 : apis.size());
        return result;
    }

    public static String mapTaskTypeToHttp(String taskType) {
        if (taskType == null) {
            return null;
        }
        // Codes are matched case-insensitively; an unknown code yields null rather than a default
        // method.
        switch (taskType.toUpperCase()) {
            case "G":
                return "GET";
            case "P":
                return "POST";
            case "U":
                return "PUT";
            case "D":
                return "DELETE";
            default:
                return null;
        }
    }

    /**
     * routeUrl 标准化为 gatewayUrl：确保以 "/" 开头、合并连续 /、剥尾斜杠后拼到 "/dde/gateway" 之后。
     *
     * <p>例：routeUrl="/clendar-event/queryAll"
     *      → gatewayUrl="/dde/gateway/clendar-event/queryAll"
     */
    public static String buildGatewayUrl(String routeUrl) {
        if (StringUtils.isBlank(routeUrl)) {
            return null;
        }
        String normalized = routeUrl.startsWith("/") ? routeUrl : "/" + routeUrl;
        // Collapses each run of slashes into one; for example "a//b/" becomes "/a/b/" here and
        // "/a/b" after the next step.
        normalized = normalized.replaceAll("/+", "/");
        // Keeps a lone "/" intact, so routeUrl "/" gives "/dde/gateway/" while "/a/b/" gives
        // "/dde/gateway/a/b".
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return "/dde/gateway" + normalized;
    }

    /**
     * fakeData：以 { 或 [ 开头且可解析时返回解析结果；非 JSON 或解析失败 → 原样返回；空 → null。
     *
     * @return 解析后的 JSON 对象 / 原 String / null（输入为空时）
     */
    public static Object parseFakeData(String fakeData) {
        if (StringUtils.isBlank(fakeData)) {
            return null;
        }
        String trimmed = fakeData.trim();
        // Text that does not look like JSON is returned as given, untrimmed.
        if (!(trimmed.startsWith("{") || trimmed.startsWith("["))) {
            return fakeData;
        }
        try {
            return JSON.parse(trimmed);
        } catch (Exception ignore) {
            // On a parse failure the original string is returned, not the trimmed one.
            return fakeData;
        }
    }
}
