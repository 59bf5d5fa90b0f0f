/*
 * Shared parameters for a workflow operation: the acting user, unit, tenant and business object,
 * with variables, flow role members and flow organisations to store alongside it. Values come from
 * the fluent setters, each returning this, or from loadFromMap. fetchUserCode falls back to the
 * session user when no user code is set. The session user, login info and locale are kept out of
 * JSON.
 */
package net.evnerix.platform.workflow.commons;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Data;

import net.evnerix.platform.system.po.LoginInfo;
import net.evnerix.platform.system.po.UserInfo;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * 流程操作的参数：办理人、机构、租户、业务对象，以及随操作保存的流程变量、办件角色成员（flowRoleUsers）和流程机构（flowOrganizes）
 */
@Data
public class FlowOptParamOptions {
    private String userCode;
    private String unitCode;
    private String topUnit;
    private String flowOptId;
    private String flowOptTag;
    private String flowOptName;
    /**
     * Kept apart from globalVariables so callers can pass each set separately.
     */
    private Map<String, Object> variables;
    private Map<String, Object> globalVariables;
    private Map<String, List<String>> flowRoleUsers;
    private Map<String, List<String>> flowOrganizes;
    /**
     * This and the next two fields are neither written to nor read from JSON, so they must be set
     * in code.
     */
    @JSONField(serialize = false, deserialize = false)
    private UserInfo sessionUser;
    @JSONField(serialize = false, deserialize = false)
    private LoginInfo loginInfo;
    @JSONField(serialize = false, deserialize = false)
    private Locale clientLocale;

    public static FlowOptParamOptions create() {
        return new FlowOptParamOptions();
    }

    /**
     * The fluent setters return the base type. A subclass's own chain methods must come earlier in
     * a chain.
     */
    public FlowOptParamOptions user(String userCode) {
        this.userCode = userCode;
        return this;
    }

    public FlowOptParamOptions unit(String unitCode) {
        this.unitCode = unitCode;
        return this;
    }

    public FlowOptParamOptions tenant(String topUnit) {
        this.topUnit = topUnit;
        return this;
    }

    public FlowOptParamOptions optId(String flowOptId) {
        this.flowOptId = flowOptId;
        return this;
    }

    public FlowOptParamOptions optTag(String flowOptTag) {
        this.flowOptTag = flowOptTag;
        return this;
    }

    public FlowOptParamOptions optName(String flowOptName) {
        this.flowOptName = flowOptName;
        return this;
    }

    public FlowOptParamOptions currentUser(UserInfo sessionUser) {
        this.sessionUser = sessionUser;
        return this;
    }

    public FlowOptParamOptions loginDetail(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
        return this;
    }

    /** 用 map 中同名的值覆盖参数（null 不变） */
    public void loadFromMap(Map<String, Object> map) {
        // Entries are matched to bean property names of the runtime class, so subclass properties
        // can be filled too. Null values and unknown or read-only names are skipped. For example,
        // {"userCode":"u1","foo":1,"unitCode":null} sets only userCode. A value the wrapper cannot
        // convert to the property type makes it throw.
        if (map != null) {
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(this);
            map.forEach((name, value) -> {
                if (value != null && wrapper.isWritableProperty(name)) {
                    wrapper.setPropertyValue(name, value);
                }
            });
        }
    }

    /** 办理人：没有指定时为当前登录用户 */
    public String fetchUserCode() {
        // An explicit userCode wins. Otherwise the session user's code is used. The result is null
        // when both are null.
        return userCode != null || sessionUser == null ? userCode : sessionUser.getUserCode();
    }
}
