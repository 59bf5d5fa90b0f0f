/*
 * Stand-in for com.centit.support.security.Sha1Encoder (outside library, not served by any
 * registry): SHA-1 of a string, Base64 encoded, handed on to commons-codec.
 */
package com.centit.support.security;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public abstract class Sha1Encoder {

    public static String encodeBase64(String data, boolean urlSafe) {
        byte[] sha1 = DigestUtils.sha1(data.getBytes(StandardCharsets.UTF_8));
        return urlSafe ? Base64.encodeBase64URLSafeString(sha1) : Base64.encodeBase64String(sha1);
    }
}
