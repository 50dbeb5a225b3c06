/*
 * Picks the inbound parser for a service config: HTTP and HTTPS configs both get an HttpParseCall,
 * TCP configs a TcpParseCall, and any other config type yields null.
 */
package cn.com.telberio.b2bic.parse;

import cn.com.agree.server.base.ParseCall;
import cn.com.agree.server.component.config.ServiceConfig;
import cn.com.telberio.b2bic.config.HttpServiceConfig;
import cn.com.telberio.b2bic.config.HttpsServiceConfig;
import cn.com.telberio.b2bic.config.TcpServiceConfig;

public class ParseCallFactory {
  public static ParseCall createParse(ServiceConfig config) {
    ParseCall parse = null;
    if (config instanceof HttpsServiceConfig || config instanceof HttpServiceConfig) {
      parse = new HttpParseCall();
    } else if (config instanceof TcpServiceConfig) {
      parse = new TcpParseCall();
    }
    return parse;
  }
}
