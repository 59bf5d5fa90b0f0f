/*
 * Serves stub responses for configured APIs under /dde/fake. Each verb handler resolves the
 * request URI through RouteMetadata to an API id and passes it, with a one-letter task type, to
 * returnFakeData. That method loads the API definition from the inherited cache, checks the task
 * type and the caller's access, and builds a data-operation context. It then writes the API's
 * stored fake data to the response after transforming it against that context.
 */
package net.evnerix.platform.dde.controller;

import com.alibaba.fastjson2.JSON;
import com.centit.support.common.ObjectException;
import com.centit.support.json.JSONTransformer;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import net.evnerix.platform.dde.engine.RouteMetadata;
import net.evnerix.platform.dde.model.DataOptContext;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.common.JsonResultUtils;
import net.evnerix.platform.framework.common.ResponseData;
import net.evnerix.platform.framework.session.SessionDataUtils;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "API桩数据，测试服务")
@RestController
@RequestMapping("/dde/fake")
public class ApiFakeController extends DoApiController {

    /**
     * Maps a URI and HTTP method to a pair whose right-hand list starts with the API id; a null
     * result means no route matched.
     */
    @Autowired
    private RouteMetadata routeMetadata;

    /**
     * Runs the same checks and context building as a real call, then writes the stored fake data
     * as the response; every handler here passes urlParams as null.
     */
    protected void returnFakeData(final String optApiId, String taskType,
                                  List<String> urlParams,
                                  HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserInfo userDetails = SessionDataUtils.getSessionUser(request);
        // An id the route table knows but the cache lacks fails with 604, unlike the 404 the
        // handlers raise for an unmatched URI.
        OptApiInfo optApiInfo = optApiInfoCache.get(optApiId);
        if (optApiInfo == null)
            throw new ObjectException(604,
                    getI18nMessage("dde.604.api_not_found", request, optApiId));
        // Type M definitions are never served here, whatever the HTTP method.
        if ("M".equals(optApiInfo.getTaskType())){
            throw new ObjectException(405,
                    getI18nMessage("dde.405.method_not_support", request, optApiId));
        }
        // The requested type must equal the stored one unless the stored one is T, which accepts
        // every verb; for example, a stored P reached through GET (type G) fails with 405.
        if (!taskType.equals(optApiInfo.getTaskType()) && !"T".equals(optApiInfo.getTaskType()) ){
            throw new ObjectException(405,
                    getI18nMessage("dde.405.request_type_not_match", request, optApiId));
        }

        // Access is checked before anything is built or written, so a denied caller gets no fake
        // data.
        judgePower(optApiInfo.getTopUnit(), optApiInfo, userDetails, request);

        DataOptContext dataOptContext = makeDataOptContext(userDetails, optApiInfo, "N",
                taskType, urlParams, request);
        String fakeDataStr = optApiInfo.getFakeData();

        // Blank or missing fake data still answers with the generic success response rather than
        // an empty body.
        if (StringUtils.isBlank(fakeDataStr)){
            JsonResultUtils.writeOriginalObject(ResponseData.successResponse, response);
            return;
        }

        Object fakeDataTemp = fakeDataStr;

        // Only text whose first character is { or [ is parsed as JSON; anything else, including
        // JSON with leading whitespace, stays a plain string.
        if((fakeDataStr.startsWith("{") || fakeDataStr.startsWith("["))) {
            fakeDataTemp = JSON.parse(fakeDataStr);
        }

        // The template is transformed against the context's JSON form, so the output can draw on
        // values built from the user and the request.
        Object fakeData = JSONTransformer.transformer(fakeDataTemp, dataOptContext.toJSONObject());

        JsonResultUtils.writeOriginalObject( fakeData, response);
    }

    @GetMapping("/**")
    @Operation(summary = "桩数据：立即返回测试数据")
    public void runGetFakeData(HttpServletRequest request,HttpServletResponse response) throws IOException{
        Pair<String,List<String>> apiInfo = routeMetadata.mapUrlToApiId(request.getRequestURI(), "GET");
        if (apiInfo==null) {
            // Line breaks are stripped from the URI before it goes into the message, so the echoed
            // path stays on one line.
            throw new ObjectException(404,
                I18nSupport.getMessage("dde.604.api_not_found_by_uri","GET", request.getRequestURI().replaceAll("[\\r\\n]","")));
        }
        // Each verb handler passes its own type letter: G here, P for POST, U for PUT, D for
        // DELETE.
        returnFakeData(apiInfo.getRight().get(0), "G", null, request, response);
    }

    @PostMapping("/**")
    @Operation(summary = "桩数据：立即返回测试数据")
    public void runPostFakeData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Pair<String,List<String>> apiInfo = routeMetadata.mapUrlToApiId(request.getRequestURI(), "POST");
        if (apiInfo==null) {
            throw new ObjectException(404,
                I18nSupport.getMessage("dde.604.api_not_found_by_uri","POST", request.getRequestURI().replaceAll("[\\r\\n]","")));
        }
        returnFakeData(apiInfo.getRight().get(0), "P", null, request, response);
    }

    @PutMapping("/**")
    @Operation(summary = "桩数据：立即返回测试数据")
    public void runPutFakeData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Pair<String,List<String>> apiInfo = routeMetadata.mapUrlToApiId(request.getRequestURI(), "PUT");
        if (apiInfo==null) {
            throw new ObjectException(404,
                I18nSupport.getMessage("dde.604.api_not_found_by_uri","PUT", request.getRequestURI().replaceAll("[\\r\\n]","")));
        }
        returnFakeData(apiInfo.getRight().get(0), "U", null, request, response);
    }

    @DeleteMapping("/**")
    @Operation(summary = "桩数据：立即返回测试数据")
    public void runDelFakeData(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Pair<String,List<String>> apiInfo = routeMetadata.mapUrlToApiId(request.getRequestURI(), "DELETE");
        if (apiInfo==null) {
            throw new ObjectException(404,
                I18nSupport.getMessage("dde.604.api_not_found_by_uri","DELETE", request.getRequestURI().replaceAll("[\\r\\n]","")));
        }
        returnFakeData(apiInfo.getRight().get(0), "D", null, request, response);
    }
}
