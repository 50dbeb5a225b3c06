/*
 * Local HTTP or HTTPS endpoint for routing tests. Every request to any path has its body queued in
 * received and is answered with the current status and answer; tests may change both between
 * calls. Passing an SSLContext switches to HttpsServer, and url is built after start from the port
 * that was actually bound.
 */
package cn.com.telberio.b2bic;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * 模拟HTTP(S)对端：记下请求体，以status应答answer
 */
public class FakeHttpPeer {

    /**
     * Request bodies in arrival order; take drains them.
     */
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    /**
     * Status and answer are volatile because the server's handler thread reads them while tests
     * set them.
     */
    public volatile int status = 200;
    public volatile byte[] answer;
    public final String url;
    private final HttpServer server;

    public FakeHttpPeer(SSLContext ssl) throws Exception {
        // The default answer is an A001 response whose body is "<Result>http ok</Result>", which
        // DownOnlineTest expects back.
        answer = TestApp.a001("01", "", "RSP001", "", "<Result>http ok</Result>".getBytes(), null);
        // Port 0 lets the system pick a free port, read back from getAddress when url is built.
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", 0);
        if (ssl == null) {
            server = HttpServer.create(addr, 10);
        } else {
            HttpsServer https = HttpsServer.create(addr, 10);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        // The response length is answer.length in bytes, so a fixed Content-Length is sent.
        server.createContext("/", ex -> {
            received.add(TestApp.readAll(ex.getRequestBody()));
            ex.sendResponseHeaders(status, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        url = (ssl == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort() + "/b2b";
    }

    public byte[] take() throws Exception {
        // Waits up to 20 seconds and returns null on timeout instead of throwing.
        return received.poll(20, TimeUnit.SECONDS);
    }
}
