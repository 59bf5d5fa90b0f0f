/*
 * Turns UserInfo objects into fastjson JSON with the password, ID card number and last access
 * token removed. The list form maps each element through the single form. It also extracts the
 * tenant code from a userWord.
 */
package net.evnerix.platform.system.utils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户信息的输出：去掉密码、身份证号和访问凭证等敏感信息
 */
public abstract class UserInfoUtil {

    private static final String[] SENSITIVE_FIELDS = {"userPin", "idCardNo", "lastAccessToken"};

    public static JSONObject toJsonWithoutSensitive(UserInfo userInfo) {
        return toJsonWithoutSensitive(userInfo, 0);
    }

    public static JSONObject toJsonWithoutSensitive(UserInfo userInfo, int level) {
        if (userInfo == null) {
            return null;
        }
        // The entity is serialized first and the keys are removed from the resulting map, so the
        // entity itself is not changed.
        JSONObject json = JSONObject.from(userInfo);
        for (String field : SENSITIVE_FIELDS) {
            json.remove(field);
        }
        return json;
    }

    public static JSONArray toJsonArrayWithoutSensitive(List<UserInfo> users) {
        JSONArray array = new JSONArray();
        if (users != null) {
            // A null element in the list becomes a null entry in the array. A null list gives an
            // empty array.
            users.forEach(u -> array.add(toJsonWithoutSensitive(u)));
        }
        return array;
    }

    /** userWord 形如 topUnit:loginName，返回冒号前的租户代码 */
    public static String extraTopUnitFromUserWord(String userWord) {
        // Returns the text before the first colon: "T01:alice" gives "T01". Input without a colon
        // is returned whole, and null gives null.
        return StringUtils.substringBefore(userWord, ":");
    }
}
