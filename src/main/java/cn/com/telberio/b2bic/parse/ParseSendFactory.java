/*
 * Chooses the sender for a server config: HTTP and HTTPS configs get HTTP senders, and TCP configs
 * get TCP senders. The NoHeader variant is used only on the corporate side when download mode is
 * 1.
 */
package cn.com.telberio.b2bic.parse;

import cn.com.agree.server.base.ParseSendExt;
import cn.com.agree.server.component.config.ServerConfig;
import cn.com.telberio.b2bic.app.Config;
import cn.com.telberio.b2bic.config.HttpServerConfig;
import cn.com.telberio.b2bic.config.HttpsServerConfig;
import cn.com.telberio.b2bic.config.TcpServerConfig;

public class ParseSendFactory {
  public static ParseSendExt createSender(ServerConfig config, boolean isCorp) {
    int downMode = Config.getInstance().getDownMode();
    ParseSendExt send = null;
    if (config instanceof HttpsServerConfig || config instanceof HttpServerConfig) {
      if (isCorp && downMode == 1) {
        send = new HttpParseSendNoHeader();
        send.setConfig(config);
      } else {
        send = new HttpParseSend();
        send.setConfig(config);
      }
    } else if (config instanceof TcpServerConfig) {
      if (isCorp && downMode == 1) {
        send = new TcpParseSendNoHeader();
        send.setConfig(config);
      } else {
        send = new TcpParseSend();
        send.setConfig(config);
      }
    }
    // Any other config type leaves send null, and null is returned. Senders implementing ICorpway
    // are told which side they serve.
    if (send instanceof ICorpway) {
      ((ICorpway) send).setCorpway(isCorp);
    }
    return send;
  }

}
