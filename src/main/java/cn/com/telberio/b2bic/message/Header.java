/*
 * Abstract header region of a message, declaring accessors for fields such as trade code, serial
 * number, signature settings, lengths, attachment count, system and corporate codes, and error
 * details. Some getters return fixed sentinel values here (-1 for numbers, null for strings), so
 * only overriding classes report real values; setters, reset, clone and field lookup are left
 * abstract. Message reads and writes its error code and message through these methods.
 */
package cn.com.telberio.b2bic.message;

/**
 * Header处理类
 */
public abstract class Header extends Part
{

    public Header( Part parent )
    {
        // The parent link lets logging decisions follow the chain up to the owning message.
        super( parent );
    }

    /**
     * 获取报文体长度数据长度
     * 
     * @return
     */
    public int getDataBodyLen()
    {
        // Returns -1 as a fixed marker for no known body length unless a subclass overrides it.
        return -1;
    }

    /**
     * 设置报文体长度数据长度
     * 
     */
    public abstract void setDataBodyLen( int len );

    /**
     * 获取交易代码
     * 
     * @return 成功返回交易代码，失败返回null
     */
    public String getTradeCode()
    {
        // Null here stands for no trade code, matching the documented failure return.
        return null;
    }

    /**
     * 设置交易代码
     */
    public abstract void setTradeCode( String tcode );

    /**
     * 获取客户流水号
     * 
     * @return 成功返回客户流水号，失败返回null
     */
    public String getReqSn()
    {
        // Null default for the client serial number when no subclass supplies one.
        return null;
    }

    /**
     * 设置客户端流水
     * 
     */
    public abstract void setReqSn( String sn );

    /**
     * 获取数字签名标志
     * 
     * @return 数字签名标志
     */
    public String getSignTag()
    {
        return null;
    }

    /**
     * 设置数字签名标志
     * 
     */
    public abstract void setSignTag( String str );

    /**
     * 获取签名数据加密信息
     * 
     * @return
     */
    public String getSignFormat()
    {
        return null;
    }

    /**
     * 设置签名数据加密信息
     * 
     */
    public abstract void setSignFormat( String str );

    /**
     * 获取签名数据中数字签名使用的算法信息
     * 
     * @return
     */
    public String getSignAlgorithm()
    {
        // Null default: no signature algorithm is reported unless overridden.
        return null;
    }

    /**
     * 获取签名数据数据长度
     * 
     * @return
     */
    public int getSignDataLen()
    {
        // Like the body length, -1 marks an unknown signature data length.
        return -1;
    }

    /**
     * 设置签名数据数据长度
     * 
     */
    public abstract void setSignDataLen( int len );

    /**
     * 获取附件个数
     * 
     * @return
     */
    public int getAttachNum()
    {
        // -1 marks an unknown attachment count, distinct from a real count of zero.
        return -1;
    }

    /**
     * 设置附件个数
     * 
     */
    public abstract void setAttachNum( int len );

    /**
     * 设置请求日期
     * 
     */
    public abstract void setTradeDate( String date );

    /**
     * 设置请求时间
     * 
     */
    public abstract void setTradeTime( String time );


    /**
     * 设置报文版本
     * 
     */
    public abstract void setVersion( String version );

    /**
     * 设置系统标识
     * 
     */
    public abstract void setSystemId( String systemId );

    /**
     * 获取系统标识
     * 
     * @return 返回系统标识
     */
    public abstract String getSystemId();

    /**
     * 设置法人代码
     * 
     * @param str
     * 
     */
    public abstract void setCorpCode( String str );

    /**
     * 获取法人代码
     * 
     * @return 返回法人代码
     */
    public abstract String getCorpCode();

    /**
     * 设置报文编码类型
     */
    public abstract void setEncoding( String encoding );



    /**
     * 数据长度
     * 
     * @return
     */
    public abstract int dataLen();

    /**
     * 获取报文版本
     * 
     * @return 获取报文版本
     */
    public abstract String getVersion();

    /**
     * 设置错误码
     * 
     */
    public abstract void setErrorCode( String errorCode );

    /**
     * 获取错误码
     * 
     * @return 获取错误码
     */
    public abstract String getErrorCode();

    /**
     * 设置错误信息
     * 
     */
    abstract public void setErrorMsg( String errorMsg );

    /**
     * 获取错误信息
     * 
     * @return
     */
    abstract public String getErrorMsg();

    /**
     * 重置
     */
    abstract public void reset();

    /**
     * 复制对象
     */
    @Override
    abstract public Object clone();

    /**
     * 获取字段值
     * @param code 字段代码
     * @return 字段值
     */
    public abstract String getFdValue(String code);

}
