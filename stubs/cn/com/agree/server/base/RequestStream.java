/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的请求流（原库无处可得）。
 */
package cn.com.agree.server.base;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 请求流：一次连接的数据源及输入输出流
 */
public class RequestStream {

    private Object dataSource;
    private InputStream inputStream;
    private OutputStream outputStream;

    public Object getDataSource() {
        return dataSource;
    }

    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
}
