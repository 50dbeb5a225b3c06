/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的调度服务配置（原库无处可得）。
 */
package cn.com.agree.server.component.config;

/**
 * 任务调度服务配置
 */
public class SchedulerConfig {

    public static final String SCHEDULER_NAME = "scheduler";

    private int corePoolSize = 2;
    private int keepAliveTime = 60;
    private String threadName = "Scheduler";
    private boolean allowCoreThreadTimeOut;

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getKeepAliveTime() {
        return keepAliveTime;
    }

    public void setKeepAliveTime(int keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public boolean isAllowCoreThreadTimeOut() {
        return allowCoreThreadTimeOut;
    }

    public void setAllowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
    }
}
