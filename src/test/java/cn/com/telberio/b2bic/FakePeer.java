package cn.com.telberio.b2bic;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 模拟TCP对端（银行或企业）：收下一个A001报文，回送报文体为answer的A001应答
 */
public class FakePeer extends Thread {

    /**
     * The bound port, which is the chosen port or a system-picked one when 0 is passed.
     */
    public final int port;
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    private final ServerSocket server;
    /**
     * Tells readA001 whether a signature area follows the body.
     */
    private final boolean withSign;
    public volatile String answer = "<Result>peer ok</Result>";
    // 为true时只收发8位长度+报文体
    public volatile boolean noHeader;
    // 为true时以A002版本号应答
    public volatile boolean a002;

    public FakePeer(boolean withSign, int port) throws Exception {
        // Reuse-address is set before bind so that a fixed port can be bound again soon after an
        // earlier peer on it closed.
        this.server = new ServerSocket();
        this.server.setReuseAddress(true);
        this.server.bind(new java.net.InetSocketAddress("127.0.0.1", port));
        this.port = server.getLocalPort();
        this.withSign = withSign;
        setDaemon(true);
        start();
    }

    /**
     * Any failure, including accept throwing once close has been called, is swallowed; the loop
     * condition ends the thread when the socket is closed.
     */
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                byte[] rsp;
                if (noHeader) {
                    byte[] len = new byte[8];
                    new java.io.DataInputStream(s.getInputStream()).readFully(len);
                    // The length prefix is decimal ASCII; for example, "00000021" means 21 body
                    // bytes follow.
                    byte[] body = new byte[Integer.parseInt(new String(len))];
                    new java.io.DataInputStream(s.getInputStream()).readFully(body);
                    received.add(concat(len, body));
                    // The answer length is counted in GBK bytes rather than characters, so Chinese
                    // text is framed correctly.
                    byte[] b = answer.getBytes("GBK");
                    rsp = concat(String.format("%08d", b.length).getBytes(), b);
                } else {
                    // The queued request is the full A001 message as readA001 returns it, which
                    // tests inspect with head and body.
                    received.add(TestApp.readA001(s.getInputStream(), withSign));
                    rsp = TestApp.a001("01", "", "RSP001", "", answer.getBytes("GBK"), null);
                    // Byte 3 of the reply is set to '2' when a002 is on, otherwise to '1'.
                    rsp[3] = (byte) (a002 ? '2' : '1');
                }
                s.getOutputStream().write(rsp);
                s.getOutputStream().flush();
            } catch (Exception e) {
                // 关闭
            }
        }
    }

    /**
     * Waits up to 20 seconds and returns null if nothing arrives.
     */
    public byte[] take() throws Exception {
        return received.poll(20, TimeUnit.SECONDS);
    }

    public void close() throws Exception {
        server.close();
        // 阻塞在accept中的监听要等该线程退出才真正关闭，此前仍可连上
        join(5000);
    }

    /**
     * Joins two arrays into a new one; DownOnlineTest also uses it to append a signature area.
     */
    static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
