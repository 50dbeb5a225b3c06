/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的命令定位接口（原库无处可得）。
 */
package cn.com.agree.server.base;

import cn.com.agree.server.exception.ServiceLocateException;

/**
 * 按交易代码查找处理命令
 */
public interface ServiceLocate {
    Command locate(String tradeCode) throws ServiceLocateException;
}
