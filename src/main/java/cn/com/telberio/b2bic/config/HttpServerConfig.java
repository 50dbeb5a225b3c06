/*
 * Holds settings for an outbound HTTP peer. HttpUtil uses the url and the inherited timeout to
 * open the connection.
 */
package cn.com.telberio.b2bic.config;

import cn.com.agree.server.component.config.ServerConfig;

/**
 * HTTP对端配置：地址、附加请求头(名:值|名:值)、视为成功的状态码
 */
public class HttpServerConfig extends ServerConfig {

    private String url;
    private String header;
    /**
     * {200} unless replaced. Config always replaces it with the parsed statusOk list.
     */
    private int[] statusOk = { 200 };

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

    public int[] getStatusOk() {
        return statusOk;
    }

    public void setStatusOk(int[] statusOk) {
        this.statusOk = statusOk;
    }
}
