/*
 * 替代品：代为实现行方文件客户端 com.paic.pafa.fileclient 的FTPS文件访问（原库无处可得）。
 */
package com.paic.pafa.fileclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * 基于commons-net FTPSClient的显式FTPS（AUTH TLS）文件访问
 */
class FtpsAccess implements IAccess {

    private static final Log log = LogFactory.getLog(FtpsAccess.class);

    private static final String URL_PREFIX = "ftps://";

    private final FileAccessConfig config;

    private FTPSClient ftp;

    FtpsAccess(FileAccessConfig config) {
        this.config = config;
    }

    @Override
    public void open() throws Exception {
        String host = config.getHosts()[0];
        int port = config.getPorts()[0];
        ftp = new FTPSClient("TLS", false);
        // 行方服务器证书不随程序分发，无从校验，故接受服务器出示的任何证书
        ftp.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
        String[] encodings = config.getEncodings();
        if (encodings != null && encodings.length > 0 && encodings[0] != null) {
            ftp.setControlEncoding(encodings[0]);
        }
        log.info("连接FTPS服务器 " + host + ":" + port);
        ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString();
            close();
            throw new Exception("FTPS服务器拒绝连接：" + reply);
        }
        if (!ftp.login(config.getUsers()[0], config.getPasswords()[0])) {
            String reply = ftp.getReplyString();
            close();
            throw new Exception("FTPS登录失败：" + reply);
        }
        ftp.execPBSZ(0);
        ftp.execPROT("P");
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        if (config.isLocalPasv()) {
            ftp.enterLocalPassiveMode();
        } else {
            ftp.enterLocalActiveMode();
        }
    }

    @Override
    public void close() throws Exception {
        if (ftp == null || !ftp.isConnected()) {
            return;
        }
        try {
            ftp.logout();
        } catch (Exception e) {
            log.warn("FTPS退出登录异常：" + e);
        } finally {
            ftp.disconnect();
        }
    }

    @Override
    public boolean copy(String from, String to) throws Exception {
        if (isUrl(from)) {
            return download(remotePath(from), to);
        }
        if (isUrl(to)) {
            return upload(from, remotePath(to));
        }
        throw new IllegalArgumentException("源与目标都不是ftps地址：" + from + " -> " + to);
    }

    private boolean download(String remote, String local) throws Exception {
        File f = new File(local);
        if (f.isDirectory()) {
            f = new File(f, remote.substring(remote.lastIndexOf('/') + 1));
        }
        boolean ok;
        try (OutputStream out = new FileOutputStream(f)) {
            ok = ftp.retrieveFile(remote, out);
        }
        if (!ok) {
            log.error("下载文件" + remote + "失败：" + ftp.getReplyString());
            f.delete();
            return false;
        }
        log.info("下载文件 " + remote + " 到 " + f.getPath() + " 成功，大小" + f.length());
        return true;
    }

    private boolean upload(String local, String remote) throws Exception {
        File f = new File(local);
        String dir;
        String name;
        if (remote.endsWith("/") || ftp.changeWorkingDirectory(remote)) {
            dir = remote.endsWith("/") ? remote : remote + "/";
            name = f.getName();
        } else {
            int pos = remote.lastIndexOf('/');
            dir = remote.substring(0, pos + 1);
            name = remote.substring(pos + 1);
        }
        if (!changeDir(dir)) {
            log.error("无法进入或建立远端目录" + dir + "：" + ftp.getReplyString());
            return false;
        }
        boolean ok;
        try (InputStream in = new FileInputStream(f)) {
            ok = ftp.storeFile(name, in);
        }
        if (!ok) {
            log.error("上传文件" + local + "失败：" + ftp.getReplyString());
            return false;
        }
        log.info("上传文件 " + local + " 到 " + dir + name + " 成功，大小" + f.length());
        return true;
    }

    /** 逐级进入远端目录，不存在的就建立 */
    private boolean changeDir(String dir) throws Exception {
        if (dir.startsWith("/") && !ftp.changeWorkingDirectory("/")) {
            return false;
        }
        for (String part : dir.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!ftp.changeWorkingDirectory(part)) {
                if (!ftp.makeDirectory(part) || !ftp.changeWorkingDirectory(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isUrl(String s) {
        return s.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
    }

    /** 取 ftps://host:port/path 中的路径部分 */
    private static String remotePath(String url) {
        String s = url.substring(URL_PREFIX.length()).replace('\\', '/');
        int pos = s.indexOf('/');
        return pos < 0 ? "/" : s.substring(pos);
    }
}
