/*
 * Maintains roles, the mappings from roles to powers, and the roles granted to users. Powers are
 * listed either by role within topUnit or by operation code. Role grants to users are listed as
 * JSON, either by role or by tenant, user and operation.
 */
package net.evnerix.platform.system.service;

import com.alibaba.fastjson2.JSONArray;

import java.util.List;

import net.evnerix.platform.dde.po.RolePower;
import net.evnerix.platform.system.po.RoleInfo;
import net.evnerix.platform.system.po.UserRole;

public interface RolePowerManager {

    // 新增系统角色
    void saveRole(RoleInfo roleInfo);

    // 更新系统角色
    void updateRole(RoleInfo roleInfo);

    // 删除系统角色
    void deleteRole(String code);

    // 根据代码获取角色
    RoleInfo getRoleByCode(String roleCode);

    // 根据租户和租户代码获取角色
    List<RoleInfo> listRolesByTopUnit(String tenantId, String topUnit);

    // 根据模组代码获取角色信息
    List<RoleInfo> listRolesByApplication(String topUnit);


    // 保存角色权限映射Mapping
    // 针对租户
    void saveRolePower(RolePower rolePower);

    // 删除角色权限映射
    void deleteRolePower(String roleCode, String powerCode);

    // 根据角色代码获取其下所有的权限
    List<RolePower> listRolePowersByRole(String roleCode, String topUnit);

    // 根据模组代码 获取其下所有的 Power
    List<RolePower> listRolePowersByOptApi(String optCode);

    // 为用户授权角色
    void saveUserRole(UserRole userRole);

    /**
     * A user-role grant is identified by userCode together with roleCode, not by a single id.
     * deleteUserRole below uses the same pair.
     */
    UserRole getUserRoleById(String userCode, String roleCode);

    void deleteUserRole(String userCode, String roleCode);

    // 根据角色代码获取授权人员
    JSONArray listRoleUserByRole(String roleCode);

    // 根据租户和用户代码获取用户的角色信息
    JSONArray listUserRoleInfoByUser(String topUnit, String userCode, String optId);

}
