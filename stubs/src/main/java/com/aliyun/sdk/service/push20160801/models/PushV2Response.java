/*
 * Stand-in for the Aliyun mobile push SDK response (com.aliyun.sdk.service.push20160801): only the
 * members OfflineMessagePusher calls.
 */
package com.aliyun.sdk.service.push20160801.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PushV2Response {
    private Integer statusCode;
    private Body body;

    @Getter
    @AllArgsConstructor
    public static class Body {
        private String requestId;
        private String messageId;
    }
}
