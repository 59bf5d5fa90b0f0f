/*
 * Checks password strength against a minimum length, and encodes and verifies a password for a
 * given UserInfo.
 */
package net.evnerix.platform.framework.certification;

import net.evnerix.platform.system.po.UserInfo;

public interface PasswordEncoder {
    public boolean isWeakPassword(String password, int minLength);

    public String encodePassword(UserInfo userInfo, String password);

    public boolean checkPassword(UserInfo userInfo, String password);
}
