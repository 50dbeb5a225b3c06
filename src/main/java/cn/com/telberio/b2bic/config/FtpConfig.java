/*
 * Holds the connection, retry, proxy and directory settings for one FTP or SFTP peer. Config fills
 * each field from cfgcorp.ftp.* or cfgbank.ftp.* and applies its own defaults.
 */
package cn.com.telberio.b2bic.config;

/**
 * FTP服务器配置
 */
public class FtpConfig {

    // 协议：FTP、SFTP、FTPS
    private String protocol;
    // 服务器地址、端口、用户、密码
    private String hostname;
    /**
     * Config sets this to 21 when the port key is missing or blank.
     */
    private int port;
    private String ftpname;
    /**
     * Holds plain text, already decrypted by DesReader in Config. It is "" when no password is
     * configured.
     */
    private String ftppwd;
    // 文件名编码、超时(毫秒)
    private String encoding;
    /**
     * Milliseconds, 60000 unless configured.
     */
    private int soTimeout;
    // 异常重试次数、重试间隔(毫秒)
    private String exceptionRetryCts;
    /**
     * The retry count and retry delay are kept as text, defaulting to "1" and "1000". Consumers
     * must parse them.
     */
    private String retryDelayTime;
    // SFTP代理：类型(HTTP、SOCKS4、SOCKS5)、地址、端口、用户、密码
    private String proxyType;
    private String proxyHost;
    /**
     * Kept as text. The SFTP handler parses its own proxy port with Integer.parseInt, so a blank
     * port fails once a proxy type and host are set.
     */
    private String proxyPort;
    private String proxyUsername;
    /**
     * Decrypted plain text, "" when unset.
     */
    private String proxyPassword;
    // 默认目录、本地临时目录
    private String defaultDir;
    /**
     * Defaults to "./temp"; the remote directory defaults to ".".
     */
    private String localTempDir;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFtpname() {
        return ftpname;
    }

    public void setFtpname(String ftpname) {
        this.ftpname = ftpname;
    }

    public String getFtppwd() {
        return ftppwd;
    }

    public void setFtppwd(String ftppwd) {
        this.ftppwd = ftppwd;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public String getExceptionRetryCts() {
        return exceptionRetryCts;
    }

    public void setExceptionRetryCts(String exceptionRetryCts) {
        this.exceptionRetryCts = exceptionRetryCts;
    }

    public String getRetryDelayTime() {
        return retryDelayTime;
    }

    public void setRetryDelayTime(String retryDelayTime) {
        this.retryDelayTime = retryDelayTime;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getDefaultDir() {
        return defaultDir;
    }

    public void setDefaultDir(String defaultDir) {
        this.defaultDir = defaultDir;
    }

    public String getLocalTempDir() {
        return localTempDir;
    }

    public void setLocalTempDir(String localTempDir) {
        this.localTempDir = localTempDir;
    }
}
