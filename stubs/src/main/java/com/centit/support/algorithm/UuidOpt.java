/*
 * Stand-in for com.centit.support.algorithm.UuidOpt (outside library, not served by any
 * registry): random identifiers.
 */
package com.centit.support.algorithm;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

public abstract class UuidOpt {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /** 36 characters, with dashes. */
    public static String getUuidAsString() {
        return UUID.randomUUID().toString();
    }

    /** 32 hex characters. */
    public static String getUuidAsString32() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 22 characters: the 16 bytes of a UUID in URL-safe Base64. */
    public static String getUuidAsString22() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
    }

    /** Letters and digits. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
