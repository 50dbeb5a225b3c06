/*
 * Tests the download flow. A local Apache FtpServer plays the bank FTP. file02 prepares an
 * encrypted zip there the way the bank would and then sends FILE02 on bankIn. status asks FILE03
 * on corpIn for the outcome. The codes checked are F0 for success, E3 for a bad random key or a
 * target path outside the enterprise directory, and E4 when the hash or the signature does not
 * match the file.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.agree.sign.ISign;
import cn.com.agree.sign.SM2Sign;
import cn.com.agree.sign.SignUtil;
import cn.com.telberio.b2bic.command.FileTransDownCmd;
import cn.com.telberio.b2bic.sign.SignFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 文件下载(FILE02)：银行经bankIn通知，企业前置从银行FTP取回密文，解密、解压、验证后放到企业文件目录
 */
public class FileTransDownTest {

    static Properties props;
    static FtpServer ftp;
    static File ftpHome;

    @BeforeClass
    public static void start() throws Exception {
        // Each class run gets its own free port and temporary FTP home, with an upload directory
        // matching cfgbank.ftp.defaultDir.
        int ftpPort = TestApp.freePort();
        ftpHome = Files.createTempDirectory("bankftp").toFile();
        new File(ftpHome, "upload").mkdirs();
        ftp = TestApp.ftpServer(ftpPort, ftpHome, "bank", "bankpwd", null);
        // The FTP password is given in the encrypted form produced by TestApp.des; two retries 100
        // apart keep failures short.
        props = TestApp.config("cfgbank.ftp.port", String.valueOf(ftpPort), "cfgbank.ftp.ftpname", "bank",
                "cfgbank.ftp.ftppwd", TestApp.des("bankpwd"), "cfgbank.ftp.defaultDir", "/upload",
                "cfgbank.ftp.encoding", "UTF-8", "cfgbank.ftp.exceptionRetryCts", "2",
                "cfgbank.ftp.retryDelayTime", "100");
        // The enterprise directory must exist before start, because downloads are written into it.
        new File(props.getProperty("cfgcorp.ftp.defaultDir")).mkdirs();
        TestApp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        TestApp.stop();
        ftp.stop();
    }

    /** 银行侧的原文件 */
    private static File bankFile(String name) throws Exception {
        File f = new File(ftpHome, name);
        Files.write(f.toPath(), ("回单 " + name + "\n").repeat(500).getBytes("GBK"));
        return f;
    }

    private static String sm3Hex(File f) throws Exception {
        // Lower-case hex of the plain file's SM3 digest, which is what HashData carries; SM3 gives
        // 32 bytes, so 64 hex characters.
        return HexFormat.of().formatHex(SignUtil.digest(f.getPath(), "SM3"));
    }

    /**
     * 像银行那样把原文件压缩、以24字节随机密钥加密成/upload/<name>.enc，再经bankIn发FILE02，返回流水号
     */
    private static String file02(File orig, byte[] pwd, String hash, String sign, String path) throws Exception {
        // 24 random bytes form a three-key DESede key.
        byte[] key = new byte[24];
        new SecureRandom().nextBytes(key);
        String zip = orig.getPath() + ".zip";
        // The file is compressed first and the zip is then encrypted, so the front end must
        // decrypt and then uncompress to recover the original.
        SignUtil.compress(orig.getPath(), zip);
        SignUtil.encrypt(zip, ftpHome + "/upload/" + orig.getName() + ".enc", key, "DESede/ECB/PKCS5Padding",
                "DESede", null);
        // nanoTime keeps serials unique across tests that share one database, where a repeated
        // serial would be rejected.
        String sn = "DN" + System.nanoTime();
        // A non-null pwd replaces the real key so that a wrong key is announced; null hash, sign
        // or path leave those fields out, except hash, which is always written.
        String body = "<Result><TradeSn>" + sn + "</TradeSn><FileName>" + orig.getName() + "</FileName><RandomPwd>"
                + Base64.getEncoder().encodeToString(pwd == null ? key : pwd) + "</RandomPwd><HashData>" + hash
                + "</HashData>" + (sign == null ? "" : "<SignData>" + sign + "</SignData>")
                + (path == null ? "" : "<FilePath>" + path + "</FilePath>") + "</Result>";
        int bankIn = Integer.parseInt(props.getProperty("cfgbank.bankIn.port"));
        byte[] rsp = TestApp.call(bankIn, TestApp.a001("01", "CORP001", "FILE02", "", body.getBytes(), new byte[0]));
        // FILE02 is acknowledged with 000000 even when the later download fails; failures only
        // appear in the FILE03 status.
        assertEquals("000000", TestApp.head(rsp, 83, 6));
        return sn;
    }

