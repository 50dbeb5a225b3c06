/*
 * Tracks a file upload through its stages by writing status rows through an IFileTransDao, using
 * codes U1 to U5. The vo goes through recvFileTransReq, get, process, put and notify begin/after
 * pairs, then fileTransEnd or fileTransError. Here the file is fetched from the corporate side and
 * put to the bank. So the corp timer spans beginGetFile to afterGetFile and the bank timer spans
 * beginPutFile to afterPutFile. Processing also persists signature data through updateSignData.
 */
package cn.com.telberio.b2bic.command.file;

import cn.com.agree.server.exception.CodeAndMsgException;
import cn.com.agree.server.exception.ErrorInfo;
import cn.com.telberio.b2bic.dao.IFileTransDao;
import cn.com.telberio.b2bic.dao.impl.FileTransDao;
import cn.com.telberio.b2bic.vo.FileTransVo;

import java.sql.SQLException;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTransUpListener implements IFileTransListener
{
    private static final Log log = LogFactory.getLog(FileTransUpListener.class);
    
    IFileTransDao dao = new FileTransDao();

    // 使用GMT时间
    long beginTime_bank;
    /**
     * These start times are epoch milliseconds held per instance, so one listener follows one
     * transfer at a time. Each after method reads the value its begin method stored, so the begin
     * call must come first.
     */
    long beginTime_corp;
    long beginTime_process;

    @Override
    public void recvFileTransReq(FileTransVo vo) throws Exception
    {
        // 设置初始状态
        vo.setCode("U1");
        vo.setDesc("接收文件上传请求");
        vo.setStrTime(Calendar.getInstance().getTime());
        
        /* 检查流水号是否重复 */
        if(dao.queryStsBySn(vo.getTradeSn())!=null)
        {
            log.error("流水号重复:"+vo.getTradeSn());
            CodeAndMsgException exp = new CodeAndMsgException();
            exp.setErrorCode(ErrorInfo.get("DupTradSn_CODE"));
            exp.setErrorMsg(ErrorInfo.get("DupTradSn_MSG"));
            throw exp;
        }

        // 初始化参数并执行insert
        dao.insert(vo);
    }

    @Override
    public void beginGetFile(FileTransVo vo) throws Exception
    {
        vo.setCode("U2");
        vo.setDesc("获取文件");
        dao.updateStatus(vo);
        this.beginTime_corp = Calendar.getInstance().getTimeInMillis();
    }
    
    @Override
    public void afterGetFile(FileTransVo vo) throws Exception
    {
        // 在从企业服务器获取文件处，使用corpFTP字段记录
        int cost = (int)(Calendar.getInstance().getTimeInMillis()-beginTime_corp);
        vo.setTime_corpFtp(cost);
    }

    @Override
    public void beginFileProcess(FileTransVo vo) throws Exception
    {
        vo.setCode("U3");
        vo.setDesc("文件签名、加密中");
        dao.updateStatus(vo);
        this.beginTime_process = Calendar.getInstance().getTimeInMillis();
    }
    
    @Override
    public void afterFileProcess(FileTransVo vo) throws Exception
    {
        int cost = (int)(Calendar.getInstance().getTimeInMillis()-beginTime_process);
        vo.setTime_process(cost);
        // Runs after the processing time is set on the vo, so this write sees that value together
        // with the signature data.
        dao.updateSignData(vo);
    }

    @Override
    public void beginPutFile(FileTransVo vo) throws Exception
    {
        vo.setCode("U4");
        vo.setDesc("文件上传银行中");
        dao.updateStatus(vo);
        this.beginTime_bank = Calendar.getInstance().getTimeInMillis();
    }
    
    @Override
    public void afterPutFile(FileTransVo vo) throws Exception
    {
        // 在向银行服务器发送文件处，使用bankFTP字段记录
        int cost = (int)(Calendar.getInstance().getTimeInMillis()-beginTime_bank);
        vo.setTime_bankFtp(cost);
    }

    @Override
    public void beginNotify(FileTransVo vo) throws Exception
    {
        vo.setCode("U5");
        vo.setDesc("待发送通知");
        dao.updateStatus(vo);
    }
    
    @Override
    public void afterNotify(FileTransVo vo) throws Exception
    {
        // do nothing
    }

    @Override
    public void fileTransEnd(FileTransVo vo) throws Exception
    {
        vo.setCode(FileTransVo.OK);
        vo.setDesc("上传文件成功");
        // The end stamp goes to updateAllStatus together with the final OK code.
        vo.setEndTime(Calendar.getInstance().getTime());
        dao.updateAllStatus(vo);
    }

    @Override
    public void fileTransError(FileTransVo vo, String errCode, String errMsg)
    {
        vo.setCode(errCode);
        vo.setDesc(errMsg);
        vo.setEndTime(Calendar.getInstance().getTime());
        // A database failure here is only logged, so reporting an error never throws an
        // SQLException back to the caller.
        try
        {
            dao.updateAllStatus(vo);
        }
        catch (SQLException e)
        {
            log.error(e);
        }
    }

}
