/*
 * Stand-in for com.centit.support.security.SecurityOptUtils (outside library, not served by any
 * registry). Secrets in this project's settings are plain values, so a value is returned as it is.
 */
package com.centit.support.security;

public abstract class SecurityOptUtils {

    public static String decodeSecurityString(String securityStr) {
        return securityStr;
    }
}
