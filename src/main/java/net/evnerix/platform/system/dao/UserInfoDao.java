/*
 * Data access for users. Single lookups go by user code or by one attribute such as login name,
 * email, phone or user word. The uniqueness checks count other users holding a value. List queries
 * take the framework's filter map, which getFilterField extends so that tenant and unit filters
 * become subqueries on the user-unit table. New users get a generated code when none is given.
 */
package net.evnerix.platform.system.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.NumberBaseOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.database.utils.PageDesc;

import java.util.List;
import java.util.Map;

import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * F_USER_INFO DAO
 */
@Repository("userInfoDao")
public class UserInfoDao extends BaseDaoImpl<UserInfo, String> {

    @Override
    public Map<String, String> getFilterField() {
        // Starts from the base filter definitions and adds to them; keys are filter names, values
        // are SQL fragments with named parameters or a match operator.
        Map<String, String> filterField = super.getFilterField();
        // Tenant and unit membership live in F_USER_UNIT rows, so these filters select users by
        // membership rather than by a column of the user table.
        filterField.put("topUnit", "USER_CODE in (select uu.USER_CODE from F_USER_UNIT uu where uu.TOP_UNIT = :topUnit)");
        filterField.put("unitCode", "USER_CODE in (select uu.USER_CODE from F_USER_UNIT uu where uu.UNIT_CODE = :unitCode)");
        filterField.put("userName", "LIKE");
        return filterField;
    }

    public UserInfo getUserByCode(String userCode) {
        return super.getObjectById(userCode);
    }

    public UserInfo getUserByLoginName(String loginName) {
        return super.getObjectByProperties(CollectionsOpt.createHashMap("loginName", loginName));
    }

    public UserInfo getUserByEmailId(String emailId) {
        return super.getObjectByProperties(CollectionsOpt.createHashMap("emailId", emailId));
    }

    public UserInfo getUserByPhoneNumber(String phoneNumber) {
        return super.getObjectByProperties(CollectionsOpt.createHashMap("phoneNumber", phoneNumber));
    }

    public UserInfo getUserByUserWord(String userWord) {
        return super.getObjectByProperties(CollectionsOpt.createHashMap("userWord", userWord));
    }

    /**
     * 是否有其他用户（userCode 以外）使用了这个登录名；userCode 为空时检查所有用户
     */
    public boolean isExistsLoginName(String userCode, String loginName) {
        return existsOtherUser("LOGIN_NAME", userCode, loginName);
    }

    public boolean isExistsPhoneNumber(String userCode, String phoneNumber) {
        return existsOtherUser("PHONE_NUMBER", userCode, phoneNumber);
    }

    public boolean isExistsEmailId(String userCode, String emailId) {
        return existsOtherUser("EMAIL_ID", userCode, emailId);
    }

    /**
     * column is spliced into the SQL text and the three callers pass only fixed column names;
     * value and userCode are bound parameters. A null userCode becomes an empty string, so the
     * exclusion only skips rows whose code is empty and every other holder of the value counts.
     */
    private boolean existsOtherUser(String column, String userCode, String value) {
        Object count = DatabaseOptUtils.getScalarObjectQuery(this,
            "select count(*) from F_USER_INFO where " + column + " = ? and USER_CODE <> ?",
            new Object[]{value, StringUtils.defaultString(userCode)});
        // Any count above zero means the value is taken; a null result counts as zero.
        return NumberBaseOpt.castObjectToInteger(count, 0) > 0;
    }

    public List<UserInfo> listUsersByProperties(Map<String, Object> filterMap) {
        return super.listObjectsByProperties(filterMap);
    }

    public List<UserInfo> listUsersByProperties(Map<String, Object> filterMap, PageDesc pageDesc) {
        // Same filter map as above, limited to the page that pageDesc describes.
        return super.listObjectsByProperties(filterMap, pageDesc);
    }

    public List<UserInfo> listUsersByUnit(String unitCode) {
        return super.listObjectsByProperties(CollectionsOpt.createHashMap("unitCode", unitCode));
    }

    /**
     * 新建用户，用户代码为空时自动生成
     */
    public void saveUserInfo(UserInfo userInfo) {
        if (StringUtils.isBlank(userInfo.getUserCode())) {
            // Generated codes are U followed by the first 10 characters of a 22-character UUID
            // string, 11 characters in all.
            userInfo.setUserCode("U" + UuidOpt.getUuidAsString22().substring(0, 10));
        }
        super.saveNewObject(userInfo);
    }

    public void updateUserInfo(UserInfo userInfo) {
        super.updateObject(userInfo);
    }
}
