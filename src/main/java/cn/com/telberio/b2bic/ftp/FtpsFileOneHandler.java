package cn.com.telberio.b2bic.ftp;

import java.io.File;

import com.paic.pafa.fileclient.FileAccessConfig;
import com.paic.pafa.fileclient.FileClient;
import com.paic.pafa.fileclient.IAccess;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FtpsFileOneHandler extends AbstractFtpHandler {
    private static final Log logger = LogFactory
        .getLog(FtpsFileOneHandler.class);
    IAccess acc;

    @Override
    protected void login() throws Exception {
    	
    	String[] hosts = new String[1];
    	hosts[0] = ftpInfo.get_hostname();
    	int[] ports = new int[1];
		ports[0] = ftpInfo.get_port();
		String[] users = new String[1];
		users[0] = ftpInfo.get_ftpname();
		String[] passwd = new String[1];
		passwd[0] = ftpInfo.get_ftppwd();
		
		String pre = "ftps://" + ftpInfo.get_hostname() + ":" + ftpInfo.get_port();
		String sep = "";
		if(!ftpInfo.get_remotepath().startsWith("/")
				&&!ftpInfo.get_remotepath().startsWith("\\")){
			sep = "/";
		}
		
		ftpInfo.set_remotepath(pre + sep + ftpInfo.get_remotepath());
					
		FileAccessConfig config = new FileAccessConfig(hosts, ports, ports, users, passwd);
		config.setEncodings(new String[] { ftpInfo.get_encoding() });
		config.setLocalPasv(ftpInfo.get_passivemode());
		
		acc = FileClient.createFileClient(config);
		acc.open();
    }

    @Override
    protected void logout() {
    	if (acc != null) {
			try {
				acc.close();
			} catch (Exception e) {
				logger.error("FTPS组件 @ 关闭FileClient异常:" + e);
			}
		}
    }
    
    @Override
    protected String downloadFile(String localPath, String remotePath)
        throws Exception {
    	new File(localPath).mkdirs();
    	if(!acc.copy(remotePath, localPath)){
			throw new Exception("下载文件失败:" + remotePath);
		}
        return new File(localPath, remotePath.substring(remotePath.lastIndexOf('/') + 1)).getPath();
    }

    @Override
    protected String uploadFile(String localPath, String remotePath)
        throws Exception {
    	// The remote target gets a trailing slash. The method returns the local path, whereas the
    	// FTP handler returns the remote one.
    	if(!acc.copy(localPath, addDirSuff(remotePath))){
			throw new Exception("上传文件失败:" + localPath);
		}
        return localPath;
    }
}
