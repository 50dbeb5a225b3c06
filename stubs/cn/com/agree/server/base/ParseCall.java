/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的服务端拆组包接口（原库无处可得）。
 */
package cn.com.agree.server.base;

/**
 * 服务端报文拆包(decode)与组包(encode)
 */
public interface ParseCall {
    void decode(SessionContext ctx, RequestStream request) throws Exception;

    void encode(SessionContext ctx, RequestStream request) throws Exception;
}
