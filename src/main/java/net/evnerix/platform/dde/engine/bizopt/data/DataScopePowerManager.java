/*
 * Finds which data-scope filters apply to a user on an API, and builds the parameter map those
 * filters are evaluated against. listUserDataFiltersByApiId gathers the user's role codes in a top
 * unit, adds the pseudo-role logged, finds the scope codes those roles were granted on the API and
 * loads the scopes' filter conditions. createUserDataPowerFilter puts user info, unit codes and
 * ranks into a DataPowerFilter. The two results meet in DataPowerFilter.translateQuery, which
 * takes the filter list.
 */
package net.evnerix.platform.dde.engine.bizopt.data;

import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.evnerix.platform.dde.dao.OptDataScopeDao;
import net.evnerix.platform.dde.dao.RolePowerDao;
import net.evnerix.platform.system.dao.UserRoleDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 接口的数据权限：用户的角色（含 logged）对接口授权时选的数据范围，范围的过滤条件限制查询结果
 */
@Service
public class DataScopePowerManager {

    @Autowired
    private UserRoleDao userRoleDao;

    @Autowired
    private RolePowerDao rolePowerDao;

    @Autowired
    private OptDataScopeDao optDataScopeDao;

    @Autowired
    private UserUnitDao userUnitDao;

    /** 没有数据范围时为 null，不过滤 */
    public List<String> listUserDataFiltersByApiId(String topUnit, String userCode, String apiId) {
        // Each role entry is cast to JSONObject to read roleCode, and the list is copied into an
        // ArrayList so the add below works on a list this method owns.
        List<String> roleCodes = new ArrayList<>(CollectionsOpt.mapCollectionToList(userRoleDao.listUserRoles(topUnit, userCode),
            role -> ((JSONObject) role).getString("roleCode")));
        // Adding logged means scopes granted to the logged role apply to every user, even one with
        // no roles in this unit.
        roleCodes.add("logged");
        Set<String> scopeCodes = rolePowerDao.listRolePowerScopeByApiId(roleCodes, apiId);
        // Null rather than an empty list signals that no filtering applies; a caller must check
        // for null before building a query.
        return scopeCodes == null || scopeCodes.isEmpty() ? null : optDataScopeDao.listDataScopeFilters(scopeCodes);
    }

    public DataPowerFilter createUserDataPowerFilter(UserInfo userInfo, String topUnit, String applicationId) {
        // Units are read within the given top unit, so the unit and rank lists cover only that
        // unit's memberships.
        List<UserUnit> userUnits = userUnitDao.listUserUnits(topUnit, userInfo.getUserCode());
        // The keys match the parameter names that filter conditions refer to. userRanks has one
        // entry per UserUnit, in the same order as userUnits, so repeated ranks stay in the list.
        return new DataPowerFilter(CollectionsOpt.createHashMap("currentUser", userInfo, "userCode", userInfo.getUserCode(),
            "topUnit", topUnit, "applicationId", applicationId,
            "userUnits", CollectionsOpt.mapCollectionToList(userUnits, UserUnit::getUnitCode),
            "userRanks", CollectionsOpt.mapCollectionToList(userUnits, UserUnit::getUserRank)));
    }
}
