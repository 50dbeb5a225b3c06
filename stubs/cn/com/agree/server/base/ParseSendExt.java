/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的客户端收发接口（原库无处可得）。
 */
package cn.com.agree.server.base;

import cn.com.agree.server.component.config.ServerConfig;
import cn.com.agree.server.exception.ConnException;

/**
 * 客户端：组包(encode)、发送(send)、拆包(decode)
 */
public interface ParseSendExt {
    void decode(SessionContext ctx, RequestStream request) throws Exception;

    void encode(SessionContext ctx, RequestStream request) throws Exception;

    void send(SessionContext ctx, RequestStream request) throws Exception;

    RequestStream createReqestStream() throws ConnException;

    void close(RequestStream rs);

    ServerConfig getConfig();

    void setConfig(ServerConfig config);
}
