/*
 * Manages a tenant's organisation units, the user-to-unit memberships and the invite and apply
 * records that bring users into a tenant, writing through four DAOs. After unit and membership
 * writes it evicts CodeRepositoryCache entries keyed by the tenant (topUnit) so cached
 * dictionaries reload. Unit reads can be returned as JSON, nested under "subUnits" or flattened,
 * by first building a memoised TreeNode graph and then walking it. Membership records are also
 * created as the last step of an invite by a system admin or of an accepted application, after the
 * apply record's type and state are checked.
 */
package net.evnerix.platform.system.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.algorithm.CollectionsOpt;
import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.algorithm.UuidOpt;
import com.centit.support.common.ObjectException;
import com.centit.support.common.TreeNode;
import com.centit.support.database.utils.PageDesc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.framework.certification.SecurityMetadata;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryCache;
import net.evnerix.platform.system.dao.TenantMemberApplyDao;
import net.evnerix.platform.system.dao.UnitInfoDao;
import net.evnerix.platform.system.dao.UserInfoDao;
import net.evnerix.platform.system.dao.UserUnitDao;
import net.evnerix.platform.system.po.TenantMemberApply;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.service.OrganizeManager;
import net.evnerix.platform.system.service.TenantManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in a transaction that rolls back on any exception, checked ones
 * included, so a failure after a DAO write undoes the earlier write too.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class OrganizeManagerImpl implements OrganizeManager {

    @Autowired
    private UnitInfoDao unitInfoDao;

    @Autowired
    private UserUnitDao userUnitDao;

    @Autowired
    private UserInfoDao userInfoDao;

    @Autowired
    private TenantMemberApplyDao tenantMemberApplyDao;

    /**
     * Consulted only through assertCanCreateResource, before a unit is saved ("D") and before a
     * member is added by invite or acceptance ("U").
     */
    @Autowired
    private TenantManager tenantManager;


    @Override
    public void saveUnit(UnitInfo unitInfo) {
        // Runs before any field is touched or row written, so a rejection leaves the argument and
        // the database unchanged.
        tenantManager.assertCanCreateResource(unitInfo.getTopUnit(), "D");
        // A caller-supplied creation time is kept and only a missing one is filled, while the
        // update time is always reset.
        if (unitInfo.getCreateTime() == null) {
            unitInfo.setCreateTime(DatetimeOpt.currentUtilDate());
        }
        unitInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        unitInfoDao.saveNewUnitInfo(unitInfo);
        // Both the UnitInfo and UserUnit caches of the tenant are evicted, as updateUnit and
        // deleteUnit also do after any unit change.
        CodeRepositoryCache.evictCache("UnitInfo", unitInfo.getTopUnit());
        CodeRepositoryCache.evictCache("UserUnit", unitInfo.getTopUnit());
    }

    @Override
    public void updateUnit(UnitInfo unitInfo) {
        unitInfo.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        // The tenant used for eviction is taken from the argument, not from the stored row.
        unitInfoDao.updateObject(unitInfo);
        CodeRepositoryCache.evictCache("UnitInfo", unitInfo.getTopUnit());
        CodeRepositoryCache.evictCache("UserUnit", unitInfo.getTopUnit());
    }

    /**
     * The membership count runs before the unit is loaded, so a code that still has members fails
     * with error 610 even if the unit row is missing, while a missing unit without members returns
     * silently.
     */
    @Override
    public void deleteUnit(final String unitCode) {

        //删除前要检查一下，是不是部分机构下面 还有用户
        if (userUnitDao.countUserUnitByUnit(unitCode) > 0) {
            throw new ObjectException(610, I18nSupport.getMessage("error.610.unit_has_users"));
        }

        UnitInfo unitInfo = unitInfoDao.getObjectById(unitCode);
        if (unitInfo == null) {
            return;
        }
        // The row was read first only to learn its topUnit for the cache eviction after the
        // delete.
        unitInfoDao.deleteObjectById(unitCode);
        CodeRepositoryCache.evictCache("UnitInfo", unitInfo.getTopUnit());
        CodeRepositoryCache.evictCache("UserUnit", unitInfo.getTopUnit());
    }

    @Override
    public UnitInfo getUnitByCode(final String unitCode) {
        return unitInfoDao.getObjectById(unitCode);
    }

    @Override
    public List<UnitInfo> listUnitInfosByParams(String topUnit, Map<String, Object> filterParams, PageDesc pageDesc) {
        // The tenant is written into the caller's map, so the passed map is modified and any
        // existing "topUnit" entry is overwritten.
        filterParams.put("topUnit", topUnit);
        return unitInfoDao.listObjectsByProperties(filterParams, pageDesc);
    }

    /**
     * Converts each unit to a JSONObject in list order, adding a "unitUsers" array only when users
     * are requested and the unit has at least one; a null or empty input yields null rather than
     * an empty array.
     */
    @Override
    public JSONArray mapUnitListToJsonArray(List<UnitInfo> unitInfos, boolean isIncludeUser){
        if (unitInfos != null && !unitInfos.isEmpty()) {
            JSONArray unitJsonArray = new JSONArray();
            for (UnitInfo unit : unitInfos) {
                JSONObject unitJson = JSONObject.from(unit);
                if(isIncludeUser){
                    // One DAO query per unit, so including users costs N extra queries for N
                    // units.
                    List<UserInfo> users = userInfoDao.listUsersByUnit(unit.getUnitCode());
                    if(users != null && !users.isEmpty()){
                        unitJson.put("unitUsers", JSON.toJSON(users));
                    }
                }
                unitJsonArray.add(unitJson);
            }
            return unitJsonArray;
        }
        return null;
    }

    @Override
    public List<UnitInfo> listUnitInfosByParams(String topUnit, Map<String, Object> filterParams) {
        filterParams.put("topUnit", topUnit);
        return unitInfoDao.listObjectsByProperties(filterParams);
    }

    @Override
    public List<UnitInfo> listUnitInfosByCodes(Collection<String> unitCodes) {
        return unitInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap("unitCode_in", unitCodes));
    }

    /**
     * Builds the subtree below a unit depth first, memoised in unitNodes by code so a unit reached
     * twice yields the same node. Whenever a child is one of the requested codes in unitStats, its
     * flag is set false, marking it as covered by an ancestor. Example: requesting A and B where B
     * is A's child leaves A true and B false in either visiting order, and A's node holds the same
     * B node whether B was built earlier or now.
     */
    private TreeNode<UnitInfo> createUnitTreeNode(UnitInfo unit, Map<String, Boolean> unitStats, Map<String, TreeNode<UnitInfo>> unitNodes){
        if(unitNodes.containsKey(unit.getUnitCode())){
            return unitNodes.get(unit.getUnitCode());
        } else {
            TreeNode<UnitInfo> node = new TreeNode<>(unit);
            List<UnitInfo> children = unitInfoDao.listSubUnits(unit.getUnitCode());
            if(children != null && !children.isEmpty()){
                List<TreeNode<UnitInfo>> treeNodes = new ArrayList<>();
                for(UnitInfo child : children){
                    // 已作为下级机构出现的，不再作为根节点
                    if (unitStats.containsKey(child.getUnitCode())){
                        unitStats.put(child.getUnitCode(), false);
                    }
                    treeNodes.add(createUnitTreeNode(child, unitStats, unitNodes));
                }
                node.setChildren(treeNodes);
            }
            // The node is stored only after all its children are built.
            unitNodes.put(unit.getUnitCode(), node);
            return node;
        }
    }

    /**
     * Converts a unit node and its descendants into JSON depth first. With isAsTree true, a root
     * (parentNode null) goes into treeNodes and each descendant is appended to its parent's
     * "subUnits" array, created on first use. With isAsTree false every node goes straight into
     * treeNodes, giving a flat pre-order list, for example A, B, C for A with child B and
     * grandchild C.
     */
    private void addUnitJsonNode(JSONArray treeNodes, JSONObject parentNode, TreeNode<UnitInfo> unitNode, boolean isIncludeUser, boolean isAsTree) {

        UnitInfo unit = unitNode.getValue();
        JSONObject node = JSONObject.from(unit);
        if(isIncludeUser) {
            List<UserInfo> users = userInfoDao.listUsersByUnit(unit.getUnitCode());
            if(users != null && !users.isEmpty()){
                node.put("unitUsers", JSON.toJSON(users));
            }
        }

        if(parentNode != null && isAsTree) {
            if(parentNode.containsKey("subUnits")) {
                JSONArray subUnits = parentNode.getJSONArray("subUnits");
                subUnits.add(node);
            } else {
                JSONArray subUnits = new JSONArray();
                subUnits.add(node);
                parentNode.put("subUnits", subUnits);
            }
        } else {
            treeNodes.add(node);
        }

        if(unitNode.getChildren() != null && !unitNode.getChildren().isEmpty()) {
            for (TreeNode<UnitInfo> child : unitNode.getChildren()) {
                // The freshly built JSON node is passed as parent, so grandchildren nest under
                // their own parent rather than under the root.
                addUnitJsonNode(treeNodes, node , child, isIncludeUser, isAsTree);
            }
        }

    }

    /**
     * Only units of the given tenant whose codes are in parentUnitCodes are loaded as candidate
     * roots; descendants come from the DAO's listSubUnits whether or not they were requested.
     */
    @Override
    public JSONArray listSubUnitAsJSONArray(String topUnit, Collection<String> parentUnitCodes, boolean isIncludeUser, boolean isAsTree){

        List<UnitInfo> units = unitInfoDao.listObjectsByProperties(CollectionsOpt.createHashMap(
            "topUnit", topUnit, "unitCode_in", parentUnitCodes));

        //修改返回的机构结构 防止传入的参数中 有一个元素是被其他元素管辖的 导致数据重复
        if(units !=null && !units.isEmpty()){
            // Every requested unit starts as a root; createUnitTreeNode clears the flag of any
            // that sits below another requested unit, so its subtree is emitted once, inside its
            // ancestor, not twice.
            Map<String, Boolean> unitStats = new HashMap<>();
            for(UnitInfo unit : units){
                unitStats.put(unit.getUnitCode(), true);
            }

            Map<String, TreeNode<UnitInfo>> unitNodes = new HashMap<>();
            for(UnitInfo unit : units){
                createUnitTreeNode(unit, unitStats, unitNodes);
            }
            JSONArray treeNodes = new JSONArray();
            // Roots come out in HashMap iteration order, not in the order of parentUnitCodes or of
            // the query result.
            for(Map.Entry<String, Boolean> usEnt :unitStats.entrySet()){
                if(usEnt.getValue()){
                    addUnitJsonNode(treeNodes, null, unitNodes.get(usEnt.getKey()), isIncludeUser, isAsTree);
                }
            }
            return treeNodes;
        }
        // No matching unit yields null rather than an empty array.
        return null;
    }


    /**
     * 返回下级机构树，不包含机构下的用户
     *
     * @param topUnit   租户
     * @param parentUnitCodes 上级机构代码
     * @return 以树形结构组织的机构信息，下级机构放在 subUnits 中；没有找到机构时返回 null
     */
    @Override
    public JSONArray listSubUnits(String topUnit, Collection<String> parentUnitCodes){

        return listSubUnitAsJSONArray(topUnit, parentUnitCodes, false, true);
    }


    @Override
    public JSONArray listSubUnitsWithUser(String topUnit, Collection<String> parentUnitCodes) {

        // Same tree as listSubUnits, but each unit also carries its users under "unitUsers".
        return listSubUnitAsJSONArray(topUnit, parentUnitCodes, true, true);
    }

    @Override
    public void saveUserUnit(UserUnit userUnit) {

        userUnit.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        userUnitDao.saveNewObject(userUnit);
        // Only the tenant's UserUnit cache is evicted here; the user's power info is left alone,
        // unlike the invite and accept paths.
        CodeRepositoryCache.evictCache("UserUnit", userUnit.getTopUnit());
    }

    @Override
    public void updateUserUnit(UserUnit userUnit) {

        userUnit.setLastUpdateTime(DatetimeOpt.currentUtilDate());
        userUnitDao.updateObject(userUnit);
        CodeRepositoryCache.evictCache("UserUnit", userUnit.getTopUnit());
    }

    /**
     * A missing record is ignored. The count covers the user's memberships within the record's own
     * tenant, so a value of 1 means this record is the last one and deletion is refused; with 2
     * the delete goes ahead and leaves one.
     */
    @Override
    public void deleteUserUnit(String userUnitId) {

        UserUnit userUnit = userUnitDao.getObjectById(userUnitId);
        if(userUnit == null){
            return;
        }
        // 判断是否只有一个单位，如果只有一个则不允许删除
        if(userUnitDao.countUserUnitByUser(userUnit.getTopUnit(), userUnit.getUserCode()) <= 1){
            throw new ObjectException(611, I18nSupport.getMessage("error.703.cannot_delete_userunit"));
        }
        userUnitDao.deleteObjectById(userUnitId);
        CodeRepositoryCache.evictCache("UserUnit", userUnit.getTopUnit());
    }

    @Override
    public UserUnit getUserUnit(String userUnitId) {
        return userUnitDao.getObjectById(userUnitId);
    }

    @Override
    public List<UserUnit> listUserUnits(String topUnit, String userCode) {
        return userUnitDao.listUserUnits(topUnit, userCode);
    }

    @Override
    public List<UserUnit> listUnitUsers(String unitCode) {
        return userUnitDao.listUnitUsersByUnitCode(unitCode);
    }

    /**
     * Validates the apply record and the inviter, refuses users already in the tenant, then
     * records the invitation as type "T". An inviter who is a tenant admin of "system" skips the
     * organise-admin check, and the record is stored in state "C" with the membership created at
     * once. Any other inviter must pass assertOrganizeAdmin, and the record is stored in state
     * "A".
     */
    @Override
    public void inviteUserJoinTenant(TenantMemberApply tenantMemberApply, UserInfo currentUser) {
        if(tenantMemberApply == null){
            throw new ObjectException(I18nSupport.getMessage("error.611.invite_info_required"));
        }
        if (tenantMemberApply.getUserCode() == null
            || tenantMemberApply.getTopUnit() == null) {
            throw new ObjectException(I18nSupport.getMessage("error.611.invite_info_incomplete"));
        }

        if (currentUser == null || currentUser.getUserCode() == null) {
            throw new ObjectException(I18nSupport.getMessage("error.302.user_not_login"));
        }

        //检查待邀请的用户是否已经是租户的成员
        if(SecurityMetadata.isTenantUser(tenantMemberApply.getTopUnit(), tenantMemberApply.getUserCode())){
            throw new ObjectException(611, I18nSupport.getMessage("error.611.user_already_join_tenant"));
        }

        String currentUserCode = currentUser.getUserCode();
        boolean isSystemAdmin = SecurityMetadata.isTenantAdmin("system", currentUserCode);

        if (!isSystemAdmin) {
            //判断当前用户是否具有邀请权限
            SecurityMetadata.assertOrganizeAdmin(tenantMemberApply.getTopUnit(), currentUserCode);
        }
        // Applies to system admins too, after the permission checks and before anything is
        // written.
        tenantManager.assertCanCreateResource(tenantMemberApply.getTopUnit(), "U");

        tenantMemberApply.setInviterUserCode(currentUserCode);
        tenantMemberApply.setApplyTime(DatetimeOpt.currentUtilDate());
        tenantMemberApply.setApplyType("T");
        tenantMemberApply.setApplyState(isSystemAdmin ? "C" : "A");

        tenantMemberApplyDao.mergeObject(tenantMemberApply);

        // The membership is created only after the apply record is written; inside the same
        // transaction, a failure in either undoes both.
        if(isSystemAdmin){
            saveInvitedUserUnit(tenantMemberApply);
        }
    }

    /**
     * The new membership gets a fresh key from UuidOpt.getUuidAsString22 and takes its other
     * values from the apply record via copyForm. The user dictionary, the membership dictionary
     * and the user's cached power info are all evicted, so the new membership is not hidden by
     * stale cache entries.
     */
    private void saveInvitedUserUnit(TenantMemberApply tenantMemberApply){
        UserUnit userUnit = new UserUnit();
        userUnit.setUserUnitId(UuidOpt.getUuidAsString22());
        userUnit.copyForm(tenantMemberApply);

        userUnitDao.saveNewObject(userUnit);
        CodeRepositoryCache.evictCache("UserInfo", userUnit.getTopUnit());
        CodeRepositoryCache.evictCache("UserUnit", userUnit.getTopUnit());
        SecurityMetadata.evictUserPowerInfo(userUnit.getUserCode());
    }

    /**
     * Only an invitation (type "T") still in state "A" can be cancelled, and it moves to state
     * "D". The lookup uses the argument as key, but the argument itself, not the stored record, is
     * written back, so its other fields replace the stored ones.
     */
    @Override
    public void cancelInviteUserJoinTenant(TenantMemberApply tenantMemberApply) {
        if(tenantMemberApply == null || tenantMemberApply.getUserCode() == null
                || tenantMemberApply.getTopUnit() == null){
            throw new ObjectException(I18nSupport.getMessage("error.611.invite_info_incomplete"));
        }

        TenantMemberApply existApply = tenantMemberApplyDao.getObjectById(tenantMemberApply);
        if (existApply == null || !"T".equals(existApply.getApplyType())
            || !"A".equals(existApply.getApplyState())) {
            throw new ObjectException(I18nSupport.getMessage("error.604.apply_record_not_found"));
        }

        tenantMemberApply.setApplyState("D");
        tenantMemberApplyDao.updateObject(tenantMemberApply);
    }

    /**
     * Accepts a user's own application (type "U") in state "A": the record moves to "C" and a
     * membership is created with the same steps as saveInvitedUserUnit. The creation check runs
     * before the type and state check, so when it throws, an apply record of the wrong type or
     * state still fails with that check's error.
     */
    @Override
    public void acceptUserApplyJoinTenant(TenantMemberApply tenantMemberApply) {
        if(tenantMemberApply == null || tenantMemberApply.getUserCode() == null
            || tenantMemberApply.getTopUnit() == null){
            throw new ObjectException(I18nSupport.getMessage("error.604.apply_record_not_found"));
        }

        TenantMemberApply existApply = tenantMemberApplyDao.getObjectById(tenantMemberApply);
        if(existApply == null){
            throw new ObjectException(I18nSupport.getMessage("error.604.apply_record_not_found"));
        }
        tenantManager.assertCanCreateResource(tenantMemberApply.getTopUnit(), "U");

        if (!"U".equals(existApply.getApplyType())
            || !"A".equals(existApply.getApplyState())) {
            throw new ObjectException(I18nSupport.getMessage("error.604.apply_record_not_found"));
        }

        // As in cancellation, the caller's object is written back with the new state.
        tenantMemberApply.setApplyState("C");
        tenantMemberApplyDao.updateObject(tenantMemberApply);

        UserUnit userUnit = new UserUnit();
        userUnit.setUserUnitId(UuidOpt.getUuidAsString22());
        userUnit.copyForm(tenantMemberApply);
        userUnitDao.saveNewObject(userUnit);
        CodeRepositoryCache.evictCache("UserInfo", userUnit.getTopUnit());
        CodeRepositoryCache.evictCache("UserUnit", userUnit.getTopUnit());
        SecurityMetadata.evictUserPowerInfo(userUnit.getUserCode());
    }

    /**
     * Rejection repeats acceptance's type and state validation but only sets state "R"; no
     * membership or cache is touched.
     */
    @Override
    public void rejectUserApplyJoinTenant(TenantMemberApply tenantMemberApply) {
        if(tenantMemberApply == null || tenantMemberApply.getUserCode() == null
            || tenantMemberApply.getTopUnit() == null){
            throw new ObjectException(I18nSupport.getMessage("error.611.invite_info_incomplete"));
        }

        TenantMemberApply existApply = tenantMemberApplyDao.getObjectById(tenantMemberApply);

        if (existApply == null || !"U".equals(existApply.getApplyType())
            || !"A".equals(existApply.getApplyState())) {
            throw new ObjectException(I18nSupport.getMessage("error.604.apply_record_not_found"));
        }

        tenantMemberApply.setApplyState("R");
        tenantMemberApplyDao.updateObject(tenantMemberApply);
    }

    /**
     * Passes the filters straight to the DAO, which builds the JSON rows; applyStates lets several
     * states be matched at once.
     */
    @Override
    public JSONArray listTenantInviteUser(String topUnit, String applyType, String[] applyStates, PageDesc pageDesc) {

        return tenantMemberApplyDao.listTenantInviteUser(topUnit, applyType, applyStates, pageDesc);
    }
}
