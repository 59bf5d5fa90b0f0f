/*
 * Pairs a role code with its parameter string, built through the static factory of(roleCode,
 * params).
 */
package net.evnerix.platform.framework.certification;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 用户在工作组中的角色及其授权参数
 */
@Data
@AllArgsConstructor(staticName = "of")
public class GroupRole {
    private String roleCode;
    private String params;
}
