/*
 * Per-call execution state with getters and setters. Stack data lives in a plain map, and the
 * current user, login info, session id and tenant are read from it or from optApiInfo. Each
 * accessor checks the value's type and returns null when the key is absent or holds another type.
 * toJSONObject exports the stack data together with the tenant.
 */
package net.evnerix.platform.dde.model;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.StringBaseOpt;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import net.evnerix.platform.dde.engine.IOptApiInfo;
import net.evnerix.platform.dde.po.CallApiLog;
import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

/**
 * 接口一次执行的上下文：调用栈数据（__request_params、__request_body、__session_user 等）、
 * 运行方式（N 正常、D 调试）、调试断点、步骤计数和执行日志
 */
@Getter
@Setter
public class DataOptContext {

    private final Locale locale;
    /**
     * A plain HashMap, so a context is meant to serve one call at a time.
     */
    private final Map<String, Object> callStackData = new HashMap<>();
    private IOptApiInfo optApiInfo;
    /**
     * Defaults to N; D marks a debug run.
     */
    private String runType = "N";
    private String debugId;
    private Integer breakStepNo;
    private Boolean exitWhenError;
    private int logLevel;
    /**
     * No setter: starts at 0 and only plusStepNo changes it.
     */
    @Setter(AccessLevel.NONE)
    private int stepNo;
    private CallApiLog callApiLog;

    public DataOptContext(Locale locale) {
        this.locale = locale;
    }

    public void setStackData(String key, Object value) {
        callStackData.put(key, value);
    }

    public Object getStackData(String key) {
        return callStackData.get(key);
    }

    public void plusStepNo() {
        stepNo++;
    }

    public String getLogId() {
        // Null until a call log is attached.
        return callApiLog == null ? null : callApiLog.getLogId();
    }

    public UserInfo getCurrentUser() {
        return getStackData("__session_user") instanceof UserInfo userInfo ? userInfo : null;
    }

    public String getCurrentUserCode() {
        UserInfo userInfo = getCurrentUser();
        return userInfo == null ? null : userInfo.getUserCode();
    }

    public LoginInfo getCurrentLoginInfo() {
        return getStackData("__session_login") instanceof LoginInfo loginInfo ? loginInfo : null;
    }

    public String getLoginIp() {
        LoginInfo loginInfo = getCurrentLoginInfo();
        return loginInfo == null ? null : loginInfo.getLoginIp();
    }

    /** 会话标识，即请求参数中的 accessToken */
    public String getSessionId() {
        // Takes accessToken from the request parameter map. It gives null when __request_params is
        // missing or is not a Map.
        return getStackData("__request_params") instanceof Map<?, ?> params ?
            StringBaseOpt.castObjectToString(params.get("accessToken")) : null;
    }

    /** 接口所属租户 */
    public String fetchTopUnit() {
        return optApiInfo == null ? null : optApiInfo.getTopUnit();
    }

    public JSONObject toJSONObject() {
        JSONObject json = JSONObject.from(callStackData);
        // Added after the stack data, so it replaces any __topUnit key there. It is null while
        // optApiInfo is unset.
        json.put("__topUnit", fetchTopUnit());
        return json;
    }
}
