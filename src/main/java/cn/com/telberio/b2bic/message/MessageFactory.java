/*
 * Turns the leading bytes of a received message into a message object. "A001" yields an a001
 * Message and "A002" an a002 Message; any other value either aborts or is treated as a
 * non-standard payload, depending on Config. In the non-standard case, the version and system ID
 * come from the configured data version and the header is filled from Config. The caller's bytes
 * are then kept as already-read data instead of being taken as a version.
 */
package cn.com.telberio.b2bic.message;

import cn.com.agree.server.exception.TransableException;
import cn.com.agree.server.util.StringTool;
import cn.com.telberio.b2bic.app.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 报文工厂类，根据版本号生成A001、A002报文类
 */
public class MessageFactory
{
    private static final Log logger = LogFactory.getLog( MessageFactory.class );

    /** 版本号之A001 */
    private static final String V_A001= "A001";
    /** 版本号之A002 */
    private static final String V_A002= "A002";
    /**
     * 构建报文类
     * 
     * @param bverSysId 版本号
     * @return 具体业务报文
     */
    public static cn.com.telberio.b2bic.message.a001.Message createMsg( byte[] bverSysId )
    {
        // 版本号
        String verSysId = new String( bverSysId );
        // 版本号为A001
        if ( V_A001.equals( verSysId ) )
        {
            logger.info( "构建报文版本：" + verSysId );
            cn.com.telberio.b2bic.message.a001.Message m = new cn.com.telberio.b2bic.message.a001.Message();
            m.setVersion( verSysId );
            m.setOriginalVer( bverSysId );
            return m;
        }
        // 版本号为A002
        if ( V_A002.equals( verSysId ) )
        {
            logger.info( "构建报文版本：" + verSysId );
            // No bytes were consumed beyond the version, so the already-read buffer is set empty.
            cn.com.telberio.b2bic.message.a002.Message m = new cn.com.telberio.b2bic.message.a002.Message();
            // 不拆包。所以设置已读为空
            m.setDataReaded( new byte[0] );
            m.setVersion( verSysId );
            m.setOriginalVer( bverSysId );
            return m;
        }

        Config config = Config.getInstance();
        // 标准格式下不支持其他版本号，直接报错
        if(config.isNormalFormat())
        {
            // When the standard format is configured, any value other than A001 or A002 ends
            // creation with a TransableException.
            throw new TransableException("版本号不支持:"+verSysId);
        }

        // 非标准格式：按配置的数据版本(前4位版本号，后2位系统ID)构建A002报文
        String verSysIDLen = StringTool.fill(config.getDataVersion(), ' ', 6, false);
        // If fill returns "A002XY", for example, the version is "A002" and the system ID is "XY";
        // a result shorter than six characters makes these substrings throw.
        String ver = verSysIDLen.substring(0, 4);
        logger.info( "构建报文版本：" + ver);
        cn.com.telberio.b2bic.message.a002.Message m = new cn.com.telberio.b2bic.message.a002.Message();
        // 将全部接收数据放到已读数据中.以免再读
        m.setDataReaded( bverSysId );
        // The original-version bytes come from the configured version, not from the input, which
        // was stored whole as already-read data above.
        m.setOriginalVer( ver.getBytes() );
        m.setVersion( ver );
        Header header =m.getHeader();
        // 系统id
        header.setSystemId( verSysIDLen.substring( 4,6 )) ;
        //法人代码
        header.setCorpCode( config.getCorpCode() );
        //交易代码
        header.setTradeCode( config.getTranCode() );
        // 设置报文编码
        header.setEncoding( "01" );
        return m;
    }
}
