/*
 * Runs the program in-process against a private copy of the configuration directory and exchanges
 * messages with it. config copies the directory, rewrites b2bic.properties with free ports, temp
 * paths and test overrides, and records dir and configDir. start runs B2bicMain in mainThread and
 * waits for the close-info file, and stop reads that file to send the close command. Calls must go
 * config, start, stop, because each one relies on state the one before set. The other methods
 * build and parse A001 messages (4-byte version, 218-byte header, body, optional sign area), act
 * as socket clients and start an embedded FTP server.
 */
package cn.com.telberio.b2bic;

import cn.com.telberio.b2bic.app.B2bicMain;
import cn.com.telberio.b2bic.app.CloseMonitor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * 测试支撑：以临时配置目录启动企业前置，收发报文
 */
public class TestApp {

    /**
     * Temporary root made by config; the configuration copy, database and temp directories all
     * live under it, so each config call gives a run that shares no files with earlier ones.
     */
    public static File dir;
    /**
     * Configuration copy inside dir; start and stop find the close-info file here.
     */
    public static File configDir;
    /**
     * Set by start and joined by stop.
     */
    public static Thread mainThread;

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before returning so
     * the program can bind that port, which is known to be free only at the moment of the call.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * 复制发布的配置目录，按覆盖项改写b2bic.properties，以该目录启动程序
     */
    public static Properties config(String... overrides) throws Exception {
        dir = Files.createTempDirectory("b2bic").toFile();
        configDir = new File(dir, "configuration");
        // Relative to the working directory, so tests must run from the project root.
        Path src = Paths.get("configuration");
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Mirrors the path below src, e.g. configuration/key/corp.cer becomes
                // dir/configuration/key/corp.cer.
                Path to = configDir.toPath().resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else if (!p.getFileName().toString().startsWith(".")) {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Properties props = new Properties();
        // Read and later written as UTF-8 explicitly, not with the ISO-8859-1 default of
        // Properties.load(InputStream).
        try (Reader in = new InputStreamReader(new FileInputStream(new File(configDir, "b2bic.properties")), "UTF-8")) {
            props.load(in);
        }
        int derby = freePort();
        props.setProperty("cfgsys.derbyPort", String.valueOf(derby));
        props.setProperty("cfgsys.db.url", "jdbc:derby://localhost:" + derby + "/" + new File(dir, "db").getAbsolutePath() + ";create=true");
        props.setProperty("cfgcorp.corpIn.port", String.valueOf(freePort()));
        props.setProperty("cfgbank.bankIn.port", String.valueOf(freePort()));
        props.setProperty("cfgsign.signInitOnStart", "false");
        props.setProperty("cfgsys.fileClear.dir", new File(dir, "temp").getPath());
        props.setProperty("cfgcorp.ftp.defaultDir", new File(dir, "corpfile").getPath());
        props.setProperty("cfgcorp.ftp.localTempDir", new File(dir, "temp").getPath());
        props.setProperty("cfgbank.ftp.localTempDir", new File(dir, "temp").getPath());
        // Overrides are key, value pairs applied after the defaults above, so they can replace any
        // of them; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < overrides.length; i += 2) {
            props.setProperty(overrides[i], overrides[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(new File(configDir, "b2bic.properties"))) {
            props.store(new java.io.OutputStreamWriter(out, "UTF-8"), null);
        }
        // JVM-wide setting, made last so it names a fully written copy.
        System.setProperty("b2bic.config.dir", configDir.getPath());
        return props;
    }

    /** 按DesReader的密钥加密配置密码 */
    public static String des(String text) throws Exception {
        // Reads DesReader's private static KEY by reflection; the cast below requires it to hold a
        // byte[].
        java.lang.reflect.Field key = cn.com.telberio.b2bic.config.DesReader.class.getDeclaredField("KEY");
        key.setAccessible(true);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec((byte[]) key.get(null), "DES"));
        return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    /** 启动程序，等待关闭信息文件写出 */
    public static void start(String... args) throws Exception {
        // Because config made configDir fresh, this file cannot be left over from an earlier run,
        // so its appearance is taken as the sign that startup got that far.
        File closeInfo = new File(configDir, CloseMonitor.APP_CLOSE_INFO);
        mainThread = new Thread(() -> B2bicMain.main(args));
        mainThread.start();
        // Polls every 100 ms at most 300 times, about 30 s in all.
        for (int i = 0; i < 300 && !closeInfo.exists(); i++) {
            Thread.sleep(100);
        }
        if (!closeInfo.exists()) {
            throw new IllegalStateException("程序未启动");
        }
        Thread.sleep(300);
    }

    /** 发送关闭命令，等待程序退出 */
    public static void stop() throws Exception {
        String[] info = new String(Files.readAllBytes(new File(configDir, CloseMonitor.APP_CLOSE_INFO).toPath())).split("\n");
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(info[0]))) {
            s.getOutputStream().write((info[1] + "\n").getBytes());
            s.getOutputStream().flush();
            s.getInputStream().read();
        }
        // Waits at most 10 s and returns without error even if the thread is still alive.
        mainThread.join(10000);
    }

    /** 发送数据，读取对端关闭前的全部应答 */
    public static byte[] call(int port, byte[] data) throws Exception {
        return call(port, data, 20000);
    }

