/*
 * Covers down mode 1. A bank A001 request from bankIn reaches the enterprise as only an 8-digit
 * length plus the body. The enterprise's bare reply body is wrapped into an A001 answer for the
 * bank. The class-level setup runs one header-less TCP peer and one HTTP peer: system ID 01 is
 * routed to corpOut.address and 02 to the A00102 URL.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 下行模式1：发往企业的只有8位长度+报文体，企业应答的报文体由前置组成A001应答给银行
 */
public class DownModeTest {

    static FakePeer corp;
    static FakeHttpPeer httpCorp;
    static int bankIn;

    @BeforeClass
    public static void start() throws Exception {
        corp = new FakePeer(false, 0);
        // A header-less peer reads and answers only the length plus body, matching what mode 1
        // sends.
        corp.noHeader = true;
        corp.answer = "<Result>tcp body</Result>";
        httpCorp = new FakeHttpPeer(null);
        // The HTTP peer also answers in length-plus-body form: "<Result>http body</Result>" is 8 +
        // 9 + 9 = 26 bytes, hence "00000026".
        httpCorp.answer = "00000026<Result>http body</Result>".getBytes();
        // downReqIdList为空：任意外联客户号均放行
        bankIn = Integer.parseInt(TestApp.config("cfgcorp.downMode", "1", "cfgcorp.downReqIdList", "",
                "cfgcorp.corpOut.address", "127.0.0.1:" + corp.port,
                "cfgcorp.corpOut.A00102.protocol", "HTTP", "cfgcorp.corpOut.A00102.url", httpCorp.url)
                .getProperty("cfgbank.bankIn.port"));
        TestApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestApp.stop();
        corp.close();
    }

    @Test
    public void tcpCorpGetsBodyOnlyAndItsBodyReturnsInA001() throws Exception {
        byte[] rsp = TestApp.call(bankIn,
                TestApp.a001("01", "ANY0815", "PAY009", "", "<Result>down</Result>".getBytes(), new byte[0]));
        // "<Result>down</Result>" is 8 + 4 + 9 = 21 bytes, so the enterprise must see exactly
        // "00000021" followed by the body.
        assertEquals("00000021<Result>down</Result>", new String(corp.take(), "GBK"));
        // The request's trade code is echoed at offset 36, and offset 83 holds the response code,
        // where "000000" means success.
        assertEquals("PAY009", TestApp.head(rsp, 36, 6));
        assertEquals("000000", TestApp.head(rsp, 83, 6));
        assertEquals("<Result>tcp body</Result>", TestApp.body(rsp));
    }

    @Test
    public void httpCorpGetsBodyOnlyAndItsBodyReturnsInA001() throws Exception {
        byte[] rsp = TestApp.call(bankIn,
                TestApp.a001("02", "ANY0815", "PAY009", "", "<Result>down</Result>".getBytes(), new byte[0]));
        assertEquals("00000021<Result>down</Result>", new String(httpCorp.take(), "GBK"));
        assertEquals("PAY009", TestApp.head(rsp, 36, 6));
        assertEquals("000000", TestApp.head(rsp, 83, 6));
        assertEquals("<Result>http body</Result>", TestApp.body(rsp));
    }
}
