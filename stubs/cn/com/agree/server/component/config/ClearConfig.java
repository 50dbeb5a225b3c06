/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的清理任务配置（原库无处可得）。
 */
package cn.com.agree.server.component.config;

/**
 * 清理任务配置：保留天数、执行间隔(秒)、每日执行时间(HH:mm:ss)
 */
public class ClearConfig {

    private String id;
    private String dir;
    private int reserveTime;
    private int interval;
    private boolean toStart;
    private String excuteTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public int getReserveTime() {
        return reserveTime;
    }

    public void setReserveTime(int reserveTime) {
        this.reserveTime = reserveTime;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isToStart() {
        return toStart;
    }

    public void setToStart(boolean toStart) {
        this.toStart = toStart;
    }

    public String getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(String excuteTime) {
        this.excuteTime = excuteTime;
    }
}
