/*
 * 替代品：代为实现厂商签名库 cn.com.agree.sign 的SM2 USB Key（SKF设备）签名工具（原库无处可得）。
 * 这里没有也不可能有SKF硬件设备：本类只是设备的替身，用一个私钥文件代替Key中的私钥内容，签名算法同SM2软签名。
 */
package cn.com.agree.sign;

/**
 * SM2 USB Key签名的替身，模式为SM2_SKFKEY或SM2_SKFKEY_WQ
 */
public class SkfKeySign extends SM2Sign {

    private final String mode;

    /**
     * @param mode 签名模式（SM2_SKFKEY / SM2_SKFKEY_WQ）
     * @param keyFile 代替Key内私钥的私钥文件（PEM PKCS#8），只验签时可为null
     * @param certFile 证书文件（PEM X.509），只签名时可为null
     */
    public SkfKeySign(String mode, String keyFile, String certFile) throws Exception {
        super(keyFile, certFile);
        this.mode = mode;
    }

    @Override
    public String name() {
        return mode;
    }
}
