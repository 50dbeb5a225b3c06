/*
 * Declares callbacks through which a file transfer reports each stage: the incoming request,
 * getting the file, processing it (encryption, decryption, signing, verifying), putting it to the
 * other party, notifying, then end or error. Get, process, put and notify each pair a begin hook
 * with an after hook. Only fileTransError declares no checked exception, so an implementation must
 * handle its own failures there.
 */
package cn.com.telberio.b2bic.command.file;

import cn.com.telberio.b2bic.vo.FileTransVo;

/**
 * 成功时状态码以F开头
 */
public interface IFileTransListener
{
    /**
     * 收到文件传输请求
     */
    void recvFileTransReq(FileTransVo vo) throws Exception;

    /**
     * 传输状态: 开始获取文件（从银行下载或从企业获取）
     */
    void beginGetFile(FileTransVo vo) throws Exception;
    
    void afterGetFile(FileTransVo vo) throws Exception;
    
    /**
     * 传输状态: 开始文件处理（加解密、签名验签）
     */
    void beginFileProcess(FileTransVo vo) throws Exception;
    
    void afterFileProcess(FileTransVo vo) throws Exception;
    
    /**
     * 传输状态: 开始上传文件（至企业或银行）
     */
    void beginPutFile(FileTransVo vo) throws Exception;
    
    void afterPutFile(FileTransVo vo) throws Exception;
    
    /**
     * 传输状态: 开始发送通知
     */
    void beginNotify(FileTransVo vo) throws Exception;
    
    void afterNotify(FileTransVo vo) throws Exception;

    /**
     * 传输状态: 传输结束
     */
    void fileTransEnd(FileTransVo vo) throws Exception;

    /**
     * 传输状态: 传输失败
     */
    void fileTransError(FileTransVo vo, String errCode, String errMsg);

}
