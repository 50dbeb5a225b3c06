/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的服务配置（原库无处可得）。
 */
package cn.com.agree.server.component.config;

/**
 * 监听服务配置
 */
public class ServiceConfig {

    private String id;
    private int port;
    private int backlog = 50;
    private int soTimeout = 60000;
    private String encoding = "GBK";
    private boolean permit;
    private String ipTables;
    private int corePoolSize = 10;
    private int maximumPoolSize = 50;
    private int keepAliveTime = 60;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getBacklog() {
        return backlog;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isPermit() {
        return permit;
    }

    public void setPermit(boolean permit) {
        this.permit = permit;
    }

    public String getIpTables() {
        return ipTables;
    }

    public void setIpTables(String ipTables) {
        this.ipTables = ipTables;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
    }

    public int getKeepAliveTime() {
        return keepAliveTime;
    }

    public void setKeepAliveTime(int keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }
}
