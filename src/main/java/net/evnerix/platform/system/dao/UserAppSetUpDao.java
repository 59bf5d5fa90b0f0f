/*
 * Reads and writes one JSON settings object per user and application, keyed by userCode plus
 * applicationId. Reads return only the stored JSON. Writes build a new record, stamp the update
 * time, and merge it.
 */
package net.evnerix.platform.system.dao;

import com.alibaba.fastjson2.JSONObject;
import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;

import net.evnerix.platform.system.po.UserAppSetUp;

import org.springframework.stereotype.Repository;

/**
 * F_USER_APP_SETUP  DAO
 **/

@Repository
public class UserAppSetUpDao extends BaseDaoImpl<UserAppSetUp, JSONObject> {

    // 根据用户ID和应用ID获取用户配置
    public JSONObject getUserAppSetUpById(String userCode, String applicationId) {
        // The key is a two-field map, since the record has no single id.
        UserAppSetUp userAppSetUp = getObjectById(
            CollectionsOpt.createHashMap("userCode", userCode, "applicationId", applicationId));
        if (userAppSetUp == null) {
            // A missing record yields null, so callers must handle the case of no saved settings.
            return null;
        }
        return userAppSetUp.getUserSetUp();
    }

    // 保存用户应用配置
    public void saveUserAppSetUp(String userCode, String applicationId, JSONObject userSetUp) {
        // A fresh object is built, so any stored field not set below is not carried over from the
        // existing row.
        UserAppSetUp userAppSetUp = new UserAppSetUp();
        userAppSetUp.setUserCode(userCode);
        userAppSetUp.setApplicationId(applicationId);
        userAppSetUp.setUserSetUp(userSetUp);
        userAppSetUp.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        // The same userCode and applicationId pair is written through mergeObject, after the
        // update time is stamped with now.
        mergeObject(userAppSetUp);
    }
}
