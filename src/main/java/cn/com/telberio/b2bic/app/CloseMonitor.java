package cn.com.telberio.b2bic.app;

import cn.com.agree.server.base.IApplication;
import cn.com.agree.server.util.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 外部关闭命令监听。<br>
 * 
 * </p> 例如通过脚本关闭应用时，使用的命令走socket传送方式
 * 
 */
public class CloseMonitor extends Thread {

    private static final Log logger = LogFactory.getLog(CloseMonitor.class);

    /**
     * 应用关闭信息保存文件名
     */
    public static final String APP_CLOSE_INFO = ".appCloseInfo";

    /**
     * 绑定端口尝试次数
     */
    private final static int BIND_TRY = 10;

    /**
     * 随机生成端口的最小值
     */
    private final static int MIN_PORT = 10000;

    /**
     * 随机生成端口的最大值
     */
    private final static int MAX_PORT = 65535;

    /**
     * 监听实例绑定的端口
     */
    private int port;

    /**
     * 应用关闭命令
     */
    private String closeCmd;

    /**
     * 通讯Socket
     */
    private ServerSocket serverSocket;

    /**
     * 主程序实例
     */
    private IApplication appMain;

    /**
     * 应用名
     */
    private String appName;

    /**
     * 启动监听
     */
    public void startMonitor() {

        // 随机生成待绑定的端口，并进行十次绑定尝试
        for (int i = 0; i < BIND_TRY; i++) {
            // A port that fails to bind is logged and a new random one is tried, up to BIND_TRY
            // (10) times in total.
            port = genRandomPort();
            try {
                // Backlog of 1, bound to the loopback address, so only processes on this machine
                // can connect.
                serverSocket = new ServerSocket(port, 1, InetAddress
                        .getByName("127.0.0.1"));
            } catch (UnknownHostException e) {
                logger.error("startMonitor()", e);
            } catch (IOException e) {
                logger.error("startMonitor()", e);
            }
            if (serverSocket != null) {
                break;
            }
        }

        // 将监听线程设置为守护线程
        setDaemon(true);

        // 如果绑定成功，将启动监听
        if (serverSocket != null) {
            // The close info file is written only after a bind succeeds, so a failed monitor
            // leaves no file behind.
            start();
            // 写应用关闭信息到文件
            this.writeCloseInfo();

        } else {
            // Logs the last port that was tried.
            logger.error("startMonitor() - "
                    + "无法启动" + appName + "监听端口: " + port, null);
        }
    }

    /**
     * 生成随机端口
     * 
     * @return
     */
    private int genRandomPort() {
        int rPort;

        Random rnd = new Random();
        // nextInt(MAX_PORT) yields 0 to 65534, and the loop rejects values up to MIN_PORT, so the
        // result lies between 10001 and 65534.
        rPort = rnd.nextInt(MAX_PORT);

        while (rPort <= MIN_PORT) {
            rPort = rnd.nextInt(MAX_PORT);
        }

        return rPort;

    }

    /**
     * 写关闭信息到文件，内容包括绑定的端口和关闭命令
     */
    private void writeCloseInfo() {
        // The command is generated here, so it is set only once this method runs.
        logger.debug("writeCloseInfo() - writeCloseInfo");
        // 生成随机关闭命令
        closeCmd = this.genCloseCmd();

        File configDir = new File(Config.getInstance().getConfigDir());

        File closeInfo = new File(configDir, APP_CLOSE_INFO);
        BufferedWriter writer = null;
        try {
            // Any file left by an earlier run is removed and the file is rewritten, for example
            // "23456\n<command>".
            if (closeInfo.exists()) {
                closeInfo.delete();
            }
            writer = new BufferedWriter(new FileWriter(closeInfo, false));

            writer.write(String.valueOf(port) + "\n" + closeCmd);
            writer.flush();

        } catch (IOException e) {
            logger.error("writeCloseInfo()", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    logger.error("writeCloseInfo()", e);
                }
            }
        }

    }

    /**
     * 随机生成关闭命令，由1024字节随机数据经Base64编码得到
     * 
     * @return
     */
    private String genCloseCmd() {
        // 1024 random bytes encode to 1368 Base64 characters.
        Random rnd = new SecureRandom();
        byte[] bytes = new byte[1024];
        rnd.nextBytes(bytes);
        return new String(Base64.encode(bytes));
    }

    @Override
    public void run() {
        // Never returns; each connection gets one line read, and a non-matching line is ignored
        // after the socket is closed in finally.
        while (true) {
            Socket socket = null;
            try {
                socket = this.serverSocket.accept();
                LineNumberReader lin = new LineNumberReader(
                        new InputStreamReader(socket.getInputStream()));
                String cmd = lin.readLine();
                // Comparing from the stored command means a null line, from a client that sends
                // nothing, does not throw.
                if (this.closeCmd.equals(cmd)) {
                    try {
                        appMain.stop();
                        socket.close();
                        this.deleteCloseInfo();
                    } catch (Exception e) {
                        logger.error("run()", e);
                    }
                }
            } catch (Exception e) { // 在终止请求发送到服务器后，待关闭的服务程序可能已经取消了监听
                logger.error("run()", e);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignore) {
                    }
                }
                socket = null;
            }
        }
    }

    /**
     * Removes the file written by writeCloseInfo(); if it is already gone, nothing happens.
     */
    private void deleteCloseInfo() {

        File configDir = new File(Config.getInstance().getConfigDir());

        File closeInfo = new File(configDir, APP_CLOSE_INFO);

        if (closeInfo.exists()) {
            closeInfo.delete();
        }
    }

    public IApplication getAppMain() {
        return appMain;
    }

    public void setAppMain(IApplication appMain) {
        this.appMain = appMain;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Starts a monitor with no application or name set.
     */
    public static void main(String[] args) {
        CloseMonitor monitor = new CloseMonitor();
        monitor.startMonitor();
    }
}
