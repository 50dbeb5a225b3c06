/*
 * Holds TLS settings for a listening HTTPS service on top of the common service settings. Config
 * fills them from keys such as cfgcorp.corpIn.* when that prefix's protocol is HTTPS, resolving
 * relative store paths against the configuration directory and decrypting both passwords.
 */
package cn.com.telberio.b2bic.config;

/**
 * HTTPS监听服务配置
 */
public class HttpsServiceConfig extends HttpServiceConfig {

    // 安全协议
    private String algorithm = "TLS";
    // 证书库路径、类型、密码
    private String storePath;
    private String storeType;
    /**
     * Plain text after DesReader decryption, "" when unset.
     */
    private String storePwd;
    // 是否验证客户端
    private boolean clientAuth;
    // 信任证书库是否与证书库相同
    private boolean same;
    /**
     * Like storePath, resolved against the configuration directory when relative and null when
     * absent.
     */
    private String trustPath;
    private String trustType;
    /**
     * Decrypted plain text, "" when unset.
     */
    private String trustPwd;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getStorePath() {
        return storePath;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getStorePwd() {
        return storePwd;
    }

    public void setStorePwd(String storePwd) {
        this.storePwd = storePwd;
    }

    public boolean isClientAuth() {
        return clientAuth;
    }

    public void setClientAuth(boolean clientAuth) {
        this.clientAuth = clientAuth;
    }

    public boolean isSame() {
        return same;
    }

    public void setSame(boolean same) {
        this.same = same;
    }

    public String getTrustPath() {
        return trustPath;
    }

    public void setTrustPath(String trustPath) {
        this.trustPath = trustPath;
    }

    public String getTrustType() {
        return trustType;
    }

    public void setTrustType(String trustType) {
        this.trustType = trustType;
    }

    public String getTrustPwd() {
        return trustPwd;
    }

    public void setTrustPwd(String trustPwd) {
        this.trustPwd = trustPwd;
    }
}
