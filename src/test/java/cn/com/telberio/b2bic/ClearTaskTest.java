/*
 * Tests the two scheduled cleanups and the execute-time option. The first test ages temp files and
 * filetrans rows to either side of a two-unit reserve time, starts the app, waits, and checks that
 * only the old ones are gone. The second builds a DbClearTask without starting the app and checks
 * the initial delay that init computes from a time of day.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.telberio.b2bic.dao.impl.FileTransDao;
import cn.com.telberio.b2bic.task.DbClearTask;
import cn.com.telberio.b2bic.vo.FileTransVo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * 定时清理：过期的临时文件与文件传输流水
 */
public class ClearTaskTest {

    /**
     * One day in milliseconds, used both to backdate file modification times and to backdate row
     * start times.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Builds an upload row (action "1", code F0) whose start time lies age milliseconds in the
     * past; the cleanup is expected to age rows by this time.
     */
    private FileTransVo row(String sn, long age) {
        FileTransVo vo = new FileTransVo();
        vo.setAction("1");
        vo.setTradeSn(sn);
        vo.setFileName("a.txt");
        vo.setCode("F0");
        vo.setStrTime(new Date(System.currentTimeMillis() - age));
        return vo;
    }

    @Test
    public void scheduledTasksRemoveOldFilesAndRowsAndKeepNewOnes() throws Exception {
        // Interval 1 and reserve time 2 for both tasks, with empty execute times so no time-of-day
        // offset holds back the first run within the sleep below.
        TestApp.config("cfgsys.fileClear.interval", "1", "cfgsys.fileClear.reserveTime", "2",
                "cfgsys.fileClear.excuteTime", "", "cfgsys.dbClear.interval", "1", "cfgsys.dbClear.reserveTime", "2",
                "cfgsys.dbClear.excuteTime", "");
        File temp = new File(TestApp.dir, "temp");
        temp.mkdirs();
        File oldFile = new File(temp, "old.enc");
        File newFile = new File(temp, "new.enc");
        assertTrue(oldFile.createNewFile() && newFile.createNewFile());
        // Three days versus one day puts the two files on either side of the reserve time of 2
        // days.
        oldFile.setLastModified(System.currentTimeMillis() - 3 * DAY);
        newFile.setLastModified(System.currentTimeMillis() - DAY);
        TestApp.start();
        FileTransDao dao = new FileTransDao();
        dao.insert(row("OLD001", 3 * DAY));
        dao.insert(row("NEW001", DAY));
        // 2.5 seconds gives both tasks time to run at least once after start.
        Thread.sleep(2500);
        assertFalse(oldFile.exists());
        assertTrue(newFile.exists());
        // The old row must be deleted and the new row must be kept.
        assertNull(dao.queryStsBySn("OLD001"));
        assertNotNull(dao.queryStsBySn("NEW001"));
        TestApp.stop();
    }

    @Test
    public void excuteTimeMovesFirstRunToThatTimeOfDay() {
        DbClearTask task = new DbClearTask();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 90);
        task.setExctime(new SimpleDateFormat("HH:mm:ss").format(at.getTime()));
        task.init();
        // An execute time 90 minutes ahead must give a delay of 90 × 60 = 5400, so getDelay is in
        // seconds; the ±2 allows the clock to tick between formatting the time and init.
        assertTrue(String.valueOf(task.getDelay()), Math.abs(task.getDelay() - 5400) <= 2);
    }
}
