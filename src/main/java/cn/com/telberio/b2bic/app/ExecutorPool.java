/*
 * Holds one process-wide set of worker executors: an upstream and a downstream ExecutorManager,
 * sized from the corp-in and bank-in service configs, plus a cached thread pool for signature
 * checks. getInstance builds the single instance lazily under double-checked locking, so Config
 * must already be loadable on the first call. Callers fetch the executors through getters, can
 * reset the two managers together and can read their combined status.
 */
package cn.com.telberio.b2bic.app;

import cn.com.agree.server.base.ExecutorManager;
import cn.com.agree.server.component.config.ServiceConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多线程数据池
 */
public class ExecutorPool {

    private static  Object plock = new Object();
    /**
     * Volatile so that a thread seeing a non-null reference outside the lock also sees the fields
     * the constructor set.
     */
    private static volatile ExecutorPool datapool = null;
    
    /** 多线程控制器 - 上行 */
    private ExecutorManager upTradeExecutor;
    /** 多线程控制器 - 下行 */
    private ExecutorManager downTradeExecutor;
    /** 多线程控制器 - 验签 */
    private ExecutorService signExecutorSrv;
    

    /**
     * 获取数据池单例.
     * @return 数据池.
     */
    public static ExecutorPool getInstance() {
        if (datapool == null) {
            synchronized (plock) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each building an instance.
                if(datapool == null){
                	datapool = new ExecutorPool();
                }
            }
        } 
        
        return datapool;
    }

    /**
     * 构造.
     */
    private ExecutorPool() {
       
        Config cfg = Config.getInstance();
        
        //上行多线程控制器
        ServiceConfig upcfg = cfg.getCorpInCfg();
        // Core size, maximum size and keep-alive come straight from the corp-in service config;
        // the last argument labels this manager.
        upTradeExecutor = new ExecutorManager(upcfg.getCorePoolSize(),upcfg.getMaximumPoolSize(),
        		upcfg.getKeepAliveTime(), "UpTrade");
        
        //下行多线程控制器
        ServiceConfig downcfg = cfg.getBankInCfg();
        downTradeExecutor = new ExecutorManager(downcfg.getCorePoolSize(),downcfg.getMaximumPoolSize(),
        		downcfg.getKeepAliveTime(), "DownTrade");
        //验签多线程控制器
            signExecutorSrv = Executors.newCachedThreadPool();
    }
    
    public ExecutorManager getUpTradeExecutor(){
    	return upTradeExecutor;
    }
    
    
    public ExecutorManager getDownTradeExecutor(){
    	return downTradeExecutor;
    }
    
    /**
     * 重置所有多线程控制器
     */
	public void resetExecutorPool() {
		// Only the two managers are reset; the signature-check pool is left as it is.
		upTradeExecutor.resetExecutorManager();
		downTradeExecutor.resetExecutorManager();		
	}

	public ExecutorService getSignExecutorSrv() {
		return signExecutorSrv;
	}

	public void setSignExecutorSrv(ExecutorService signExecutorSrv) {
		this.signExecutorSrv = signExecutorSrv;
	}
    
    public String showStatus(){
    	StringBuffer sb = new StringBuffer();
    	// No separator is added between the parts, so the result reads "upTrade: <up
    	// status>downTrade: <down status>".
    	sb.append("upTrade: ").append(upTradeExecutor.showStatus());
    	sb.append("downTrade: ").append(downTradeExecutor.showStatus());
    	return sb.toString();
    }
}
