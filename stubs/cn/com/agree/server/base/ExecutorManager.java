/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的线程池管理器（原库无处可得）。
 */
package cn.com.agree.server.base;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 线程池管理器：核心线程数、最大线程数、空闲存活秒数，线程为守护线程，命名为 name-N。
 * 线程全忙且已达最大线程数时，execute最多等待WAIT_SECONDS秒直到有线程空出，仍无则抛出RejectedExecutionException。
 */
public class ExecutorManager {

    private static final Log log = LogFactory.getLog(ExecutorManager.class);
    /** 线程全忙时等待空闲线程的秒数 */
    private static final int WAIT_SECONDS = 30;

    private final int core;
    private final int max;
    private final int keepAliveSeconds;
    private final String name;
    private final AtomicInteger seq = new AtomicInteger();
    private volatile ThreadPoolExecutor pool;

    public ExecutorManager(int core, int max, int keepAliveSeconds, String name) {
        this.core = core;
        this.max = max;
        this.keepAliveSeconds = keepAliveSeconds;
        this.name = name;
        this.pool = newPool();
    }

    private ThreadPoolExecutor newPool() {
        return new ThreadPoolExecutor(core, max, keepAliveSeconds, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                }, new RejectedExecutionHandler() {
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor p) {
                        try {
                            if (!p.isShutdown() && p.getQueue().offer(r, WAIT_SECONDS, TimeUnit.SECONDS)) {
                                return;
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        throw new RejectedExecutionException("线程池[" + name + "]已满或已关闭");
                    }
                });
    }

    /**
     * 提交任务
     */
    public void execute(Runnable task) {
        pool.execute(task);
    }

    /**
     * 线程池状态：活动线程数、池中线程数、已完成任务数
     */
    public String showStatus() {
        ThreadPoolExecutor p = pool;
        return "活动线程数[" + p.getActiveCount() + "] 池中线程数[" + p.getPoolSize()
                + "] 已完成任务数[" + p.getCompletedTaskCount() + "]; ";
    }

    /**
     * 关闭原线程池（已提交任务继续执行完），按相同参数新建线程池
     */
    public synchronized void resetExecutorManager() {
        ThreadPoolExecutor old = pool;
        pool = newPool();
        old.shutdown();
        log.info("线程池[" + name + "]已重置");
    }
}
