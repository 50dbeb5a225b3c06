/*
 * 替代品：代为实现厂商框架 cn.com.agree.webserver 的Web管理服务（原库无处可得）。
 * 原为厂商的Web管理控制台，此处仅以简单的HTTP(S)服务查看和保存应用配置文件。
 */
package cn.com.agree.webserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import cn.com.agree.server.base.SimpleService;
import cn.com.telberio.b2bic.config.HttpsServiceConfig;
import cn.com.telberio.b2bic.sign.SignFactory;

/**
 * Web管理服务：GET / 返回应用配置文件内容，POST / 以请求体保存为新的应用配置文件
 */
public class WebServer extends SimpleService {

    private static final Log logger = LogFactory.getLog(WebServer.class);

    private String configFilePath;
    private HttpsServiceConfig httpsCfg;
    private SignFactory signFactory;
    private Path appConfigFile;
    private HttpServer server;

    /**
     * 设置Web管理服务配置文件路径（properties：web.port、web.configFile）
     */
    public void setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    /**
     * 设置HTTPS配置，设置后以HTTPS方式监听
     */
    public void setHttpsCfg(HttpsServiceConfig httpsCfg) {
        this.httpsCfg = httpsCfg;
    }

    /**
     * 设置签名工厂
     */
    public void setSignFactory(SignFactory signFactory) {
        this.signFactory = signFactory;
    }

    /**
     * 读取配置并建立监听
     */
    public void init() {
        Properties props = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(configFilePath), StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            throw new RuntimeException("读取Web管理服务配置文件失败:" + configFilePath, e);
        }
        int port = Integer.parseInt(props.getProperty("web.port", "").trim());
        appConfigFile = Paths.get(props.getProperty("web.configFile", "").trim());
        try {
            if (httpsCfg == null) {
                server = HttpServer.create(new InetSocketAddress(port), 50);
            } else {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 50);
                final boolean clientAuth = httpsCfg.isClientAuth();
                https.setHttpsConfigurator(new HttpsConfigurator(createSslContext()) {
                    public void configure(HttpsParameters params) {
                        SSLParameters p = getSSLContext().getDefaultSSLParameters();
                        p.setNeedClientAuth(clientAuth);
                        params.setSSLParameters(p);
                    }
                });
                server = https;
            }
        } catch (Exception e) {
            throw new RuntimeException("建立Web管理服务监听失败，端口:" + port, e);
        }
        server.createContext("/", this::handle);
        logger.info("Web管理服务初始化完成，端口:" + port + (httpsCfg == null ? "(HTTP)" : "(HTTPS)")
                + "，应用配置文件:" + appConfigFile);
    }

    /**
     * 启动监听（不阻塞调用线程）
     */
    public void start() {
        server.start();
        super.start();
        logger.info("Web管理服务已启动");
    }

    /**
     * 停止监听
     */
    public void stop() {
        super.stop();
        if (server != null) {
            server.stop(0);
            server = null;
            logger.info("Web管理服务已停止");
        }
    }

    private SSLContext createSslContext() throws Exception {
        String storeType = empty(httpsCfg.getStoreType()) ? KeyStore.getDefaultType() : httpsCfg.getStoreType();
        KeyStore keyStore = loadKeyStore(httpsCfg.getStorePath(), httpsCfg.getStorePwd(), storeType);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, httpsCfg.getStorePwd().toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (!httpsCfg.isClientAuth()) {
            tmf.init((KeyStore) null);
        } else if (httpsCfg.isSame()) {
            tmf.init(keyStore);
        } else {
            String trustType = empty(httpsCfg.getTrustType()) ? KeyStore.getDefaultType() : httpsCfg.getTrustType();
            tmf.init(loadKeyStore(httpsCfg.getTrustPath(), httpsCfg.getTrustPwd(), trustType));
        }
        SSLContext ctx = SSLContext.getInstance(empty(httpsCfg.getAlgorithm()) ? "TLS" : httpsCfg.getAlgorithm());
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore loadKeyStore(String path, String pwd, String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(path)) {
            ks.load(in, pwd.toCharArray());
        }
        return ks;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if ("GET".equalsIgnoreCase(method)) {
                reply(ex, 200, Files.readAllBytes(appConfigFile));
            } else if ("POST".equalsIgnoreCase(method)) {
                byte[] body;
                try (InputStream in = ex.getRequestBody()) {
                    body = in.readAllBytes();
                }
                Path dir = appConfigFile.toAbsolutePath().getParent();
                Path tmp = Files.createTempFile(dir, appConfigFile.getFileName().toString(), ".tmp");
                try {
                    Files.write(tmp, body);
                    Files.move(tmp, appConfigFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    Files.deleteIfExists(tmp);
                }
                logger.info("应用配置文件已由Web管理服务更新:" + appConfigFile + "，来自" + ex.getRemoteAddress());
                reply(ex, 200, "配置已保存，重启应用后生效。\n".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().set("Allow", "GET, POST");
                reply(ex, 405, "不支持的请求方法\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            logger.error("Web管理服务处理请求出错:" + e.getMessage(), e);
            reply(ex, 500, ("处理失败:" + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