    public static byte[] call(int port, byte[] data, int soTimeout) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(soTimeout);
            // The output side is not shut down, so the program gets the request without an end of
            // stream.
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
            // Returns only when the peer closes the connection; otherwise the read throws
            // SocketTimeoutException after soTimeout.
            return readAll(s.getInputStream());
        }
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * 组A001报文：版本号+218字节报文头+报文体+签名区(6位长度+签名)
     */
    public static byte[] a001(String systemId, String corpCode, String tradeCode, String memo, byte[] body,
            byte[] sign) throws Exception {
        // Header offsets: 0 systemId, 6 corpCode (20), 26 body byte length (10 digits), 36
        // tradeCode (6), then fixed fields, and at 83 six blanks, the place where replies carry
        // the code tests read. Widths are minimums, so a longer value shifts every later offset.
        String head = String.format("%-2s%-2s%-2s%-20s%010d%-6s%-5s%-2s%-8s%-6s%-20s%-6s", systemId, "01", "01",
                corpCode, body.length, tradeCode, "op001", "01", "20261210", "120000", "SN" + System.nanoTime(), "");
        // Memo fills offsets 89 to 188: padded to 100 characters, GBK-encoded and cut to 100
        // bytes, so Chinese characters (2 bytes each) can push its end out.
        byte[] bmemo = String.format("%-100s", memo).getBytes("GBK");
        // Last 29 header bytes, offsets 189 to 217; the 10-digit zero field at 207 is the extra
        // length readA001 adds to the body length.
        String tail = String.format("%-1s%03d%-1s%-1s%-12s%010d%01d", "0", 0, "0", "0", "", 0, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("A001".getBytes());
        out.write(head.getBytes("GBK"));
        out.write(bmemo, 0, 100);
        out.write(tail.getBytes("GBK"));
        out.write(body);
        // Sign area is a 6-digit length then the bytes, e.g. 64 bytes give 000064; null writes
        // none.
        if (sign != null) {
            out.write(String.format("%06d", sign.length).getBytes());
            out.write(sign);
        }
        return out.toByteArray();
    }

    /** 报文头字段：按偏移取版本号之后的报文头内容 */
    public static String head(byte[] msg, int offset, int len) throws Exception {
        // Offsets count from after the 4-byte version, so offset 26 is message byte 30.
        return new String(msg, 4 + offset, len, "GBK").trim();
    }

    /** 报文体：版本号、报文头之后按dataBodyLen取 */
    public static String body(byte[] msg) throws Exception {
        // Body follows the 4-byte version and 218-byte header at byte 222; e.g.
        // <Result>pay</Result> has length field 0000000020.
        int len = Integer.parseInt(head(msg, 26, 10));
        return new String(msg, 222, len, "GBK");
    }

    /**
     * 模拟对端：接收一个A001报文(含签名区)，回送应答
     */
    public static byte[] readA001(InputStream ins, boolean withSign) throws Exception {
        // Only returns the bytes read, in order; nothing is written back.
        DataInputStream in = new DataInputStream(ins);
        byte[] head = new byte[222];
        in.readFully(head);
        int bodyLen = Integer.parseInt(new String(head, 4 + 26, 10).trim());
        // A blank field counts as 0; a001 always writes zeros here.
        String signLen10 = new String(head, 4 + 207, 10).trim();
        int signLen = signLen10.isEmpty() ? 0 : Integer.parseInt(signLen10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        byte[] rest = new byte[bodyLen + signLen];
        in.readFully(rest);
        out.write(rest);
        // Expects a trailer of a 6-digit length and that many bytes; readFully throws EOFException
        // if the stream ends early.
        if (withSign) {
            byte[] blen = new byte[6];
            in.readFully(blen);
            byte[] sign = new byte[Integer.parseInt(new String(blen))];
            in.readFully(sign);
            out.write(blen);
            out.write(sign);
        }
        return out.toByteArray();
    }

    /**
     * 启动内嵌FTP服务器(只听回环地址，被动端口也在回环地址)：一个可写用户，主目录为home；ssl不为空时为显式FTPS
     */
    public static FtpServer ftpServer(int port, File home, String user, String pwd, SslConfiguration ssl)
            throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        // Only the loopback address; null ssl gives plain FTP.
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        lf.setSslConfiguration(ssl);
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(pwd);
        u.setHomeDirectory(home.getPath());
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.getUserManager().save(u);
        FtpServer server = sf.createServer();
        // Started on return; the caller must stop it.
        server.start();
        return server;
    }

    /**
     * 经corpIn发FILE03查询文件传输状态，直到Code为终态(F0、E*)或查询出错，最多等20秒，返回最后的应答
     */
    public static byte[] fileStatus(int corpIn, String tradeSn) throws Exception {
        byte[] body = ("<Result><TradeSn>" + tradeSn + "</TradeSn></Result>").getBytes();
        byte[] rsp = null;
        // At most 200 polls 100 ms apart, about 20 s plus the time the calls take.
        for (int i = 0; i < 200; i++) {
            rsp = call(corpIn, a001("01", "CORP001", "FILE03", "", body, null));
            // Stops on any reply code other than 000000 or a body Code of F0 or starting with E;
            // (?s) lets .* cross line breaks.
            if (!"000000".equals(head(rsp, 83, 6)) || body(rsp).matches("(?s).*<Code>(F0|E\\w*)</Code>.*")) {
                break;
            }
            Thread.sleep(100);
        }
        // The last reply is returned even if it never reached a final code.
        return rsp;
    }
}
