/*
 * 替代品：代为实现厂商框架 cn.com.agree.derbyserver 的Derby数据库服务（原库无处可得）。
 */
package cn.com.agree.derbyserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.derby.drda.NetworkServerControl;

import cn.com.agree.server.base.SimpleService;

/**
 * Derby网络数据库服务：在本机(localhost)指定端口启动Apache Derby网络服务器
 */
public class DerbyServer extends SimpleService {

    private static final Log logger = LogFactory.getLog(DerbyServer.class);

    /** 等待服务可用的最长时间（毫秒） */
    private static final long START_TIMEOUT = 20000;

    private String instanceStr;
    private int port;
    private NetworkServerControl server;

    /**
     * 设置Derby系统目录（derby.system.home）
     */
    public void setInstanceStr(String instanceStr) {
        this.instanceStr = instanceStr;
    }

    /**
     * 设置监听端口
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 启动Derby网络服务器，待其能响应ping后返回；超时则抛出RuntimeException
     */
    public void start() {
        if (instanceStr != null) {
            System.setProperty("derby.system.home", instanceStr);
        }
        logger.info("启动Derby数据库服务，端口:" + port + "，系统目录:" + instanceStr);
        // 端口被其他程序占用时ping可能一直等不到应答，故先确认端口空闲
        try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getByName("localhost"))) {
        } catch (IOException e) {
            throw new RuntimeException("Derby数据库服务端口" + port + "已被占用:" + e.getMessage(), e);
        }
        try {
            server = new NetworkServerControl(InetAddress.getByName("localhost"), port);
            server.start(null);
        } catch (Exception e) {
            throw new RuntimeException("启动Derby数据库服务失败:" + e.getMessage(), e);
        }
        long deadline = System.currentTimeMillis() + START_TIMEOUT;
        while (true) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    stop();
                    throw new RuntimeException("Derby数据库服务在" + START_TIMEOUT / 1000 + "秒内未能启动，端口:" + port, e);
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("等待Derby数据库服务启动时被中断", e);
            }
        }
        super.start();
        logger.info("Derby数据库服务已启动，端口:" + port);
    }

    /**
     * 关闭Derby网络服务器及数据库引擎（出错只记日志）
     */
    public void stop() {
        super.stop();
        if (server == null) {
            return;
        }
        try {
            server.shutdown();
            logger.info("Derby数据库服务已关闭");
        } catch (Exception e) {
            logger.warn("关闭Derby数据库服务出错:" + e.getMessage());
        }
        server = null;
        try {
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException e) {
            // 引擎正常关闭时Derby总是抛出XJ015
            if (!"XJ015".equals(e.getSQLState())) {
                logger.warn("关闭Derby数据库引擎出错:" + e.getMessage());
            }
        }
    }
}
