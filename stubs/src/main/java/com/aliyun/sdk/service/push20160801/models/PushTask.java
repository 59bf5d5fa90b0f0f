/*
 * Stand-in for the Aliyun mobile push SDK push task (com.aliyun.sdk.service.push20160801): only
 * the members OfflineMessagePusher sets.
 */
package com.aliyun.sdk.service.push20160801.models;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(builderClassName = "Builder")
public class PushTask {
    private Message message;
    private Target target;
    private Options options;
    private Notification notification;

    @Getter
    @lombok.Builder
    public static class Message {
        private String title;
        private String body;
    }

    @Getter
    @lombok.Builder
    public static class Target {
        private String type;
        private String value;
    }

    @Getter
    @lombok.Builder
    public static class Options {
        private String expireTime;
        private String useChannels;
    }

    @Getter
    @lombok.Builder
    public static class Notification {
        private String title;
        private String body;
        private Android android;
    }

    @Getter
    @lombok.Builder
    public static class Android {
        private String extParameters;
        private String badgeActivity;
        private AndroidOptions options;
    }

    @Getter
    @lombok.Builder
    public static class AndroidOptions {
        private Xiaomi xiaomi;
        private Huawei huawei;
        private Honor honor;
        private Vivo vivo;
        private Oppo oppo;
        private Meizu meizu;
    }

    @Getter
    @lombok.Builder
    public static class Xiaomi {
        private String channel;
    }

    @Getter
    @lombok.Builder
    public static class Huawei {
        private String category;
    }

    @Getter
    @lombok.Builder
    public static class Honor {
        private Integer importance;
    }

    @Getter
    @lombok.Builder
    public static class Vivo {
        private String category;
    }

    @Getter
    @lombok.Builder
    public static class Oppo {
        private String category;
        private Long notifyLevel;
        private String privateMsgTemplateId;
        private String privateTitleParameters;
        private String privateContentParameters;
    }

    @Getter
    @lombok.Builder
    public static class Meizu {
        private Integer noticeMsgType;
    }
}
