/*
 * Encodes and checks user passwords with one of four schemes chosen by the type string given at
 * construction: SM3, SM3 salted with the user code, BCrypt, or, for any other value, SHA-1 over
 * the user code plus the password. encodePassword and checkPassword switch on the same type, so a
 * stored pin only verifies under the scheme that produced it. isWeakPassword does not depend on
 * the scheme.
 */
package net.evnerix.platform.framework.certification;

import com.centit.support.security.SM3Util;
import com.centit.support.security.Sha1Encoder;

import net.evnerix.platform.framework.utils.BCrypt;
import net.evnerix.platform.system.po.UserInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class DefaultPasswordEncoder implements PasswordEncoder {
    private final String pswEncryptType;

    public DefaultPasswordEncoder(String encryptType) {
        this.pswEncryptType = encryptType;

    }

    //判断是否为弱密码
    @Override
    public boolean isWeakPassword(String password, int minPswLen) {
        // A blank password, or one shorter than minPswLen, counts as weak before any character
        // classes are examined.
        if (StringUtils.isBlank(password))
            return true;

        int passwordLen = password.length();
        if (passwordLen < minPswLen)
            return true;

        // Each flag is 0 or 1, so their sum counts the character classes present; anything outside
        // ASCII digits and letters, including non-ASCII letters, counts as other.
        int hasDigit = 0;  //是否有数字
        int hasLowLetter = 0; // 是否有小写字母
        int hasUpLetter = 0; // 是否有大写字母
        int hasOtherLetter = 0;  // 是否有其他字符

        char c;
        for (int i = 0; i < passwordLen; i++) {
            c = password.charAt(i);//取值
            if (c >= '0' && c <= '9') {
                hasDigit = 1;
            } else if (c >= 'a' && c <= 'z') {
                hasLowLetter = 1;
            } else if (c >= 'A' && c <= 'Z') {
                hasUpLetter = 1;
            } else {
                hasOtherLetter = 1;
            }
        }

        // At least three of the four classes are needed. Example: abc12345 has lower and digit,
        // sum 2, so it is weak; Abc12345 adds upper, sum 3, so it is not weak.
        return hasDigit + hasLowLetter + hasUpLetter + hasOtherLetter < 3;
    }

    /**
     * The user code is prepended as salt, so the same password gives different pins for different
     * users.
     */
    private static String encodePasswordUsShaCodeAsSalt(UserInfo userInfo, String password) {
        return Sha1Encoder.encodeBase64(
            userInfo.getUserCode() + password, true);
    }

    private static boolean checkPasswordUsShaCodeAsSalt(UserInfo userInfo, String password) {
        return Strings.CS.equals(userInfo.getUserPin(),
            encodePasswordUsShaCodeAsSalt(userInfo, password));
    }

    private static String encodePasswordUsSM3CodeAsSalt(UserInfo userInfo, String password) {
            return new String(
                Base64.encodeBase64URLSafe(
                    SM3Util.hash(
                        (userInfo.getUserCode() + password).getBytes())));
    }

    private static boolean checkPasswordUsSM3CodeAsSalt(UserInfo userInfo, String password) {
        return Strings.CS.equals(userInfo.getUserPin(),
            encodePasswordUsSM3CodeAsSalt(userInfo, password));
    }

    /**
     * Unlike the SM3_SALT variant, no user code is mixed in, and userInfo is unused.
     */
    private static String encodePasswordUsSM3(UserInfo userInfo, String password) {
            return new String(
                Base64.encodeBase64URLSafe(
                    SM3Util.hash(password.getBytes())));
    }

    private static boolean checkPasswordUsSM3(UserInfo userInfo, String password) {
        return Strings.CS.equals(userInfo.getUserPin(),
            encodePasswordUsSM3(userInfo, password));
    }

    /**
     * userInfo is unused. A salt is generated on each call and embedded in the result, which is
     * why checking uses checkpw against the stored pin instead of re-encoding and comparing as the
     * other schemes do.
     */
    private static String encodePasswordUsBCrypt(UserInfo userInfo, String password) {
        String salt = BCrypt.gensalt("$2a", 10);
        return BCrypt.hashpw(password, salt);
    }

    private static boolean checkPasswordUsBCrypt(UserInfo userInfo, String password) {
        return BCrypt.checkpw(password, userInfo.getUserPin());
    }

    @Override
    public String encodePassword(UserInfo userInfo, String password) {
        switch (this.pswEncryptType) {
            case "SM3":
                return encodePasswordUsSM3(userInfo, password);
            case "SM3_SALT":
                return encodePasswordUsSM3CodeAsSalt(userInfo, password);
            case "BCrypt":
                return encodePasswordUsBCrypt(userInfo, password);
            default:
                return encodePasswordUsShaCodeAsSalt(userInfo, password);
        }
    }

    @Override
    public boolean checkPassword(UserInfo userInfo, String password){
        switch (this.pswEncryptType) {
            case "SM3":
                return checkPasswordUsSM3(userInfo, password);
            case "SM3_SALT":
                return checkPasswordUsSM3CodeAsSalt(userInfo, password);
            case "BCrypt":
                return checkPasswordUsBCrypt(userInfo, password);
            default:
                return checkPasswordUsShaCodeAsSalt(userInfo, password);
        }

    }

}
