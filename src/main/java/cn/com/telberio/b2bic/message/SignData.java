/*
 * Digital signature region of a message, a Part linked to its parent.
 */
package cn.com.telberio.b2bic.message;

/**
 * 数字签名类
 */
public class SignData extends Part
{
    public SignData( Part parent )
    {
        super( parent );
    }
}
