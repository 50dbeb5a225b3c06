/*
 * Body region of a message, a Part linked to its enclosing parent part.
 */
package cn.com.telberio.b2bic.message;

/**
 * Body处理类
 */
public class Body extends Part
{
    public Body( Part parent )
    {
        super( parent );
    }
}
