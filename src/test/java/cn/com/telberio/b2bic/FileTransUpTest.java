/*
 * Tests the upload flow. FILE01 on corpIn names a file in the enterprise directory. The front end
 * signs it, zips and encrypts it, and puts name.enc under /upload on a local FtpServer standing in
 * for the bank. With cfgfile.notify on, it then sends a FILE04 notice to the FakePeer at
 * corpOut.address. The notice carries the random key and the signature, which the test uses to
 * decrypt and verify the file on its own. FILE03 queries then report F0, E2 for a missing file, E5
 * when the FTP server is down, and E000xx codes for malformed queries.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.agree.sign.SM2Sign;
import cn.com.agree.sign.SignUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 文件上传(FILE01)与状态查询(FILE03)：企业文件加密后放到银行FTP，通知企业(FILE04)
 */
public class FileTransUpTest {

    /**
     * Receives the FILE04 notices; because it is shared by the whole class, it may hold notices
     * from other tests.
     */
    static FakePeer corp;
    static Properties props;
    static FtpServer ftp;
    static File ftpHome;
    /**
     * Kept so that the FTP server can be restarted on the same port after the outage test.
     */
    static int ftpPort;

    @BeforeClass
    public static void start() throws Exception {
        corp = new FakePeer(false, 0);
        ftpPort = TestApp.freePort();
        ftpHome = Files.createTempDirectory("bankftp").toFile();
        ftp = TestApp.ftpServer(ftpPort, ftpHome, "bank", "bankpwd", null);
        props = TestApp.config("cfgbank.ftp.port", String.valueOf(ftpPort), "cfgbank.ftp.ftpname", "bank",
                "cfgbank.ftp.ftppwd", TestApp.des("bankpwd"), "cfgbank.ftp.defaultDir", "/upload",
                "cfgbank.ftp.encoding", "UTF-8", "cfgbank.ftp.exceptionRetryCts", "2",
                "cfgbank.ftp.retryDelayTime", "100", "cfgfile.notify", "true",
                "cfgcorp.corpOut.address", "127.0.0.1:" + corp.port);
        // The enterprise directory must exist before start, since corpFile writes into it.
        new File(props.getProperty("cfgcorp.ftp.defaultDir")).mkdirs();
        TestApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestApp.stop();
        ftp.stop();
    }

    private static int corpIn() {
        return Integer.parseInt(props.getProperty("cfgcorp.corpIn.port"));
    }

    /** 在企业文件目录放一个文件 */
    private static File corpFile(String name) throws Exception {
        // Files live directly in the enterprise directory, and FILE01 names them only by file
        // name.
        File f = new File(props.getProperty("cfgcorp.ftp.defaultDir"), name);
        Files.write(f.toPath(), ("对账文件 " + name + "\n").repeat(500).getBytes("GBK"));
        return f;
    }

    private static byte[] file01(String tradeSn, String name) throws Exception {
        String body = "<Result><TradeSn>" + tradeSn + "</TradeSn><FileName>" + name + "</FileName></Result>";
        // The body is UTF-8 encoded, which matters for the Chinese file-name test.
        return TestApp.call(corpIn(), TestApp.a001("01", "CORP001", "FILE01", "", body.getBytes("UTF-8"), null));
    }

