/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的带错误码异常（原库无处可得）。
 */
package cn.com.agree.server.exception;

/**
 * 带错误码与错误信息的异常
 */
public class CodeAndMsgException extends RuntimeException {

    private String errorCode;
    private String errorMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String getMessage() {
        return errorCode + ":" + errorMsg;
    }
}
