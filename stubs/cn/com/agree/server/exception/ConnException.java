/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的连接异常（原库无处可得）。
 */
package cn.com.agree.server.exception;

import java.io.IOException;

/**
 * 建立连接失败
 */
public class ConnException extends IOException {
    public ConnException(Throwable cause) {
        super(cause);
    }
}
