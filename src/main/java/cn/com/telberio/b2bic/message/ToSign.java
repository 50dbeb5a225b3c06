/*
 * Character-form signature region of a message, a Part linked to its parent.
 */
package cn.com.telberio.b2bic.message;

/**
 * 签名区(字符型)
 */
public class ToSign extends Part
{
	public ToSign(Part parent) {
		super(parent);
	}
}
