/*
 * Manages machine-to-machine API clients per tenant and issues OAuth client_credentials access
 * tokens under /sys/m2m; the controller is only registered when OnM2mEnabledCondition matches. The
 * client maintenance endpoints are guarded by CertificateFilter, which takes the tenant code from
 * the body or path and requires the tenantAdmin group role, and pass straight through to
 * ApiClientManager. The token endpoint carries no such filter: it validates grant_type itself,
 * lets the manager check the client credentials, and turns failures into OAuth-style JSON error
 * bodies. Every token response, success or error, is marked non-cacheable through noStore.
 */
package net.evnerix.platform.system.controller;

import com.centit.support.common.ObjectException;
import com.centit.support.database.utils.PageDesc;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import net.evnerix.platform.config.OnM2mEnabledCondition;
import net.evnerix.platform.framework.certification.CertificateFilter;
import net.evnerix.platform.framework.common.PageQueryResult;
import net.evnerix.platform.framework.controller.BaseController;
import net.evnerix.platform.framework.controller.WrapUpResponseBody;
import net.evnerix.platform.framework.logbook.RecordOperationLog;
import net.evnerix.platform.system.dto.OAuthErrorResponse;
import net.evnerix.platform.system.dto.OAuthTokenResponse;
import net.evnerix.platform.system.po.ApiClient;
import net.evnerix.platform.system.service.ApiClientManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Tag(name = "M2M接口", description = "M2M API客户端维护和client_credentials访问令牌签发")
@Controller
@RequestMapping("/sys/m2m")
@Conditional(OnM2mEnabledCondition.class)
public class M2MClientController extends BaseController {
    /**
     * The only grant_type value the token endpoint accepts; the comparison is exact and
     * case-sensitive.
     */
    private static final String CLIENT_CREDENTIALS = "client_credentials";
    @Autowired
    private ApiClientManager apiClientManager;

    @Operation(summary = "新建API客户端", description = "客户端密钥仅用于本次创建，服务端只保存其哈希值")
    @PostMapping("/client")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "createRequest.topUnit", groupRole = "tenantAdmin")
    @RecordOperationLog(content = "创建API客户端：{createRequest.clientName}",
        module = "m2mClient", method = "create", topUnit = "createRequest.topUnit")
    public ApiClient createApiClient(@RequestBody ApiClient createRequest) {
        // The created client is returned as the manager builds it; the operation description
        // states that the plain secret is available only in this creation response.
        return apiClientManager.createApiClient(createRequest);
    }

    @Operation(summary = "修改API客户端", description = "只能修改客户端名称、状态和说明")
    @PutMapping("/client")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "updateRequest.topUnit", groupRole = "tenantAdmin")
    @RecordOperationLog(content = "修改API客户端：{updateRequest.clientId}",
        module = "m2mClient", method = "update", topUnit = "updateRequest.topUnit")
    public ApiClient updateApiClient(@RequestBody ApiClient updateRequest) {
        return apiClientManager.updateApiClient(updateRequest);
    }

    @Operation(summary = "删除API客户端")
    @DeleteMapping("/client/{topUnit}/{clientId}")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "tenantAdmin")
    @RecordOperationLog(content = "删除API客户端：{clientId}",
        module = "m2mClient", method = "delete", topUnit = "topUnit")
    public void deleteApiClient(@Parameter(description = "租户代码", required = true) @PathVariable String topUnit,
                                @Parameter(description = "客户端ID", required = true) @PathVariable String clientId) {
        // Tenant and client ID both come from the path, so the tenantAdmin check applies to the
        // tenant named in the URL.
        apiClientManager.deleteApiClient(topUnit, clientId);
    }

    @Operation(summary = "查询当前租户的API客户端")
    @GetMapping("/clients/{topUnit}")
    @WrapUpResponseBody
    @CertificateFilter(topUnit = "topUnit", groupRole = "tenantAdmin")
    public PageQueryResult<ApiClient> listApiClients(@Parameter(description = "租户代码", required = true) @PathVariable String topUnit,
                                                     PageDesc pageDesc) {
        List<ApiClient> apiClients = apiClientManager.listApiClients(topUnit, pageDesc);
        return PageQueryResult.createResult(apiClients, pageDesc);
    }

    @Operation(summary = "采用OAuth协议签发M2M访问令牌",
        description = "仅支持 client_credentials。响应中的 expires_in 为秒数，令牌过期后使用相同客户端凭证再次调用本接口即可重新签发；不签发 refresh_token。")
    @PostMapping(value = "/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> token(@RequestParam(name = "grant_type", required = false) String grantType,
                                   @RequestParam(name = "client_id", required = false) String clientId,
                                   @RequestParam(name = "client_secret", required = false) String clientSecret) {
        // Checks run in order: a missing or blank grant_type gives invalid_request, any value
        // other than client_credentials gives unsupported_grant_type, and only then are
        // credentials checked. Example: grant_type=password yields 400 with
        // unsupported_grant_type. client_id and client_secret are optional at binding, so missing
        // values reach the manager instead of failing request binding.
        if (StringUtils.isBlank(grantType)) {
            return noStore(ResponseEntity.badRequest()).body(
                new OAuthErrorResponse("invalid_request", "grant_type is required"));
        }
        if (!CLIENT_CREDENTIALS.equals(grantType)) {
            return noStore(ResponseEntity.badRequest()).body(
                new OAuthErrorResponse("unsupported_grant_type", "Only client_credentials is supported"));
        }
        try {
            OAuthTokenResponse response = apiClientManager.issueClientCredentialsToken(grantType, clientId, clientSecret);
            return noStore(ResponseEntity.ok()).body(response);
        } catch (ObjectException e) {
            // A 401 from the manager becomes invalid_client with a fixed message, hiding the exact
            // reason for rejection. Every other ObjectException becomes invalid_request carrying
            // the exception's own message. Both are sent as 400, and exceptions of other types are
            // not caught here.
            if (e.getExceptionCode() == 401) {
                return noStore(ResponseEntity.badRequest()).body(
                    new OAuthErrorResponse("invalid_client", "Invalid client credentials"));
            }
            return noStore(ResponseEntity.badRequest()).body(
                new OAuthErrorResponse("invalid_request", e.getMessage()));
        }
    }

    private static ResponseEntity.BodyBuilder noStore(ResponseEntity.BodyBuilder builder) {
        return builder.header(HttpHeaders.CACHE_CONTROL, "no-store")
            .header("Pragma", "no-cache");
    }
}
