/*
 * Runs the program with corpIn and bankOut on TCP and a fake TCP peer as the bank, SIGN01 listed
 * as a trade code to sign, and a bankIn allow list. The tests check forwarding with memo, raw A002
 * input, signing, connect errors and refusals. All tests share one program and peer, which
 * bankUnreachableGivesConnectError closes and reopens.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.agree.sign.SM2Sign;

import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 上行联机交易：企业经corpIn(TCP)至银行(TCP)
 */
public class UpOnlineTest {

    static FakePeer bank;
    static Properties props;

    @BeforeClass
    public static void start() throws Exception {
        bank = new FakePeer(true, 0);
        // The bank address list starts with a port nothing listens on, then the peer; bankIn
        // allows one listed address, not the loopback the tests connect from.
        props = TestApp.config("cfgbank.bankOut.address", "127.0.0.1:" + TestApp.freePort() + ",127.0.0.1:" + bank.port,
                "cfgbank.bankOut.timeout", "5000", "cfgcorp.signTradeCodes", "SIGN01",
                "cfgbank.bankIn.permit", "true", "cfgbank.bankIn.ipTables", "192.0.2.99");
        TestApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestApp.stop();
    }

    private int corpIn() {
        return Integer.parseInt(props.getProperty("cfgcorp.corpIn.port"));
    }

    @Test
    public void unsignedTradeGoesToBankWithMemoAndBackToCorp() throws Exception {
        byte[] rsp = TestApp.call(corpIn(),
                TestApp.a001("01", "CORP001", "PAY001", "corp memo", "<Result>pay</Result>".getBytes(), null));
        byte[] got = bank.take();
        assertEquals("PAY001", TestApp.head(got, 36, 6));
        String memo = TestApp.head(got, 89, 100);
        // The memo gains client ip, mac and version parts before the corp's own text.
        assertTrue(memo, memo.matches("ip=[0-9.]+\\|mac=[0-9A-F-]*\\|v=1\\.0\\.0\\|corp memo"));
        assertEquals("<Result>pay</Result>", TestApp.body(got));
        // An unsigned trade still ends in 000000, matching an empty sign area in a001's layout.
        assertEquals("000000", new String(got, got.length - 6, 6));
        assertEquals("<Result>peer ok</Result>", TestApp.body(rsp));
    }

    @Test
    public void a002DataInOneWriteGoesToBankAndCorpGetsReplyBodyWithoutClosing() throws Exception {
        // Reset in finally so later tests on the shared peer see it off even if the call throws.
        bank.a002 = true;
        byte[] rsp;
        try {
            // 一次写出、不关闭发送端，读超时数秒
            rsp = TestApp.call(corpIn(), "A002<Result>one write</Result>".getBytes(), 5000);
        } finally {
            bank.a002 = false;
        }
        assertEquals("<Result>one write</Result>", TestApp.body(bank.take()));
        assertEquals("<Result>peer ok</Result>", new String(rsp, "GBK"));
    }

    @Test
    public void signedTradeLeavesWithSignatureOfCorp() throws Exception {
        TestApp.call(corpIn(), TestApp.a001("01", "CORP001", "SIGN01", "", "<Result>sign</Result>".getBytes(), null));
        byte[] got = bank.take();
        // Sign area follows version, header and body: 222 + 21 = 243, where its 6-digit length
        // sits; the signature is checked over bytes 0 to 242.
        int bodyEnd = 222 + "<Result>sign</Result>".length();
        int signLen = Integer.parseInt(new String(got, bodyEnd, 6));
        byte[] sign = Arrays.copyOfRange(got, bodyEnd + 6, bodyEnd + 6 + signLen);
        // Certificate path is relative to the working directory.
        SM2Sign corp = new SM2Sign(null, "configuration/key/corp.cer");
        assertTrue(corp.hashAndVerify(Arrays.copyOf(got, bodyEnd), sign));
        assertTrue(!corp.hashAndVerify("tampered".getBytes(), sign));
    }

    @Test
    public void bankUnreachableGivesConnectError() throws Exception {
        bank.close();
        byte[] rsp = TestApp.call(corpIn(), TestApp.a001("01", "CORP001", "PAY001", "", "<Result/>".getBytes(), null));
        assertEquals("E00002", TestApp.head(rsp, 83, 6));
        assertTrue(TestApp.head(rsp, 89, 100).endsWith("[连银行]"));
        // Reopened on the same port, the one the address list names, so later tests again reach a
        // bank.
        bank = new FakePeer(true, bank.port);
    }

    @Test
    public void unknownVersionAndUnlistedClientAreNotServed() throws Exception {
        byte[] msg = TestApp.a001("01", "CORP001", "PAY001", "", "<Result/>".getBytes(), null);
        // X001 is not a known version, so the reply is empty: the connection closes without data.
        msg[0] = 'X';
        assertEquals(0, TestApp.call(corpIn(), msg).length);
        msg[0] = 'A';
        int bankIn = Integer.parseInt(props.getProperty("cfgbank.bankIn.port"));
        // A valid message to bankIn also gets nothing, since the loopback is not in ipTables.
        assertEquals(0, TestApp.call(bankIn, msg).length);
    }
}
