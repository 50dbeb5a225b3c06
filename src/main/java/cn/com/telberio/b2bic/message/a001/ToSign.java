/*
 * Reuses the shared to-be-signed part, changing only its display name for a001.
 */
package cn.com.telberio.b2bic.message.a001;

import cn.com.telberio.b2bic.message.Part;

/**
 * 署名报文报文待签名域格式类
 */
public class ToSign extends cn.com.telberio.b2bic.message.ToSign
{
	public ToSign(Part parent)
	{
		super(parent);
		name = "报文";
	}
}
