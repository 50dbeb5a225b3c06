/*
 * Adds the chosen listener protocol to the common service settings. Config keeps the raw
 * configured text, which defaults to TCP.
 */
package cn.com.telberio.b2bic.config;

import cn.com.agree.server.component.config.ServiceConfig;

/**
 * 多协议监听服务配置
 */
public class MultiProtocolServiceConfig extends ServiceConfig {

    // 协议：TCP、HTTP、HTTPS
    private String protocol;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }
}
