/*
 * Reuses the shared body part, changing only its display name for a001.
 */
package cn.com.telberio.b2bic.message.a001;

import cn.com.telberio.b2bic.message.Part;

/**
 * 署名报文报文体格式类
 * 
 */
public class Body extends cn.com.telberio.b2bic.message.Body
{
	public Body(Part parent)
	{
		super(parent);
		name = "报文体";
	}
}
