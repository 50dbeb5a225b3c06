/*
 * Plugs HTTP into SocketServer by giving each accepted socket a RequestStream whose data source is
 * an HttpData reading that socket.
 */
package cn.com.telberio.b2bic.http.service;

import cn.com.agree.server.base.RequestStream;
import cn.com.agree.server.base.SocketServer;

import java.io.IOException;
import java.net.Socket;

/**
 * HTTP监听服务：连接的数据源为HttpData
 */
public class HttpService extends SocketServer {

    @Override
    protected RequestStream newRequestStream(Socket socket) throws IOException {
        RequestStream rs = new RequestStream();
        rs.setDataSource(new HttpData(socket));
        return rs;
    }
}
