/*
 * Loads one UTF-8 properties file from a configuration directory into a lazily created singleton
 * and turns its entries into typed settings. The constructor reads the file once and then builds
 * the listening-service configs, the outbound peer configs (a default plus per-id overrides) and
 * the two FTP configs. Any failure during that work aborts creation with IllegalStateException,
 * including a decryption error or a malformed number. The remaining getters read the loaded
 * Properties on each call, trimming values and using defaults for missing or blank keys. Passwords
 * go through DesReader, and relative file paths are resolved against the configuration directory.
 */
package cn.com.telberio.b2bic.app;

import cn.com.agree.server.component.config.ClearConfig;
import cn.com.agree.server.component.config.SchedulerConfig;
import cn.com.agree.server.component.config.ServerConfig;
import cn.com.telberio.b2bic.config.DesReader;
import cn.com.telberio.b2bic.config.FtpConfig;
import cn.com.telberio.b2bic.config.HttpServerConfig;
import cn.com.telberio.b2bic.config.HttpServiceConfig;
import cn.com.telberio.b2bic.config.HttpsServerConfig;
import cn.com.telberio.b2bic.config.HttpsServiceConfig;
import cn.com.telberio.b2bic.config.MultiProtocolServiceConfig;
import cn.com.telberio.b2bic.config.TcpServerConfig;
import cn.com.telberio.b2bic.config.TcpServiceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 企业前置应用配置（单例），读取配置目录下的b2bic.properties。<br>
 * 配置目录默认为./configuration/，可由系统属性b2bic.config.dir指定。
 */
public class Config {

    private static final Log logger = LogFactory.getLog(Config.class);

    /** 配置文件名 */
    public static final String CONFIG_FILE = "b2bic.properties";

    /** 是否仅启动Web管理服务 */
    public static boolean webOnly = false;

    /**
     * Set only after the constructor succeeds. If loading throws, it stays null and the next
     * getInstance call tries to load again.
     */
    private static Config instance = null;

    /**
     * Always ends with a separator after construction, so getPath can append a relative name
     * directly.
     */
    private String configDir;
    private Properties props = new Properties();
    /**
     * Used by getPwd to turn every encrypted password entry into plain text.
     */
    private DesReader desReader = new DesReader();

    private MultiProtocolServiceConfig corpInCfg;
    private MultiProtocolServiceConfig bankInCfg;
    private ServerConfig bankOutCfg;
    private ServerConfig corpOutCfg;
    /**
     * Keyed by the text between "cfgcorp.corpOut." and ".protocol". For example, the key
     * cfgcorp.corpOut.V1.protocol produces the entry "V1". It is filled once in the constructor
     * and read by getCorpOutCfg(String).
     */
    private Map<String, ServerConfig> corpOutCfgMap = new HashMap<String, ServerConfig>();
    private FtpConfig corpftpCfg;
    private FtpConfig bankftpCfg;

