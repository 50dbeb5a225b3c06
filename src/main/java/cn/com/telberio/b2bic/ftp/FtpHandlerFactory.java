/*
 * Turns the configured protocol name, matched case-insensitively, into a new FTP, SFTP or FTPS
 * handler; any other name raises IllegalArgumentException.
 */
package cn.com.telberio.b2bic.ftp;

import cn.com.telberio.b2bic.config.FtpConfig;

public class FtpHandlerFactory {
	
    /**
     * Each call builds a fresh handler instance.
     */
    public static AbstractFtpHandler create(FtpConfig cfg) {
        if (FtpInfo.PROTOCOL_FTP.equalsIgnoreCase(cfg.getProtocol())) {
            return new FtpFileOneHandler();
        }
        if (FtpInfo.PROTOCOL_SFTP.equalsIgnoreCase(cfg.getProtocol())) {
            return new SFtpFileOneHandler();
        }
        if("FTPS".equalsIgnoreCase(cfg.getProtocol())){
            return new FtpsFileOneHandler();
        }
        throw new IllegalArgumentException("不支持的协议：" + cfg.getProtocol());
    }

}
