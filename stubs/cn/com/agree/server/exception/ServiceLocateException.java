/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的命令定位异常（原库无处可得）。
 */
package cn.com.agree.server.exception;

/**
 * 找不到处理命令
 */
public class ServiceLocateException extends Exception {
    public ServiceLocateException(String msg) {
        super(msg);
    }

    public ServiceLocateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
