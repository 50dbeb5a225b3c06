/*
 * Reads a complete message from a stream in order: the version prefix, the fixed header, the body,
 * the header's signature data and each attachment. Every byte read, prefix included, is also
 * collected into toSign, which is the input that sign and signVerify work on. For requests that
 * come neither from the corp side nor as responses, a trailing 6-character length and the
 * whole-message signature follow and are read into signData. write sends either the body alone
 * behind an 8-character length, or the prefix, header and body, with the signature added for
 * upstream requests. createRsp derives a reply that shares the version and a reset copy of the
 * header.
 */
package cn.com.telberio.b2bic.message.a001;

import cn.com.agree.server.util.Base64;
import cn.com.agree.server.util.StringTool;
import cn.com.agree.server.util.Validator;
import cn.com.agree.sign.ISign;
import cn.com.telberio.b2bic.app.Config;
import cn.com.telberio.b2bic.util.B2BiClientUtil;
import cn.com.telberio.b2bic.util.FixedString;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <P> 报文分文件头、文件体、签名三部分，基本格式如下：
 * <UL>
 * <LI> 文件头【218字节】
 * <LI> 文件体【长度在文件头释义】
 * <LI> 签名【6数值字符（6位数字串，表示报文签名数据的长度）+变长（为签名数据）
 * </UL>
 */
public class Message extends cn.com.telberio.b2bic.message.Message
{
	private static final Log logger = LogFactory.getLog(Message.class);
	private static final int ATTACH_HEADER_LEN = 277;

	public Message()
	{
		name = "消息";
		header = new Header(this);
		body = new Body(this);
		signData = new SignData(this);
		toSign = null;
	}

