/*
 * Builds and writes a002 messages for the corporate side, and hands non-corporate traffic to the
 * a001 parent. From a corporate stream it collects the raw body and sets the header's body length
 * and an ip/mac/version string. It then forms the signing source as original version, then
 * exported header, then body. When writing to the corporate side only the body is sent, replaced
 * by error code plus error message when a non-OK code is set.
 */
package cn.com.telberio.b2bic.message.a002;

import cn.com.agree.server.exception.ErrorInfo;
import cn.com.agree.server.util.StringTool;
import cn.com.telberio.b2bic.app.Config;
import cn.com.telberio.b2bic.message.Header;
import cn.com.telberio.b2bic.message.a001.Body;
import cn.com.telberio.b2bic.message.a001.ToSign;
import cn.com.telberio.b2bic.util.B2BiClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Message extends cn.com.telberio.b2bic.message.a001.Message {
  private static final Log logger = LogFactory.getLog(Message.class);

  public Message() {
    super();
  }

  public void build(DataInputStream dis, boolean isCorp, boolean isResponse) throws Exception {
    if (isCorp) {
      this.buildFromCorp(dis);
    } else {
      super.build(dis, isCorp, isResponse);
    }
  }

  private void buildFromCorp(DataInputStream dis) throws Exception {
    // data part build
    ByteArrayOutputStream bouts = new ByteArrayOutputStream();
    // copy data already read to output
    bouts.write(this.getDataReaded());
    // read data
    try {
      byte b = 0;
      Config config = Config.getInstance();
      // With the data-end flag configured, reading stops at the first zero byte, which is not kept
      // in the body. Otherwise only bytes already available are read, stopping at a 0xFF byte.
      if (config.isDataEndFlag()) {
        while ((b = dis.readByte()) != 0) {
          bouts.write(b);
        }
      } else {
        // 无长度、无结束标志：读已到达的数据，0xFF为显式结束；分多次发送的企业须配置cfgcorp.dataEndFlag或以0xFF结束
        while (dis.available() > 0) {
          b = dis.readByte();
          if (b == (byte) -1) {
            break; // explict data end
          }
          bouts.write(b);
        }
      }
    } catch (EOFException e) {
    }
    // An EOFException ends either loop early, and the bytes collected so far still become the
    // body.
    bouts.flush();
    byte[] bbody = bouts.toByteArray();
    if (this.isLogInfo()) {
      logger.info("读取消息体[" + bbody.length + "]:\n" + StringTool.toString(bbody));
    }
    this.body = new Body(this);
    body.setData(bbody);

    // 签名原文
    ByteArrayOutputStream total = new ByteArrayOutputStream();
    // 存放原始版本号
    total.write(this.getOriginalVer());

    // head part build
    if (this.isLogDebug()) {
      logger.debug("组报文头...");
    }

    // body长度直接取body的字节数组长度
    header.setDataBodyLen(bbody.length);
    
    // If the ip/mac lookup fails, the error is only logged and the header's error message is left
    // as it was.
    try {
      String clientVersion = Config.getInstance().getClientVersion();
      String ipStr = "ip=" + B2BiClientUtil.getLocalIp() + "|mac=" + B2BiClientUtil.getLocalMac() + "|v=" + clientVersion;
      header.setErrorMsg(ipStr);
    } catch (Exception e) {
      logger.error("获取前置机ip/MAC信息异常.");
      e.printStackTrace();
    }
    header.setVersion(this.getVersion());
    // The header is exported only after its length, error message and version are set, so the
    // signed bytes carry those values.
    header.export(total);

    // send packet output
    total.write(bbody);

    total.flush();
    byte[] btoSign = total.toByteArray();
    toSign = new ToSign(this);
    toSign.setData(btoSign);
    logger.error("btoSign:["+new String(btoSign)+"]");
  }

  public void write(OutputStream outs, boolean isCorp, boolean isResponse) throws Exception {
    if (!isCorp) {
      super.write(outs, isCorp, isResponse);
    } else {
      String errCode = this.getErrorCode();
      // A null or blank code, or the OK code, leaves the body unchanged, so the normal response
      // body is sent.
      if (errCode != null && errCode.trim().length() > 0 && !errCode.equals(ErrorInfo.CODE_OK())) {
        String errMsg = this.getErrorMsg();
        byte[] ret = (errCode + errMsg).getBytes();
        this.body.setData(ret);
      }
      body.export(outs);
    }
  }

  /**
   * The response copies the version fields and a cloned header, which is re-parented to the new
   * message and reset; body and toSign are left unset.
   */
  public cn.com.telberio.b2bic.message.Message createRsp() {
    Message msg = new Message();
    msg.version = this.version;
    msg.originalVer = this.originalVer;
    msg.header = (Header) this.header.clone();
    msg.header.setParent(msg);
    msg.header.reset();
    return msg;
  }

}
