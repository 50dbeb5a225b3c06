/*
 * Runs the same client-side HTTP flow as HttpParseSend, but without the message header on the
 * wire. encode serializes the full outgoing message, cuts off the version and header bytes, and
 * prefixes the remaining body with an 8-character length. send posts those bytes and stores the
 * HttpRspVo as the input parameter. decode drops the reply's 8-byte prefix and puts the rest into
 * a response created from the outgoing message, because the reply carries no header of its own.
 */
package cn.com.telberio.b2bic.parse;

import cn.com.agree.server.base.ParseSendExt;
import cn.com.agree.server.base.RequestStream;
import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.component.config.ServerConfig;
import cn.com.agree.server.exception.ConnException;
import cn.com.agree.server.exception.ErrorInfo;
import cn.com.agree.server.util.StringTool;
import cn.com.telberio.b2bic.config.HttpServerConfig;
import cn.com.telberio.b2bic.http.HttpReqVo;
import cn.com.telberio.b2bic.http.HttpRspVo;
import cn.com.telberio.b2bic.http.HttpUtil;
import cn.com.telberio.b2bic.message.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 企业端且 downMode=1 时使用：只发送8位长度加报文体，不带报文头
 */
public class HttpParseSendNoHeader implements ParseSendExt, ICorpway {

	private static final Log log = LogFactory.getLog(HttpParseSendNoHeader.class);

	/**
	 * Width of the ASCII length prefix, written by encode and skipped by decode.
	 */
	private static final int LEN_SIZE = 8;
	private boolean corpway;
	private HttpServerConfig config;

	public HttpParseSendNoHeader() {
	}

	public void decode(SessionContext ctx, RequestStream request) throws Exception {

		HttpRspVo vo = (HttpRspVo) ctx.getInputParamsList().get(0);

		// The outgoing message is read in both branches because the reply is always derived from
		// it rather than parsed.
		Message oldMsg = (Message) ctx.getOutPutParamsList().get(0);

		Message rsp = null;
		if (this.validStatus(vo.getStatus())) {
			rsp = oldMsg.createRsp();
			// The first 8 bytes are skipped without checking the prefix; for example, a 128-byte
			// reply gives 120 bytes of data, and a reply shorter than 8 bytes throws
			// NegativeArraySizeException.
			byte[] bodyData = new byte[vo.getBody().length - LEN_SIZE];
			System.arraycopy(vo.getBody(), LEN_SIZE, bodyData, 0, bodyData.length);
			// The header's body length is set to the copied size, and OK code and message are set,
			// so the reply reads as a success.
			rsp.getHeader().setDataBodyLen(bodyData.length);
			rsp.getBody().setData(bodyData);
			rsp.getHeader().setErrorCode(ErrorInfo.CODE_OK());
			rsp.getHeader().setErrorMsg(ErrorInfo.MSG_OK());
			rsp.setSocketStream(false);
		} else {
			rsp = oldMsg.createRsp();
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
		byte[] allsend = bouts.toByteArray();

		// headLen counts the original version bytes plus the header's data length; everything
		// after that in allsend is the body. For example, a 4-byte version, a 60-byte header and a
		// 184-byte serialization give bodyLen 120 and a 128-byte tosend.
		int headLen = msg.getOriginalVer().length + msg.getHeader().dataLen();
		int bodyLen = allsend.length - headLen;
		// The decimal body length is padded with '0' to LEN_SIZE characters, and only its first
		// LEN_SIZE bytes are copied.
		String slen = StringTool.fillChar(String.valueOf(bodyLen), '0', LEN_SIZE, true);
		byte[] tosend = new byte[bodyLen + LEN_SIZE];
		System.arraycopy(slen.getBytes(), 0, tosend, 0, LEN_SIZE);
		System.arraycopy(allsend, headLen, tosend, LEN_SIZE, bodyLen);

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
		// Here tosend begins with the length prefix, so these six bytes are its leading digit
		// characters rather than header bytes.
		System.arraycopy(tosend, 0, versionSystemId, 0, 6);
		HttpRspVo rsp = HttpUtil.postSend(connection, reqvo, this.corpway, new String(versionSystemId));

		List<HttpRspVo> lst = new ArrayList<HttpRspVo>();
		lst.add(rsp);
		ctx.setInputParamsList(lst);
	}

	/**
	 * Linear scan of the configured OK codes; an empty array makes every status take the error
	 * branch in decode.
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
		this.config = (HttpServerConfig) config;
	}

	public RequestStream createReqestStream() throws ConnException {
		RequestStream rs = new RequestStream();
		HttpConnection connection = null;
		try {
			// Connection failures are rethrown as ConnException.
			connection = HttpUtil.genConnect(config);
		} catch (Exception e) {
			throw new ConnException(e);
		}
		rs.setDataSource(connection);
		return rs;
	}

	/**
	 * Ignores a null stream or connection, and only logs errors while closing.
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
