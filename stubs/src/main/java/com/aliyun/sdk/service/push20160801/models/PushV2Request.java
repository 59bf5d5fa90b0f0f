/*
 * Stand-in for the Aliyun mobile push SDK request (com.aliyun.sdk.service.push20160801): only the
 * members OfflineMessagePusher calls.
 */
package com.aliyun.sdk.service.push20160801.models;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class PushV2Request {
    private String appKey;
    private PushTask pushTask;
}
