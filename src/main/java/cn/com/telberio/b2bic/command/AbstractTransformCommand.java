/*
 * Base for commands that forward a request to a configured peer. rtrvSender builds a lookup key
 * from the request header, gets the peer config from the subclass and asks ParseSendFactory for a
 * sender. exchange then runs that sender's encode, send and decode on a fresh context. Subclasses
 * supply only getRcvServerConfig, which maps the key to a ServerConfig.
 */
package cn.com.telberio.b2bic.command;

import cn.com.agree.server.base.Command;
import cn.com.agree.server.base.ParseSendExt;
import cn.com.agree.server.base.RequestStream;
import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.component.config.ServerConfig;
import cn.com.telberio.b2bic.message.Header;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.parse.ParseSendFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发命令抽象类
 */
public abstract class AbstractTransformCommand implements Command {


	public SessionContext exchange(SessionContext ctx,boolean corpway) throws Exception{
		
		ParseSendExt send = rtrvSender(ctx,corpway);
		
		List outlst = new ArrayList();
		List list = ctx.getInputParamsList();
		// Only the first input parameter is forwarded; any further entries in the list are
		// dropped.
		outlst.add(list.get(0));
		
		SessionContext ctxSend = new SessionContext();
		ctxSend.setOutPutParamsList(outlst);
		RequestStream stream = null;
		
		try{
			stream = send.createReqestStream();
			send.encode(ctxSend,stream);	
			send.send(ctxSend,stream);
	        send.decode(ctxSend,stream);	
		}finally{
			// close runs in finally, so the stream is released even when encode, send or decode
			// throws; if createReqestStream itself throws, close receives null.
			send.close(stream);
		}
		
		// Callers read the reply from this new context's input params list, not from ctx.
		return ctxSend;
	}
	
	/**
	 * 获取发送对象
	 */
	protected ParseSendExt rtrvSender(SessionContext ctx,boolean corpway){

		Message message = null;
		Header header = null;
		String version = null;
		String systemId = null;
		
		// Only on the corp way is the first input cast to Message; otherwise both key parts stay
		// null and string concatenation yields the key "nullnull".
		if(corpway){
			message = (Message)ctx.getInputParamsList().get(0);
			header = message.getHeader();
			version = header.getVersion();
			systemId = header.getSystemId();
		}
		//取收发端配置
		ServerConfig cfg = getRcvServerConfig(version+systemId);
		// 创建数据拼包对象
		return ParseSendFactory.createSender(cfg, corpway);
	}
	
	public abstract ServerConfig getRcvServerConfig(String versionSystemId);
	
}
