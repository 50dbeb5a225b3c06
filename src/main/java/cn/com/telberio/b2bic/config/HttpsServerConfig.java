/*
 * Adds TLS material to the HTTP peer settings. HttpUtil.createSslContext builds a key manager only
 * when storePath is non-empty, and uses the JVM's default trust when trustPath is empty.
 */
package cn.com.telberio.b2bic.config;

/**
 * HTTPS对端配置：信任证书库(校验服务端)，证书库(服务端要求验证客户端时使用)
 */
public class HttpsServerConfig extends HttpServerConfig {

    /**
     * Passed to SSLContext.getInstance. Config sets it to TLS when unset.
     */
    private String algorithm = "TLS";
    private String storePath;
    private String storeType;
    /**
     * Decrypted plain text, "" when unset. HttpUtil uses it both to open the key store and as the
     * private-key password.
     */
    private String storePwd;
    private String trustPath;
    private String trustType;
    /**
     * Opens the trust store file. It must not be null when trustPath is set, because loadKeyStore
     * calls toCharArray on it.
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
