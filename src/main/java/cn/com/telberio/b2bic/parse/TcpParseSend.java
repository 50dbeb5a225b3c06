/*
 * Exchanges Message objects with a back-end service over a short TCP connection.
 * createReqestStream opens the socket and wraps its streams in a RequestStream, and encode
 * serializes the first output parameter into the context's build data. send writes those bytes to
 * the socket, and decode reads a reply whose first four bytes choose the Message type, then stores
 * it as the only input parameter. encode must run before send, because send only takes the bytes
 * encode left in the context. The corpway flag is passed through to Message.write and
 * Message.build, and close releases the socket kept as the stream's data source.
 */
package cn.com.telberio.b2bic.parse;

import cn.com.agree.server.base.ParseSendExt;
import cn.com.agree.server.base.RequestStream;
import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.component.config.ServerConfig;
import cn.com.agree.server.exception.ConnException;
import cn.com.agree.server.util.ShortSocket;
import cn.com.agree.server.util.StringTool;
import cn.com.telberio.b2bic.config.TcpServerConfig;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.message.MessageFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 终端部分报文(Message语义)，封装了向第三方发送和接收报文的过程
 */
public class TcpParseSend implements ParseSendExt, ICorpway
{
    private static final Log log = LogFactory.getLog(TcpParseSend.class);

    /**
     * Not interpreted here; it is passed unchanged to Message.build in decode and Message.write in
     * encode, and is set through setCorpway.
     */
    private boolean corpway;

    /**
     * 通过注入的配置文件，得到后台服务的tcp连接地址
     */
    private TcpServerConfig config;

    /**
     * 从业务后台服务收到数据，组装成SessionContext类中的Message对象
     * 
     * @param ctx
     *            会话上下文，里面有交易报文对象
     * @param request
     *            输入流，此时等待读入第三方数据
     */
    public void decode(SessionContext ctx, RequestStream request) throws Exception
    {
        if (log.isInfoEnabled())
        {
            log.info("接收第三方返回数据...");
        }

        InputStream input = request.getInputStream();
        DataInputStream dis = null;
        if (!(input instanceof DataInputStream))
        {
            dis = new DataInputStream(input);
        }
        else
        {
            dis = (DataInputStream) input;
        }

        // 读取4字节版本号
        byte[] bversion = new byte[4];
        // readFully blocks until all four bytes arrive and throws EOFException if the stream ends
        // first; the read timeout set in createReqestStream bounds the wait.
        dis.readFully(bversion);
        // 根据版本号创建报文，并从流中构建
        Message msg = MessageFactory.createMsg(bversion);
        // build then consumes the rest of the reply from the same stream, after the version bytes
        // already read.
        msg.setSocketStream(true);
        msg.build(dis, corpway, true);

        // 将收到的报文放入输入参数列表
        List lst = new ArrayList();
        // A fresh list replaces any earlier input parameters, so after decode the reply message is
        // the only entry.
        ctx.setInputParamsList(lst);
        lst.add(msg);
    }

    /**
     * 将Message类发送给业务后台，准备好发送的byte数组
     */
    public void encode(SessionContext ctx, RequestStream output) throws Exception
    {
        // Only the first output parameter is sent; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        Message msg = (Message) ctx.getOutPutParamsList().get(0);
        // 将报文写入字节流
        ByteArrayOutputStream bouts = new ByteArrayOutputStream();
        msg.setSocketStream(false);
        msg.write(bouts, corpway, false);
        byte[] tosend = bouts.toByteArray();

        // Nothing goes on the wire here; send picks these bytes up from the context later.
        ctx.setBuildData(tosend);
    }

    /**
     * 通过socket发送数据
     */
    public void send(SessionContext ctx, RequestStream request) throws Exception
    {
        if (log.isInfoEnabled())
        {
            log.info("将向第三方发送数据...");
        }

        byte[] tosend = ctx.getBuildData();

        // 发送数据
        OutputStream outs = request.getOutputStream();
        // Everything write produced is sent in one call with no extra framing, exactly as encode
        // built it.
        outs.write(tosend);

        if (log.isInfoEnabled())
        {
            log.info(new StringBuilder("成功发送数据[").append(tosend.length).append("]:\n").append(StringTool.toString(tosend)).toString());
        }
    }

    /**
     * 这一步骤中要先连接到业务后台server获取流对象
     */
    public RequestStream createReqestStream() throws ConnException
    {
        // 获取地址端口
        InetSocketAddress[] address = config.getAddress();

        // 创建连接
        Socket socket = ShortSocket.connect(address, config.getTimeout(), config.isConnectRandom());
        // A null socket means no address could be connected; it is reported as a ConnException
        // that wraps an IOException.
        if (socket == null)
        {
            log.error(new StringBuilder("通知失败。失败原因：无法与").append(this.config.getId()).append("创建连接!").toString());
            throw new ConnException(new IOException("创建连接失败"));
        }

        // 将连接放进RequestStream里返回
        RequestStream rs = new RequestStream();
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug(new StringBuilder("创建连接成功，接收方=[").append(socket).append("]").toString());
            }
            // The connection timeout is reused as the read timeout, so a reply that stalls longer
            // than this makes the reads in decode fail with SocketTimeoutException.
            socket.setSoTimeout(this.config.getTimeout());

            rs.setDataSource(socket);
            rs.setInputStream(socket.getInputStream());
            rs.setOutputStream(socket.getOutputStream());
        }
        catch (IOException e)
        {
            // The socket is closed here because, on this path, the caller never receives it and so
            // cannot close it.
            try
            {
                socket.close();
            }
            catch (Exception e1)
            {
                log.error(e);
            }
            throw new ConnException(e);
        }

        return rs;
    }

    /**
     * 关闭连接
     */
    public void close(RequestStream rs)
    {
        if (rs == null)
        {
            return;
        }

        // 关闭连接
        Socket socket = (Socket) rs.getDataSource();
        // A RequestStream whose data source was never set is skipped, so close may be called after
        // a failed connect.
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (Exception e)
            {
                log.error(e);
            }
        }
    }

    /******************************* getter&setter **************************/

    public ServerConfig getConfig()
    {
        return config;
    }

    public void setConfig(ServerConfig config)
    {
        // Any ServerConfig that is not a TcpServerConfig makes this cast throw ClassCastException.
        this.config = (TcpServerConfig) config;
    }

    public boolean isCorpway()
    {
        return corpway;
    }

    public void setCorpway(boolean corpway)
    {
        this.corpway = corpway;
    }

}
