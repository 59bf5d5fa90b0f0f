/*
 * Static wrapper that passes salt generation, hashing and verification to Spring Security's BCrypt
 * implementation unchanged.
 */
package net.evnerix.platform.framework.utils;

/**
 * BCrypt 密码散列，交由 spring-security-crypto 实现
 */
public abstract class BCrypt {

    /**
     * logRounds is the base-2 log of the work factor, so 10 means 1024 key-expansion rounds.
     */
    public static String gensalt(String prefix, int logRounds) {
        return org.springframework.security.crypto.bcrypt.BCrypt.gensalt(prefix, logRounds);
    }

    public static String hashpw(String password, String salt) {
        return org.springframework.security.crypto.bcrypt.BCrypt.hashpw(password, salt);
    }

    public static boolean checkpw(String plaintext, String hashed) {
        return org.springframework.security.crypto.bcrypt.BCrypt.checkpw(plaintext, hashed);
    }
}
