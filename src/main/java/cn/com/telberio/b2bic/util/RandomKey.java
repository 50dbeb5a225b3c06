/*
 * Returns n fresh random bytes from one shared SecureRandom.
 */
package cn.com.telberio.b2bic.util;

import java.security.SecureRandom;

/**
 * 随机密钥生成
 */
public class RandomKey {

    private static final SecureRandom random = new SecureRandom();

    /**
     * 生成n字节随机数
     */
    public static byte[] next(int n) {
        // An n of 0 gives an empty array, and a negative n throws here.
        byte[] key = new byte[n];
        random.nextBytes(key);
        return key;
    }
}
