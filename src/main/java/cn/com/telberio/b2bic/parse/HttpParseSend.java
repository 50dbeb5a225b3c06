/*
 * Runs a client-side HTTP exchange with a remote service through the framework calls
 * createReqestStream, encode, send, decode and close. encode serializes the first output Message
 * into the context's build data. send wraps those bytes with the configured URL and headers, posts
 * them over the connection held by the RequestStream, and replaces the input parameters with the
 * HttpRspVo. decode then turns that response into a Message, replacing the input parameters again.
 * Each step reads what the previous one left in the SessionContext, so the order matters, and
 * setConfig must run before any step that reads config.
 */
package cn.com.telberio.b2bic.parse;

import cn.com.agree.server.base.ParseSendExt;
import cn.com.agree.server.base.RequestStream;
import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.component.config.ServerConfig;
import cn.com.agree.server.exception.ConnException;
import cn.com.agree.server.exception.ErrorInfo;
import cn.com.telberio.b2bic.config.HttpServerConfig;
import cn.com.telberio.b2bic.http.HttpReqVo;
import cn.com.telberio.b2bic.http.HttpRspVo;
import cn.com.telberio.b2bic.http.HttpUtil;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.message.MessageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpParseSend implements ParseSendExt, ICorpway {

  private static final Log log = LogFactory.getLog(HttpParseSend.class);

  private boolean corpway;
  private HttpServerConfig config;

  public HttpParseSend() {
  }

  public void decode(SessionContext ctx, RequestStream request) throws Exception {

    // Relies on send having stored the HttpRspVo as the first input parameter.
    HttpRspVo vo = (HttpRspVo) ctx.getInputParamsList().get(0);

    Message rsp = null;
    // A status in the configured OK list means the body holds a full message with its 4-byte
    // version prefix; any other status yields an error reply derived from the outgoing message,
    // using the ErrorInfo entries "Rsp_CODE" and "Rsp_MSG".
    if (this.validStatus(vo.getStatus())) {
      byte[] body = vo.getBody();
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));
      byte[] bversion = new byte[4];
      dis.readFully(bversion);
      rsp = MessageFactory.createMsg(bversion);
      rsp.setSocketStream(false);
      // The third build argument is true here, while HttpParseCall.decode passes false for the
      // inbound request.
      rsp.build(dis, this.corpway, true);
    } else {
      Message out = (Message) ctx.getOutPutParamsList().get(0);
      rsp = out.createRsp();
      rsp.setErrorCode(ErrorInfo.get("Rsp_CODE"));
      rsp.setErrorMsg(ErrorInfo.get("Rsp_MSG"));
    }

    List<Message> ret = new ArrayList<Message>();
    ret.add(rsp);
    ctx.setInputParamsList(ret);

  }

  public void encode(SessionContext ctx, RequestStream output) throws Exception {
    Message msg = (Message) ctx.getOutPutParamsList().get(0);
    ByteArrayOutputStream bouts = new ByteArrayOutputStream();
    msg.setSocketStream(false);
    msg.write(bouts, this.corpway, false);
    byte[] tosend = bouts.toByteArray();
    ctx.setBuildData(tosend);
  }

  public void send(SessionContext ctx, RequestStream request) throws Exception {
    byte[] tosend = ctx.getBuildData();

    // 取url和connection
    String url = this.config.getUrl();
    HttpConnection connection = (HttpConnection) request.getDataSource();

    HttpReqVo reqvo = new HttpReqVo();
    reqvo.setUrl(url);
    reqvo.setBody(tosend);
    reqvo.setHeader(this.config.getHeader());

    if (log.isInfoEnabled()) {
      log.info("将向第三方发送数据...");
    }
    byte[] versionSystemId = new byte[6];
    // Copies the first six bytes of the encoded request into a String for postSend; arraycopy
    // throws IndexOutOfBoundsException if the build data is shorter than six bytes.
    System.arraycopy(tosend, 0, versionSystemId, 0, 6);
    HttpRspVo rsp = HttpUtil.postSend(connection, reqvo, this.corpway, new String(versionSystemId));

    List<HttpRspVo> lst = new ArrayList<HttpRspVo>();
    lst.add(rsp);
    ctx.setInputParamsList(lst);
  }

  /**
   * Linear scan of the configured codes; an empty array makes every status invalid.
   */
  private boolean validStatus(int status) {
    int[] oks = this.config.getStatusOk();
    for (int i = 0; i < oks.length; i++) {
      if (oks[i] == status)
        return true;
    }
    return false;
  }

  public ServerConfig getConfig() {
    return config;
  }

  public void setConfig(ServerConfig config) {
    // The cast throws ClassCastException if a ServerConfig of another type is passed.
    this.config = (HttpServerConfig) config;
  }

  public RequestStream createReqestStream() throws ConnException {
    RequestStream rs = new RequestStream();
    HttpConnection connection = null;
    try {
      // Any failure opening the connection is rethrown as ConnException, so callers see one
      // exception type.
      connection = HttpUtil.genConnect(config);
    } catch (Exception e) {
      throw new ConnException(e);
    }
    rs.setDataSource(connection);
    return rs;
  }

  /**
   * Null streams and null connections are ignored, and errors while closing are only logged, so
   * close never throws.
   */
  public void close(RequestStream rs) {
    if (rs == null)
      return;
    HttpConnection connection = (HttpConnection) rs.getDataSource();
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  public boolean isCorpway() {
    return corpway;
  }

  public void setCorpway(boolean corpway) {
    this.corpway = corpway;
  }

}
