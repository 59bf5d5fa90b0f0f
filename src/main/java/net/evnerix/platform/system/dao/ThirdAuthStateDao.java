package net.evnerix.platform.system.dao;

import com.centit.framework.jdbc.dao.BaseDaoImpl;
import com.centit.framework.jdbc.dao.DatabaseOptUtils;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;

import net.evnerix.platform.system.po.ThirdAuthState;

import org.springframework.stereotype.Repository;

/**
 * Third-party login authorization state DAO
 */
@Repository
public class ThirdAuthStateDao extends BaseDaoImpl<ThirdAuthState, String> {

    /**
     * Get a valid (non-expired) state by ID
     */
    public ThirdAuthState getValidState(String stateId) {
        // A missing id yields null.
        ThirdAuthState state = getObjectById(stateId);
        if (state == null) {
            return null;
        }
        // Check expiration
        if (state.getExpireTime() != null &&
            state.getExpireTime().before(DatetimeOpt.currentUtilDate())) {
            return null;
        }
        return state;
    }

    /**
     * Get state only if still pending (P)
     */
    public ThirdAuthState getPendingState(String stateId) {
        // Checks only the status, not the expire time; use getValidState for the expiry check.
        return getObjectByProperties(CollectionsOpt.createHashMap(
            "stateId", stateId,
            "authStatus", "P"
        ));
    }

    /**
     * Atomically update state from P to the given status and set third-party user info.
     * Returns the number of rows updated (0 if no longer pending).
     */
    public int updateStateWithThirdUser(String stateId, String newStatus,
                                         String thirdUserId, String thirdUserInfo) {
        // The status guard in the WHERE clause lets just one of several concurrent callers move a
        // state out of 'P'; the others get 0.
        String sql = "UPDATE F_THIRD_AUTH_STATE SET AUTH_STATUS = ?, THIRD_USER_ID = ?, THIRD_USER_INFO = ?, LAST_UPDATE_TIME = ? WHERE STATE_ID = ? AND AUTH_STATUS = 'P'";
        return DatabaseOptUtils.doExecuteSql(this, sql,
            new Object[]{newStatus, thirdUserId, thirdUserInfo,
                DatetimeOpt.currentUtilDate(), stateId});
    }

    /**
     * Update state status and refresh last update time
     */
    public int updateStatus(String stateId, String newStatus) {
        // Updates the status whatever it is now; use updateStatusFrom or the 'P'-guarded methods
        // when a transition must happen only once.
        String sql = "UPDATE F_THIRD_AUTH_STATE SET AUTH_STATUS = ?, LAST_UPDATE_TIME = ? WHERE STATE_ID = ?";
        return DatabaseOptUtils.doExecuteSql(this, sql,
            new Object[]{newStatus, DatetimeOpt.currentUtilDate(), stateId});
    }

    /**
     * Update state status only when current status equals expectedStatus.
     * Returns the number of rows updated (0 if the current status differs).
     */
    public int updateStatusFrom(String stateId, String expectedStatus, String newStatus) {
        // A return of 0 means the state is missing or no longer has expectedStatus, so the caller
        // can tell that it lost a race.
        String sql = "UPDATE F_THIRD_AUTH_STATE SET AUTH_STATUS = ?, LAST_UPDATE_TIME = ? WHERE STATE_ID = ? AND AUTH_STATUS = ?";
        return DatabaseOptUtils.doExecuteSql(this, sql,
            new Object[]{newStatus, DatetimeOpt.currentUtilDate(), stateId, expectedStatus});
    }

    /**
     * Atomically update state status from P to the given status and set authenticated user code.
     * Returns number of rows affected (0 if no longer pending).
     */
    public int updateScanStatus(String stateId, String status, String userCode) {
        // Same 'P' guard as updateStateWithThirdUser, but it records the local user code instead
        // of the third-party user.
        String sql = "UPDATE F_THIRD_AUTH_STATE SET AUTH_STATUS = ?, USER_CODE = ?, LAST_UPDATE_TIME = ? " +
            "WHERE STATE_ID = ? AND AUTH_STATUS = 'P'";
        return DatabaseOptUtils.doExecuteSql(this, sql,
            new Object[]{status, userCode, DatetimeOpt.currentUtilDate(), stateId});
    }

    /**
     * Delete expired states
     */
    public int cleanExpiredStates() {
        // Rows with a null EXPIRE_TIME never compare as earlier, so they are never removed here.
        String sql = "DELETE FROM F_THIRD_AUTH_STATE WHERE EXPIRE_TIME < ?";
        return DatabaseOptUtils.doExecuteSql(this, sql,
            new Object[]{DatetimeOpt.currentUtilDate()});
    }
}
