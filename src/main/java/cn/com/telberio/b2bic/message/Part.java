/*
 * Base for every message region, holding a link to the enclosing part, a name used as a log label
 * and the raw content bytes. export writes the content to a stream and, when needLog allows, logs
 * it. needLog climbs the parent chain, so the root part decides.
 */
package cn.com.telberio.b2bic.message;

import cn.com.agree.server.util.StringTool;

import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 部分
 */
public class Part
{

    public Part( Part parent )
    {
        this.parent = parent;
    }

    /**
     * Empty by default, so log lines carry no label unless a subclass sets it.
     */
    protected String        name        = "";
    private static final Log logger      = LogFactory.getLog( Part.class );
    /** 父区 */
    Part                    parent;
    /** 数据区 */
    protected byte[]        content;

    /**
     * 设置data
     * 
     * @param data
     * @throws Exception
     */
    public void setData( byte[] data ) throws Exception
    {
        this.content = data;
    }

    /**
     * 获取内容
     * 
     * @return 返回内容
     */
    public byte[] getContent()
    {
        return content;
    }

    /**
     * 判断日志是否需要记录
     * 
     * @return true 需要记录
     */
    protected boolean needLog()
    {
        // Recursion ends at a part with no parent, which returns true unless it overrides this.
        if(parent!=null)
            return parent.needLog();
        return true;
    }

    /**
     * 获取父区
     * 
     * @return
     */
    public Part getParent()
    {
        return parent;
    }

    public void setParent( Part parent )
    {
        this.parent = parent;
    }

    /**
     * 输出到流
     * 
     * @param outs 输出流
     */
    public void export( OutputStream outs ) throws Exception
    {
        // Null content writes and logs nothing.
        if ( content != null )
        {
            outs.write( content );
            // Logging comes after the write, so a failed write throws before anything is logged.
            if ( this.needLog() && logger.isInfoEnabled() )
            {
                logger.info( name + "[" + content.length + "]：\n" + StringTool.toString( content ) );
            }
        }
    }
}
