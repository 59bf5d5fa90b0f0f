/*
 * Stand-in for the Aliyun mobile push SDK client (com.aliyun.sdk.service.push20160801), which no
 * registry serves: only the members OfflineMessagePusher calls. pushV2 posts the push task as json
 * to the configured endpoint (the Aliyun stand-in server of stubs/servers, over HTTPS) and reads
 * back the request and message ids.
 */
package com.aliyun.sdk.service.push20160801;

import com.aliyun.sdk.service.push20160801.models.PushV2Request;
import com.aliyun.sdk.service.push20160801.models.PushV2Response;

import java.util.concurrent.CompletableFuture;

public interface AsyncClient extends AutoCloseable {

    static DefaultAsyncClientBuilder builder() {
        return new DefaultAsyncClientBuilder();
    }

    CompletableFuture<PushV2Response> pushV2(PushV2Request request);

    @Override
    void close();
}
