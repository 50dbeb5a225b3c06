/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的交易异常（原库无处可得）。
 */
package cn.com.agree.server.exception;

/**
 * 交易处理异常
 */
public class TransableException extends RuntimeException {
    public TransableException(String msg) {
        super(msg);
    }
}
