/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的服务接口（原库无处可得）。
 */
package cn.com.agree.server.base;

/**
 * 服务
 */
public interface Service {
    void setApplication(IApplication app);

    void start();

    void stop();

    String serviceName();

    void setName(String name);

    String getName();
}
