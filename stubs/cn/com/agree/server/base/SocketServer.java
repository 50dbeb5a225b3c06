/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的TCP监听服务（原库无处可得）。
 */
package cn.com.agree.server.base;

import cn.com.agree.server.base.command.AbstractAynRcvCommand;
import cn.com.agree.server.exception.CodeAndMsgException;
import cn.com.agree.server.exception.ErrorInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TCP监听服务：start()在调用线程中接收连接，每个连接交给线程池处理：
 * 拆包 → 按交易代码定位命令 → 执行命令 → 组包应答 → 关闭连接。
 */
public class SocketServer extends SimpleService {

    private static final Log log = LogFactory.getLog(SocketServer.class);

    private ServerSocket serverSocket;
    private int soTimeout;
    private String encoding;
    private boolean permit;
    private Set<String> ipTables = new HashSet<String>();
    private ExecutorManager executor;
    private ServiceLocate serviceLocate;
    private ParseCall parseCall;

    /**
     * 打开监听
     */
    public void init(int port, int backlog, int soTimeout) throws IOException {
        this.soTimeout = soTimeout;
        this.serverSocket = newServerSocket(port, backlog);
    }

    /**
     * 创建监听用的服务套接字(所有地址)
     */
    protected ServerSocket newServerSocket(int port, int acceptQueueSize) throws IOException {
        log.info("监听服务[" + getName() + "(" + port + ")]协议类型: TCP");
        return new ServerSocket(port, acceptQueueSize);
    }

    /**
     * 创建请求流：数据源为套接字本身
     */
    protected RequestStream newRequestStream(Socket socket) throws IOException {
        RequestStream rs = new RequestStream();
        rs.setDataSource(socket);
        rs.setInputStream(socket.getInputStream());
        rs.setOutputStream(socket.getOutputStream());
        return rs;
    }

    /**
     * 接收连接，直到stop()关闭监听
     */
    public void start() {
        super.start();
        log.info("监听服务[" + getName() + "]开始接收连接");
        while (running) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!running || serverSocket.isClosed()) {
                    break;
                }
                log.error("监听服务[" + getName() + "]接收连接异常", e);
                continue;
            }
            dispatch(socket);
        }
        log.info("监听服务[" + getName() + "]已停止");
    }

    /**
     * 停止接收连接（线程池为共用，不关闭）
     */
    public void stop() {
        super.stop();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            log.warn("关闭监听服务[" + getName() + "]异常", e);
        }
    }

    private void dispatch(final Socket socket) {
        String ip = socket.getInetAddress().getHostAddress();
        if (permit && !ipTables.contains(ip)) {
            log.warn("监听服务[" + getName() + "]拒绝未授权地址[" + ip + "]的连接");
            close(socket);
            return;
        }
        try {
            socket.setSoTimeout(soTimeout);
            executor.execute(new Runnable() {
                public void run() {
                    handle(socket);
                }
            });
        } catch (Exception e) {
            log.error("监听服务[" + getName() + "]无法处理来自[" + ip + "]的连接，已关闭", e);
            close(socket);
        }
    }

    private void handle(Socket socket) {
        SessionContext ctx = new SessionContext();
        ctx.setEncoding(encoding);
        Command cmd = null;
        try {
            RequestStream rs;
            try {
                rs = newRequestStream(socket);
                parseCall.decode(ctx, rs);
            } catch (Exception e) {
                log.error("监听服务[" + getName() + "]接收请求报文失败", e);
                return;
            }
            try {
                cmd = serviceLocate.locate(ctx.getTradeCode());
                cmd.excute(ctx);
            } catch (CodeAndMsgException e) {
                log.error("交易[" + ctx.getTradeCode() + "]处理失败：" + e.getMessage());
                ctx.setErrorCode(e.getErrorCode());
                ctx.setErrorMsg(e.getErrorMsg());
            } catch (Exception e) {
                log.error("交易[" + ctx.getTradeCode() + "]处理异常", e);
                ctx.setErrorCode(ErrorInfo.get("Other_CODE"));
                ctx.setErrorMsg(ErrorInfo.get("Other_MSG"));
            }
            try {
                parseCall.encode(ctx, rs);
                if (rs.getOutputStream() != null) {
                    rs.getOutputStream().flush();
                }
            } catch (Exception e) {
                log.error("交易[" + ctx.getTradeCode() + "]发送应答报文失败", e);
            }
        } finally {
            close(socket);
        }
        if (cmd instanceof AbstractAynRcvCommand) {
            try {
                ((AbstractAynRcvCommand) cmd).runAfterResponse(ctx);
            } catch (Exception e) {
                log.error("交易[" + ctx.getTradeCode() + "]应答后处理异常", e);
            }
        }
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            log.warn("关闭连接异常", e);
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setPermit(boolean permit) {
        this.permit = permit;
    }

    /**
     * 允许访问的客户端IP，以逗号、分号或空白分隔
     */
    public void setIpTables(String ips) {
        ipTables.clear();
        if (ips != null) {
            for (String ip : ips.split("[,;\\s]+")) {
                if (ip.length() > 0) {
                    ipTables.add(ip);
                }
            }
        }
    }

    public void setExecutor(ExecutorManager executor) {
        this.executor = executor;
    }

    public void setServiceLocate(ServiceLocate serviceLocate) {
        this.serviceLocate = serviceLocate;
    }

    public void setParseCall(ParseCall parseCall) {
        this.parseCall = parseCall;
    }
}
