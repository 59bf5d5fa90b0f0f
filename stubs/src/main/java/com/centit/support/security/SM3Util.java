/*
 * Stand-in for com.centit.support.security.SM3Util (outside library, not served by any registry):
 * the SM3 digest, handed on to BouncyCastle.
 */
package com.centit.support.security;

import org.bouncycastle.crypto.digests.SM3Digest;

public abstract class SM3Util {

    public static byte[] hash(byte[] srcData) {
        SM3Digest digest = new SM3Digest();
        digest.update(srcData, 0, srcData.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
