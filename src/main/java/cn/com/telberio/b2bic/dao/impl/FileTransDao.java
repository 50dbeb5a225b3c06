/*
 * Stores and reads file-transfer records in the filetrans table, matching rows by tradeSn. Each
 * method takes its own connection from DBAccess, binds fields of a FileTransVo into one prepared
 * statement, logs and rethrows any SQLException, and closes its resources in finally, so calls
 * share no state beyond the static logger. insert creates the row with the start time and
 * signature fields; updateSignData, updateStatus and updateAllStatus rewrite parts of it;
 * queryStsBySn reads it back; deleteHistory purges rows by start time. The updates only touch rows
 * already present, so insert must run first for a given tradeSn.
 */
package cn.com.telberio.b2bic.dao.impl;

import cn.com.agree.server.component.db.DBAccess;
import cn.com.agree.server.util.StringTool;
import cn.com.telberio.b2bic.dao.IFileTransDao;
import cn.com.telberio.b2bic.vo.FileTransVo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTransDao implements IFileTransDao
{
    private static final Log log = LogFactory.getLog(FileTransDao.class);
    
    // 操作类型,流水号,文件名,文件大小,文件路径,错误码,错误信息,随机密码,签名,杂凑值,银行FTP用时,企业FTP用时,加解密用时,开始时间,结束时间
    private final String SQL_INSERT            = "insert into filetrans(action,tradeSn,fileName,fileSize,filePath,code,msg,randomPwd,signData,hashData,strTime) values(?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Touches only code and msg, so timings, endTime and signature fields keep their values.
     */
    private final String SQL_UPDATE_STATUS     = "update filetrans set code=?,msg=? where tradeSn=?";
    private final String SQL_UPDATE_SIGNDATA   = "update filetrans set randomPwd=?,signData=?, hashData=? where tradeSn=?";
    private final String SQL_UPDATE_ALLSTATUS  = "update filetrans set code=?,msg=?,t_bankFtp=?,t_corpFtp=?,t_process=?,endTime=? where tradeSn=?";
    private final String SQL_QUERY_BYSN        = "select action,tradeSn,fileName,fileSize,filePath,code,msg,randomPwd,signData,hashData,t_bankFtp,t_corpFtp,t_process,strTime,endTime from filetrans where tradeSn=?";
    /**
     * Strict less-than: a row whose strTime equals the cutoff is kept.
     */
    private final String SQL_DELETE_HISTORY    = "delete from filetrans where strTime<?";
    
    /**
     * Creates the row with 11 bound values; t_bankFtp, t_corpFtp, t_process and endTime are not
     * set here and are first written by updateAllStatus. strTime must be non-null, since getTime()
     * is called on it unguarded below, while the debug log tolerates null through showTime.
     */
    @Override
    public void insert(FileTransVo vo) throws SQLException
    {
        Connection conn = null;
        PreparedStatement pstm = null;
        
        // The guard skips building the string when debug logging is off. The logged values never
        // include randomPwd or signData; empty fields and asterisks stand in for them, while
        // hashData and the formatted start time are shown.
        if (log.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("插入数据:");
            sb.append(SQL_INSERT);
            sb.append(" [")
                .append(vo.getAction()).append(",")
                .append(vo.getTradeSn()).append(",")
                .append(vo.getFileName()).append(",")
                .append(vo.getFileSize()).append(",")
                .append(vo.getFilePath()).append(",")
                .append(vo.getCode()).append(",")
                .append(vo.getDesc()).append(",")
                .append(",")
                .append(",")
                .append("*").append(",")
                .append("*").append(",")
                .append(vo.getHashData()).append(",")
                .append(showTime(vo.getStrTime()));
            log.debug(sb.toString());
        }
        
        try
        {
            conn = DBAccess.getConn();
            pstm = conn.prepareStatement(SQL_INSERT);
            pstm.setString(1, vo.getAction());
            pstm.setString(2, vo.getTradeSn());
            pstm.setString(3, vo.getFileName());
            pstm.setLong(4, vo.getFileSize());
            pstm.setString(5, vo.getFilePath());
            pstm.setString(6, vo.getCode());
            pstm.setString(7, vo.getDesc());
            // randomPwd is bound as given, without nvlConvert, unlike the two fields after it.
            pstm.setString(8, vo.getRandomPwd());
            // nvlConvert stores an absent signature or hash as an empty string instead of null.
            pstm.setString(9, this.nvlConvert(vo.getSignData()));
            pstm.setString(10, this.nvlConvert(vo.getHashData()));
            pstm.setTimestamp(11, new Timestamp(vo.getStrTime().getTime()));
            pstm.executeUpdate();
        }
        catch (SQLException e)
        {
            // The full stack is logged and the same exception rethrown, so callers still see the
            // failure; other exceptions such as a NullPointerException pass through unlogged, but
            // finally still closes the connection.
            log.error(StringTool.getErrorStack(e));
            throw e;
        }
        finally
        {
            DBAccess.close(conn, pstm, null);
        }
    }
    

    /**
     * Returns null when no row has this tradeSn; if several match, only the first one the database
     * returns is mapped.
     */
    @Override
    public FileTransVo queryStsBySn(String sn) throws SQLException
    {
        Connection conn = null;
        PreparedStatement pstm = null;
        ResultSet rs = null;
        
        if (log.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("查询传输状态:");
            sb.append(SQL_QUERY_BYSN);
            sb.append(" [")
                .append(sn)
                .append("]");
            log.debug(sb.toString());
        }
        
        try
        {
            conn = DBAccess.getConn();
            pstm = conn.prepareStatement(SQL_QUERY_BYSN);
            pstm.setString(1, sn);
            rs = pstm.executeQuery();
            if (!rs.next())
            {
                // The finally block still closes the connection, statement and result set on this
                // early return.
                return null;
            }
            
            FileTransVo vo = new FileTransVo();
            vo.setAction(rs.getString("action"));
            vo.setTradeSn(rs.getString("tradeSn"));
            vo.setFileName(rs.getString("fileName"));
            vo.setFileSize(rs.getInt("fileSize"));
            vo.setFilePath(rs.getString("filePath"));
            vo.setCode(rs.getString("code"));
            vo.setDesc(rs.getString("msg"));
            vo.setRandomPwd(rs.getString("randomPwd"));
            vo.setSignData(rs.getString("signData"));
            vo.setHashData(rs.getString("hashData"));
            // getInt yields 0 for a SQL NULL, so a row never passed to updateAllStatus reads back
            // with all three timings at 0, while endTime below comes back null.
            vo.setTime_bankFtp(rs.getInt("t_bankFtp"));
            vo.setTime_corpFtp(rs.getInt("t_corpFtp"));
            vo.setTime_process(rs.getInt("t_process"));
            vo.setStrTime(rs.getTimestamp("strTime"));
            vo.setEndTime(rs.getTimestamp("endTime"));
            
            return vo;
        }
        catch (SQLException e)
        {
            log.error(StringTool.getErrorStack(e));
            throw e;
        }
        finally
        {
            DBAccess.close(conn, pstm, rs);
        }
    }


    /**
     * Overwrites code and msg of the row matching tradeSn; the update count is ignored, so an
     * unknown tradeSn changes nothing and raises no error.
     */
    @Override
    public void updateStatus(FileTransVo vo) throws SQLException
    {
        Connection conn = null;
        PreparedStatement pstm = null;
        
        if (log.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("更新状态:");
            sb.append(SQL_UPDATE_STATUS);
            sb.append(" [")
                .append(vo.getCode()).append(",")
                .append(vo.getDesc()).append(",")
                .append(vo.getTradeSn()).append("]");
            log.debug(sb.toString());
        }
        
        try
        {
            conn = DBAccess.getConn();
            pstm = conn.prepareStatement(SQL_UPDATE_STATUS);
            pstm.setString(1, vo.getCode());
            pstm.setString(2, vo.getDesc());
            pstm.setString(3, vo.getTradeSn());
            pstm.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(StringTool.getErrorStack(e));
            throw e;
        }
        finally
        {
            DBAccess.close(conn, pstm, null);
        }
    }


    /**
     * Records the outcome of a transfer: code, msg, three timings and the end time. endTime must
     * be non-null, because getTime() is called on it unguarded below; an unknown tradeSn updates
     * nothing silently.
     */
    @Override
    public void updateAllStatus(FileTransVo vo) throws SQLException
    {
        Connection conn = null;
        PreparedStatement pstm = null;
        
        if (log.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("更新状态及用时:");
            sb.append(SQL_UPDATE_ALLSTATUS);
            sb.append(" [")
                .append(vo.getCode()).append(",")
                .append(vo.getDesc()).append(",")
                .append(vo.getTime_bankFtp()).append(",")
                .append(vo.getTime_corpFtp()).append(",")
                .append(vo.getTime_process()).append(",")
                .append(showTime(vo.getEndTime())).append(",")
                .append(vo.getTradeSn()).append("]");
            log.debug(sb.toString());
        }
        
        try
        {
            conn = DBAccess.getConn();
            pstm = conn.prepareStatement(SQL_UPDATE_ALLSTATUS);
            pstm.setString(1, vo.getCode());
            pstm.setString(2, vo.getDesc());
            pstm.setInt(3, vo.getTime_bankFtp());
            pstm.setInt(4, vo.getTime_corpFtp());
            pstm.setInt(5, vo.getTime_process());
            pstm.setTimestamp(6, new Timestamp(vo.getEndTime().getTime()));
            pstm.setString(7, vo.getTradeSn());
            pstm.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(StringTool.getErrorStack(e));
            throw e;
        }
        finally
        {
            DBAccess.close(conn, pstm, null);
        }
    }
    
    
    /**
     * Removes every row whose strTime is earlier than startTime, the cutoff the interface calls
     * deadline; with a midnight cutoff, a row started one second before midnight is deleted and
     * one started exactly at midnight is kept. startTime must be non-null.
     */
    @Override
    public void deleteHistory(Date startTime) throws SQLException
    {
        Connection conn = null;
        PreparedStatement pstm = null;
        
        if (log.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("清理历史记录:");
            sb.append(SQL_DELETE_HISTORY);
            sb.append(" [")
                .append(showTime(startTime))
                .append("]");
            log.debug(sb.toString());
        }
        
        try
        {
            conn = DBAccess.getConn();
            pstm = conn.prepareStatement(SQL_DELETE_HISTORY);
            pstm.setTimestamp(1, new Timestamp(startTime.getTime()));
            pstm.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(StringTool.getErrorStack(e));
            throw e;
        }
        finally
        {
            DBAccess.close(conn, pstm, null);
        }
    }

    /**
     * Rewrites randomPwd, signData and hashData for the row matching tradeSn, applying the same
     * null-to-empty rule to signature and hash as insert does.
     */
    @Override
    public void updateSignData(FileTransVo vo) throws SQLException
    {
        Connection conn = null;
        PreparedStatement pstm = null;
        
        // Only the SQL text is logged here, never the bound password, signature or hash values.
        if (log.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer();
            sb.append("更新签名:");
            sb.append(SQL_UPDATE_SIGNDATA);
            log.debug(sb.toString());
        }
        
        try
        {
            conn = DBAccess.getConn();
            pstm = conn.prepareStatement(SQL_UPDATE_SIGNDATA);
            pstm.setString(1, vo.getRandomPwd());
            pstm.setString(2, this.nvlConvert(vo.getSignData()));
            pstm.setString(3, this.nvlConvert(vo.getHashData()));
            pstm.setString(4, vo.getTradeSn());
            pstm.executeUpdate();
        }
        catch (SQLException e)
        {
            log.error(StringTool.getErrorStack(e));
            throw e;
        }
        finally
        {
            DBAccess.close(conn, pstm, null);
        }
    }
    
    /**
     * 将null转换为空字符串
     */
    private String nvlConvert(String t)
    {
        // For example null becomes "" and "abc" stays "abc"; an empty string passes through
        // unchanged.
        return (t==null)?"":t;
    }
    
    /**
     * Formats a date for debug logs as yyyy-MM-dd HH:mm:ss in the JVM default time zone. Returns
     * null for null, which StringBuffer.append then prints as the text null.
     */
    private static String showTime(Date t)
    {
        if(t==null)
        {
            return null;
        }
        // A new formatter per call, since SimpleDateFormat is not thread-safe and a local instance
        // is never shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(t);
    }
    
}
