/*
 * Mutable settings for one transfer, shared with the handlers through setFtpInfo. It holds the
 * host, port and credentials, the action, the file type, the local and remote paths, passive mode,
 * the timeout, the file-name encoding, the retry count and delay, and proxy settings. create
 * builds an instance from a FtpConfig and a direction. Its local and remote paths start as null
 * and must be set before a handler's action() runs. The FTPS handler's login rewrites the remote
 * path in place, so an instance reflects the last handler that used it.
 */
package cn.com.telberio.b2bic.ftp;

import cn.com.telberio.b2bic.config.FtpConfig;

public class FtpInfo {
    
    /**
     * Values meant for the protocol field; nothing in this class checks that the field holds one
     * of them.
     */
    public static final String PROTOCOL_FTP = "FTP";
	public static final String PROTOCOL_SFTP = "SFTP";
	
	/**
	 * AbstractFtpHandler compares the action only with ACTION_PUT, ignoring case, so any other
	 * string means a download.
	 */
	public static final String ACTION_GET = "get";
	public static final String ACTION_PUT = "put";
	
    private String protocol;

    private String _hostname;

    private int _port;

    private String _ftpname;

    private String _ftppwd;

    /**
     * The only constructor always assigns this field, so the initializer value is replaced.
     */
    private String _action = ACTION_PUT;

    /**
     * The FTP handler accepts "bin", "ascii" or "block" in any case; like the action, the
     * constructor always overwrites this default.
     */
    private String _transfertype = "bin";

    /**
     * For an upload, the path of a readable local regular file; for a download, the local
     * directory that receives the file.
     */
    private String _localpath;

    /**
     * For an upload, the remote directory; for a download, the remote file path.
     */
    private String _remotepath;

    /**
     * true selects passive data connections and false active ones; the constructor always
     * overwrites this default.
     */
    private boolean _passivemode = true;

    /**
     * In milliseconds; a negative value makes the FTP handler leave the client's timeouts
     * unchanged.
     */
    private int _soTimeOut = 60000; // 60s

    /**
     * Charset name that toFtpFileName uses to encode remote names; it must be supported by the
     * JVM.
     */
    private String _encoding = "GBK";

    /**
     * Total number of attempts, not extra retries: 1 means a single attempt and 0 means none.
     */
    private int _exceptionRetryCts = 1;
    /**
     * Milliseconds slept between failed attempts.
     */
    private long _retryDelayTime = 1000L;
    /**
     * Proxy settings, the port included, are kept as strings and are filled from FtpConfig by
     * create.
     */
    private String _sftpProxyType;
    private String _sftpProxyHost;
    private String _sftpProxyPort;
    private String _sftpProxyUsername;
    private String _sftpProxyPassword;

    /**
     * Assigns the nine core fields; encoding, timeout, retry and proxy settings keep their
     * defaults until set. The remote path is stored as given, so backslashes are not converted as
     * set_remotepath does.
     */
    public FtpInfo(String hostName, int port, String ftpName, String ftpPwd,
            String action, String transferType, String localPath,
            String remotePath, boolean passiveMode) {
        this._hostname = hostName;
        this._port = port;
        this._ftpname = ftpName;
        this._ftppwd = ftpPwd;
        this._action = action;
        this._transfertype = transferType;
        this._localpath = localPath;
        this._remotepath = remotePath;
        this._passivemode = passiveMode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Covers every setting except the user name, password, protocol and proxy password;
        // action() writes this text to the debug log.
        StringBuffer sb = new StringBuffer();
        sb.append("FTP连接配置:").append("主机地址=").append(_hostname).append(",端口=").append(
                _port).append(",动作=").append(_action).append(",传输模式=").append(
                _transfertype).append(",本地路径=").append(_localpath).append(
                ",远端路径=").append(_remotepath).append(",本地模式=").append(_passivemode)
                .append(",超时(ms)=").append(_soTimeOut).append(",文件名编码=").append(
                        _encoding).append(",重试次数=").append(_exceptionRetryCts)
                .append(",重试间隔=").append(_retryDelayTime).append(
                        ",sftp代理类型=").append(_sftpProxyType).append(
                        ",sftp代理地址=").append(_sftpProxyHost).append(
                        ",sftp代理端口=").append(_sftpProxyPort).append(
                        ",sftp代理用户=").append(_sftpProxyUsername);
        return sb.toString();
    }

