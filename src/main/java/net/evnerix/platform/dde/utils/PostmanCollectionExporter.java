/*
 * Converts one API documentation view into a v2.1.0 collection JSON holding a single request item.
 * buildSingleCollection writes the info block and hands the item to buildItem. buildItem assembles
 * method, URL, headers, body and example responses from the view's parameter, request-body and
 * response arrays. Every object is backed by a LinkedHashMap so keys serialise in insertion order.
 * Optional sections are left out when empty, and parameter or response entries that are not JSON
 * objects are skipped.
 */
package net.evnerix.platform.dde.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.LinkedHashMap;

import net.evnerix.platform.dde.vo.ApiDocView;

import org.apache.commons.lang3.StringUtils;

/**
 * Exports an {@link ApiDocView} to Postman Collection v2.1.0 format.
 */
public final class PostmanCollectionExporter {

    /**
     * Schema identifier written into info.schema of every exported collection.
     */
    private static final String SCHEMA =
            "https://schema.getpostman.com/json/collection/v2.1.0/collection.json";

    private PostmanCollectionExporter() {
    }

    /**
     * Build a Postman Collection 2.1.0 JSON object for a single API.
     *
     * @param view doc view (must not be null)
     * @return collection json
     */
    public static JSONObject buildSingleCollection(ApiDocView view) {
        JSONObject collection = new JSONObject(new LinkedHashMap<>());

        JSONObject info = new JSONObject(new LinkedHashMap<>());
        info.put("_postman_id", view.getOptApiId());
        // A blank operation name falls back to the API id, the same rule buildItem uses for the
        // item name.
        info.put("name", StringUtils.defaultIfBlank(view.getOptName(), view.getOptApiId()));
        info.put("schema", SCHEMA);
        collection.put("info", info);

        JSONArray item = new JSONArray();
        item.add(buildItem(view));
        collection.put("item", item);
        return collection;
    }

    private static JSONObject buildItem(ApiDocView view) {
        JSONObject item = new JSONObject(new LinkedHashMap<>());
        item.put("name", StringUtils.defaultIfBlank(view.getOptName(), view.getOptApiId()));

        JSONObject request = new JSONObject(new LinkedHashMap<>());
        // A blank HTTP method defaults to GET.
        request.put("method", StringUtils.defaultIfBlank(view.getHttpMethod(), "GET"));
        request.put("url", buildUrl(view));

        JSONArray headers = buildHeaders(view);
        // The header key is left out entirely, rather than written as an empty array, when there
        // are no header parameters.
        if (!headers.isEmpty()) {
            request.put("header", headers);
        }

        JSONObject body = buildBody(view);
        if (body != null) {
            request.put("body", body);
        }

        item.put("request", request);

        JSONArray responses = buildResponses(view);
        if (!responses.isEmpty()) {
            item.put("response", responses);
        }
        return item;
    }

    private static JSONObject buildUrl(ApiDocView view) {
        // The gateway URL is preferred, with the run URL as fallback. If both are blank, raw stays
        // blank and the path is empty.
        String raw = StringUtils.defaultIfBlank(view.getGatewayUrl(), view.getRunUrl());
        JSONObject url = new JSONObject(new LinkedHashMap<>());
        url.put("raw", raw);

        // path array split from the url
        JSONArray path = new JSONArray();
        if (StringUtils.isNotBlank(raw)) {
            // Empty segments from leading or doubled slashes are dropped, so "/api/v1/users" gives
            // ["api","v1","users"].
            for (String p : raw.split("/")) {
                if (!p.isEmpty()) {
                    path.add(p);
                }
            }
        }
        url.put("path", path);

        // query / path variables from doc parameters
        JSONArray query = new JSONArray();
        JSONArray variable = new JSONArray();
        JSONArray params = view.getParameters();
        if (params != null) {
            for (Object item : params) {
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                JSONObject p = (JSONObject) item;
                String name = p.getString("paramName");
                if (StringUtils.isBlank(name)) {
                    continue;
                }
                // A parameter with no location counts as a query parameter. Only "query" and
                // "path" are used here; header parameters are handled in buildHeaders.
                String in = StringUtils.defaultIfBlank(p.getString("paramIn"), "query");
                String value = p.getString("defaultValue");
                if ("query".equals(in)) {
                    JSONObject q = new JSONObject(new LinkedHashMap<>());
                    q.put("key", name);
                    // A missing default value is written as an empty string.
                    q.put("value", StringUtils.defaultString(value));
                    q.put("type", "text");
                    query.add(q);
                } else if ("path".equals(in)) {
                    JSONObject v = new JSONObject(new LinkedHashMap<>());
                    v.put("key", name);
                    v.put("value", StringUtils.defaultString(value));
                    variable.add(v);
                }
            }
        }
        if (!query.isEmpty()) {
            url.put("query", query);
        }
        if (!variable.isEmpty()) {
            url.put("variable", variable);
        }
        return url;
    }

    /**
     * Collects only parameters whose location is exactly "header". There is no default location
     * here, so a parameter without paramIn never becomes a header.
     */
    private static JSONArray buildHeaders(ApiDocView view) {
        JSONArray headers = new JSONArray();
        JSONArray params = view.getParameters();
        if (params == null) {
            return headers;
        }
        for (Object item : params) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject p = (JSONObject) item;
            if (!"header".equals(p.getString("paramIn"))) {
                continue;
            }
            String name = p.getString("paramName");
            if (StringUtils.isBlank(name)) {
                continue;
            }
            JSONObject h = new JSONObject(new LinkedHashMap<>());
            h.put("key", name);
            h.put("value", StringUtils.defaultString(p.getString("defaultValue")));
            h.put("type", "text");
            headers.add(h);
        }
        return headers;
    }

    /**
     * A body is produced only when the request body has an "example". String examples are used
     * verbatim, other values are serialised to JSON text, and the language is always marked json.
     */
    private static JSONObject buildBody(ApiDocView view) {
        JSONObject requestBody = view.getRequestBody();
        if (requestBody == null) {
            return null;
        }
        Object example = requestBody.get("example");
        if (example == null) {
            return null;
        }
        JSONObject body = new JSONObject(new LinkedHashMap<>());
        body.put("mode", "raw");
        body.put("raw", example instanceof String ? (String) example : JSON.toJSONString(example));

        JSONObject options = new JSONObject(new LinkedHashMap<>());
        JSONObject rawOpt = new JSONObject(new LinkedHashMap<>());
        rawOpt.put("language", "json");
        options.put("raw", rawOpt);
        body.put("options", options);
        return body;
    }

    /**
     * Adds one response per object entry, named by its status code, with the example as body when
     * present.
     */
    private static JSONArray buildResponses(ApiDocView view) {
        JSONArray responses = new JSONArray();
        JSONArray respArr = view.getResponses();
        if (respArr == null) {
            return responses;
        }
        for (Object item : respArr) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject r = (JSONObject) item;
            JSONObject resp = new JSONObject(new LinkedHashMap<>());
            String code = StringUtils.defaultString(r.getString("statusCode"));
            resp.put("name", code);
            resp.put("code", parseStatusCode(code));
            Object example = r.get("example");
            if (example != null) {
                resp.put("body", example instanceof String ? (String) example : JSON.toJSONString(example));
            }
            responses.add(resp);
        }
        return responses;
    }

    /**
     * Blank or non-numeric codes map to 200, so "default" gives 200 and "404" gives 404.
     */
    private static int parseStatusCode(String code) {
        if (StringUtils.isBlank(code)) {
            return 200;
        }
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return 200;
        }
    }
}
