/*
 * Stand-in for the Aliyun machine translation SDK client (com.aliyun.sdk.service.alimt20190107),
 * which no registry serves: only the members TranslateColumnImpl calls. translateGeneral posts the
 * text as json to the configured endpoint (the Aliyun stand-in server of stubs/servers, over HTTPS)
 * and reads back the translation.
 */
package com.aliyun.sdk.service.alimt20190107;

import com.aliyun.sdk.service.alimt20190107.models.TranslateGeneralRequest;
import com.aliyun.sdk.service.alimt20190107.models.TranslateGeneralResponse;

import java.util.concurrent.CompletableFuture;

public interface AsyncClient extends AutoCloseable {

    static DefaultAsyncClientBuilder builder() {
        return new DefaultAsyncClientBuilder();
    }

    CompletableFuture<TranslateGeneralResponse> translateGeneral(TranslateGeneralRequest request);

    @Override
    void close();
}
