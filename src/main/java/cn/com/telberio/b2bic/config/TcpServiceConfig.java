package cn.com.telberio.b2bic.config;

/**
 * TCP监听服务配置
 */
public class TcpServiceConfig extends MultiProtocolServiceConfig {
}
