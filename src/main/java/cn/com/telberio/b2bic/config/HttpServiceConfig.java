package cn.com.telberio.b2bic.config;

/**
 * HTTP监听服务配置
 */
public class HttpServiceConfig extends MultiProtocolServiceConfig {
}
