package net.evnerix.platform.system.service;

import com.centit.support.database.utils.PageDesc;

import java.util.List;

import net.evnerix.platform.system.dto.OAuthTokenResponse;
import net.evnerix.platform.system.po.ApiClient;

/**
 * OAuth2 API 客户端 + Client Credentials 令牌发放服务（{@link ApiClient}）。
 */
public interface ApiClientManager {

    /**
     * Create and update both return an ApiClient, which callers can use instead of the argument
     * they passed.
     */
    ApiClient createApiClient(ApiClient apiClient);

    ApiClient updateApiClient(ApiClient apiClient);

    /** 删除客户端 */
    void deleteApiClient(String topUnit, String clientId);

    /**
     * The listing is scoped by topUnit and paged through pageDesc.
     */
    List<ApiClient> listApiClients(String topUnit, PageDesc pageDesc);

    /**
     * Client Credentials 模式：用 clientId+clientSecret 换取访问令牌。
     *
     * @param clientId     客户端 ID
     * @param clientSecret 客户端密钥
     * @param requestScope 请求的 scope
     */
    OAuthTokenResponse issueClientCredentialsToken(String clientId, String clientSecret, String requestScope);
}