    /**
     * Synchronized so that concurrent first calls construct only one instance. Later calls return
     * the cached object.
     */
    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    private Config() {
        String dir = System.getProperty("b2bic.config.dir", "./configuration/");
        // Example: "conf" becomes "conf/", while "conf/" and "conf\" are kept unchanged.
        configDir = dir.endsWith("/") || dir.endsWith("\\") ? dir : dir + "/";
        File file = new File(configDir, CONFIG_FILE);
        // Reading through a UTF-8 Reader keeps non-ASCII values intact. Properties.load on a raw
        // stream would decode them as ISO-8859-1. The Reader is closed even when loading fails.
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            props.load(in);
            // The properties must already be loaded here, because every create*Cfg helper reads
            // from props.
            corpInCfg = createServiceCfg("cfgcorp.corpIn");
            bankInCfg = createServiceCfg("cfgbank.bankIn");
            bankOutCfg = createServerCfg("cfgbank.bankOut");
            corpOutCfg = createServerCfg("cfgcorp.corpOut");
            // 按版本号+系统ID配置的企业服务：cfgcorp.corpOut.<versionSystemId>.*
            for (String key : props.stringPropertyNames()) {
                // The length check skips both the default key and an empty id.
                // "cfgcorp.corpOut.protocol" is 24 characters and "cfgcorp.corpOut..protocol" is
                // 25, so neither passes the > test.
                if (key.startsWith("cfgcorp.corpOut.") && key.endsWith(".protocol")
                        && key.length() > "cfgcorp.corpOut..protocol".length()) {
                    // For cfgcorp.corpOut.V1.protocol the prefix is "cfgcorp.corpOut.V1" and the
                    // map key becomes "V1". That override is built with the same rules as the
                    // default peer.
                    String prefix = key.substring(0, key.length() - ".protocol".length());
                    corpOutCfgMap.put(prefix.substring("cfgcorp.corpOut.".length()), createServerCfg(prefix));
                }
            }
            // Both FTP configs are built whether or not FTP is used, so an undecryptable FTP
            // password still stops startup.
            corpftpCfg = createFtpCfg("cfgcorp.ftp");
            bankftpCfg = createFtpCfg("cfgbank.ftp");
        } catch (Exception e) {
            // The absolute path is logged so the file actually looked for is visible. The cause is
            // kept in the rethrown exception.
            logger.error("加载配置文件[" + file.getAbsolutePath() + "]失败", e);
            throw new IllegalStateException("加载配置文件失败:" + e.getMessage(), e);
        }
    }

    /**
     * Returns null only when the key is absent. A key with a blank value comes back as "".
     */
    private String get(String key) {
        String value = props.getProperty(key);
        return value == null ? null : value.trim();
    }

    /**
     * A blank value counts as missing. For example, "port=   " yields def.
     */
    private String get(String key, String def) {
        String value = get(key);
        return value == null || value.length() == 0 ? def : value;
    }

    /**
     * A missing or blank key yields def through its string form. Non-numeric text throws
     * NumberFormatException.
     */
    private int getInt(String key, int def) {
        return Integer.parseInt(get(key, String.valueOf(def)));
    }

    /**
     * Only "true" in any letter case gives true. Missing, blank, "yes" or "1" all give false.
     */
    private boolean getBool(String key) {
        return Boolean.parseBoolean(get(key, "false"));
    }

    /** 读取加密保存的密码 */
    private String getPwd(String key) throws Exception {
        return desReader.read(get(key));
    }

    /** 文件路径：相对路径以配置目录为基准 */
    private String getPath(String key) {
        String value = get(key);
        if (value == null || value.length() == 0 || new File(value).isAbsolute()) {
            return value;
        }
        return configDir + value;
    }

    private MultiProtocolServiceConfig createServiceCfg(String prefix) throws Exception {
        // Any protocol other than HTTP or HTTPS (case ignored) produces a TCP config, but the raw
        // text is still stored as the protocol.
        String protocol = get(prefix + ".protocol", "TCP");
        MultiProtocolServiceConfig cfg;
        if ("HTTPS".equalsIgnoreCase(protocol)) {
            HttpsServiceConfig https = new HttpsServiceConfig();
            https.setAlgorithm(get(prefix + ".algorithm", "TLS"));
            https.setStorePath(getPath(prefix + ".storePath"));
            https.setStoreType(get(prefix + ".storeType"));
            https.setStorePwd(getPwd(prefix + ".storePwd"));
            https.setClientAuth(getBool(prefix + ".clientAuth"));
            https.setSame(getBool(prefix + ".same"));
            https.setTrustPath(getPath(prefix + ".trustPath"));
            https.setTrustType(get(prefix + ".trustType"));
            https.setTrustPwd(getPwd(prefix + ".trustPwd"));
            cfg = https;
        } else if ("HTTP".equalsIgnoreCase(protocol)) {
            cfg = new HttpServiceConfig();
        } else {
            cfg = new TcpServiceConfig();
        }
        cfg.setProtocol(protocol);
        // The id is the part after the last dot. For example, "cfgbank.bankIn" gives "bankIn".
        cfg.setId(prefix.substring(prefix.lastIndexOf('.') + 1));
        cfg.setPort(getInt(prefix + ".port", 0));
        // When a key is missing, the default already held by the freshly created object is kept.
        cfg.setBacklog(getInt(prefix + ".backlog", cfg.getBacklog()));
        cfg.setSoTimeout(getInt(prefix + ".soTimeout", cfg.getSoTimeout()));
        cfg.setEncoding(get(prefix + ".encoding", cfg.getEncoding()));
        cfg.setPermit(getBool(prefix + ".permit"));
        cfg.setIpTables(get(prefix + ".ipTables"));
        cfg.setCorePoolSize(getInt(prefix + ".corePoolSize", cfg.getCorePoolSize()));
        cfg.setMaximumPoolSize(getInt(prefix + ".maximumPoolSize", cfg.getMaximumPoolSize()));
        cfg.setKeepAliveTime(getInt(prefix + ".keepAliveTime", cfg.getKeepAliveTime()));
        return cfg;
    }

    private ServerConfig createServerCfg(String prefix) throws Exception {
        String protocol = get(prefix + ".protocol", "TCP");
        ServerConfig cfg;
        // The HTTP settings below are applied after the swap to the HTTPS subclass, so an HTTPS
        // peer also receives the url, header and statusOk values.
        if ("HTTP".equalsIgnoreCase(protocol) || "HTTPS".equalsIgnoreCase(protocol)) {
            HttpServerConfig http = new HttpServerConfig();
            if ("HTTPS".equalsIgnoreCase(protocol)) {
                HttpsServerConfig https = new HttpsServerConfig();
                https.setAlgorithm(get(prefix + ".algorithm", "TLS"));
                https.setStorePath(getPath(prefix + ".storePath"));
                https.setStoreType(get(prefix + ".storeType"));
                https.setStorePwd(getPwd(prefix + ".storePwd"));
                https.setTrustPath(getPath(prefix + ".trustPath"));
                https.setTrustType(get(prefix + ".trustType"));
                https.setTrustPwd(getPwd(prefix + ".trustPwd"));
                http = https;
            }
            http.setUrl(get(prefix + ".url"));
            http.setHeader(get(prefix + ".header"));
            // Example: "200, 204" becomes {200, 204}. Every comma-separated item must parse as an
            // integer, or construction fails.
            String[] oks = get(prefix + ".statusOk", "200").split(",");
            int[] statusOk = new int[oks.length];
            for (int i = 0; i < oks.length; i++) {
                statusOk[i] = Integer.parseInt(oks[i].trim());
            }
            http.setStatusOk(statusOk);
            cfg = http;
        } else {
            TcpServerConfig tcp = new TcpServerConfig();
            // The address is required. TcpServerConfig.setAddress splits the text directly, so a
            // missing key fails the whole load.
            tcp.setAddress(get(prefix + ".address"));
            tcp.setConnectRandom(getBool(prefix + ".connectRandom"));
            cfg = tcp;
        }
        // Unlike createServiceCfg, the id starts after the first dot. "cfgbank.bankOut" gives
        // "bankOut", and "cfgcorp.corpOut.V1" gives "corpOut.V1".
        cfg.setId(prefix.substring(prefix.indexOf('.') + 1));
        cfg.setTimeout(getInt(prefix + ".timeout", cfg.getTimeout()));
        return cfg;
    }

    /**
     * Defaults: port 21, GBK file names, a 60000 ms timeout, one retry after 1000 ms, remote
     * directory "." and local temporary directory "./temp".
     */
    private FtpConfig createFtpCfg(String prefix) throws Exception {
        FtpConfig cfg = new FtpConfig();
        cfg.setProtocol(get(prefix + ".protocol", "FTP"));
        cfg.setHostname(get(prefix + ".hostname"));
        cfg.setPort(getInt(prefix + ".port", 21));
        cfg.setFtpname(get(prefix + ".ftpname"));
        cfg.setFtppwd(getPwd(prefix + ".ftppwd"));
        cfg.setEncoding(get(prefix + ".encoding", "GBK"));
        cfg.setSoTimeout(getInt(prefix + ".soTimeout", 60000));
        cfg.setExceptionRetryCts(get(prefix + ".exceptionRetryCts", "1"));
        cfg.setRetryDelayTime(get(prefix + ".retryDelayTime", "1000"));
        cfg.setProxyType(get(prefix + ".proxyType"));
        cfg.setProxyHost(get(prefix + ".proxyHost"));
        cfg.setProxyPort(get(prefix + ".proxyPort"));
        cfg.setProxyUsername(get(prefix + ".proxyUsername"));
        cfg.setProxyPassword(getPwd(prefix + ".proxyPassword"));
        cfg.setDefaultDir(get(prefix + ".defaultDir", "."));
        cfg.setLocalTempDir(get(prefix + ".localTempDir", "./temp"));
        return cfg;
    }

    /**
     * Returns null unless an interval key exists. A present but empty interval still creates a
     * config, using the 86400 default, because get returns "" rather than null.
     */
    private ClearConfig createClearCfg(String prefix) {
        if (get(prefix + ".interval") == null) {
            return null;
        }
        ClearConfig cfg = new ClearConfig();
        cfg.setId(get(prefix + ".id"));
        cfg.setDir(get(prefix + ".dir"));
        // Defaults to 30 when the key is missing or blank.
        cfg.setReserveTime(getInt(prefix + ".reserveTime", 30));
        cfg.setInterval(getInt(prefix + ".interval", 86400));
        cfg.setToStart(getBool(prefix + ".toStart"));
        cfg.setExcuteTime(get(prefix + ".excuteTime"));
        return cfg;
    }

    /**
     * Example: " A, ,B,A" gives {A, B}. A missing key gives an empty set. A new set is built on
     * each call.
     */
    private Set<String> getSet(String key) {
        Set<String> set = new HashSet<String>();
        for (String code : get(key, "").split(",")) {
            if (code.trim().length() > 0) {
                set.add(code.trim());
            }
        }
        return set;
    }

    /** 是否启动下行(接收银行请求)服务 */
    public static boolean isUseBankIn() {
        // Static, so calling it loads the configuration if that has not already happened.
        return getInstance().getBool("cfgbank.useBankIn");
    }

    public String getConfigDir() {
        return configDir;
    }

    public String getSystemName() {
        return get("cfgsys.systemName", "B2BIC");
    }

    public String getClientVersion() {
        return get("cfgsys.clientVersion", "");
    }

    public String getWebServerCfgPath() {
        return getPath("cfgsys.webServerCfg");
    }

    public String getIoFileBaseDir() {
        return get("cfgsys.ioFileBaseDir", "iotable/");
    }

    public String getIoFileMapFileName() {
        return get("cfgsys.ioFileMapFileName", "iomap.xml");
    }

    public int getDerbyServerPort() {
        return getInt("cfgsys.derbyPort", 1527);
    }

    /** 数据库连接配置：driver、url、user、password、initSql */
    public Map getDbConfigMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("driver", get("cfgsys.db.driver", "org.apache.derby.jdbc.ClientDriver"));
        map.put("url", get("cfgsys.db.url"));
        map.put("user", get("cfgsys.db.user"));
        try {
            map.put("password", getPwd("cfgsys.db.password"));
        } catch (Exception e) {
            throw new IllegalStateException("数据库密码解密失败", e);
        }
        map.put("initSql", getPath("cfgsys.db.initSql"));
        return map;
    }

    public SchedulerConfig getScheCfg() {
        // A new scheduler config is built on each call, keeping the object's own defaults for
        // missing keys.
        SchedulerConfig cfg = new SchedulerConfig();
        cfg.setCorePoolSize(getInt("cfgsys.scheduler.corePoolSize", cfg.getCorePoolSize()));
        cfg.setKeepAliveTime(getInt("cfgsys.scheduler.keepAliveTime", cfg.getKeepAliveTime()));
        cfg.setThreadName(get("cfgsys.scheduler.threadName", cfg.getThreadName()));
        cfg.setAllowCoreThreadTimeOut(getBool("cfgsys.scheduler.allowCoreThreadTimeOut"));
        return cfg;
    }

    public ClearConfig getFileClearCfg() {
        // May return null; see createClearCfg.
        return createClearCfg("cfgsys.fileClear");
    }

    public ClearConfig getDbClearCfg() {
        return createClearCfg("cfgsys.dbClear");
    }

    public MultiProtocolServiceConfig getCorpInCfg() {
        return corpInCfg;
    }

    public MultiProtocolServiceConfig getBankInCfg() {
        return bankInCfg;
    }

    public ServerConfig getBankOutCfg() {
        return bankOutCfg;
    }

    /** 默认的企业服务 */
    public ServerConfig getCorpOutCfg() {
        return corpOutCfg;
    }

    /** 按版本号+系统ID取企业服务，未单独配置时取默认 */
    public ServerConfig getCorpOutCfg(String versionSystemId) {
        // An id without its own entry, including null, falls back to the default corpOut peer.
        ServerConfig cfg = corpOutCfgMap.get(versionSystemId);
        return cfg == null ? corpOutCfg : cfg;
    }

    public FtpConfig getCorpftpCfg() {
        return corpftpCfg;
    }

    public FtpConfig getBankftpCfg() {
        return bankftpCfg;
    }

    public Set<String> getSignTradeCodes_up() {
        return getSet("cfgcorp.signTradeCodes");
    }

    public Set<String> getSignTradeCodes_down() {
        return getSet("cfgbank.signTradeCodes");
    }

    /** 允许的下行外联客户号列表(",id1,id2,")，为空时不限制 */
    public String getDownReqIdList() {
        return get("cfgcorp.downReqIdList", "");
    }

    /** 下行模式：1-发往企业的报文只含8位长度及报文体 */
    public int getDownMode() {
        return getInt("cfgcorp.downMode", 0);
    }

    public boolean isNormalFormat() {
        // Parsed directly rather than through getBool, so a missing key yields true.
        return Boolean.parseBoolean(get("cfgcorp.normalFormat", "true"));
    }

    public String getDataVersion() {
        return get("cfgcorp.dataVersion", "");
    }

    public String getCorpCode() {
        return get("cfgcorp.corpCode", "");
    }

    public String getTranCode() {
        return get("cfgcorp.tranCode", "");
    }

    public boolean isDataEndFlag() {
        return getBool("cfgcorp.dataEndFlag");
    }

    public String getUpResponseModel() {
        return get("cfgcorp.upResponseModel", "");
    }

    public String getFixed8LErrorBodyBase64() {
        return get("cfgcorp.fixed8LErrorBodyBase64", "");
    }

    public String getSignMode() {
        return get("cfgsign.signMode", "SM2_SOFT");
    }

    public String getVerifySignMode() {
        // Falls back to the signing mode, which itself defaults to SM2_SOFT when unset.
        return get("cfgsign.verifySignMode", getSignMode());
    }

    public boolean isSignInitOnStart() {
        return getBool("cfgsign.signInitOnStart");
    }

    public boolean isUseSM2P7AS1Alg() {
        return getBool("cfgsign.useSM2P7AS1Alg");
    }

    /** 企业签名私钥文件 */
    public String getSignKeyFile() {
        return getPath("cfgsign.keyFile");
    }

    /** 银行验签证书文件 */
    public String getVerifyCertFile() {
        return getPath("cfgsign.verifyCertFile");
    }

    public boolean isUseCorpFtp() {
        return getBool("cfgfile.useCorpFtp");
    }

    public boolean isNotify() {
        return getBool("cfgfile.notify");
    }

    public boolean isFileDoSign() {
        return getBool("cfgfile.fileDoSign");
    }

    public boolean isFileDoZip() {
        return getBool("cfgfile.fileDoZip");
    }

    public String getHashAlg() {
        return get("cfgfile.hashAlg", "SM3");
    }

    public String getFileCryptAlg() {
        return get("cfgfile.fileCryptAlg", "DESede/ECB/PKCS5Padding");
    }

    public String getFileKeyAlg() {
        return get("cfgfile.fileKeyAlg", "DESede");
    }
}
