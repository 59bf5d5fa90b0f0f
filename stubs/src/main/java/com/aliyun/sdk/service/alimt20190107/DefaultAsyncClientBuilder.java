/*
 * Stand-in for the Aliyun machine translation SDK client builder (com.aliyun.sdk.service.alimt20190107):
 * only the members TranslateColumnImpl calls. See AsyncClient.
 */
package com.aliyun.sdk.service.alimt20190107;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.auth.credentials.provider.ICredentialProvider;
import com.aliyun.sdk.service.alimt20190107.models.TranslateGeneralRequest;
import com.aliyun.sdk.service.alimt20190107.models.TranslateGeneralResponse;

import darabonba.core.client.ClientOverrideConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

public class DefaultAsyncClientBuilder {

    private ClientOverrideConfiguration configuration;

    /**
     * The credentials provider is ignored here, so requests go out unsigned, unlike the SDK, which
     * signs each call with the provider's credentials.
     */
    public DefaultAsyncClientBuilder region(String region) {
        return this;
    }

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
        // stub, where the SDK would resolve an endpoint from the region.
        URI endpoint = URI.create("https://" + configuration.endpointOverride() + "/");
        return new AsyncClient() {
            @Override
            public CompletableFuture<TranslateGeneralResponse> translateGeneral(TranslateGeneralRequest request) {
                HttpRequest post = HttpRequest.newBuilder(endpoint).header("x-acs-action", "TranslateGeneral")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(request))).build();
                return http.sendAsync(post, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
                    JSONObject json = JSON.parseObject(resp.body());
                    return new TranslateGeneralResponse(new TranslateGeneralResponse.Body(
                        new TranslateGeneralResponse.Data(json.getJSONObject("Data").getString("Translated"))));
                });
            }

            @Override
            public void close() {
            }
        };
    }
}
