/*
 * Socket counterpart of HttpParseCall. decode reads a 4-byte version from the request's input
 * stream so MessageFactory can choose the Message type, builds the rest from the same stream, and
 * stores the message as the only input parameter. encode writes the first output message, or else
 * an error reply derived from that input message, straight to the request's output stream. Unlike
 * the HTTP variant, only the trade code and corp code are copied into the context, and
 * socket-stream mode is set to true.
 */
package cn.com.telberio.b2bic.parse;

import cn.com.agree.server.base.ParseCall;
import cn.com.agree.server.base.RequestStream;
import cn.com.agree.server.base.SessionContext;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.message.MessageFactory;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpParseCall implements ParseCall, ICorpway {
  private static final Log logger = LogFactory.getLog(TcpParseCall.class);

  private boolean corpway;

  public TcpParseCall() {
  }

  public void decode(SessionContext ctx, RequestStream request) throws Exception {

    InputStream input = request.getInputStream();
    DataInputStream dis = null;
    // An existing DataInputStream is used as it is; any other stream is wrapped.
    if (!(input instanceof DataInputStream)) {
      dis = new DataInputStream(input);
    } else {
      dis = (DataInputStream) input;
    }

    // input part process
    byte[] bversion = new byte[4];
    // Blocks until 4 bytes arrive; throws EOFException if the stream ends first.
    dis.readFully(bversion);
    String version = new String(bversion);
    if (logger.isDebugEnabled()) {
      logger.debug("接收消息，版本号=" + version);
    }
    Message msg = MessageFactory.createMsg(bversion);
    msg.setSocketStream(true);
    msg.build(dis, this.corpway, false);
    ctx.setTradeCode(msg.getHeader().getTradeCode());
    ctx.setCorpCode(msg.getHeader().getCorpCode());
    if (logger.isDebugEnabled()) {
      logger.debug("交易代码=" + msg.getHeader().getTradeCode());
    }
    // process start
    List lst = new ArrayList();
    ctx.setInputParamsList(lst);
    lst.add(msg);

  }

  public void encode(SessionContext ctx, RequestStream request) throws Exception {
    Message msgOut = null;
    // A service output message wins; otherwise a reply is derived from the request, carrying the
    // context's error code and message; with neither, nothing is written to the socket.
    if (ctx.getOutPutParamsList() != null && ctx.getOutPutParamsList().size() != 0) {
      msgOut = (Message) ctx.getOutPutParamsList().get(0);
    } else if (ctx.getInputParamsList() != null && ctx.getInputParamsList().size() != 0) {
      Message msgIn = (Message) ctx.getInputParamsList().get(0);
      msgOut = msgIn.createRsp();
      msgOut.setErrorCode(ctx.getErrorCode());
      msgOut.setErrorMsg(ctx.getErrorMsg());
    } else {
      return;
    }
    if (logger.isInfoEnabled()) {
      logger.info("发送响应报文...");
    }
    OutputStream outs = request.getOutputStream();
    msgOut.setSocketStream(true);
    msgOut.write(outs, this.corpway, true);

  }

  public boolean isCorpway() {
    return corpway;
  }

  public void setCorpway(boolean corpway) {
    this.corpway = corpway;
  }

}
