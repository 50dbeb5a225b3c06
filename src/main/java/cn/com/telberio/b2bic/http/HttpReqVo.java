/*
 * Carries one outgoing HTTP request from the caller into HttpUtil.postSend.
 */
package cn.com.telberio.b2bic.http;

/**
 * HTTP请求
 */
public class HttpReqVo {

    private String method;
    private String url;
    // 附加请求头：名:值|名:值
    private String header;
    /**
     * Sent as the whole POST entity.
     */
    private byte[] body;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
