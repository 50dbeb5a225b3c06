/*
 * 替代品：代为实现厂商签名库 cn.com.agree.sign 的文件摘要、加解密、压缩工具（原库无处可得）。
 */
package cn.com.agree.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 文件工具：摘要、对称加解密、压缩解压
 */
public class SignUtil {

    /** 确保BouncyCastle提供者已注册 */
    static void addProvider() {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * 计算文件摘要
     * @param file 文件路径
     * @param alg 摘要算法，如SM3、SHA-256
     */
    public static byte[] digest(String file, String alg) throws Exception {
        addProvider();
        MessageDigest md = MessageDigest.getInstance(alg, "BC");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return md.digest();
    }

    /** 加密文件 */
    public static void encrypt(String inFile, String outFile, byte[] key, String cryptAlg, String keyAlg, byte[] iv)
            throws Exception {
        crypt(Cipher.ENCRYPT_MODE, inFile, outFile, key, cryptAlg, keyAlg, iv);
    }

    /** 解密文件 */
    public static void decrypt(String inFile, String outFile, byte[] key, String cryptAlg, String keyAlg, byte[] iv)
            throws Exception {
        crypt(Cipher.DECRYPT_MODE, inFile, outFile, key, cryptAlg, keyAlg, iv);
    }

    private static void crypt(int mode, String inFile, String outFile, byte[] key, String cryptAlg, String keyAlg,
            byte[] iv) throws Exception {
        addProvider();
        Cipher cipher = Cipher.getInstance(cryptAlg, "BC");
        SecretKeySpec keySpec = new SecretKeySpec(key, keyAlg);
        // ECB等模式不用IV；需要IV而未给出时用全零IV
        if (iv == null && !cryptAlg.toUpperCase().contains("/ECB") && cryptAlg.contains("/")) {
            iv = new byte[cipher.getBlockSize()];
        }
        if (iv != null) {
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
        } else {
            cipher.init(mode, keySpec);
        }
        try (InputStream in = new FileInputStream(inFile);
                OutputStream out = new CipherOutputStream(new FileOutputStream(outFile), cipher)) {
            copy(in, out);
        }
    }

    /** 把一个文件压缩成zip，条目名为文件名 */
    public static void compress(String inFile, String zipFile) throws Exception {
        try (InputStream in = new FileInputStream(inFile);
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zos.putNextEntry(new ZipEntry(new File(inFile).getName()));
            copy(in, zos);
            zos.closeEntry();
        }
    }

    /** 把zip中第一个条目的内容写到outFile */
    public static void uncompress(String zipFile, String outFile) throws Exception {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            if (zis.getNextEntry() == null) {
                throw new Exception("压缩文件" + zipFile + "中没有内容");
            }
            try (OutputStream out = new FileOutputStream(outFile)) {
                copy(zis, out);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
