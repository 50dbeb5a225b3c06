/*
 * Decrypts configuration passwords stored as Base64 text of DES/ECB/PKCS5 ciphertext under a fixed
 * built-in key. Blank or missing input yields "" instead of an error. Malformed text makes the
 * cipher or decoder throw.
 */
package cn.com.telberio.b2bic.config;

import cn.com.agree.server.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 配置密码解密：配置文件中的密码为DES加密后的Base64文本
 */
public class DesReader {

    static final byte[] KEY = "telberio".getBytes();

    private static final String ALG = "DES/ECB/PKCS5Padding";

    /**
     * 解密配置中的密码
     * 
     * @param value Base64密文
     * @return 明文
     */
    public String read(String value) throws Exception {
        if (value == null || value.trim().length() == 0) {
            return "";
        }
        Cipher cipher = Cipher.getInstance(ALG);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
        return new String(cipher.doFinal(Base64.decode(value.trim().getBytes())), "UTF-8");
    }
}
