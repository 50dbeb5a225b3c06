/*
 * Opens HTTP(S) connections to configured peers with Commons HttpClient 3 and posts raw byte
 * bodies. genConnect resolves the port, picks plain HTTP or a TLS protocol built from the peer's
 * key and trust stores, applies the timeout, and opens the connection. postSend then runs one POST
 * over that open connection and returns the status and body. Neither method closes the connection.
 */
package cn.com.telberio.b2bic.http;

import cn.com.telberio.b2bic.config.HttpServerConfig;
import cn.com.telberio.b2bic.config.HttpsServerConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP(S)客户端工具
 */
public class HttpUtil {

    private static final Log log = LogFactory.getLog(HttpUtil.class);

    /**
     * 按配置建立到对端的HTTP(S)连接
     */
    public static HttpConnection genConnect(HttpServerConfig cfg) throws Exception {
        URL url = new URL(cfg.getUrl());
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        Protocol protocol = Protocol.getProtocol("http");
        if (cfg instanceof HttpsServerConfig) {
            // A new Protocol is created per connection instead of being registered globally, so
            // each peer keeps its own key and trust stores.
            protocol = new Protocol("https", new SslFactory(createSslContext((HttpsServerConfig) cfg).getSocketFactory()), port);
        }
        HttpConnection conn = new HttpConnection(url.getHost(), port, protocol);
        // The configured timeout bounds both connecting and each blocking read.
        conn.getParams().setConnectionTimeout(cfg.getTimeout());
        conn.getParams().setSoTimeout(cfg.getTimeout());
        conn.open();
        return conn;
    }

    /**
     * 以POST方式发送请求并读取应答
     */
    public static HttpRspVo postSend(HttpConnection conn, HttpReqVo reqVo, boolean corpway, String versionSystemId)
            throws Exception {
        if (log.isInfoEnabled()) {
            log.info("HTTP发送至" + (corpway ? "企业" : "银行") + "[" + reqVo.getUrl() + "],版本号系统ID[" + versionSystemId + "]");
        }
        PostMethod post = new PostMethod(reqVo.getUrl());
        if (reqVo.getHeader() != null) {
            // Example: "A: 1|B:2|bad" sets A=1 and B=2. "bad" has no colon and is skipped, and
            // ":x" is skipped because the name would be empty.
            for (String item : reqVo.getHeader().split("\\|")) {
                int p = item.indexOf(':');
                if (p > 0) {
                    post.setRequestHeader(item.substring(0, p).trim(), item.substring(p + 1).trim());
                }
            }
        }
        post.setRequestEntity(new ByteArrayRequestEntity(reqVo.getBody()));
        // A new HttpState on each call means no cookies or credentials carry over between
        // requests.
        post.execute(new HttpState(), conn);
        HttpRspVo rsp = new HttpRspVo();
        rsp.setStatus(post.getStatusCode());
        // Reads the entire response body into memory.
        rsp.setBody(post.getResponseBody());
        if (log.isInfoEnabled()) {
            log.info("HTTP应答状态[" + rsp.getStatus() + "]");
        }
        return rsp;
    }

    private static SSLContext createSslContext(HttpsServerConfig cfg) throws Exception {
        KeyManagerFactory kmf = null;
        // A client certificate is offered only when a key store is configured. Its password also
        // unlocks the private key.
        if (cfg.getStorePath() != null && cfg.getStorePath().length() > 0) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(loadKeyStore(cfg.getStorePath(), cfg.getStorePwd(), cfg.getStoreType()), cfg.getStorePwd().toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (cfg.getTrustPath() != null && cfg.getTrustPath().length() > 0) {
            tmf.init(loadKeyStore(cfg.getTrustPath(), cfg.getTrustPwd(), cfg.getTrustType()));
        } else {
            // A null KeyStore makes the factory use the JVM's default trusted certificates.
            tmf.init((KeyStore) null);
        }
        SSLContext ctx = SSLContext.getInstance(cfg.getAlgorithm());
        // A null key-manager array sends no client certificate. A null SecureRandom selects the
        // default source.
        ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore loadKeyStore(String path, String pwd, String type) throws Exception {
        // A blank or missing type falls back to KeyStore.getDefaultType(). The stream is closed
        // after loading.
        KeyStore ks = KeyStore.getInstance(type == null || type.length() == 0 ? KeyStore.getDefaultType() : type);
        try (FileInputStream in = new FileInputStream(path)) {
            ks.load(in, pwd.toCharArray());
        }
        return ks;
    }

    /**
     * 基于SSLSocketFactory的HTTPS套接字工厂
     */
    private static class SslFactory implements SecureProtocolSocketFactory {

        private SSLSocketFactory factory;

        SslFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        public Socket createSocket(String host, int port) throws IOException {
            return factory.createSocket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return factory.createSocket(host, port, localAddress, localPort);
        }

        /**
         * This overload honours the connect timeout from params by creating an unconnected socket
         * and then connecting. The simpler overloads use the factory's own blocking connect.
         */
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                HttpConnectionParams params) throws IOException {
            Socket socket = factory.createSocket();
            if (localAddress != null) {
                socket.bind(new java.net.InetSocketAddress(localAddress, localPort));
            }
            socket.connect(new java.net.InetSocketAddress(host, port), params.getConnectionTimeout());
            return socket;
        }

        /**
         * Layers TLS over an already connected socket, for example one opened through a proxy.
         */
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return factory.createSocket(socket, host, port, autoClose);
        }
    }
}
