/*
 * Writes the signature field as a six-character zero-filled length followed by the signature
 * bytes, or six zeros when there is no signature.
 */
package cn.com.telberio.b2bic.message.a001;

import cn.com.agree.server.util.StringTool;
import cn.com.telberio.b2bic.message.Part;

import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 署名报文报文签名域格式类
 */
public class SignData extends cn.com.telberio.b2bic.message.SignData
{
	private static final Log logger = LogFactory.getLog(Part.class);
	private static byte[] NULL = "000000".getBytes();

	public SignData(Part parent)
	{
		super(parent);
		name = "签名";
	}

	public void export(OutputStream outs) throws Exception
	{
		// With no signature, only the six '0' characters are written as the length field, with no
		// data after them.
		if(content == null)
		{
			outs.write(NULL);
			if(needLog() && logger.isInfoEnabled())
				logger.info(name + "[" + NULL.length + "]：\n" + new String(NULL));
		}
		else
		{
			String slen = content.length + "";

			// Fills the decimal byte count with '0' to width 6, so 128 becomes a six-character
			// prefix.
			slen = StringTool.fill(slen, '0', 6, true);
			outs.write(slen.getBytes());
			outs.write(content);
			if(needLog() && logger.isInfoEnabled())
				logger.info(name + "[" + (slen.length() + content.length) + "]:\n" + slen + new String(content));
		}
	}
}
