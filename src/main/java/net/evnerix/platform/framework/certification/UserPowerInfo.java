/*
 * Holds one user's data in one tenant, built by fetchUserRoles: sorted role codes, applications of
 * S-type roles, and group roles keyed by group id.
 */
package net.evnerix.platform.framework.certification;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
@Schema(title = "用户所在租户的权限")
public class UserPowerInfo {

    @Schema(title = "用户所在租户的应用角色")
    private final List<String> userRoles;

    @Schema(title = "用户所在租户的显示关联的应用")
    private final Set<String> applications;

    @Schema(title = "用户所在租户工作组，和租户代码相同的组为租户管理员，其他的为项目组")
    private final Map<String, GroupRole> userGroupRoles;

}