	/**
	 * 从流中读取并解析报文。
	 * @param dis - java.io.DataInputStream,原始数据源
	 * @param isCorp
	 * @param isResponse 如果是请求类报文,为false; 如果是应答类报文,为true
	 * @throws Exception
	 */
	public void build(DataInputStream dis, boolean isCorp, boolean isResponse) throws Exception
	{
		// Accumulates everything read, starting with the version prefix, so the signed data
		// matches the bytes on the wire.
		ByteArrayOutputStream bouts = new ByteArrayOutputStream();
		bouts.write(originalVer);

		if(isLogDebug())
			logger.debug("将读取消息...");

		//读消息头
		byte[] bhead = new byte[header.dataLen()];
		//调用流读接口
		dis.readFully(bhead);

		//前置机请求时，将前置机ip/mac/版本信息写入reqMemo域
		if(isCorp && !isResponse){
			// For corp requests, a copy of the header is built with the 100 bytes at offset 89
			// replaced by the local IP, MAC and client version, followed by the original memo
			// text. Any exception leaves the header exactly as read.
			try {
				byte[] tmp_reqMemo = new byte[100];
				byte[] tmp_encode = new byte[2];
				// tmp_encode is only logged.
				System.arraycopy(bhead, 0, tmp_encode, 0, 2);
				System.arraycopy(bhead, 89, tmp_reqMemo, 0, 100);
				
				logger.debug("bhead:["+new String(bhead)+"]");
				logger.debug("tmp_encode:"+new String(tmp_encode));
				logger.debug("tmp_reqMemo:["+new String(tmp_reqMemo)+"]");
				String clientVersion = Config.getInstance().getClientVersion();
				
				String ipStr = "ip="+ B2BiClientUtil.getLocalIp()+"|mac="+B2BiClientUtil.getLocalMac()+"|v="+clientVersion+"|"+new String(tmp_reqMemo).trim();
				
				//定长100字节
				byte[] ipStrArray = FixedString.getFixedValue(ipStr,"GBK", 100, 'X').getBytes("GBK");
				// The new header is made of bytes 0–88 from the original, 100 bytes of memo at
				// 89–188, and 218 − 189 = 29 original bytes at 189–217.
				byte[] tmp_bhead = new byte[header.dataLen()];
				System.arraycopy(bhead, 0, tmp_bhead, 0, 89);
				System.arraycopy(ipStrArray, 0, tmp_bhead, 89, 100);
				System.arraycopy(bhead, 189, tmp_bhead, 189, header.dataLen()-189);
				//根据配置决定签名算法域是否写入SM2-P7A-S1
			    Config config = Config.getInstance();
			    String signMode = config.getSignMode();
			    boolean useSM2P7AS1Alg = config.isUseSM2P7AS1Alg();
			    // With the option on and one of the three SM2 sign modes, the 12 bytes at offset
			    // 195 are overwritten. "%12s" right-aligns the 10-character "SM2-P7A-S1" behind
			    // two spaces.
			    if (useSM2P7AS1Alg && (signMode.equalsIgnoreCase("SM2_SOFT") 
			    		|| signMode.equalsIgnoreCase("SM2_SKFKEY")
			    		|| signMode.equalsIgnoreCase("SM2_SKFKEY_WQ")))
			    {
			   	byte[] algBytes = String.format("%12s", ALG_P7A_S1).getBytes();
			   		System.arraycopy(algBytes, 0, tmp_bhead, 195, 12);
			    }
			   	// The header is swapped only after every step has succeeded.
			   	bhead = tmp_bhead;
		     }catch(Exception e){
		    	 logger.error("获取前置机ip/MAC信息异常.");
		    	 e.printStackTrace();
		     }
		}

		//写日志
		if(isLogInfo())
			logger.info("读取消息头[" + header.dataLen() + "]:\n" + new String(bhead));

		// The header as possibly rewritten goes into toSign. It must be parsed after setVersion,
		// because Header.parseData reads the version back.
		bouts.write(bhead);
		//获取版本头
		header.setVersion(this.getVersion());
		//解析消息头
		header.setData(bhead);

		//获取box消息体
		//调用流的读接口
		byte[] bbody = readBytes(dis, header.getDataBodyLen());
		//写日志
		if(isLogInfo())
			logger.info("读取消息体[" + header.getDataBodyLen() + "]:\n" + StringTool.toString(bbody));

		//保存box消息体
		bouts.write(bbody);

		//获取签名数据
		//调用流的读接口
		byte[] bsign = readBytes(dis, header.getSignDataLen());
		//写日志
		if(isLogInfo())
			logger.info("读取签名数据[" + header.getSignDataLen() + "]:" + new String(bsign));

		//保存签名数据
		bouts.write(bsign);

		// Each attachment is read by readAttach, which appends its raw bytes to bouts.
		int attachNum = header.getAttachNum();
		if(isLogDebug())
		{
			logger.debug("附件数量=[" + attachNum + "]");
		}

		//获取附加数据
		for(int i = 0; i < attachNum; i++)
		{
			if(isLogDebug())
				logger.debug("将读取第[" + (i + 1) + "]个附件...");
			readAttach(dis, bouts);
		}

		bouts.flush();
		//获取待签名的报文
		byte[] btoSign = bouts.toByteArray();
		toSign = new ToSign(this);
		toSign.setData(btoSign);
		logger.debug("btoSign=[" + new String(btoSign) + "]");
		byte[] bodyData = null;
		// With no signature data and no attachments, the body is just bbody. Otherwise it is
		// everything after the prefix and header: for a prefix of v bytes, btoSign holds
		// v+218+B+S+A bytes and bodyData holds B+S+A.
		if(header.getSignDataLen() == 0 && header.getAttachNum() == 0)
		{
			bodyData = bbody;
		}
		else
		{
			int headerLen = originalVer.length + header.dataLen();
			//提取bodyData
			bodyData = new byte[btoSign.length - headerLen];
			System.arraycopy(btoSign, headerLen, bodyData, 0, bodyData.length);
		}
		// Replaces the empty Body made in the constructor.
		body = new Body(this);
		body.setData(bodyData);
		logger.debug("bodyData=[" + new String(bodyData) + "]");

		// 前置机报文或应答报文不读整体签名
		if(isCorp || isResponse)
			return;

		// A blank length field marks an unsigned upstream request and leaves signData empty.
		// Otherwise the number must be valid and that many signature bytes are read.
		byte[] blen = new byte[6];
		//调用流的读接口
		dis.readFully(blen);
		String slen = new String(blen).trim();
		if(slen.length() != 0)
		{
			int totalSignLen = Validator.convert2Int(slen, " 报文签名数据长度值非法:" + slen);
			//调用流的读接口
			byte[] btotalSign = readBytes(dis, totalSignLen);
			//保存整体签名
			signData.setData(btotalSign);
		}
		else
		{//无签名的上行报文
			signData.setData(new byte[0]);
		}
	}

