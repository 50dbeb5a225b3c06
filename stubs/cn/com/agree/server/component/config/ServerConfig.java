/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的对端服务器配置（原库无处可得）。
 */
package cn.com.agree.server.component.config;

/**
 * 对端(客户端连接目标)配置
 */
public class ServerConfig {

    private String id;
    private int timeout = 60000;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
