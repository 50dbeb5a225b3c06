/*
 * Tests bank-to-enterprise online trades arriving on bankIn. The allow-list ",CORP001," admits
 * only CORP001. SIGN02 is configured as a signed trade, so its trailing signature area is checked
 * against the bank key before anything is forwarded. The system ID selects the enterprise: 01 goes
 * to the TCP FakePeer at corpOut.address, 02 to the HTTP peer, and 09 to a free port that nothing
 * listens on. Error replies carry an E-code at offset 83 and leave the peer's queue empty.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.agree.sign.SM2Sign;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 下行联机交易：银行经bankIn(TCP)至企业(按版本号+系统ID选TCP/HTTP企业服务)
 */
public class DownOnlineTest {

    static FakePeer corp;
    static FakeHttpPeer httpCorp;
    static int bankIn;

    @BeforeClass
    public static void start() throws Exception {
        corp = new FakePeer(false, 0);
        httpCorp = new FakeHttpPeer(null);
        // A00109 is given a port from freePort that nothing binds, so any trade with system ID 09
        // fails to connect.
        bankIn = Integer.parseInt(TestApp.config("cfgcorp.downReqIdList", ",CORP001,",
                "cfgbank.signTradeCodes", "SIGN02", "cfgcorp.corpOut.address", "127.0.0.1:" + corp.port,
                "cfgcorp.corpOut.A00102.protocol", "HTTP", "cfgcorp.corpOut.A00102.url", httpCorp.url,
                "cfgcorp.corpOut.A00109.protocol", "TCP",
                "cfgcorp.corpOut.A00109.address", "127.0.0.1:" + TestApp.freePort())
                .getProperty("cfgbank.bankIn.port"));
        TestApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestApp.stop();
        corp.close();
    }

    /** 银行发出的报文：签名区为bank.key对signOf的签名，signOf为空时签名本报文(版本号+报文头+报文体) */
    private static byte[] signed(String corpCode, String body, byte[] signOf) throws Exception {
        // The null last argument builds the message without a signature area, so one can be
        // appended below.
        byte[] msg = TestApp.a001("01", corpCode, "SIGN02", "", body.getBytes("GBK"), null);
        // When signOf is not null, the signature covers other bytes: it is well formed but does
        // not match msg, which is what the tamper test needs.
        byte[] sign = new SM2Sign("configuration/key/bank.key", null).hashAndSign(signOf == null ? msg : signOf);
        // The signature area is a six-digit zero-padded length followed by the signature bytes;
        // for example, a 70-byte signature gets the prefix "000070".
        return FakePeer.concat(msg, FakePeer.concat(String.format("%06d", sign.length).getBytes(), sign));
    }

    @Test
    public void unsignedTradeGoesToTcpCorpAndAnswerBackToBank() throws Exception {
        byte[] rsp = TestApp.call(bankIn,
                TestApp.a001("01", "CORP001", "NOSIGN", "", "<Result>down</Result>".getBytes(), new byte[0]));
        byte[] got = corp.take();
        // In the forwarded message the customer code occupies 20 characters at offset 6, and the
        // trade code occupies 6 characters at offset 36.
        assertEquals("CORP001", TestApp.head(got, 6, 20));
        assertEquals("NOSIGN", TestApp.head(got, 36, 6));
        assertEquals("<Result>down</Result>", TestApp.body(got));
        // The bank receives the enterprise's default answer body unchanged.
        assertEquals("<Result>peer ok</Result>", TestApp.body(rsp));
    }

    @Test
    public void signedTradeVerifiedWithBankCertGoesToCorp() throws Exception {
        byte[] rsp = TestApp.call(bankIn, signed("CORP001", "<Result>sign</Result>", null));
        byte[] got = corp.take();
        assertEquals("SIGN02", TestApp.head(got, 36, 6));
        assertEquals("<Result>sign</Result>", TestApp.body(got));
        assertEquals("<Result>peer ok</Result>", TestApp.body(rsp));
    }

    @Test
    public void tamperedSignatureGivesVerifyErrorAndCorpGetsNothing() throws Exception {
        byte[] rsp = TestApp.call(bankIn, signed("CORP001", "<Result>sign</Result>", "tampered".getBytes()));
        assertEquals("E00005", TestApp.head(rsp, 83, 6));
        // isEmpty is used instead of take, because take would wait 20 seconds for a message that
        // must never arrive.
        assertTrue(corp.received.isEmpty());
    }

    @Test
    public void unlistedCorpCodeIsRefused() throws Exception {
        byte[] rsp = TestApp.call(bankIn,
                TestApp.a001("01", "CORP999", "NOSIGN", "", "<Result/>".getBytes(), new byte[0]));
        assertEquals("E00002", TestApp.head(rsp, 83, 6));
        // Offset 89 holds a 100-character message field whose text ends with the bracketed reason.
        assertTrue(TestApp.head(rsp, 89, 100).endsWith("[访问拒绝,未授权的外联客户号]"));
        assertTrue(corp.received.isEmpty());
    }

    @Test
    public void systemId02GoesToHttpCorp() throws Exception {
        byte[] rsp = TestApp.call(bankIn,
                TestApp.a001("02", "CORP001", "NOSIGN", "", "<Result>http</Result>".getBytes(), new byte[0]));
        byte[] got = httpCorp.take();
        // POST内容为版本号+报文头+报文体，不带签名区
        assertEquals(222 + "<Result>http</Result>".length(), got.length);
        assertEquals("<Result>http</Result>", TestApp.body(got));
        assertEquals("<Result>http ok</Result>", TestApp.body(rsp));
    }

    @Test
    public void unreachableCorpGivesConnectError() throws Exception {
        // System ID 09 selects the A00109 address that nothing listens on.
        byte[] rsp = TestApp.call(bankIn,
                TestApp.a001("09", "CORP001", "NOSIGN", "", "<Result/>".getBytes(), new byte[0]));
        assertEquals("E00002", TestApp.head(rsp, 83, 6));
        assertTrue(TestApp.head(rsp, 89, 100).endsWith("[连企业]"));
    }
}
