/*
 * Decides whether an API client principal may call an endpoint by checking the tenant, then the
 * bound application, then the required roles, returning false at the first check that fails.
 */
package net.evnerix.platform.framework.certification;

import java.util.List;

import net.evnerix.platform.system.dto.ApiClientPrincipal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * 判定 API 客户端是否可访问：租户需一致，绑定了应用的客户端需应用一致；
 * 所需角色含 {@code anonymous} / {@code logged} 或客户端角色时放行，未给出角色则拒绝。
 */
public abstract class ApiClientAuthorization {

    private ApiClientAuthorization() {
        throw new IllegalStateException("工具类不能实例化");
    }

    /**
     * @param requireAppId  期望与 principal 上的应用 ID 匹配；principal 为空应用时放宽
     * @param needRoles     {@link CertificateFilter#groupRole()}
     */
    public static boolean isAllowed(ApiClientPrincipal principal, String topUnit, String requireAppId,
                                      List<String> needRoles) {

        if (principal == null || !Strings.CS.equals(principal.getTopUnit(), topUnit)) {
            return false;
        }
        // A principal with a blank application ID is not bound to an app and skips this check;
        // otherwise the IDs must match case-sensitively.
        if (StringUtils.isNotBlank(principal.getApplicationId()) &&
            !Strings.CS.equals(principal.getApplicationId(), requireAppId)) {
            return false;
        }
        if (needRoles == null || needRoles.isEmpty()) {
            return false;
        }
        // Example: needRoles ["developer"] passes only a principal whose role code is developer,
        // while ["logged"] passes any principal whose tenant and app already matched.
        if (needRoles.contains("anonymous") ||
            needRoles.contains("logged")) {
            return true;
        }
        return needRoles.contains(principal.getRoleCode());
    }
}
