/*
 * FTP transfer over one Apache Commons Net FTPClient held by the handler. login connects,
 * authenticates, chooses passive or active data mode and sets the file type or transfer mode from
 * FtpInfo. uploadFile and downloadFile first change the session's working directory and then
 * transfer by bare file name. logout ends the session and disconnects. Remote directory and file
 * names go through toFtpFileName so the server receives them in the configured encoding. Upload
 * returns the logical remote path of the stored file; download returns the local path of the
 * written file.
 */
package cn.com.telberio.b2bic.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpFileOneHandler extends AbstractFtpHandler {
    private static final Log logger = LogFactory
        .getLog(FtpFileOneHandler.class);

    /**
     * The same client is reused across retries: action() calls login again after each logout,
     * which reconnects it.
     */
    private FTPClient ftpClient = new FTPClient();

    @Override
    protected void login() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("传输方式: " + "FTP");
        }
        // A negative value leaves the client's timeouts unchanged; zero or more is applied, in
        // milliseconds, to both the socket and data transfers.
        if (ftpInfo.get_soTimeOut() >= 0) {
            // 超时设置
            ftpClient.setDefaultTimeout(ftpInfo.get_soTimeOut());
            ftpClient.setDataTimeout(ftpInfo.get_soTimeOut());
        }

        try {
            // The timeouts are set before this call because the default timeout is applied when
            // the socket is opened.
            ftpClient.connect(ftpInfo.get_hostname(), ftpInfo.get_port());
        } catch (SocketException e) {
            logger.error("连接到ftp：" + ftpInfo.get_hostname() + "失败，FTP服务器不可达",
                    e);
            throw e;
        }
        try {
            boolean isLoginSucc = ftpClient.login(ftpInfo.get_ftpname(),
                    ftpInfo.get_ftppwd());
            // A false result (rejected credentials) becomes an IOException, which the catch below
            // logs and rethrows so action() can retry.
            if (!isLoginSucc) {
                logger.error("登录FTP失败：" + ftpInfo.get_hostname()
                        + ",请检查用户名和密码是否正确", null);
                throw new IOException("登录FTP失败,ftpClient.login = false!! "
                        + "请检查用户名和密码是否正确");
            }
        } catch (IOException e) {
            logger.error("连接到FTP：" + ftpInfo.get_hostname()
                    + "失败,请检查用户名和密码是否正确", e);
            throw e;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("登录主机[" + ftpInfo.get_hostname() + "]成功");
        }

        if (ftpInfo.get_passivemode()) {
            ftpClient.enterLocalPassiveMode();
        } else {
            ftpClient.enterLocalActiveMode();
        }
        try {
            // Matched case-insensitively. "block" changes only the transfer mode and leaves the
            // file type as it was. Any other value throws IllegalArgumentException, which passes
            // this IOException catch but still reaches action()'s retry loop.
            if (ftpInfo.get_transfertype().equalsIgnoreCase("bin")) {
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            } else if (ftpInfo.get_transfertype().equalsIgnoreCase("ascii")) {
                ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
            } else if (ftpInfo.get_transfertype().equalsIgnoreCase("block")) {
                ftpClient.setFileTransferMode(FTP.BLOCK_TRANSFER_MODE); // 11 块模式
            } else {
                throw new IllegalArgumentException("不支持该传输属性:"
                        + ftpInfo.get_transfertype());
            }
        } catch (IOException e) {
            logger.error("设置'传输属性'异常," + e.getMessage());
            throw e;
        }
    }

    @Override
    protected void logout() {
        try {
            ftpClient.logout();
        } catch (IOException e) {
            logger.error(e);
        }
        if (ftpClient.isConnected()) {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Recursively creates the remote directory chain and leaves the working directory at path. For
     * "/a/b/", the trailing slash is dropped; if "/a/b" cannot be entered, mkRemoteDirs("/a") runs
     * first, then "b" is created and entered inside it. A relative "x" uses "." as its parent.
     */
    private void mkRemoteDirs(String path) throws IOException {
        if (path == null || path.length() == 0) {
            return;
        }
        // "/" itself is kept; only longer paths lose a trailing slash.
        if (path.length() > 1 && path.lastIndexOf('/') == path.length() - 1) {
            path = path.substring(0, path.lastIndexOf('/'));
        }
        try {
            boolean b = ftpClient.changeWorkingDirectory(path);
            if (!b) {
                String parent = null;
                int p = path.lastIndexOf('/');
                if (p != -1) {
                    // 第一级目录的上级为根目录
                    parent = p == 0 ? "/" : path.substring(0, p);
                } else {
                    parent = ".";
                }
                mkRemoteDirs(parent);
                // When there is no slash, p is -1, so p + 1 is 0 and the whole name is created.
                String child = path.substring(p + 1);
                boolean isok = ftpClient.makeDirectory(child);
                if (!isok) {
                    logger.error("创建远程目录[" + parent + "/" + child + "]失败");
                    throw new IOException("创建远程目录失败");
                }
                // Entering the new child leaves this level as the working directory, which the
                // caller's level or the upload relies on.
                ftpClient.changeWorkingDirectory(child);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw e;
        }

    }

    /**
     * Returns the unencoded remotePath plus the local file name, so "in" and "/tmp/a.txt" give
     * "in/a.txt".
     */
    @Override
    protected String uploadFile(String localPath, String remotePath)
        throws Exception {
        File file = new File(localPath);
        // Checked before any remote change, so a missing file creates no remote directories.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("文件不存在或不可读：" + file.getAbsolutePath());
        }

        String ret = addDirSuff(remotePath) + file.getName();

        // change to 服务器编码
        String to_remotePath = toFtpFileName(remotePath);

        mkRemoteDirs(to_remotePath);

        InputStream ins = null;
        try {
            ins = new FileInputStream(localPath);
            String to_file = toFtpFileName(file.getName());
            // Stores into the working directory left by mkRemoteDirs, so only the bare name is
            // sent. A false result becomes an exception, which action() may retry.
            if (!ftpClient.storeFile(to_file, ins)) {
                if (ftpInfo.get_passivemode()) {
                    logger.debug("Passive:" + ftpClient.getPassiveHost() + ":"
                            + ftpClient.getPassivePort());
                }
                throw new Exception("上传文件失败:" + file.getName()
                        + ",请确认是否有权限,或者待上传的文件是否存在!");
            } else if (logger.isDebugEnabled()) {
                logger.debug("上传文件　" + localPath + " 到 " + ret + "成功,文件大小为"
                        + file.length() + "byte");
                if (ftpInfo.get_passivemode()) {
                    logger.debug("Passive:" + ftpClient.getPassiveHost() + ":"
                            + ftpClient.getPassivePort());
                }
            }
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
        return ret;
    }

    /**
     * Splits remotePath at the last slash: "out/sub/a.txt" gives directory "out/sub" and name
     * "a.txt". "a.txt", and also "/a.txt", give an empty directory and are read from the current
     * working directory. localPath is treated as a directory, and the file is written as
     * localPath/fileName.
     */
    @Override
    protected String downloadFile(String localPath, String remotePath)
        throws Exception {
        String fileName = remotePath;
        String remoteDir = "";
        int p = remotePath.lastIndexOf('/');
        if (p > -1) {
            fileName = remotePath.substring(p + 1);
            remoteDir = remotePath.substring(0, p).trim();
        }
        // check dir
        File flocalPath = new File(localPath);
        if (flocalPath.exists()) {
            if (!flocalPath.isDirectory()) {
                throw new Exception("创建本地目录失败。存在同名文件：["
                        + flocalPath.getAbsolutePath() + "]");
            }
        } else {
            // mkdir creates only the last level, so the local parent must already exist.
            if (!flocalPath.mkdir()) {
                throw new Exception("创建本地目录失败。["
                        + flocalPath.getAbsolutePath() + "]");
            }
        }
        File f = new File(localPath, fileName);
        FileOutputStream fos = null;
        try {
            // The local file is created or truncated before the remote directory is checked, so
            // any failure from here on must remove it.
            fos = new FileOutputStream(f);
            if (remoteDir.length() > 0
                    && !ftpClient.changeWorkingDirectory(toFtpFileName(remoteDir))) {
                throw new Exception("进入远程Ftp目录[" + remoteDir + "]失败");
            }
            if (!ftpClient.retrieveFile(toFtpFileName(fileName), fos)) {
                if (ftpInfo.get_passivemode()) {
                    logger.debug("Passive:" + ftpClient.getPassiveHost() + ":"
                            + ftpClient.getPassivePort());
                }
                logger.error("返回错误码：" + ftpClient.getReplyString());
                throw new Exception("下载文件[" + remotePath + "]到[" + f.getPath()
                        + "]失败");
            }
            if (ftpInfo.get_passivemode()) {
                logger.debug("Passive:" + ftpClient.getPassiveHost() + ":"
                        + ftpClient.getPassivePort());
            }
            if (logger.isDebugEnabled()) {
                logger.debug("下载文件[" + remotePath + "]到[" + f.getPath()
                        + "]成功,文件大小为" + f.length() + "byte");
            }
        } catch (Exception e) {
            // 下载失败，不留下空的或不完整的本地文件
            if (fos != null) {
                fos.close();
            }
            // Closing first releases the file so that the partial local copy can be deleted.
            f.delete();
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }

        return f.getPath();
    }

}
