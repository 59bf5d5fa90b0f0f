/*
 * An audit-log entry mapped to table F_OPT_LOG and built by chaining calls. create() stamps
 * optTime with the current time, and each fluent method sets one field and returns the same
 * object, so a caller can write create().module(m).method(op).content(text) in one expression.
 * Several fluent names differ from their fields: module sets optId, method sets optMethod, user
 * sets userCode, unit sets unitCode and content sets optContent. newObject and oldObject store
 * whole objects as JSON. makeDifference overwrites both value columns with only the changed
 * properties, so whichever of these runs last decides what is stored.
 */
package net.evnerix.platform.framework.logbook;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.database.orm.GeneratorTime;
import com.centit.support.database.orm.GeneratorType;
import com.centit.support.database.orm.ValueGenerator;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

/**
 * 操作日志，通过 OperationLogCenter.log 提交，由注册的 OperationLogWriter 批量写入
 */
@Data
@Entity
@Table(name = "F_OPT_LOG")
public class OperationLog {

    /**
     * No builder method sets this; the ORM's UUID22 generator fills it when the entry is saved as
     * new.
     */
    @Id
    @Column(name = "LOG_ID")
    @ValueGenerator(strategy = GeneratorType.UUID22, occasion = GeneratorTime.NEW)
    private String logId;
    /**
     * Stays "0" when level() is never called.
     */
    @Column(name = "LOG_LEVEL")
    private String logLevel = "0";
    @Column(name = "USER_CODE")
    private String userCode;
    @Column(name = "OPT_TIME")
    private Date optTime;
    @Column(name = "TOP_UNIT")
    private String topUnit;
    @Column(name = "UNIT_CODE")
    private String unitCode;
    @Column(name = "CORRELATION_ID")
    private String correlationId;
    @Column(name = "OPT_CONTENT")
    private String optContent;
    @Column(name = "NEW_VALUE")
    private String newValue;
    @Column(name = "OLD_VALUE")
    private String oldValue;
    @Column(name = "OPT_ID")
    private String optId;
    @Column(name = "OPT_METHOD")
    private String optMethod;
    @Column(name = "OPT_TAG")
    private String optTag;
    @Column(name = "LOGIN_IP")
    private String loginIp;
    @Column(name = "APPLICATION_ID")
    private String applicationId;

    /**
     * Only optTime is preset; every other field stays null apart from the default logLevel.
     */
    public static OperationLog create() {
        OperationLog optLog = new OperationLog();
        optLog.setOptTime(new Date());
        return optLog;
    }

    /** 业务模块，即日志的 optId */
    public String getModuleId() {
        return optId;
    }

    public OperationLog module(String module) {
        this.optId = module;
        return this;
    }

    public OperationLog method(String method) {
        this.optMethod = method;
        return this;
    }

    public OperationLog user(String user) {
        this.userCode = user;
        return this;
    }

    public OperationLog topUnit(String topUnit) {
        this.topUnit = topUnit;
        return this;
    }

    public OperationLog unit(String unit) {
        this.unitCode = unit;
        return this;
    }

    public OperationLog application(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }

    public OperationLog loginIp(String loginIp) {
        this.loginIp = loginIp;
        return this;
    }

    public OperationLog content(String content) {
        this.optContent = content;
        return this;
    }

    public OperationLog level(String level) {
        this.logLevel = level;
        return this;
    }

    public OperationLog tag(String tag) {
        this.optTag = tag;
        return this;
    }

    public OperationLog correlation(String correlationId) {
        this.correlationId = correlationId;
        return this;
    }

    public OperationLog newObject(Object newObject) {
        this.newValue = JSON.toJSONString(newObject);
        return this;
    }

    public OperationLog oldObject(Object oldObject) {
        this.oldValue = JSON.toJSONString(oldObject);
        return this;
    }

    /**
     * 只记录新旧值中不同的属性
     */
    public OperationLog makeDifference(Object oldObject, Object newObject) {
        // A null side becomes an empty JSON object, so every property of the other side counts as
        // changed.
        JSONObject oldJson = oldObject == null ? new JSONObject() : JSONObject.from(oldObject);
        JSONObject newJson = newObject == null ? new JSONObject() : JSONObject.from(newObject);
        Set<String> keys = new HashSet<>(oldJson.keySet());
        keys.addAll(newJson.keySet());
        JSONObject oldDiff = new JSONObject();
        JSONObject newDiff = new JSONObject();
        // Example: old {a:1,b:2} and new {a:1,b:3,c:4} give oldDiff {b:2,c:null} and newDiff
        // {b:3,c:4}; a is dropped because its two values are equal.
        for (String key : keys) {
            if (!Objects.equals(oldJson.get(key), newJson.get(key))) {
                oldDiff.put(key, oldJson.get(key));
                newDiff.put(key, newJson.get(key));
            }
        }
        this.oldValue = oldDiff.toJSONString();
        this.newValue = newDiff.toJSONString();
        return this;
    }
}
