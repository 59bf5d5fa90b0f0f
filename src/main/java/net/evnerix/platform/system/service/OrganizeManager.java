/*
 * Manages a tenant's organisation: units (departments), unit trees built as JSON, user-to-unit
 * memberships, and the admin side of joining a tenant. The invitation methods work on one
 * TenantMemberApply record: an admin can cancel an invite, and an application can be accepted or
 * rejected. Unit queries come in three forms: by tenant and params, by tenant and params with
 * paging, and by a collection of codes.
 */
package net.evnerix.platform.system.service;

import com.alibaba.fastjson2.JSONArray;
import com.centit.support.database.utils.PageDesc;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.evnerix.platform.system.po.TenantMemberApply;
import net.evnerix.platform.system.po.UnitInfo;
import net.evnerix.platform.system.po.UserInfo;
import net.evnerix.platform.system.po.UserUnit;

public interface OrganizeManager{

    // 保存单位职务信息
    void saveUnit(UnitInfo unit);

    // 更新单位职务信息
    void updateUnit(UnitInfo unit);

    // 删除单位职务信息
    void deleteUnit(String unitCode);

    // 获取单位信息
    UnitInfo getUnitByCode(String unitCode);

    // 通过参数获取部门（单位）数据（目录树）
    List<UnitInfo> listUnitInfosByParams(String topUnit, Map<String, Object> params);

    // 将部门（单位）数据列表转换成 JSONArray
    JSONArray mapUnitListToJsonArray(List<UnitInfo> unitList, boolean flag);

    /**
     * Looks units up directly by their codes, with no tenant or filter parameters.
     */
    List<UnitInfo> listUnitInfosByCodes(Collection<String> codes);

    // 通过参数分页获取部门（单位）数据
    List<UnitInfo> listUnitInfosByParams(String topUnit, Map<String, Object> params, PageDesc pageDesc);

    // 根据参数获得单位下的子机构
    JSONArray listSubUnitAsJSONArray(String topUnit,Collection<String> units,boolean isGetUserCount ,boolean isRealCount);

    /**
     * listSubUnits and listSubUnitsWithUser both take a tenant and a collection of parent units
     * and return a JSONArray. listSubUnitAsJSONArray above adds two flags for user counts.
     */
    JSONArray listSubUnits(String tenantId,Collection<String> units);

    JSONArray listSubUnitsWithUser(String tenantId,Collection<String> units);

    /**
     * The update, delete and get calls below address a user-unit link by one string id.
     */
    void saveUserUnit(UserUnit userUnit);

    void updateUserUnit(UserUnit userUnit);

    void deleteUserUnit(String id);

    UserUnit getUserUnit(String id);

    // 获取用户—人员关系时，是否支持同时将UnitInfo和UserInfo传递至前端？？？不需要，会影响效率
    List<UserUnit> listUserUnits(String userCode, String topUnit);

    /**
     * @return 获取部门下的人
     */
    List<UserUnit> listUnitUsers(String unitCode);

    // 邀请用户加入租户
    void inviteUserJoinTenant(TenantMemberApply tenantMemberApply, UserInfo userInfo);

    // 撤消管理员邀请
    void cancelInviteUserJoinTenant(TenantMemberApply tenantMemberApply);

    // 同意人员进入租户
    void acceptUserApplyJoinTenant(TenantMemberApply tenantMemberApply);

    // 拒绝人员进入租户
    void rejectUserApplyJoinTenant(TenantMemberApply tenantMemberApply);

    // 获取租户申请用户
    JSONArray listTenantInviteUser(String topUnit, String queryStr, String[] inviteState, PageDesc pageDesc);

}
