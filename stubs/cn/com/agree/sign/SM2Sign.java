/*
 * 替代品：代为实现厂商签名库 cn.com.agree.sign 的SM2软签名工具（原库无处可得）。
 */
package cn.com.agree.sign;

import java.io.FileReader;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * SM2软签名：用PEM格式的PKCS#8私钥签名（SM3withSM2），用PEM格式的X.509证书验签。签名值为Base64文本
 */
public class SM2Sign implements ISign {

    private static final Log log = LogFactory.getLog(SM2Sign.class);

    private static final String SIGN_ALG = "SM3withSM2";

    private PrivateKey privateKey;

    private X509Certificate cert;

    /**
     * @param keyFile 私钥文件（PEM PKCS#8），只验签时可为null
     * @param certFile 证书文件（PEM X.509），只签名时可为null
     */
    public SM2Sign(String keyFile, String certFile) throws Exception {
        SignUtil.addProvider();
        if (keyFile != null) {
            Object obj = readPem(keyFile);
            if (!(obj instanceof PrivateKeyInfo)) {
                throw new Exception("私钥文件" + keyFile + "不是PKCS#8私钥");
            }
            privateKey = new JcaPEMKeyConverter().setProvider("BC").getPrivateKey((PrivateKeyInfo) obj);
            log.info("加载签名私钥：" + keyFile);
        }
        if (certFile != null) {
            Object obj = readPem(certFile);
            if (!(obj instanceof X509CertificateHolder)) {
                throw new Exception("证书文件" + certFile + "不是X.509证书");
            }
            cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate((X509CertificateHolder) obj);
            log.info("加载验签证书：" + certFile + "，主题：" + cert.getSubjectX500Principal().getName());
        }
    }

    private static Object readPem(String file) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(file))) {
            Object obj = parser.readObject();
            if (obj == null) {
                throw new Exception("文件" + file + "中没有PEM内容");
            }
            return obj;
        }
    }

    @Override
    public String name() {
        return "SM2_SOFT";
    }

    @Override
    public byte[] sign(byte[] data) throws Exception {
        if (privateKey == null) {
            throw new Exception("未配置签名私钥");
        }
        Signature sig = Signature.getInstance(SIGN_ALG, "BC");
        sig.initSign(privateKey);
        sig.update(data);
        return Base64.getEncoder().encode(sig.sign());
    }

    @Override
    public byte[] hashAndSign(byte[] data) throws Exception {
        return sign(sm3(data));
    }

    @Override
    public boolean hashAndVerify(byte[] data, byte[] sign) throws Exception {
        return verify(sm3(data), sign);
    }

    @Override
    public boolean hashAndVerify(String file, byte[] sign) throws Exception {
        return verify(SignUtil.digest(file, "SM3"), sign);
    }

    /** 用证书公钥验证Base64签名值 */
    private boolean verify(byte[] data, byte[] sign) throws Exception {
        if (cert == null) {
            throw new Exception("未配置验签证书");
        }
        byte[] raw;
        try {
            raw = Base64.getMimeDecoder().decode(sign);
        } catch (IllegalArgumentException e) {
            log.error("签名值不是Base64文本");
            return false;
        }
        Signature sig = Signature.getInstance(SIGN_ALG, "BC");
        sig.initVerify(cert.getPublicKey());
        sig.update(data);
        try {
            return sig.verify(raw);
        } catch (SignatureException e) {
            log.error("签名值格式错误：" + e.getMessage());
            return false;
        }
    }

    private static byte[] sm3(byte[] data) throws Exception {
        return MessageDigest.getInstance("SM3", "BC").digest(data);
    }
}
