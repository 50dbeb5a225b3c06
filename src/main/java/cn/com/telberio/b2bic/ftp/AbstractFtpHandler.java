/*
 * Runs one transfer with retries, using the FtpInfo given to setFtpInfo beforehand. action() calls
 * a subclass's login, then uploadFile or downloadFile depending on the action, and logout. A
 * failed attempt is logged and followed by a sleep of the configured delay before the next one.
 * The last failure is rethrown, and a success returns the transfer method's result. toFtpFileName
 * and addDirSuff are path helpers that subclasses use before passing names to the server.
 */
package cn.com.telberio.b2bic.ftp;

import cn.com.agree.server.util.StringTool;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractFtpHandler {
    private static final Log logger = LogFactory
        .getLog(AbstractFtpHandler.class);

    /**
     * Must be set before action() or toFtpFileName is called, since both dereference it.
     */
    protected FtpInfo ftpInfo;

    protected abstract void login() throws Exception;

    protected abstract void logout() ;

    protected abstract String downloadFile(String localPath, String remotePath)
        throws Exception;

    protected abstract String uploadFile(String localPath, String remotePath)
        throws Exception;

    /**
     * Makes up to get_exceptionRetryCts attempts: with a count of 3 and failures on attempts 0 and
     * 1, it sleeps twice and returns attempt 2's result. A count of zero or less skips the loop
     * and returns null without logging in.
     */
    public String action() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug(ftpInfo.toString());
        }
        String ret = null;
        int retryCts = ftpInfo.get_exceptionRetryCts();
        long delayTime = ftpInfo.get_retryDelayTime();
        try {
            for (int i = 0; i < retryCts; i++) {
                try {
                    login();
                    // Only "put", in any case, uploads; every other action value, including "get",
                    // downloads.
                    if (ftpInfo.get_action().equalsIgnoreCase(FtpInfo.ACTION_PUT)) {
                        ret = uploadFile(ftpInfo.get_localpath(), ftpInfo
                            .get_remotepath());
                        if (logger.isDebugEnabled()) {
                            logger.debug("上传文件成功[" + i + "]");
                        }
                        return ret;
                    } else {
                        ret = downloadFile(ftpInfo.get_localpath(), ftpInfo
                            .get_remotepath());
                        if (logger.isDebugEnabled()) {
                            logger.debug("下载文件成功[" + i + "].");
                        }
                        return ret;
                    }
                } catch (Exception e) {
                    logger.error(
                        "FTP操作失败[" + i + "]。失败原因:\n"
                            + StringTool.getErrorStack(e));
                    // On the last attempt the exception propagates instead of sleeping; with a
                    // count of 1, attempt 0 rethrows at once.
                    if (i >= retryCts - 1) {
                        throw e;
                    }
                    // A failure while sleeping, such as an interrupt, ends the retries wrapped in
                    // a new exception.
                    try {
                        Thread.sleep(delayTime);
                    } catch (Exception exp) {
                        throw new Exception("retry sleep excetpion", exp);
                    }
                } finally {
                    // Runs after every attempt, so each retry starts with a fresh login.
                    logout();
                }
            }

        } catch (Exception e) {
            throw e;
        } finally {
            // logout runs once more here, so a subclass's logout must tolerate a session that is
            // already closed.
            logout();
        }
        return ret;
    }

    /**
     * Each byte of the name in the server encoding becomes one char; a GBK Chinese character takes
     * two bytes, so it becomes two chars. An unknown encoding name throws
     * UnsupportedEncodingException.
     */
    public String toFtpFileName(String name)
        throws UnsupportedEncodingException {
        // FTPClient的控制连接按ISO-8859-1逐字节发送，故以服务器编码的字节转成ISO-8859-1字符串
        return new String(name.getBytes(ftpInfo.get_encoding()), "ISO-8859-1");

    }

    public void setFtpInfo(FtpInfo ftpInfo) {
        this.ftpInfo = ftpInfo;
    }

    /**
     * 为目录增加后缀(/)
     */
    public String addDirSuff(String dir) {
        // "a" becomes "a/", "a/" is unchanged, and an empty string becomes "/".
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        return dir;
    }
}
