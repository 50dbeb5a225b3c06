/*
 * Holds the fields of the 218-byte message header in a SessionContext, keyed by the head_* names.
 * setData keeps the raw bytes and has FormatConverter parse them into the context under the "BULK"
 * format. The setters write to the same context and raise a changed flag. export rebuilds the
 * bytes from the context only when there is no content yet or a field has changed since the last
 * parse or build. Message.build must call setVersion before setData, because parsing reads the
 * version back from the context.
 */
package cn.com.telberio.b2bic.message.a001;

import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.iotable.FormatConverter;
import cn.com.telberio.b2bic.message.Part;

import java.io.OutputStream;

/**
 * 署名报文报文头格式类
 */
public class Header extends cn.com.telberio.b2bic.message.Header
{
	/**
	 * Fixed header size returned by dataLen; Message reads exactly this many bytes for the header.
	 */
	private static final int HEAD_LENGTH = 218;
	private static final String VERSION = "head_version";
	private static final String SYSTEMID = "head_systemId";
	private static final String ENCODING = "head_encoding";
	private static final String CORPCODE = "head_corpCode";
	private static final String DATABODYLEN = "head_dataBodyLen";
	private static final String TRADECODE = "head_tradeCode";
	private static final String TRADEDATE = "head_tradeDate";
	private static final String TRADETIME = "head_tradeTime";
	private static final String REQSN = "head_reqSn";
	private static final String SIGNTAG = "head_signTag";
	private static final String SIGNFORMAT = "head_signFormat";
	private static final String SIGNALGORITHM = "head_signAlgorithm";
	private static final String SIGNDATALEN = "head_signDataLen";
	private static final String ATTACHNUM = "head_attachNum";
	private static final String ERRORCODE = "head_errCode";
	private static final String ERRORMSG = "head_errMsg";
	private static final String TOCONTINUE = "head_toContinue";

	/**
	 * Shared store for every header field: parsing fills it from bytes, building turns it back
	 * into bytes, and the getters and setters read and write it directly.
	 */
	private SessionContext ctx = new SessionContext();
	/**
	 * Set by every setter and cleared after a parse or build; it tells export whether the cached
	 * content is stale.
	 */
	private boolean changed = false;

	public Header(Part parent)
	{
		super(parent);
		name = "报文头";
	}

	public int dataLen()
	{
		return HEAD_LENGTH;
	}

	public void setData(byte[] data) throws Exception
	{
		// Clearing changed after parsing means export later writes the received bytes exactly as
		// read, even though setVersion set the flag earlier.
		super.setData(data);
		parseData(data);
		changed = false;
	}

	private void parseData(byte[] data) throws Exception
	{
		// The version read here must already be in the context, which is why Message.build calls
		// setVersion before setData.
		ctx.setParseData(data);
		ctx.setTradeCode(this.getVersion());
		// The two characters at offsets 6 and 7 are taken as the encoding code and mapped by
		// Message.encoding into the context's charset before the parse runs.
		String tmp = new String(data, 6, 2);
		String encoding = Message.encoding(tmp);
		ctx.setEncoding(encoding);

		FormatConverter.getInstance().parse(ctx, "BULK");
	}

	public void export(OutputStream outs) throws Exception
	{
		// Content is null after reset or on a clone, so both of those cases force a build from the
		// context.
		if (content == null || changed)
		{
			FormatConverter.getInstance().build(ctx, "BULK");
			content = ctx.getBuildData();
			changed = false;
		}
		super.export(outs);
	}

	public Object clone()
	{
		// Only the context is copied; the clone has no parent and no content, so its first export
		// builds fresh bytes.
		Header header = new Header(null);
		header.ctx = (SessionContext) this.ctx.clone();
		return header;
	}

	public void reset()
	{
		// Dropping content forces the next export to rebuild. The defaults describe an empty,
		// unsigned, attachment-free reply that carries error code ERR001 until the caller
		// overwrites them.
		content = null;
		ctx.put(DATABODYLEN, "00");
		ctx.put(SIGNDATALEN, "0000000000");
		ctx.put(ATTACHNUM, "0");
		ctx.put(TOCONTINUE, "0");
		ctx.put(ERRORCODE, "ERR001");
		ctx.put(ERRORMSG, "前置内部异常");
	}

