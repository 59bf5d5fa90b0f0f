/*
 * Stand-in for com.centit.support.algorithm.ByteBaseOpt (outside library, not served by any
 * registry): a value as bytes.
 */
package com.centit.support.algorithm;

import java.nio.charset.StandardCharsets;

public abstract class ByteBaseOpt {

    /** Bytes as they are, anything else as the UTF-8 bytes of its text. */
    public static byte[] castObjectToBytes(Object obj) {
        if (obj == null || obj instanceof byte[]) {
            return (byte[]) obj;
        }
        return obj.toString().getBytes(StandardCharsets.UTF_8);
    }
}
