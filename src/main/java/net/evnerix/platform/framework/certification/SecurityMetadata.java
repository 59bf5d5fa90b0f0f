/*
 * Caches users' per-tenant roles and group roles plus the roles bound to each API, and answers
 * permission checks from them. Both caches load through the static cachedDataSupplier. Each user
 * gets a tenant-keyed RefreshableCache, held in a bounded Caffeine cache, whose values
 * fetchUserRoles builds. The is methods return booleans; the assert methods throw ObjectException
 * with status 403 and a localized message when a check fails.
 */
package net.evnerix.platform.framework.certification;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.centit.support.common.ObjectException;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnerix.platform.framework.cache.RefreshableCache;
import net.evnerix.platform.framework.common.I18nSupport;
import net.evnerix.platform.framework.dictionary.CodeRepositoryUtil;
import net.evnerix.platform.system.po.UserUnit;
import net.evnerix.platform.system.po.WorkGroup;
import net.evnerix.platform.system.service.CachedDataSupplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class SecurityMetadata {
    /**
     * In seconds: 15 * 60 = 900, used as the period of both RefreshableCache uses.
     */
    private static final long DEFAULT_FRESH_PERIOD = 15 * 60L; // 15 分钟

    /**
     * The loader lambdas read this field when they run, not at class initialization, so it may be
     * set after this class loads but must be set before the first lookup.
     */
    public static CachedDataSupplier cachedDataSupplier;

    public static void setCachedDataSupplier(CachedDataSupplier cachedDataSupplier) {
        SecurityMetadata.cachedDataSupplier = cachedDataSupplier;
    }

    /**
     * Keyed by API id, with an empty list as the configured default value.
     */
    private static final RefreshableCache<String, List<String>> apiRolesRepo =
        RefreshableCache.ttl(apiId -> cachedDataSupplier.listRoleCodesByApiId(apiId),
                DEFAULT_FRESH_PERIOD, Collections.emptyList());

    /**
     * At most 50,000 users; values are held softly so memory pressure may drop them, and entries
     * go after two hours without access.
     */
    private static final Cache<String, RefreshableCache<String, UserPowerInfo>> userPowersRepo =
            Caffeine.newBuilder()
                    .maximumSize(50000)
                    .softValues()
                    .expireAfterAccess(Duration.ofHours(2))
                    .recordStats()
                    .build();


    /**
     * Creates the user's tenant-keyed cache on first use; its loader calls fetchUserRoles with the
     * requested tenant and this user, with null as default.
     */
    public static RefreshableCache<String, UserPowerInfo> fetchUserPowerInfo(String userCode){
        return userPowersRepo.get(userCode,uc-> RefreshableCache.ttl(topUnit-> fetchUserRoles(topUnit, uc),
                DEFAULT_FRESH_PERIOD, null));
    }

    /**
     * Drops the user's data for every tenant at once, so the next lookup reloads through the
     * supplier.
     */
    public static void evictUserPowerInfo(String userCode) {
        userPowersRepo.invalidate(userCode);
    }

    /**
     * Blank keys are ignored instead of being passed to the cache.
     */
    public static void evictRolePowerCache(String mapKey) {
        if (StringUtils.isNotBlank(mapKey)) {
            apiRolesRepo.evictIdentifiedCache(mapKey);
        }
    }
    /**
     * 查询 API 绑定的角色列表
     * @param apiId api id
     * @return 角色列表
     */
    public static List<String> getApiRoleList(String apiId){
        return apiRolesRepo.getCachedValue(apiId);
    }

    public static UserPowerInfo getUserPowerInfo(String topUnit, String userCode) {
        RefreshableCache<String, UserPowerInfo> cachedMap = fetchUserPowerInfo(userCode);
        if(cachedMap == null){
            return null;
        }
        return cachedMap.getCachedValue(topUnit);
    }

    public static List<String> getUserRolesByTopUnit(String topUnit, String userCode) {
        RefreshableCache<String, UserPowerInfo> cachedMap = fetchUserPowerInfo(userCode);
        if(cachedMap == null){
            return null;
        }
        UserPowerInfo userPowerInfo = cachedMap.getCachedValue(topUnit);
        if(userPowerInfo == null){
            return null;
        }

        return userPowerInfo.getUserRoles();
    }

    public static Set<String> getUserAppsByTopUnit(String topUnit, String userCode) {
        RefreshableCache<String, UserPowerInfo> cachedMap = fetchUserPowerInfo(userCode);
        if (cachedMap == null) {
            return null;
        }
        UserPowerInfo userPowerInfo = cachedMap.getCachedValue(topUnit);
        if (userPowerInfo == null) {
            return null;
        }

        return userPowerInfo.getApplications();
    }

    /**
     * Passing the tenant code as group id gives the tenant-level role that the admin checks below
     * rely on.
     */
    public static GroupRole getUserGroupRole(String topUnit, String userCode, String groupId){
        RefreshableCache<String, UserPowerInfo> cachedMap = fetchUserPowerInfo(userCode);
        if(cachedMap == null){
            return null;
        }
        UserPowerInfo userPowerInfo = cachedMap.getCachedValue(topUnit);
        if(userPowerInfo == null){
            return null;
        }

        // Null when the user holds no role in that group.
        return userPowerInfo.getUserGroupRoles().get(groupId);
    }

    public static String getUserGroupRoleCode(String topUnit, String userCode, String groupId){
        GroupRole roleInfo = getUserGroupRole(topUnit, userCode, groupId);
        if(roleInfo == null){
            return null;
        }
        return roleInfo.getRoleCode();
    }

    public static String getUserGroupRoleParameter(String topUnit, String userCode, String groupId){
        GroupRole roleInfo = getUserGroupRole(topUnit, userCode, groupId);
        if(roleInfo == null){
            return null;
        }
        return roleInfo.getParams();
    }

    /**
     * Returns null when no supplier is set; otherwise combines the user's tenant roles and work
     * groups.
     */
    public static UserPowerInfo fetchUserRoles(String topUnit, String userCode) {
        if (cachedDataSupplier == null) {
            return null;
        }

        //从用户角色查询接口查询实际的用户角色信息
        JSONArray roles = cachedDataSupplier.listUserRolesByTenant(topUnit, userCode);

        List<WorkGroup> groups = cachedDataSupplier.listUserGroupsByTenant(topUnit, userCode);
        // Group id maps to role code and auth params; a repeated group id keeps the last one.
        Map<String, GroupRole> userGroupRoles = new HashMap<>();
        if (groups != null && !groups.isEmpty()) {
            for (WorkGroup group : groups) {
                userGroupRoles.put(group.getGroupId(), GroupRole.of(group.getRoleCode(), group.getAuthParams()));
            }
        }

        //S 类型角色对应的app 作为显示, 其他类型角色隐藏
        List<String> userRoles = new ArrayList<>();
        Set<String> applications = new HashSet<>();
        // Non-object elements are skipped. Example: roles dev (type S, app a1) and ops (type G)
        // give userRoles dev, ops and applications {a1}.
        for (Object role: roles) {
            if (role instanceof JSONObject jsonRole) {
                userRoles.add(jsonRole.getString("roleCode"));
                if("S".equals(jsonRole.getString("roleType"))){
                    applications.add(jsonRole.getString("applicationId"));
                }
            }
        }

        //有角色的用户，或没有角色但属于该租户的用户，都加上 public 角色
        if(roles.isEmpty()){
            if(isTenantUser(topUnit, userCode)) {
                userRoles.add("public");
            }
        } else {
            userRoles.add("public");
        }
        // Sorted, so the example above ends as dev, ops, public whatever order the supplier used.
        userRoles.sort(String::compareTo);
        return new UserPowerInfo(userRoles, applications, userGroupRoles);
    }

    /**
     * 是否租户人员
     * @param tenantId 租户ID
     * @param userCode 用户代码
     * @return boolean 是否是租户人员
     */
    public static boolean isTenantUser(String tenantId, String userCode){
        List<UserUnit> uus = CodeRepositoryUtil.listUserUnits(tenantId, userCode);
        return uus != null && !uus.isEmpty();
    }

    /**
     * No entry for the tenant group gives a null code, which matches neither role and yields
     * false.
     */
    public static boolean isTenantAdmin(String tenantId, String userCode) {
        String userGroupRole = getUserGroupRoleCode(tenantId, userCode, tenantId);
        return Strings.CS.equalsAny(userGroupRole, "tenantAdmin", "tenantOwner");
    }

    public static boolean isApplicationDeveloper(String tenantId, String applicationId, String userCode) {
        String userGroupRole = getUserGroupRoleCode(tenantId, userCode, applicationId);
        return Strings.CS.equalsAny(userGroupRole, "developer", "manager");
    }

    public static void assertAdminOrDeveloper(String tenantCode,String applicationId, String userCode) {
        // Developer or manager of the application passes first; otherwise the tenant admin check
        // is tried.
        if (isApplicationDeveloper(tenantCode, applicationId, userCode)) {
            return;
        }
        if (isTenantAdmin(tenantCode, userCode)) {
            return;
        }
        throw new ObjectException(403,
                I18nSupport.getMessage("error.403.not_admin_or_developer", tenantCode));
    }

    public static void assertTenantAdmin(String tenantCode, String userCode) {
        String userGroupRole = getUserGroupRoleCode(tenantCode, userCode, tenantCode);
        if (Strings.CS.equalsAny(userGroupRole, "tenantAdmin", "tenantOwner")) {
            return;
        }
        throw new ObjectException(403,
                I18nSupport.getMessage("error.403.no_tenant_admin_power", tenantCode));
    }

    /**
     * Unlike the other asserts, this checks unit membership directly rather than group roles.
     */
    public static void assertTenantUser(String tenantCode, String userCode) {
        List<UserUnit> uus = CodeRepositoryUtil.listUserUnits(tenantCode, userCode);
        if (uus != null && !uus.isEmpty()) {
            return;
        }
        throw new ObjectException(403,
                I18nSupport.getMessage("error.403.user_not_in_tenant_unit", tenantCode));
    }

    /// 里面判断是否是 具有组织机构管理的权限
    public static void assertOrganizeAdmin(String tenantCode, String userCode) {
        String userGroupRole = getUserGroupRoleCode(tenantCode, userCode, tenantCode);

        // orgAdmin passes here besides the two tenant-level roles.
        if (Strings.CS.equalsAny(userGroupRole, "orgAdmin", "tenantAdmin", "tenantOwner")) {
            return;
        }
        throw new ObjectException(403,
                I18nSupport.getMessage("error.403.no_organize_admin_power", tenantCode));
    }

    public static void assertResourceAdmin(String tenantCode, String userCode) {
        String userGroupRole = getUserGroupRoleCode(tenantCode, userCode, tenantCode);

        // resourceAdmin passes here besides the two tenant-level roles.
        if (Strings.CS.equalsAny(userGroupRole, "resourceAdmin", "tenantAdmin", "tenantOwner")) {
            return;
        }
        throw new ObjectException(403,
                I18nSupport.getMessage("error.403.no_resource_admin_power", tenantCode));
    }

    /**
     * Any group entry counts, the tenant group or a project group, whatever its role.
     */
    public static void assertAnyTeamMember(String tenantCode, String userCode) {
        UserPowerInfo userPowerInfo = getUserPowerInfo(tenantCode, userCode);
        if(userPowerInfo == null
                || userPowerInfo.getUserGroupRoles() == null
                || userPowerInfo.getUserGroupRoles().isEmpty()){
            throw new ObjectException(403,
                    I18nSupport.getMessage("error.403.no_dev_power", tenantCode));
        }
    }
}
