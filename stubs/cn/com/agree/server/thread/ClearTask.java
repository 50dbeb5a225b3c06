/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的文件清理任务（原库无处可得）。
 */
package cn.com.agree.server.thread;

import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.base.Task;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件清理任务：删除目录下(不含子目录)最后修改时间早于保留天数的文件
 */
public class ClearTask extends Task {

    private static final Log log = LogFactory.getLog(ClearTask.class);

    // 保留天数
    private int fileReserveTime;
    // 清理目录
    private String tmpdir;
    // 每日执行时间 HH:mm:ss
    private String exctime;

    /**
     * 按执行时间计算首次延迟，并设置日志前缀
     */
    public void init() {
        if (exctime != null && exctime.length() > 0) {
            try {
                String[] values = exctime.split(":");
                if (values.length != 3) {
                    log.warn("清理时间设置不正确：[" + exctime + "],将忽略此值。");
                } else {
                    int hour = Integer.parseInt(values[0]);
                    int min = Integer.parseInt(values[1]);
                    int snd = Integer.parseInt(values[2]);
                    Calendar cal = Calendar.getInstance();
                    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), hour, min, snd);
                    if (cal.before(Calendar.getInstance())) {
                        cal.add(Calendar.DATE, 1);
                    }
                    long dest = cal.getTimeInMillis();
                    long cur = Calendar.getInstance().getTimeInMillis();
                    setDelay((int) (dest - cur) / 1000);
                }
            } catch (NumberFormatException e) {
                log.warn("清理时间设置不正确：[" + exctime + "],将忽略此值。");
            }
        }

        if (getId() == null) {
            setPrelog("[");
        } else {
            setPrelog("[" + getId() + "-");
        }
    }

    public void dorun(SessionContext ctx) throws Exception {
        File[] files = new File(tmpdir).listFiles();
        if (files == null) {
            log.warn(getPrelog() + "文件清理]目录不存在或不可读：" + tmpdir);
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1 * fileReserveTime);
        long limit = cal.getTimeInMillis();
        int count = 0;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < limit) {
                if (f.delete()) {
                    count++;
                } else {
                    log.warn(getPrelog() + "文件清理]删除文件失败：" + f.getPath());
                }
            }
        }
        log.info(getPrelog() + "文件清理]目录[" + tmpdir + "]删除过期文件" + count + "个");
    }

    public void setFileReserveTime(int fileReserveTime) {
        this.fileReserveTime = fileReserveTime;
    }

    public void setTmpdir(String tmpdir) {
        this.tmpdir = tmpdir;
    }

    public void setExctime(String exctime) {
        this.exctime = exctime;
    }
}