    /** 等到终态，返回FILE03应答报文体 */
    private static String status(String sn) throws Exception {
        return TestApp.body(TestApp.fileStatus(Integer.parseInt(props.getProperty("cfgcorp.corpIn.port")), sn));
    }

    @Test
    public void fileIsFetchedDecryptedAndGivenToCorp() throws Exception {
        File orig = bankFile("dn1.txt");
        // Action 2 marks a download, as opposed to 1 for an upload.
        String st = status(file02(orig, null, sm3Hex(orig), null, null));
        assertTrue(st, st.contains("<Code>F0</Code>") && st.contains("<Action>2</Action>"));
        File got = new File(props.getProperty("cfgcorp.ftp.defaultDir"), "dn1.txt");
        // Byte equality with the bank's original shows the decrypt, uncompress and placement steps
        // all succeeded.
        assertArrayEquals(Files.readAllBytes(orig.toPath()), Files.readAllBytes(got.toPath()));
    }

    @Test
    public void wrongHashDataIsE4() throws Exception {
        File orig = bankFile("dn2.txt");
        // 64 zeros is a well-formed but wrong SM3 hex value, so the result must be E4.
        String st = status(file02(orig, null, "0".repeat(64), null, null));
        assertTrue(st, st.contains("<Code>E4</Code>"));
    }

    @Test
    public void signDataOfBankIsVerified() throws Exception {
        // 银行私钥对文件摘要的签名：与文件相符时通过，用于别的文件时验签失败
        SM2Sign bank = new SM2Sign("configuration/key/bank.key", null);
        File orig = bankFile("dn3.txt");
        // The bank signs the file's SM3 digest. HashData is sent empty so the outcome rests on
        // SignData alone.
        String sign = new String(bank.sign(SignUtil.digest(orig.getPath(), "SM3")));
        assertTrue(status(file02(orig, null, "", sign, null)).contains("<Code>F0</Code>"));
        // The same signature sent for a different file must fail verification with E4.
        assertTrue(status(file02(bankFile("dn4.txt"), null, "", sign, null)).contains("<Code>E4</Code>"));
    }

    @Test
    public void randomPwdOf16BytesIsE3AndNotLogged() throws Exception {
        // An appender on FileTransDownCmd's logger at DEBUG captures what the command logs while
        // handling this request.
        StringWriter logged = new StringWriter();
        Logger cmdLog = Logger.getLogger(FileTransDownCmd.class);
        cmdLog.setLevel(Level.DEBUG);
        cmdLog.addAppender(new WriterAppender(new SimpleLayout(), logged));
        File orig = bankFile("dn5.txt");
        // 16 zero bytes are not a 24-byte DESede key, so the request ends in E3.
        String st = status(file02(orig, new byte[16], sm3Hex(orig), null, null));
        assertTrue(st, st.contains("<Code>E3</Code>"));
        assertTrue(logged.toString().contains("请求字段"));
        // The request fields are logged, but the Base64 text of the rejected key must not appear
        // in the log.
        assertFalse(logged.toString().contains(Base64.getEncoder().encodeToString(new byte[16])));
    }

    @Test
    public void filePathMustStayInCorpDir() throws Exception {
        File corpDir = new File(props.getProperty("cfgcorp.ftp.defaultDir"));
        // The target directory must already exist under the enterprise directory.
        new File(corpDir, "in").mkdirs();
        File orig = bankFile("dn6.txt");
        // A relative FilePath resolves under the enterprise directory, so "in" places the file at
        // in/dn6.txt.
        assertTrue(status(file02(orig, null, sm3Hex(orig), null, "in")).contains("<Code>F0</Code>"));
        assertTrue(new File(corpDir, "in/dn6.txt").exists());
        // 企业文件目录之外(已存在的上级目录)
        orig = bankFile("dn7.txt");
        // The absolute path of the test base directory exists but lies outside the enterprise
        // directory, so it must give E3 and write nothing there.
        String st = status(file02(orig, null, sm3Hex(orig), null, TestApp.dir.getAbsolutePath()));
        assertTrue(st, st.contains("<Code>E3</Code>"));
        assertFalse(new File(TestApp.dir, "dn7.txt").exists());
    }

    @Test
    public void signToolThrowsItsOwnException() throws Exception {
        ISign tool = new SignFactory().createVerifySignTool();
        // A missing file must surface as FileNotFoundException from hashAndVerify rather than as a
        // wrapped exception.
        assertThrows(FileNotFoundException.class, () -> tool.hashAndVerify("nosuch.txt", "x".getBytes()));
    }
}
