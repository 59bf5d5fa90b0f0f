/*
 * Stand-in for com.centit.support.security.Md5Encoder (outside library, not served by any
 * registry).
 */
package com.centit.support.security;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public abstract class Md5Encoder {

    /** The MD5 of the UTF-8 bytes, as 32 lower-case hex digits. */
    public static String encode(String data) {
        return DigestUtils.md5DigestAsHex(data.getBytes(StandardCharsets.UTF_8));
    }
}
