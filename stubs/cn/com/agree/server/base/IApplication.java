/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的应用接口（原库无处可得）。
 */
package cn.com.agree.server.base;

import java.util.Collection;

/**
 * 应用：管理服务
 */
public interface IApplication {
    void stop();

    Collection rtrvServices();
}
