/*
 * Parses an inbound HTTP POST request into a Message and writes the reply Message back through the
 * same HttpData source. decode reads the request, takes a 4-byte version prefix so MessageFactory
 * can pick the Message type, and builds the rest of the body from the same stream. It then copies
 * header fields into the SessionContext and stores the message as the only input parameter. encode
 * later serializes the reply and passes the bytes to HttpData.write. The corpway flag is handed to
 * both build and write.
 */
package cn.com.telberio.b2bic.parse;

import cn.com.agree.server.base.ParseCall;
import cn.com.agree.server.base.RequestStream;
import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.util.StringTool;
import cn.com.telberio.b2bic.http.HttpReqVo;
import cn.com.telberio.b2bic.http.service.HttpData;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.message.MessageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpParseCall implements ParseCall, ICorpway {
  private static final Log logger = LogFactory.getLog(HttpParseCall.class);

  private boolean corpway;

  public HttpParseCall() {
  }

  public void decode(SessionContext ctx, RequestStream request) throws Exception {
    
    HttpData httpData = (HttpData) request.getDataSource();
    HttpReqVo reqVo = httpData.read(ctx);
    // Only POST is accepted, in any letter case; every other method ends in the
    // IllegalArgumentException below.
    if ("Post".equalsIgnoreCase(reqVo.getMethod())) {
      byte[] body = reqVo.getBody();
      if (logger.isInfoEnabled()) {
        logger.info("接收请求报文[" + body.length + "]：\n" + StringTool.toString(body));
      }
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));
      // input part process
      byte[] bversion = new byte[4];
      // readFully throws EOFException if the body is shorter than 4 bytes; these bytes are
      // consumed here, so build continues from the fifth byte.
      dis.readFully(bversion);
      String version = new String(bversion);
      if (logger.isDebugEnabled()) {
        logger.debug("接收消息，版本号=" + version);
      }
      Message msg = MessageFactory.createMsg(bversion);
      msg.setSocketStream(false);
      msg.build(dis, this.corpway, false);
      // Trade code, corp code, version and system id are copied into the context for later
      // processing steps.
      ctx.setTradeCode(msg.getHeader().getTradeCode());
      ctx.setCorpCode(msg.getHeader().getCorpCode());
      ctx.setVersionId(msg.getHeader().getVersion());
      ctx.setSystemId(msg.getHeader().getSystemId());

      if (logger.isDebugEnabled()) {
        logger.debug("交易代码=" + msg.getHeader().getTradeCode());
      }
      // process start
      List lst = new ArrayList();
      ctx.setInputParamsList(lst);
      lst.add(msg);
    } else {
      throw new IllegalArgumentException("请求方法不支持：" + reqVo.getMethod());
    }
  }

  public void encode(SessionContext ctx, RequestStream request) throws Exception {
    Message msgOut = null;
    // A message the service put in the output list wins; otherwise a reply is derived from the
    // decoded request, carrying the context's error code and message; with neither, nothing is
    // written to HttpData.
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

    ByteArrayOutputStream bouts = new ByteArrayOutputStream();
    msgOut.setSocketStream(false);
    msgOut.write(bouts, this.corpway, true);
    byte[] data = bouts.toByteArray();
    
    HttpData httpData = (HttpData) request.getDataSource();
    httpData.write(ctx, data);
    
    if (logger.isInfoEnabled()) {
      logger.info("发送响应报文[" + data.length + "]:\n" + StringTool.toString(data));
    }

  }

  public boolean isCorpway() {
    return corpway;
  }

  public void setCorpway(boolean corpway) {
    this.corpway = corpway;
  }

}
