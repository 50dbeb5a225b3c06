/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的任务调度服务（原库无处可得）。
 */
package cn.com.agree.server.thread;

import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.base.SimpleService;
import cn.com.agree.server.base.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务调度服务：按各任务的延迟与周期(秒)定时执行
 */
public class Scheduler extends SimpleService {

    private static final Log log = LogFactory.getLog(Scheduler.class);

    private boolean allowCoreThreadTimeOut;
    private int corePoolSize = 1;
    private int keepAliveTime = 60;
    private String threadName = "Scheduler";
    private ScheduledThreadPoolExecutor pool;
    private List<Task> tasks = new ArrayList<Task>();

    /**
     * 创建调度线程池(守护线程)
     */
    public void init() {
        final AtomicInteger seq = new AtomicInteger();
        pool = new ScheduledThreadPoolExecutor(corePoolSize, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName + "-" + seq.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        pool.setKeepAliveTime(keepAliveTime, TimeUnit.SECONDS);
        pool.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    /**
     * 调度所有startInited为true的任务：先init()，再按延迟与周期定时执行
     */
    public void excuteAllTask() {
        for (final Task task : tasks) {
            if (!task.isStartInited()) {
                log.info("定时任务[" + task.getId() + "]未设置启动，不执行");
                continue;
            }
            task.init();
            pool.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        task.dorun(new SessionContext());
                    } catch (Exception e) {
                        log.error(task.getPrelog() + "定时任务]执行异常", e);
                    }
                }
            }, task.getDelay(), task.getPeriod(), TimeUnit.SECONDS);
            log.info(task.getPrelog() + "定时任务]已调度：" + task.getDelay() + "秒后执行，周期"
                    + task.getPeriod() + "秒");
        }
    }

    /**
     * 不阻塞：任务在线程池中执行
     */
    public void start() {
        super.start();
        log.info("任务调度服务[" + getName() + "]已启动");
    }

    public void stop() {
        super.stop();
        pool.shutdown();
        log.info("任务调度服务[" + getName() + "]已停止");
    }

    public void setAllowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public void setKeepAliveTime(int keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }
}
