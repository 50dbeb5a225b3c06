/*
 * Resolves a command name to a Command through a CommandConfig loaded by init. A name with no
 * direct entry falls back to the FIND or NOFIND entry, depending on whether it is in the injected
 * trade-code set. Both init and setSignTradeCodeSet must run before locate.
 */
package cn.com.telberio.b2bic.app;

import cn.com.agree.server.base.Command;
import cn.com.agree.server.base.ServiceLocate;
import cn.com.agree.server.component.config.CommandConfig;
import cn.com.agree.server.exception.ServiceLocateException;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 命令加载类
 */
public class CommandLoader implements ServiceLocate {

	private static final Log log = LogFactory.getLog(CommandLoader.class);
    
    private String CMD_FIND = "FIND";
    
    private String CMD_NOFIND = "NOFIND";
    
    private CommandConfig cmdConfig;
    
    private Set<String> signTradeCodeSet;
    
    /**
     * 初始化配置
     * @param configFile
     */
    public synchronized void init(String configFile) {
        // This replaces any earlier configuration. locate reads cmdConfig without locking, so
        // locate must not run before init.
        cmdConfig = new CommandConfig(configFile);
    }
       
    public Command locate(String command) throws ServiceLocateException {
        Command cmd = null;
        try {
            // 获取命令
            cmd = cmdConfig.createCmd(command);
            if(cmd==null){
            	// For example, an unknown code listed in signTradeCodeSet is retried as FIND, and
            	// any other as NOFIND; if that entry also yields null, the failure exception below
            	// is thrown.
            	String tmp = queryCmd(command);
            	cmd = cmdConfig.createCmd(tmp);  
            }      	
                
        } catch(Exception e) {
            // This includes a NullPointerException from queryCmd when no set was injected; it is
            // wrapped with its cause.
            throw new ServiceLocateException("加载命令异常:[" + command + "]", e);
        }
        
        if (cmd != null) {
            if (log.isDebugEnabled()){
                log.debug("处理命令：" + cmd.getClass().getSimpleName());
            }
            return cmd;
        }
        throw new ServiceLocateException("加载命令失败。命令不存在[" + command + "]");
    }
    
    public String queryCmd( String tradeCode){	
		if( signTradeCodeSet.contains(tradeCode) ){
			return CMD_FIND;
		}
		return CMD_NOFIND;
    }
    
	public Set<String> getSignTradeCodeSet() {
		return signTradeCodeSet;
	}

	public void setSignTradeCodeSet(Set<String> signTradeCodeSet) {
		this.signTradeCodeSet = signTradeCodeSet;
	}

	
    
    
}