    /**
     * direction becomes the action, with file type fixed to "bin" and passive mode on. The retry
     * count and delay arrive as strings and are parsed here, so a null or non-numeric value throws
     * NumberFormatException. The protocol is left unset.
     */
    public static FtpInfo create(FtpConfig cfg, String direction) {
        FtpInfo info = new FtpInfo(cfg.getHostname(),
                cfg.getPort(), cfg.getFtpname(), cfg.getFtppwd(), direction,
                "bin", null, null, true);
        info.set_encoding(cfg.getEncoding());
        info.set_soTimeOut(cfg.getSoTimeout());
        info.set_exceptionRetryCts(Integer.parseInt(cfg.getExceptionRetryCts()));
        info.set_retryDelayTime(Long.parseLong(cfg.getRetryDelayTime()));
        info.set_sftpProxyType(cfg.getProxyType());
        info.set_sftpProxyHost(cfg.getProxyHost());
        info.set_sftpProxyPort(cfg.getProxyPort());
        info.set_sftpProxyUsername(cfg.getProxyUsername());
        info.set_sftpProxyPassword(cfg.getProxyPassword());

        return info;
    }

    /**
     * @return the _action
     */
    public String get_action() {
        return _action;
    }

    /**
     * @param _action
     *            the _action to set
     */
    public void set_action(String _action) {
        this._action = _action;
    }

    /**
     * @return the _ftpname
     */
    public String get_ftpname() {
        return _ftpname;
    }

    /**
     * @param _ftpname
     *            the _ftpname to set
     */
    public void set_ftpname(String _ftpname) {
        this._ftpname = _ftpname;
    }

    /**
     * @return the _ftppwd
     */
    public String get_ftppwd() {
        return _ftppwd;
    }

    /**
     * @param _ftppwd
     *            the _ftppwd to set
     */
    public void set_ftppwd(String _ftppwd) {
        this._ftppwd = _ftppwd;
    }

    /**
     * @return the _hostname
     */
    public String get_hostname() {
        return _hostname;
    }

    /**
     * @param _hostname
     *            the _hostname to set
     */
    public void set_hostname(String _hostname) {
        this._hostname = _hostname;
    }

    /**
     * @return the _localpath
     */
    public String get_localpath() {
        return _localpath;
    }

    /**
     * @param _localpath
     *            the _localpath to set
     */
    public void set_localpath(String _localpath) {
        this._localpath = _localpath;
    }

    /**
     * @return the _passivemode
     */
    public boolean get_passivemode() {
        return _passivemode;
    }

    /**
     * @param _passivemode
     *            the _passivemode to set
     */
    public void set_passivemode(boolean _passivemode) {
        this._passivemode = _passivemode;
    }

    /**
     * @return the _remotepath
     */
    public String get_remotepath() {
        return _remotepath;
    }

    /**
     * @param _remotepath
     *            the _remotepath to set
     */
    public void set_remotepath(String _remotepath) {
        // Converts backslashes to slashes, so "a\b" becomes "a/b"; a null argument throws
        // NullPointerException.
        this._remotepath = _remotepath.replace("\\", "/");
    }

    /**
     * @return the _transfertype
     */
    public String get_transfertype() {
        return _transfertype;
    }

    /**
     * @param _transfertype
     *            the _transfertype to set
     */
    public void set_transfertype(String _transfertype) {
        this._transfertype = _transfertype;
    }

    /**
     * @return the _port
     */
    public int get_port() {
        return _port;
    }

    /**
     * @param _port
     *            the _port to set
     */
    public void set_port(int _port) {
        this._port = _port;
    }

    /**
     * @return the _encoding
     */
    public String get_encoding() {
        return _encoding;
    }

    /**
     * @param _encoding
     *            the _encoding to set
     */
    public void set_encoding(String _encoding) {
        this._encoding = _encoding;
    }

    /**
     * @return the _soTimeOut
     */
    public int get_soTimeOut() {
        return _soTimeOut;
    }

    /**
     * @param timeOut
     *            the _soTimeOut to set
     */
    public void set_soTimeOut(int timeOut) {
        this._soTimeOut = timeOut;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int get_exceptionRetryCts() {
        return _exceptionRetryCts;
    }

    public void set_exceptionRetryCts(int retryCts) {
        this._exceptionRetryCts = retryCts;
    }

    public long get_retryDelayTime() {
        return _retryDelayTime;
    }

    public void set_retryDelayTime(long delayTime) {
        this._retryDelayTime = delayTime;
    }

    public String get_sftpProxyHost() {
        return _sftpProxyHost;
    }

    public void set_sftpProxyHost(String proxyHost) {
        this._sftpProxyHost = proxyHost;
    }

    public String get_sftpProxyPassword() {
        return _sftpProxyPassword;
    }

    public void set_sftpProxyPassword(String proxyPassword) {
        this._sftpProxyPassword = proxyPassword;
    }

    public String get_sftpProxyPort() {
        return _sftpProxyPort;
    }

    public void set_sftpProxyPort(String proxyPort) {
        this._sftpProxyPort = proxyPort;
    }

    public String get_sftpProxyType() {
        return _sftpProxyType;
    }

    public void set_sftpProxyType(String proxyType) {
        this._sftpProxyType = proxyType;
    }

    public String get_sftpProxyUsername() {
        return _sftpProxyUsername;
    }

    public void set_sftpProxyUsername(String proxyUsername) {
        this._sftpProxyUsername = proxyUsername;
    }
}
