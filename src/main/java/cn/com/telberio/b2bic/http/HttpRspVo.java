/*
 * Carries the status code and full body that HttpUtil.postSend read back.
 */
package cn.com.telberio.b2bic.http;

/**
 * HTTP应答
 */
public class HttpRspVo {

    private int status;
    private byte[] body;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
