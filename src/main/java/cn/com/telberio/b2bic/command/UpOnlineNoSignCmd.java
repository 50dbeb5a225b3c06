/*
 * Forwards an upstream unsigned transaction to the bank and hands the bank's reply back as this
 * session's output. The inherited exchange call does the round trip. Its result session's first
 * input parameter is taken as the reply Message. Connection and I/O failures are logged and
 * rethrown as coded errors.
 */
package cn.com.telberio.b2bic.command;

import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.component.config.ServerConfig;
import cn.com.agree.server.exception.CodeAndMsgException;
import cn.com.agree.server.exception.ConnException;
import cn.com.agree.server.exception.ErrorInfo;
import cn.com.agree.server.util.StringTool;
import cn.com.telberio.b2bic.app.Config;
import cn.com.telberio.b2bic.message.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpOnlineNoSignCmd extends AbstractTransformCommand {

	private static final Log log = LogFactory.getLog(UpOnlineNoSignCmd.class);

	public void excute(SessionContext ctx) throws Exception {

		if (log.isInfoEnabled()) {
			log.info("上行非签名交易开始.");
		}

		if (log.isDebugEnabled()) {
			log.debug("转发数据至行方...");
		}

		SessionContext ctxSend = null;
		try {
			ctxSend = exchange(ctx, false);
		} catch (ConnException e) {
			log.error(StringTool.getErrorStack(e));
			// The new exception carries no cause, so the stack is logged first or it would be
			// lost; the "[连银行]" suffix marks the bank leg as the failing one.
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Connect_CODE"));
			exp.setErrorMsg(ErrorInfo.get("Connect_MSG") + "[连银行]");
			throw exp;
		} catch (IOException e) {
			log.error(StringTool.getErrorStack(e));
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Communicate_CODE"));
			exp.setErrorMsg(ErrorInfo.get("Communicate_MSG") + "[连银行]");
			throw exp;
		}

		// Throws if exchange returned an empty list or a non-Message first element.
		Message retMsg = (Message) ctxSend.getInputParamsList().get(0);

		// Replaces any earlier output with a one-element list holding only the reply.
		List ret = new ArrayList();
		ret.add(retMsg);
		ctx.setOutPutParamsList(ret);

		if (log.isInfoEnabled()) {
			log.info("上行非签名交易流程结束.");
		}

	}

	@Override
	public ServerConfig getRcvServerConfig(String versionSystemId) {
		// The version system id is ignored: every call gets the bank outbound config.
		return Config.getInstance().getBankOutCfg();
	}
}
