/*
 * Stores and reads login records for a user. Saves and updates stamp the current time as the login
 * time. A record can be looked up by user and access token, but only while its auto-login flag is
 * 'T'. closeAutoLogin turns that flag off for a user and source, so any token from that source
 * stops resolving through fetchLoginInfo.
 */
package net.evnerix.platform.system.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;

import net.evnerix.platform.system.po.LoginInfo;

import org.springframework.stereotype.Repository;

/**
 * F_LOGIN_INFO  DAO
 **/

@Repository("loginInfoDao")
public class LoginInfoDao extends BaseDaoImpl<LoginInfo,JSONObject> {

    public void saveLoginInfo(LoginInfo loginInfo){
        // The login time is overwritten with now, so any time the caller set is lost.
        loginInfo.setLoginTime( DatetimeOpt.currentUtilDate());
        super.mergeObject(loginInfo);
    }

    public void updateLoginInfo(LoginInfo loginInfo){
        loginInfo.setLoginTime( DatetimeOpt.currentUtilDate());
        super.updateObject(loginInfo);
    }

    /**
     * Requiring autoLogin 'T' makes a token closed by closeAutoLogin return null instead of the
     * record.
     */
    public LoginInfo fetchLoginInfo(String userCode, String accessToken) {
        return super.getObjectByProperties(CollectionsOpt.createHashMap(
            "userCode", userCode, "accessToken", accessToken, "autoLogin","T"));
    }

    /**
     * Every row matching this user and source is switched off at once, not just one token.
     */
    public void closeAutoLogin(String userCode, String loginSource) {
        DatabaseOptUtils.doExecuteSql(this,
                        "update F_LOGIN_INFO set AUTO_LOGIN= 'F'" +
                        " where USER_CODE = ? and  LOGIN_SOURCE = ?",
                new Object[]{userCode, loginSource});
    }
}
