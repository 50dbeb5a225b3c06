/*
 * Drives the FTP handlers directly against in-process servers, without starting the application.
 * An Apache SSHD server with an SFTP subsystem covers SFTP, and an Apache FtpServer with an SSL
 * configuration covers FTPS. roundTrip uploads 100,000 random bytes into a new /in/sub directory,
 * then downloads the file into a local down directory, checking the bytes both on the server's
 * disk and locally. Each direction uses a new handler from FtpHandlerFactory, given its FtpInfo
 * before action is called.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.telberio.b2bic.config.FtpConfig;
import cn.com.telberio.b2bic.ftp.AbstractFtpHandler;
import cn.com.telberio.b2bic.ftp.FtpHandlerFactory;
import cn.com.telberio.b2bic.ftp.FtpInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;

/**
 * 银行文件服务器的SFTP、FTPS处理器：经FtpHandlerFactory上传、下载(不启动程序)
 */
public class FtpHandlerTest {

    /** 上传到远端的多级新目录，再下载回本地目录，两头的内容都与原文件相同 */
    private static void roundTrip(String protocol, int port, File tmp, File serverRoot) throws Exception {
        // One FtpConfig serves both directions; only the protocol and port differ between the two
        // tests.
        FtpConfig cfg = new FtpConfig();
        cfg.setProtocol(protocol);
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.setFtpname("user");
        cfg.setFtppwd("pwd");
        cfg.setEncoding("UTF-8");
        cfg.setSoTimeout(10000);
        // One retry 100 apart keeps a failing transfer short.
        cfg.setExceptionRetryCts("1");
        cfg.setRetryDelayTime("100");
        // Random binary data, so any text-mode or encoding change during transfer would break the
        // byte comparison.
        byte[] data = new byte[100000];
        new Random().nextBytes(data);
        File orig = new File(tmp, "data.bin");
        Files.write(orig.toPath(), data);

        // "put" sends the local file to the remote path; "get" later brings a remote file to a
        // local directory.
        FtpInfo put = FtpInfo.create(cfg, "put");
        put.set_localpath(orig.getPath());
        // Neither /in nor /in/sub exists on the server beforehand, so the upload has to create
        // both levels.
        put.set_remotepath("/in/sub");
        // The factory picks the handler from the configured protocol.
        AbstractFtpHandler h = FtpHandlerFactory.create(cfg);
        h.setFtpInfo(put);
        h.action();
        // The uploaded file keeps its local name under the remote directory.
        assertArrayEquals(data, Files.readAllBytes(new File(serverRoot, "in/sub/data.bin").toPath()));

        FtpInfo get = FtpInfo.create(cfg, "get");
        // The local down directory does not exist yet.
        get.set_localpath(new File(tmp, "down").getPath());
        get.set_remotepath("/in/sub/data.bin");
        h = FtpHandlerFactory.create(cfg);
        h.setFtpInfo(get);
        String local = h.action();
        // action returns the local path of the downloaded file, which is the local directory plus
        // the remote file name.
        assertEquals(new File(tmp, "down/data.bin").getPath(), local);
        assertArrayEquals(data, Files.readAllBytes(Paths.get(local)));
    }

    @Test
    public void sftpUploadAndDownload() throws Exception {
        File tmp = Files.createTempDirectory("sftp").toFile();
        File root = new File(tmp, "root");
        root.mkdirs();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 picks a free port, read back with getPort after start.
        sshd.setPort(0);
        // The host key is generated on first use and stored under the temporary directory.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp, "host.ser").toPath()));
        // Only user/pwd is accepted, which matches the FtpConfig in roundTrip.
        sshd.setPasswordAuthenticator((user, pwd, session) -> "user".equals(user) && "pwd".equals(pwd));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Each session is rooted at root, so remote /in/sub maps to root/in/sub on disk.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        try {
            roundTrip("SFTP", sshd.getPort(), tmp, root);
        } finally {
            // stop(true) shuts the server down immediately, without waiting for sessions to close.
            sshd.stop(true);
        }
    }

    @Test
    public void ftpsUploadAndDownload() throws Exception {
        File tmp = Files.createTempDirectory("ftps").toFile();
        File root = new File(tmp, "root");
        root.mkdirs();
        // 服务器证书：keytool生成的自签名PKCS12密钥库
        File ks = new File(tmp, "server.p12");
        // Uses keytool from the running JDK to make a self-signed 2048-bit RSA key in PKCS12,
        // valid for 2 days, with the same store and key password.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftps",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-storetype",
                "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret123", "-keypass", "secret123")
                .start();
        // The keystore must exist before the SSL configuration reads it, so a non-zero exit fails
        // the test here.
        assertEquals(0, p.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(ks);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("secret123");
        int port = TestApp.freePort();
        // The FTP server serves root with user/pwd and uses this SSL configuration for FTPS.
        FtpServer ftp = TestApp.ftpServer(port, root, "user", "pwd", ssl.createSslConfiguration());
        try {
            roundTrip("FTPS", port, tmp, root);
        } finally {
            ftp.stop();
        }
    }
}
