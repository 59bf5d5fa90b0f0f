/*
 * Verifies a signature made by a USB key against the key's bound public key. The key is given as
 * Base64 X.509 SubjectPublicKeyInfo, and the signature is also Base64.
 */
package net.evnerix.platform.system.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * USB key 签名校验：公钥为 Base64 编码的 X.509（SubjectPublicKeyInfo）格式
 */
public abstract class UsbKeySignatureUtils {

    /**
     * 用绑定的公钥校验签名；公钥或签名格式不对时返回 false
     *
     * @param algorithm       签名算法，如 SHA256withRSA、SHA256withECDSA
     */
    public static boolean verify(String algorithm, String publicKeyBase64, byte[] data, String signatureBase64) {
        try {
            byte[] keyBytes = Base64.getDecoder().decode(publicKeyBase64);
            // The key type comes from the algorithm suffix, case-insensitive. "SHA256withECDSA"
            // gives "EC". Any other name, e.g. "SHA256withRSA", gives "RSA".
            String keyAlgorithm = algorithm.toUpperCase().endsWith("ECDSA") ? "EC" : "RSA";
            PublicKey publicKey = KeyFactory.getInstance(keyAlgorithm).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
