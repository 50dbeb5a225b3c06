/*
 * Abstract base for a complete message, owning its header, body, signature and to-sign parts plus
 * version and raw byte data. Subclasses supply parsing from a DataInputStream, writing, signing,
 * verification and response creation, while error code and message calls are forwarded to the
 * header, which therefore must be set first. Built without a parent, it is the root of its parts'
 * parent chain, and its needLog override makes their logging depend on the socket access flag.
 */
package cn.com.telberio.b2bic.message;

import cn.com.agree.sign.ISign;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 报文基类
 */
public abstract class Message extends Part
{
    /**
     * Shared by all instances; filled once in the static block and only read afterwards.
     */
    private static Map<String, String> encodingMap =new HashMap<String, String>();
    // 初始化报文编码索引表
    static
    {
        encodingMap.put( "01", "GBK" );
        encodingMap.put( "02", "UTF8" );
        encodingMap.put( "03", "unicode" );
        encodingMap.put( "04", "iso-8859-1" );
    }

    /** 通过索引获取编码类型，未知索引默认GBK */
    public static String encoding( String index )
    {
        // An unknown or null index falls back to GBK, e.g. "02" gives "UTF8" but "05" gives "GBK".
        String encoding = encodingMap.get( index );
        if(encoding==null)
            encoding= "GBK";
        return encoding;
    }

    /** 创建无父区的报文 */
    public Message()
    {
        // With no parent, this message ends the needLog chain for its parts.
        super( null );
    }

    /**
     * 判断是否需要记录日志
     * 
     * @return true 表示需要记录
     */
    @Override
    protected boolean needLog()
    {
        // Replaces Part's default of true, so a new message logs nothing until
        // setSocketStream(true) is called.
        return socketStream;
    }

    public Message( Part parent )
    {
        super( parent );
    }

    /**
     * 构建报文
     * 
     * @param in 报文数据来源
     * @param isAll 是否接收全部信息body
     * @param isNeedVal 是否需要验签
     */
    public abstract void build( DataInputStream in, boolean isAll, boolean isNeedVal ) throws Exception;

    /** 输出 */
    public abstract void write( OutputStream os, boolean isAll, boolean isNeedSign ) throws Exception;

    /** 数字签名 */
    public abstract void sign( ISign sign ) throws Exception;

    /** 数字签名验证 */
    public abstract boolean signVerify( ISign sign ) throws Exception;

    /** 根据请求构建应答 */
    public abstract Message createRsp();

    /** 设置错误码 */
    public void setErrorCode( String errorCode )
    {
        // Throws NullPointerException if no header has been set.
        header.setErrorCode( errorCode );
    }

    /** 获取错误码 */
    public String getErrorCode()
    {
        return header.getErrorCode();
    }

    /** 获取错误信息 */
    public String getErrorMsg()
    {
        return header.getErrorMsg();
    }

    /** 设置错误信息 */
    public void setErrorMsg( String errorMsg )
    {
        header.setErrorMsg( errorMsg );
    }

    /** 获取版本 */
    public String getVersion()
    {
        return version;
    }

    /** 设置版本 */
    public void setVersion( String version )
    {
        this.version = version;
    }

    /** 获取body */
    public Body getBody()
    {
        return body;
    }

    /** 设置Body */
    public void setBody( Body body )
    {
        this.body = body;
    }

    /** 获取Header */
    public Header getHeader()
    {
        return header;
    }

    /** 设置Header */
    public void setHeader( Header header )
    {
        this.header = header;
    }

    /** 获取签名区 */
    public SignData getSignData()
    {
        return signData;
    }

    /** 设置签名区 */
    public void setSignData( SignData signData )
    {
        this.signData = signData;
    }

    /** 获取原版本数据 */
    public byte[] getOriginalVer()
    {
        return originalVer;
    }

    /** 设置原版本数据 */
    public void setOriginalVer( byte[] originalVer )
    {
        // Keeps the caller's array itself, so later changes to it show through.
        this.originalVer = originalVer;
    }

    /** 是否socket接入 */
    public boolean isSocketStream()
    {
        return socketStream;
    }

    public void setSocketStream( boolean isSocketStream )
    {
        this.socketStream = isSocketStream;
    }

    /** 获取拆包数据 */
    public byte[] getDataReaded()
    {
        return dataReaded;
    }

    /** 设置拆包数据 */
    public void setDataReaded( byte[] dataReaded )
    {
        // Same by-reference storage as the version bytes; this buffer holds bytes read during
        // unpacking.
        this.dataReaded = dataReaded;
    }

    /** 报文版本 */
    protected byte[]    originalVer;
    /** 版本 */
    protected String    version;
    /** 报文头 */
    protected Header    header;
    /** 报文体 */
    protected Body      body;
    /** 签名区 */
    protected SignData  signData;
    /** true-socket接入 false-非socket接入 */
    private boolean     socketStream;
    /**
     * Protected with no accessor in this class.
     */
    protected ToSign    toSign;
    /** 拆包产生的数据--拆包时临时缓存用 */
    private byte[]      dataReaded;
}
