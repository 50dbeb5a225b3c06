/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的命令接口（原库无处可得）。
 */
package cn.com.agree.server.base;

/**
 * 业务处理命令
 */
public interface Command {
    void excute(SessionContext ctx) throws Exception;
}