	public String getVersion()
	{
		return ctx.getString(VERSION);
	}

	public void setVersion(String version)
	{
		ctx.put(VERSION, version);
		// The version is also copied into the context's trade code, the same step parseData takes
		// before it parses.
		ctx.setTradeCode(version);
		changed = true;
	}

	public void setSystemId(String systemID)
	{
		ctx.put(SYSTEMID, systemID);
		changed = true;
	}

	public String getSystemId()
	{
		return (String) ctx.get(SYSTEMID);
	}

	public void setEncoding(String encoding)
	{
		// Stores both the raw encoding code and the charset that Message.encoding maps it to.
		ctx.put(ENCODING, encoding);
		/**
		 * 根据ENCODING字段代码置encoding
		 */
		ctx.setEncoding(Message.encoding(encoding));
		changed = true;
	}

	public String getErrorMsg()
	{
		return (String) ctx.get(ERRORMSG);
	}

	public void setErrorMsg(String errorMsg)
	{
		ctx.put(ERRORMSG, errorMsg);
		changed = true;
	}

	public String getErrorCode()
	{
		return (String) ctx.get(ERRORCODE);
	}

	public void setErrorCode(String errorCode)
	{
		ctx.put(ERRORCODE, errorCode);
		changed = true;
	}

	public String getFdValue(String fdname)
	{
		// Reads any context field by key, including ones that have no typed getter.
		return ctx.getString(fdname);
	}

	public int getAttachNum()
	{
		return ctx.getInt(ATTACHNUM);
	}

	public void setAttachNum(int attachNum)
	{
		ctx.put(ATTACHNUM, attachNum);
		changed = true;
	}

	public int getDataBodyLen()
	{
		return ctx.getInt(DATABODYLEN);
	}

	public void setDataBodyLen(int len)
	{
		ctx.put(DATABODYLEN, len);
		changed = true;
	}

	public String getReqSn()
	{
		return ctx.getString(REQSN);
	}

	public void setReqSn(String reqSn)
	{
		ctx.put(REQSN, reqSn);
		changed = true;
	}

	public String getSignAlgorithm()
	{
		return ctx.getString(SIGNALGORITHM);
	}

	public int getSignDataLen()
	{
		String tmp = ctx.getString(SIGNDATALEN);
		// A null or blank field gives 0. Otherwise the text is parsed as a decimal number, so
		// "0000000128" gives 128.
		if(tmp != null && tmp.trim().length() != 0)
			return Integer.parseInt(tmp);
		else
			return 0;
	}

	public void setSignDataLen(int signDataLen)
	{
		ctx.put(SIGNDATALEN, signDataLen);
		changed = true;
	}

	public String getSignFormat()
	{
		return ctx.getString(SIGNFORMAT);
	}

	public void setSignFormat(String SignFormat)
	{
		ctx.put(SIGNFORMAT, SignFormat);
		changed = true;
	}

	public String getSignTag()
	{
		return ctx.getString(SIGNTAG);
	}

	public void setSignTag(String signTag)
	{
		ctx.put(SIGNTAG, signTag);
		changed = true;
	}

	public String getTradeCode()
	{
		return ctx.getString(TRADECODE);
	}

	public void setTradeCode(String tradeCode)
	{
		ctx.put(TRADECODE, tradeCode);
		changed = true;
	}

	public void setTradeDate(String tradeDate)
	{
		ctx.put(TRADEDATE, tradeDate);
		changed = true;
	}

	public void setTradeTime(String tradeTime)
	{
		ctx.put(TRADETIME, tradeTime);
		changed = true;
	}

	public void setCorpCode(String corpCode)
	{
		ctx.put(CORPCODE, corpCode);
		changed = true;
	}

	public String getCorpCode()
	{
		return ctx.getString(CORPCODE);
	}
}