	protected boolean isLogDebug()
	{
		// Logging in these paths happens only when isSocketStream() is true and the level is
		// enabled.
		if(isSocketStream() && logger.isDebugEnabled())
			return true;
		else
			return false;
	}

	protected boolean isLogInfo()
	{
		if(isSocketStream() && logger.isInfoEnabled())
			return true;
		else
			return false;
	}

	//读取附件。
	private void readAttach(DataInputStream dis, ByteArrayOutputStream bout) throws IOException
	{
		//获取文件头
		byte[] fheader = new byte[ATTACH_HEADER_LEN];
		// The attachment header is fixed at 277 bytes. Bytes 257–266 hold the signature length and
		// bytes 267–276 hold the content length, so 257+10+10 = 277.
		dis.readFully(fheader);
		//写日志
		if(isLogInfo())
			logger.info("读取附件头[" + ATTACH_HEADER_LEN + "]:\n" + new String(fheader));

		//记录附件头
		bout.write(fheader);

		//获取文件内容长度
		//附件头定长，每个字段应当为定长。
		String sfLen = new String(fheader, 267, 10);
		// An invalid content length makes Validator throw, but an unparsable signature length
		// below only logs a warning and counts as 0.
		int flen = Validator.convert2Int(sfLen, "附件文件内容长度域值非法：[" + sfLen + "]");
		if(isLogDebug())
			logger.debug("附件文件内容长度=" + flen);

		// Content and signature are read only when their lengths are positive.
		if(flen > 0)
		{
			byte[] fdata = readBytes(dis, flen);
			//写日志
			if(isLogInfo())
				logger.info("读取附件内容[" + fdata.length + "]:\n" + StringTool.toString(fdata));

			//记录附件内容
			bout.write(fdata);
		}

		//获取签名域长度
		String ssLen = new String(fheader, 257, 10);
		int signDataLen = 0;
		try
		{
			signDataLen = Integer.parseInt(ssLen);
		}
		catch(Exception e)
		{
			logger.warn("附件签名内容长度域值非法:[" + ssLen + "]");
		}
		if(isLogDebug())
			logger.debug("附件签名内容长度=" + signDataLen);

		//获取签名数据
		if(signDataLen > 0)
		{
			byte[] signData = readBytes(dis, signDataLen);
			//写日志
			if(isLogInfo())
				logger.info("读取附件签名[" + signDataLen + "]:\n" + new String(signData));

			//记录签名数据
			bout.write(signData);
		}
	}

