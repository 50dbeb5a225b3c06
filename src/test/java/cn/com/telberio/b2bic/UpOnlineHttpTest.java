/*
 * Runs the program with corpIn on HTTPS requiring client certificates, forwarding over HTTPS to a
 * fake bank peer, all keyed from one keystore made at startup. The tests check a round trip, the
 * E00010 code when the peer returns status 500, and that a client without a certificate fails
 * before anything reaches the peer.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 上行联机交易：企业经corpIn(HTTPS，验证客户端)至银行(HTTPS)；状态码不在statusOk内时应答Rsp错误
 */
public class UpOnlineHttpTest {

    static FakeHttpPeer bank;
    static Properties props;
    static SSLContext ssl;

    @BeforeClass
    public static void start() throws Exception {
        File store = new File(java.nio.file.Files.createTempDirectory("ks").toFile(), "b2bic.p12");
        Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "b2bic", "-keyalg", "RSA", "-dname",
                "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore",
                store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        // The same self-signed store is key and trust store for the test client, the peer and the
        // program, so each side trusts the others.
        ssl = sslContext(store);
        bank = new FakeHttpPeer(ssl);
        // The configuration takes store passwords in the DES form produced by TestApp.des.
        String pwd = TestApp.des("changeit");
        props = TestApp.config("cfgcorp.corpIn.protocol", "HTTPS", "cfgcorp.corpIn.storePath", store.getPath(),
                "cfgcorp.corpIn.storeType", "PKCS12", "cfgcorp.corpIn.storePwd", pwd, "cfgcorp.corpIn.clientAuth", "true",
                "cfgcorp.corpIn.same", "true", "cfgbank.bankOut.protocol", "HTTPS", "cfgbank.bankOut.url", bank.url,
                "cfgbank.bankOut.header", "X-B2B:b2bic", "cfgbank.bankOut.trustPath", store.getPath(),
                "cfgbank.bankOut.trustType", "PKCS12", "cfgbank.bankOut.trustPwd", pwd);
        TestApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestApp.stop();
    }

    /**
     * Key managers supply the certificate to present and trust managers the certificate to accept,
     * both from the one store.
     */
    static SSLContext sslContext(File store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private byte[] post(SSLContext ctx, byte[] msg) throws Exception {
        // A new client per call, so each request uses exactly the given context.
        HttpClient client = HttpClient.newBuilder().sslContext(ctx).build();
        URI uri = URI.create("https://127.0.0.1:" + props.getProperty("cfgcorp.corpIn.port") + "/");
        return client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofByteArray(msg)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    @Test
    public void postedTradeGoesToBankOverHttpsAndBack() throws Exception {
        bank.status = 200;
        byte[] rsp = post(ssl, TestApp.a001("01", "CORP001", "PAY001", "", "<Result>https</Result>".getBytes(), null));
        byte[] got = bank.take();
        assertEquals("PAY001", TestApp.head(got, 36, 6));
        assertEquals("<Result>https</Result>", TestApp.body(got));
        assertEquals("<Result>http ok</Result>", TestApp.body(rsp));
    }

    @Test
    public void bankStatusOutsideStatusOkGivesRspError() throws Exception {
        bank.status = 500;
        byte[] rsp = post(ssl, TestApp.a001("01", "CORP001", "PAY001", "", "<Result/>".getBytes(), null));
        assertEquals("E00010", TestApp.head(rsp, 83, 6));
    }

    @Test
    public void clientWithoutCertificateIsRefused() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(props.getProperty("cfgcorp.corpIn.storePath"))) {
            ks.load(in, "changeit".toCharArray());
        }
        tmf.init(ks);
        // Trust managers only: the client accepts the server but has no certificate to show when
        // asked.
        SSLContext trustOnly = SSLContext.getInstance("TLS");
        trustOnly.init(null, tmf.getTrustManagers(), null);
        // Cleared first so messages from earlier tests do not count.
        bank.received.clear();
        try {
            post(trustOnly, TestApp.a001("01", "CORP001", "PAY001", "", "<Result/>".getBytes(), null));
            // The AssertionError is not an IOException, so it escapes the catch and fails the
            // test.
            throw new AssertionError("未验证客户端证书");
        } catch (java.io.IOException expected) {
            assertTrue(bank.received.isEmpty());
        }
    }
}
