/*
 * Holds the user that an authentication method resolved, together with any extra claims; both
 * fields are set once in the constructor.
 */
package net.evnerix.platform.framework.certification;

import java.util.Collections;
import java.util.Map;

import net.evnerix.platform.system.po.UserInfo;

/**
 * {@link AuthenticationMethod#authenticate(Object, jakarta.servlet.http.HttpServletRequest)}
 * 的统一返回类型 —— 持有认证出的 {@link UserInfo} 与附加声明 {@code claims}。
 */
public class AuthenticatedPrincipal {

    private final UserInfo userInfo;
    private final Map<String, Object> claims;

    public AuthenticatedPrincipal(UserInfo userInfo) {
        this(userInfo, Collections.emptyMap());
    }

    public AuthenticatedPrincipal(UserInfo userInfo, Map<String, Object> claims) {
        this.userInfo = userInfo;
        // A null claims map becomes an empty map, so getClaims never returns null; a non-null map
        // is kept as passed, not copied.
        this.claims = claims == null ? Collections.emptyMap() : claims;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
