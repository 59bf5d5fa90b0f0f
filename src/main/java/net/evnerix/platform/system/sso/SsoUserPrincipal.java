/*
 * Plain Lombok data holder for the identity an SSO provider (CAS or OIDC) returns. It carries the
 * provider's unique subject, common profile fields and the full attribute map.
 */
package net.evnerix.platform.system.sso;

import java.util.Map;

import lombok.Data;

/**
 * SSO（CAS、OIDC）认证后得到的用户身份
 */
@Data
public class SsoUserPrincipal {
    /** 在身份提供方中的唯一标识 */
    private String subject;
    private String username;
    private String displayName;
    private String email;
    private String mobile;
    /** 身份提供方返回的全部属性 */
    private Map<String, Object> rawAttributes;
}
