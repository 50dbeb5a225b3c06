/*
 * Handles a downstream signed transaction in four steps. It checks the session's corporate code
 * against a configured allow list, verifies the signature of the first input Message, and forwards
 * the context to the enterprise through the inherited exchange. It then places the reply Message
 * as the only output parameter. Signature failures are reported by setting an error code and
 * message on the context and returning, while authorization, connection and I/O failures throw
 * CodeAndMsgException.
 */
package cn.com.telberio.b2bic.command;

import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.component.config.ServerConfig;
import cn.com.agree.server.exception.CodeAndMsgException;
import cn.com.agree.server.exception.ConnException;
import cn.com.agree.server.exception.ErrorInfo;
import cn.com.agree.server.exception.TransableException;
import cn.com.agree.server.util.StringTool;
import cn.com.agree.sign.ISign;
import cn.com.telberio.b2bic.app.Config;
import cn.com.telberio.b2bic.message.Message;
import cn.com.telberio.b2bic.sign.SignFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 下行交易签名交易实现类  
 * 用于进行签名交易的实现。
 * 
 */
public class DownOnlineSignCmd extends AbstractTransformCommand{

	private static final Log log = LogFactory.getLog(DownOnlineSignCmd.class);
	
	
	public void excute(SessionContext ctx) throws Exception {
		
		if (log.isInfoEnabled()) { 
            log.info("下行签名交易开始.");
        }

		Message msg = (Message)ctx.getInputParamsList().get(0);
        
        String corpCode = ctx.getCorpCode();
        String downIDList = Config.getInstance().getDownReqIdList();
        log.info("corpCode["+corpCode+"]允许的下行通讯id:"+downIDList );
        if (downIDList != null && downIDList.trim().length() > 0) {
            // Codes are matched with surrounding commas, so the list must start and end with a
            // comma; for example ",A01,B02," admits A01 but rejects A0. An unset or blank list
            // admits every code.
            if (downIDList.indexOf("," + corpCode + ",") == -1 ) {//客户号不在允许列表中
            	log.error("下行通讯客户号非法,请核对cfgcorp.downReqIdList配置项");
            	//抛异常
    			CodeAndMsgException exp = new CodeAndMsgException();
    			exp.setErrorCode(ErrorInfo.get("Connect_CODE"));
    			exp.setErrorMsg(ErrorInfo.get("Connect_MSG")+"[访问拒绝,未授权的外联客户号]");
    			throw exp;      	
            }
        }
               
        // 获取验签工具类 
		ISign signTool = new SignFactory().createVerifySignTool();

		if (log.isDebugEnabled()) { 
            log.debug("开始验签名...");
        }
		boolean ok = false;
		Message retMsg = null;
		try {
			ok = msg.signVerify(signTool); // 签名验证
		}catch(TransableException e){
    		// Exceptions that already carry transaction error details propagate unchanged; only
    		// other exceptions become a verification error on the context.
    		throw e;	
		}catch(CodeAndMsgException e){
    		throw e;	
		}catch (Exception e){
			log.error("验签名异常："+ StringTool.getErrorStack(e));
			
			ctx.setErrorCode(ErrorInfo.get("Verify_CODE"));
	        ctx.setErrorMsg(ErrorInfo.get("Verify_MSG1"));
	        // Returning here skips forwarding, so ctx ends with the error code and message and no
	        // output list.
	        return;
		}
		
		if (!ok) { // 失败
			ctx.setErrorCode(ErrorInfo.get("Verify_CODE"));
	        ctx.setErrorMsg(ErrorInfo.get("Verify_MSG"));	
	        return;
		}
		
		log.info("验签名成功");
        
        if (log.isDebugEnabled()) { 
            log.debug("转发数据至企业...");
        }
        
        SessionContext ctxSend = null;
        try{
        	ctxSend = exchange(ctx,true);
        	
        }catch(ConnException e){
    		
    		// A connection failure maps to the Connect error code and an I/O failure to the
    		// Communicate code; both messages get the enterprise-side marker.
    		log.error(StringTool.getErrorStack(e));
    		//抛异常
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Connect_CODE"));
			exp.setErrorMsg(ErrorInfo.get("Connect_MSG")+"[连企业]");
			throw exp;
    		
    	}catch(IOException e){
    		
    		log.error(StringTool.getErrorStack(e));
    		//抛异常
			CodeAndMsgException exp = new CodeAndMsgException();
			exp.setErrorCode(ErrorInfo.get("Communicate_CODE"));
			exp.setErrorMsg(ErrorInfo.get("Communicate_MSG")+"[连企业]");
			throw exp;	
    	}
        
        // 将返回的数据放到返回包中。
        retMsg = (Message)ctxSend.getInputParamsList().get(0);
        // The first input parameter of the context returned by exchange is taken as the reply and
        // becomes the single output element.
        List ret = new ArrayList();
        ret.add(retMsg);
        ctx.setOutPutParamsList(ret);
		
		if(log.isInfoEnabled()){
			log.info("下行签名交易流程结束.");
		}

	}
	
	
	@Override
	public ServerConfig getRcvServerConfig(String versionSystemId){
		log.info("DownOnlineSignCmd-检索下行通讯企业服务-corpOut:"+versionSystemId);	
		// Supplies the receiving server configuration by looking up the given id in the corporate
		// outbound settings of Config.
		return Config.getInstance().getCorpOutCfg(versionSystemId);
	}

}