	//按长度从流中分段读取数据
	private static byte[] readBytes(DataInputStream dis, int len) throws IOException
	{
		// Reads in chunks of up to 8192 bytes, because read may return fewer bytes than asked for.
		// For 20000 bytes, full reads give 8192, 8192 and 3616. A length of 0 returns an empty
		// array, and an early end of stream throws EOFException.
		if(len < 0)
			throw new IOException("长度值非法:" + len);
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, chunk.length));
		int remaining = len;
		while(remaining > 0)
		{
			int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

	public void write(OutputStream outs, boolean isCorp, boolean isRsp) throws Exception
	{
		String upResponseModel = Config.getInstance().getUpResponseModel();
		// 如果配置了应答报文优化
		if (isRsp && isCorp && "A001toFixed8L".equalsIgnoreCase(upResponseModel)) {
			if (this.body.getContent() == null || this.body.getContent().length == 0) {
				// An empty body is replaced with the configured Base64 template, decoded and
				// filled with the header's error code and then its message, and the result is
				// encoded in GBK.
				String responseErrBody = Config.getInstance().getFixed8LErrorBodyBase64();
				responseErrBody = new String(Base64.decode(responseErrBody.getBytes()));
				String errorMsg = String.format(responseErrBody, header.getErrorCode(), header.getErrorMsg());
				body.setData(errorMsg.getBytes("GBK"));
			}
			// The body length is formatted to 8 characters by FixedString with '9' and placed
			// before the body bytes.
			String fixed8LStr = FixedString.getFixedValue(body.getContent().length + "", "GBK", 8, '9');
			byte[] responseByte = new byte[8 + body.getContent().length];
			System.arraycopy(fixed8LStr.getBytes(), 0, responseByte, 0, 8);
			System.arraycopy(body.getContent(), 0, responseByte, 8, body.getContent().length);
			body.setData(responseByte);
			body.export(outs);
		} else {
			//写版本号
			outs.write(originalVer);
			//写头数据
			//写体数据

			String tmpSALG = header.getSignAlgorithm();
			logger.debug("m.tmpSALG:"+tmpSALG);
			
			// For upstream requests signed with SM2-P7A-S1, the body is replaced by a fixed XML
			// placeholder. setDataBodyLen marks the header as changed, so header.export rebuilds
			// it with the new length.
			if(!isCorp && !isRsp && ALG_P7A_S1.equals(tmpSALG)){
				//修改不带源文的p7a的消息体
				String tmpBody="<?xml version=\"1.0\" encoding=\"GBK\"?><Result>pkcs7attach-with-source-s-hidden</Result>";
				body.setData(tmpBody.getBytes());
				header.setDataBodyLen(tmpBody.getBytes().length);
			}
			
			header.export(outs);
			body.export(outs);

			// Only upstream requests carry the signature after the body.
			if(!isCorp && !isRsp)
			{
				signData.export(outs);
			}
		}
	}

	/**
	 * The same value build writes into the header and write compares with the header's algorithm
	 * field.
	 */
	public final String ALG_P7A_S1 = "SM2-P7A-S1";
	
	/* (non-Javadoc)
	 * @see cn.com.telberio.b2bic.message.Message#createRsp()
	 */
	public cn.com.telberio.b2bic.message.Message createRsp()
	{
		Message msg = new Message();
		// The reply shares the version and prefix references. It gets a new body and signData from
		// the constructor, and toSign stays null.
		msg.version = this.version;
		msg.originalVer = this.originalVer;
		msg.header = (cn.com.telberio.b2bic.message.Header) this.header.clone();
		// A cloned header has no parent, so it is attached to the reply before reset fills in the
		// default error fields.
		msg.header.setParent(msg);
		msg.header.reset();
		return msg;
	}
	
	/**
	 * 生成签名数据.
	 * @param tool 签名工具
	 * @throws Exception
	 */
	public void sign(ISign tool) throws Exception
	{
		// toSign is null until build runs, so signing needs a message read by build; the signature
		// replaces signData.
		if(logger.isDebugEnabled()){
			logger.debug("签名类="+ tool.name());
			logger.debug("签名原数据:"+StringTool.toString(toSign.getContent()));
		}
		byte[] sgdata = tool.hashAndSign(toSign.getContent());
		signData.setData(sgdata);
	}

	/**
	 * 将报文进行验签.
	 * @param tool 验签工具
	 * @return 验签成功返回true, 否则false
	 * @throws Exception 如果抛出异常证明验签失败, 返回false
	 */
	public boolean signVerify(ISign tool) throws Exception
	{
		if(logger.isDebugEnabled())
			logger.debug("验签类=["+ tool.name()+"]");
		boolean ret = false;
		// A verifier exception counts as failure. On any failure, the signed data and the
		// signature are both logged as hex tables and false is returned.
		try{
			ret = tool.hashAndVerify(toSign.getContent(), signData.getContent());
		}catch(Exception e){
			logger.error("验签名异常:",e);
			ret = false;
		}
		if(!ret){
			StringBuffer sb= new StringBuffer("验签名错。报文数据[" + toSign.getContent().length + "]：\n");
			sb.append(StringTool.toHexTable(toSign.getContent()));
			logger.error(sb.toString());
			sb = new StringBuffer("验签名错。签名值[" + signData.getContent().length + "]：\n");
			sb.append(StringTool.toHexTable(signData.getContent()));
			logger.error(sb.toString());
			return false;
		}
		return true;
	}
}
