/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的服务启动工具（原库无处可得）。
 */
package cn.com.agree.server.base;

/**
 * 在独立线程中启动服务
 */
public class RunService {

    public static Thread startServiceAyn(final Service service) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                service.start();
            }
        }, "Service-" + service.serviceName());
        t.start();
        return t;
    }
}
