/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的定时任务基类（原库无处可得）。
 */
package cn.com.agree.server.base;

/**
 * 定时任务：首次延迟delay秒、之后每period秒执行一次dorun；startInited为false时不执行
 */
public abstract class Task {

    private String id;
    private int period;
    private int delay;
    private boolean startInited;
    private String prelog = "[";

    /**
     * 调度前的准备，默认不做任何事
     */
    public void init() {
    }

    public abstract void dorun(SessionContext ctx) throws Exception;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isStartInited() {
        return startInited;
    }

    public void setStartInited(boolean startInited) {
        this.startInited = startInited;
    }

    public String getPrelog() {
        return prelog;
    }

    public void setPrelog(String prelog) {
        this.prelog = prelog;
    }
}