    /**
     * Returns the text of the first matching element, or null; the lazy match with DOTALL stops at
     * the first closing tag, even across lines.
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void fileIsSignedEncryptedPutToBankAndNotified() throws Exception {
        String sn = "UP" + System.nanoTime();
        File orig = corpFile("up1.txt");
        byte[] rsp = file01(sn, "up1.txt");
        assertEquals("000000", TestApp.head(rsp, 83, 6));
        // Offset 89 holds the accepted-message text.
        assertEquals("交易受理成功", TestApp.head(rsp, 89, 100));
        // 企业收到FILE04通知
        String notice;
        // Notices from earlier tests in the class may still be queued, so notices are read until
        // one carries this serial.
        do {
            notice = TestApp.body(corp.take());
        } while (!sn.equals(tag(notice, "TradeSn")));
        // 银行FTP上的密文解密、解压后与原文件相同
        File enc = new File(ftpHome, "upload/up1.txt.enc");
        File zip = new File(ftpHome, "up1.zip");
        File plain = new File(ftpHome, "up1.txt");
        // The Base64 RandomPwd from the notice decrypts the .enc file back to the zip with the
        // same DESede/ECB settings used on the download side.
        SignUtil.decrypt(enc.getPath(), zip.getPath(), Base64.getDecoder().decode(tag(notice, "RandomPwd")),
                "DESede/ECB/PKCS5Padding", "DESede", null);
        SignUtil.uncompress(zip.getPath(), plain.getPath());
        assertArrayEquals(Files.readAllBytes(orig.toPath()), Files.readAllBytes(plain.toPath()));
        // SignData must verify with corp.cer against the original plain file, not against the zip
        // or the encrypted file.
        assertTrue(new SM2Sign(null, "configuration/key/corp.cer").hashAndVerify(orig.getPath(),
                tag(notice, "SignData").getBytes()));
        // 状态查询
        String st = TestApp.body(TestApp.fileStatus(corpIn(), sn));
        assertEquals("F0", tag(st, "Code"));
        assertEquals("1", tag(st, "Action"));
        // FILE03 must return the same key and hash that the notice carried.
        assertEquals(tag(notice, "RandomPwd"), tag(st, "RandomPwd"));
        assertEquals(tag(notice, "HashData"), tag(st, "HashData"));
    }

    @Test
    public void chineseFileNameReachesBankFtp() throws Exception {
        String sn = "UP" + System.nanoTime();
        corpFile("对账单.txt");
        file01(sn, "对账单.txt");
        assertEquals("F0", tag(TestApp.body(TestApp.fileStatus(corpIn(), sn)), "Code"));
        // The Chinese name must survive to the bank side, with the FTP encoding set to UTF-8.
        assertTrue(new File(ftpHome, "upload/对账单.txt.enc").exists());
    }

    @Test
    public void missingFileIsE2AndSameTradeSnIsDuplicate() throws Exception {
        String sn = "UP" + System.nanoTime();
        file01(sn, "nofile.txt");
        assertEquals("E2", tag(TestApp.body(TestApp.fileStatus(corpIn(), sn)), "Code"));
        // A serial that was already used is refused with E00006, even though its first attempt
        // failed with E2.
        assertEquals("E00006", TestApp.head(file01(sn, "nofile.txt"), 83, 6));
    }

    @Test
    public void bankFtpDownIsE5AfterRetries() throws Exception {
        // The server is stopped before FILE01 is sent. The request is still accepted, and after
        // two retries 100 apart the status must be E5.
        ftp.stop();
        try {
            String sn = "UP" + System.nanoTime();
            corpFile("up5.txt");
            assertEquals("000000", TestApp.head(file01(sn, "up5.txt"), 83, 6));
            assertEquals("E5", tag(TestApp.body(TestApp.fileStatus(corpIn(), sn)), "Code"));
        } finally {
            // Restarts on the same port and home directory, because other tests in the class use
            // this server.
            ftp = TestApp.ftpServer(ftpPort, ftpHome, "bank", "bankpwd", null);
        }
    }

    @Test
    public void statusQueryErrors() throws Exception {
        // A serial that does not exist gives E00007.
        assertEquals("E00007", TestApp.head(TestApp.fileStatus(corpIn(), "NOSUCHSN"), 83, 6));
        String sn = "UP" + System.nanoTime();
        file01(sn, "nofile2.txt");
        // The cases are: TradeSn missing; a DOCTYPE declaring an entity used inside TradeSn; and a
        // real serial paired with a different file name.
        String[] bodies = {"<Result><FileName>a.txt</FileName></Result>",
            "<!DOCTYPE Result [<!ENTITY x \"y\">]><Result><TradeSn>&x;</TradeSn></Result>",
            "<Result><TradeSn>" + sn + "</TradeSn><FileName>other.txt</FileName></Result>"};
        // Expected codes in the same order as the bodies: E00008, E00001 and E00009.
        String[] codes = {"E00008", "E00001", "E00009"};
        for (int i = 0; i < bodies.length; i++) {
            byte[] rsp = TestApp.call(corpIn(), TestApp.a001("01", "CORP001", "FILE03", "", bodies[i].getBytes(), null));
            assertEquals(codes[i], TestApp.head(rsp, 83, 6));
        }
    }
}
