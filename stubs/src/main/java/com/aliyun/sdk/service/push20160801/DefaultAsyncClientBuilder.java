/*
 * Stand-in for the Aliyun mobile push SDK client builder (com.aliyun.sdk.service.push20160801):
 * only the members OfflineMessagePusher calls. See AsyncClient.
 */
package com.aliyun.sdk.service.push20160801;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.auth.credentials.provider.ICredentialProvider;
import com.aliyun.sdk.service.push20160801.models.PushV2Request;
import com.aliyun.sdk.service.push20160801.models.PushV2Response;

import darabonba.core.client.ClientOverrideConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public class DefaultAsyncClientBuilder {

    private String region;
    private ClientOverrideConfiguration configuration;

    public DefaultAsyncClientBuilder region(String region) {
        this.region = region;
        return this;
    }

    /**
     * The credentials provider is ignored here, so requests go out unsigned, unlike the SDK, which
     * signs each call with the provider's credentials.
     */
    public DefaultAsyncClientBuilder credentialsProvider(ICredentialProvider credentialProvider) {
        return this;
    }

    public DefaultAsyncClientBuilder overrideConfiguration(ClientOverrideConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public AsyncClient build() {
        HttpClient http = HttpClient.newHttpClient();
        // Calling build() without overrideConfiguration throws a NullPointerException in this
        // stub, where the SDK would derive an endpoint from the region.
        URI endpoint = URI.create("https://" + configuration.endpointOverride() + "/");
        return new AsyncClient() {
            @Override
            public CompletableFuture<PushV2Response> pushV2(PushV2Request request) {
                JSONObject body = JSONObject.of("RegionId", region, "AppKey", request.getAppKey(),
                    "PushTask", request.getPushTask());
                HttpRequest post = HttpRequest.newBuilder(endpoint).header("x-acs-action", "PushV2")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body))).build();
                return http.sendAsync(post, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
                    JSONObject json = JSON.parseObject(resp.body());
                    return new PushV2Response(resp.statusCode(), new PushV2Response.Body(
                        json.getString("RequestId"), json.getString("MessageId")));
                });
            }

            @Override
            public void close() {
            }
        };
    }
}
