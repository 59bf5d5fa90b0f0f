/*
 * A notification payload built by chaining calls: create() returns an empty message, and each
 * fluent method sets one field and returns the same object.
 */
package net.evnerix.platform.framework.notification;

import lombok.Data;

/**
 * 通知消息：主题、内容和业务关联信息
 */
@Data
public class NoticeMessage {

    private String msgSubject;
    private String msgContent;
    private String contentType;
    private String topUnit;
    private String moduleId;
    private String optMethod;
    private String applicationId;
    private String optTag;
    /**
     * The extra parameters are kept as one plain string and are not parsed.
     */
    private String extraParams;

    /**
     * No field is preset, so every unset field stays null.
     */
    public static NoticeMessage create() {
        return new NoticeMessage();
    }

    /**
     * typeOf sets contentType. Several fluent names differ from their fields: module sets
     * moduleId, method sets optMethod, tag sets optTag and extParams sets extraParams.
     */
    public NoticeMessage typeOf(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public NoticeMessage subject(String subject) {
        this.msgSubject = subject;
        return this;
    }

    public NoticeMessage content(String content) {
        this.msgContent = content;
        return this;
    }

    public NoticeMessage topUnit(String topUnit) {
        this.topUnit = topUnit;
        return this;
    }

    public NoticeMessage module(String moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public NoticeMessage method(String optMethod) {
        this.optMethod = optMethod;
        return this;
    }

    public NoticeMessage application(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public NoticeMessage tag(String optTag) {
        this.optTag = optTag;
        return this;
    }

    public NoticeMessage extParams(String extraParams) {
        this.extraParams = extraParams;
        return this;
    }
}
