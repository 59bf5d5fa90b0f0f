package net.evnerix.platform.system.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.List;

import net.evnerix.platform.system.po.UserBindInfo;

import org.springframework.stereotype.Repository;

/**
 * users' third part bind info  DAO
 **/
@Repository("userBindInfoDao")
public class UserBindInfoDao extends BaseDaoImpl<UserBindInfo, JSONObject> {

    /**
     * Matches on the user and the bind id only, across every info type.
     */
    public UserBindInfo getBindInfoByID(String userCode, String bindId) {
        return super.getObjectByProperties(CollectionsOpt.createHashMap(
            "userCode", userCode, "bindId", bindId));
    }

    /**
     * Find binding by infoType + bindId (global lookup for login)
     */
    public UserBindInfo getByBindId(String infoType, String bindId) {
        // Global lookup with no user filter, so the result is the user who owns this external id.
        return super.getObjectByProperties(CollectionsOpt.createHashMap(
            "infoType", infoType, "bindId", bindId));
    }

    /**
     * Find binding by userCode + infoType
     */
    public UserBindInfo getByUserCodeAndInfoType(String userCode, String infoType) {
        // Assumes at most one binding per user and info type.
        return super.getObjectByProperties(CollectionsOpt.createHashMap(
            "userCode", userCode, "infoType", infoType));
    }

    /**
     * List all third-party bindings for a user
     */
    public List<UserBindInfo> listThirdBindings(String userCode) {
        // Only the info types 'WX', 'DD', 'QQ' and 'FS' count; bindings of other types for the
        // user are left out.
        return listObjectsByFilter(
            "WHERE USER_CODE = :userCode AND INFO_TYPE IN ('WX','DD','QQ','FS')",
            CollectionsOpt.createHashMap("userCode", userCode));
    }

    /**
     * Check if infoType + bindId is already bound to a user
     */
    public boolean isAlreadyBound(String infoType, String bindId) {
        // True if any user holds this binding, including the caller's own user.
        return getByBindId(infoType, bindId) != null;
    }
}
