/*
 * Runs the program with corpIn on HTTP, non-standard format, data version A00201 and reply model
 * A001toFixed8L, using a fake HTTP peer as the bank. The tests check what reaches the bank and
 * what the corp gets back. Both tests share the one program and peer made in start.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 上行：企业经corpIn(HTTP)发送非标准格式数据，以A002报文转发银行(HTTP)；应答模式A001toFixed8L
 */
public class UpNonStandardTest {

    static FakeHttpPeer bank;
    static Properties props;

    @BeforeClass
    public static void start() throws Exception {
        bank = new FakeHttpPeer(null);
        props = TestApp.config("cfgcorp.corpIn.protocol", "HTTP", "cfgbank.bankOut.protocol", "HTTP",
                "cfgbank.bankOut.url", bank.url, "cfgcorp.normalFormat", "false", "cfgcorp.dataVersion", "A00201",
                "cfgcorp.corpCode", "CORP009", "cfgcorp.tranCode", "NS0001", "cfgcorp.upResponseModel", "A001toFixed8L");
        TestApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestApp.stop();
    }

    private String post(byte[] data) throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + props.getProperty("cfgcorp.corpIn.port") + "/");
        return new String(HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
                .POST(HttpRequest.BodyPublishers.ofByteArray(data)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body(), "GBK");
    }

    @Test
    public void rawDataGoesToBankAsA002AndCorpGetsFixed8LBody() throws Exception {
        // Each test sets the peer's status itself, so results do not depend on test order.
        bank.status = 200;
        String rsp = post("<Result>raw</Result>".getBytes());
        // Raw data leaves as A002 with corp code CORP009 and trade code NS0001 taken from the
        // configuration.
        byte[] got = bank.take();
        assertEquals("A002", new String(got, 0, 4));
        assertEquals("01", TestApp.head(got, 0, 2));
        assertEquals("CORP009", TestApp.head(got, 6, 20));
        assertEquals("NS0001", TestApp.head(got, 36, 6));
        assertTrue(TestApp.head(got, 89, 100).startsWith("ip="));
        assertEquals("<Result>raw</Result>", TestApp.body(got));
        // Fixed8L puts the reply body's length before it in 8 digits: <Result>http ok</Result> is
        // 24 bytes, giving 00000024.
        assertEquals("00000024<Result>http ok</Result>", rsp);
    }

    @Test
    public void bankErrorGivesCodeAndMessageOrFixed8LErrorBody() throws Exception {
        bank.status = 500;
        assertTrue(post("<Result>raw</Result>".getBytes()).startsWith("E00010"));
        String rsp = post(TestApp.a001("01", "CORP001", "PAY001", "", "<Result/>".getBytes(), null));
        assertTrue(rsp, rsp.matches("\\d{8}<Result><Code>E00010</Code><Msg>返回报文错误</Msg></Result>"));
        // The prefix counts GBK bytes, so each Chinese character counts twice.
        assertEquals(Integer.parseInt(rsp.substring(0, 8)), rsp.substring(8).getBytes("GBK").length);
    }
}
