/*
 * Takes every GET, POST, PUT or DELETE under the gateway prefix. RouteMetadata resolves the
 * request URI and method to candidate API ids. The template variables are then extracted from the
 * URI, one candidate is chosen for the caller's tenant, and the inherited returnObject is called
 * with run type "N" and the task type derived from the HTTP method. Permission checks and
 * execution happen in that base method.
 */
package net.evnerix.platform.dde.controller;

import com.centit.support.common.ObjectException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evnerix.platform.dde.engine.RouteMetadata;
import net.evnerix.platform.dde.engine.impl.RouteMetadataImpl;
import net.evnerix.platform.dde.po.OptApiInfo;
import net.evnerix.platform.framework.certification.ApiClientAuthenticationContext;
import net.evnerix.platform.system.dto.ApiClientPrincipal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 网关：按接口的路由 URL 运行已发布接口，/dde/gateway 后面是路由 URL，路由中的 {变量} 作为 URL 参数
 * （ApiDocAssembler.buildGatewayUrl 给出的地址；M2M 客户端的令牌在这个前缀下生效）
 */
@RestController
@RequestMapping("/dde/gateway")
@Tag(name = "接口网关", description = "按路由 URL 运行已发布接口")
public class ApiGatewayController extends DoApiController {

    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    @Autowired
    private RouteMetadata routeMetadata;

    @RequestMapping(value = "/**", method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE})
    @Operation(summary = "按路由 URL 运行接口")
    public void runByRoute(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String method = request.getMethod();
        Pair<String, List<String>> apiInfo = routeMetadata.mapUrlToApiId(request.getRequestURI(), method);
        // A null result means no route matches this URI and method. CR and LF are removed from the
        // URI before it goes into the message, so it cannot split the message across lines.
        if (apiInfo == null) {
            throw new ObjectException(404, getI18nMessage("dde.604.api_not_found_by_uri", request,
                method, request.getRequestURI().replaceAll("[\\r\\n]", "")));
        }
        String pattern = "/**" + StringUtils.prependIfMissing(apiInfo.getLeft(), "/");
        List<String> urlParams = new ArrayList<>(
            pathMatcher.extractUriTemplateVariables(pattern, request.getRequestURI()).values());
        // Routes are one space for every tenant: an API client takes the matching API of its own tenant.
        String optApiId = apiInfo.getRight().get(0);
        ApiClientPrincipal apiClient = ApiClientAuthenticationContext.getPrincipal(request);
        // Requests without an API client keep the first candidate. For a client, the first cached
        // candidate whose tenant equals the client's wins; if none matches, the first candidate
        // stays and judgePower decides.
        if (apiClient != null) {
            for (String apiId : apiInfo.getRight()) {
                OptApiInfo optApiInfo = optApiInfoCache.get(apiId);
                if (optApiInfo != null && apiClient.getTopUnit().equals(optApiInfo.getTopUnit())) {
                    optApiId = apiId;
                    break;
                }
            }
        }
        returnObject(optApiId, "N", RouteMetadataImpl.taskTypeOfMethod(method), urlParams, request, response);
    }
}
