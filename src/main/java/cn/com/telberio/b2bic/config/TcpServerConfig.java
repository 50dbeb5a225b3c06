/*
 * Holds an outbound TCP peer as a parsed list of socket addresses, plus a flag Config sets from
 * connectRandom.
 */
package cn.com.telberio.b2bic.config;

import cn.com.agree.server.component.config.ServerConfig;

import java.net.InetSocketAddress;

/**
 * TCP对端配置：地址列表(host:port,...)，是否随机选择首个连接地址
 */
public class TcpServerConfig extends ServerConfig {

    private InetSocketAddress[] address;
    private boolean connectRandom;

    public InetSocketAddress[] getAddress() {
        return address;
    }

    /**
     * 按"host:port,host:port"设置地址列表
     */
    public void setAddress(String addrList) {
        String[] items = addrList.split(",");
        address = new InetSocketAddress[items.length];
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            int p = item.lastIndexOf(':');
            address[i] = new InetSocketAddress(item.substring(0, p), Integer.parseInt(item.substring(p + 1)));
        }
    }

    public boolean isConnectRandom() {
        return connectRandom;
    }

    public void setConnectRandom(boolean connectRandom) {
        this.connectRandom = connectRandom;
    }
}
