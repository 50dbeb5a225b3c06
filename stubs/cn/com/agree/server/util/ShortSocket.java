/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的短连接工具（原库无处可得）。
 */
package cn.com.agree.server.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 短连接：依次尝试多个地址建立连接
 */
public class ShortSocket {

    private static final Log log = LogFactory.getLog(ShortSocket.class);

    /**
     * 依次(random为true时从随机位置开始轮转)连接各地址，返回第一个连上的socket；全部失败返回null
     */
    public static Socket connect(InetSocketAddress[] addrs, int timeoutMs, boolean random) {
        if (addrs == null || addrs.length == 0) {
            return null;
        }
        int start = random ? ThreadLocalRandom.current().nextInt(addrs.length) : 0;
        for (int i = 0; i < addrs.length; i++) {
            InetSocketAddress addr = addrs[(start + i) % addrs.length];
            Socket socket = new Socket();
            try {
                socket.connect(addr, timeoutMs);
                return socket;
            } catch (IOException e) {
                log.warn("连接[" + addr + "]失败:" + e.getMessage());
                try {
                    socket.close();
                } catch (IOException e2) {
                    // 忽略
                }
            }
        }
        return null;
    }
}
