/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的服务基类（原库无处可得）。
 */
package cn.com.agree.server.base;

/**
 * 服务基类：start()在调用线程中运行服务，stop()结束服务
 */
public abstract class SimpleService implements Service {

    private String name;
    private IApplication application;
    protected volatile boolean running;

    public void setApplication(IApplication app) {
        this.application = app;
    }

    public String serviceName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
