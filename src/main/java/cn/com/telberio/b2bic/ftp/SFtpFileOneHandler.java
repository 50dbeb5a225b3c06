/*
 * Performs SFTP login, upload and download through JSch as the SFTP variant of AbstractFtpHandler.
 * login opens a password-authenticated session, optionally through an HTTP or SOCKS proxy, and
 * then an sftp channel. The transfer methods use that channel, so they require a prior login.
 * logout disconnects the channel first and then the session.
 */
package cn.com.telberio.b2bic.ftp;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

public class SFtpFileOneHandler extends AbstractFtpHandler {
    private static final Log logger = LogFactory
        .getLog(SFtpFileOneHandler.class);

    private Session session;

    private ChannelSftp sftp;

    @Override
    protected void login() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("传输方式: " + "SFTP");
        }
        // The session must exist before a password, proxy or options can be applied. All of them
        // must be set before connect.
        session = new JSch().getSession(ftpInfo.get_ftpname(),
                ftpInfo.get_hostname(), ftpInfo.get_port());
        session.setPassword(ftpInfo.get_ftppwd());
        // 银行主机公钥未随配置下发，不校验主机公钥
        session.setConfig("StrictHostKeyChecking", "no");
        Proxy proxy = createProxy();
        if (proxy != null) {
            session.setProxy(proxy);
        }
        // The same soTimeOut value bounds both the session connect and the channel connect.
        session.connect(ftpInfo.get_soTimeOut());
        sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect(ftpInfo.get_soTimeOut());
        // Set after the channel connects, so remote names are encoded with the configured charset.
        sftp.setFilenameEncoding(ftpInfo.get_encoding());
        if (logger.isDebugEnabled()) {
            logger.debug("登录主机[" + ftpInfo.get_hostname() + "]成功");
        }
    }

    private Proxy createProxy() {
        // Returns null, meaning a direct connection, when either the type or the host is null or
        // empty.
        String type = ftpInfo.get_sftpProxyType();
        String host = ftpInfo.get_sftpProxyHost();
        if (type == null || type.length() == 0 || host == null
                || host.length() == 0) {
            return null;
        }
        // Parsed only once a proxy is configured. A blank or non-numeric port throws
        // NumberFormatException and aborts login.
        int port = Integer.parseInt(ftpInfo.get_sftpProxyPort());
        String user = ftpInfo.get_sftpProxyUsername();
        String pwd = ftpInfo.get_sftpProxyPassword();
        // Credentials are applied only when a username is present, whatever the password.
        boolean auth = user != null && user.length() > 0;
        if ("HTTP".equalsIgnoreCase(type)) {
            ProxyHTTP proxy = new ProxyHTTP(host, port);
            if (auth) {
                proxy.setUserPasswd(user, pwd);
            }
            return proxy;
        } else if ("SOCKS4".equalsIgnoreCase(type)) {
            ProxySOCKS4 proxy = new ProxySOCKS4(host, port);
            if (auth) {
                proxy.setUserPasswd(user, pwd);
            }
            return proxy;
        } else if ("SOCKS5".equalsIgnoreCase(type)) {
            ProxySOCKS5 proxy = new ProxySOCKS5(host, port);
            if (auth) {
                proxy.setUserPasswd(user, pwd);
            }
            return proxy;
        }
        // Any type other than HTTP, SOCKS4 or SOCKS5 (case ignored) aborts login.
        throw new IllegalArgumentException("不支持的代理类型:" + type);
    }

    @Override
    protected void logout() {
        // The null checks cover a login that failed before the channel or session was created.
        if (sftp != null) {
            sftp.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }

    private void mkRemoteDirs(String path) throws SftpException {
        // Example: "/a/b" checks "/a" and then "/a/b", creating each one whose stat fails. "a/b"
        // works the same way relative to the current remote directory. Empty segments from "//"
        // are skipped.
        String dir = path.startsWith("/") ? "/" : "";
        for (String name : path.split("/")) {
            if (name.length() == 0) {
                continue;
            }
            dir += name;
            try {
                sftp.stat(dir);
            } catch (SftpException e) {
                sftp.mkdir(dir);
            }
            dir += "/";
        }
    }

    @Override
    protected String uploadFile(String localPath, String remotePath)
        throws Exception {
        File file = new File(localPath);
        // The local file is checked before any remote directory is created.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("文件不存在或不可读：" + file.getAbsolutePath());
        }
        // The returned remote path is the target directory, passed through addDirSuff, followed by
        // the local file name.
        String ret = addDirSuff(remotePath) + file.getName();
        mkRemoteDirs(remotePath);
        sftp.put(localPath, ret);
        if (logger.isDebugEnabled()) {
            logger.debug("上传文件　" + localPath + " 到 " + ret + "成功,文件大小为"
                    + file.length() + "byte");
        }
        return ret;
    }

    @Override
    protected String downloadFile(String localPath, String remotePath)
        throws Exception {
        File flocalPath = new File(localPath);
        // Creates the local directory when missing. It fails only when the directory is absent and
        // mkdirs cannot create it.
        if (!flocalPath.isDirectory() && !flocalPath.mkdirs()) {
            throw new Exception("创建本地目录失败。["
                    + flocalPath.getAbsolutePath() + "]");
        }
        // Example: "/out/x.txt" gives "x.txt". A path without '/' is used whole as the file name.
        String fileName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        File f = new File(localPath, fileName);
        sftp.get(remotePath, f.getPath());
        if (logger.isDebugEnabled()) {
            logger.debug("下载文件[" + remotePath + "]到[" + f.getPath()
                    + "]成功,文件大小为" + f.length() + "byte");
        }
        // Returns the local path of the downloaded file.
        return f.getPath();
    }

}
