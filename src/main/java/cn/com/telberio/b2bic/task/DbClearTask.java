/*
 * Deletes file-transfer history older than a configured number of days, as a scheduled task. init
 * turns an "H:M:S" time into a delay in seconds until its next occurrence and sets the log prefix.
 * dorun computes the cutoff date and asks the DAO to delete rows before it, retrying on SQL
 * errors.
 */
package cn.com.telberio.b2bic.task;

import cn.com.agree.server.base.SessionContext;
import cn.com.agree.server.base.Task;
import cn.com.telberio.b2bic.dao.IFileTransDao;
import cn.com.telberio.b2bic.dao.impl.FileTransDao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbClearTask extends Task {
	private final static Log logger = LogFactory.getLog(DbClearTask.class);
	private IFileTransDao dao = new FileTransDao();
	// 执行时间
	private String exctime;
	// 保留历史数据天数
	private int reserveTime;

	public void init() {
		// 计算时间
		if (exctime != null && exctime.length() > 0) {
			try {
				String[] values = exctime.split(":");
				if (values.length != 3) {
					logger.warn("清理时间设置不正确：[" + exctime + "],将忽略此值。");
				} else {
					int hour = Integer.parseInt(values[0]);
					int min = Integer.parseInt(values[1]);
					int snd = Integer.parseInt(values[2]);
					Calendar cal = Calendar.getInstance();
					// If today's time has passed, it rolls to tomorrow: at 23:00 with "01:30:00",
					// the delay is 9000 seconds.
					cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), hour, min, snd);
					if (cal.before(Calendar.getInstance())) {
						cal.add(Calendar.DATE, 1);
					}
					long dest = cal.getTimeInMillis();
					long cur = Calendar.getInstance().getTimeInMillis();
					setDelay((int) (dest - cur) / 1000);
				}
			} catch (NumberFormatException e) {
				logger.warn("清理时间设置不正确：[" + exctime + "],将忽略此值。");
			}
		}

		// The prefix becomes "[" without an id, otherwise "[id-".
		if (getId() == null) {
			setPrelog("[");
		} else {
			setPrelog("[" + getId() + "-");
		}
	}

	public void dorun(SessionContext ctx) throws Exception {
		Calendar cal = Calendar.getInstance();
		// A reserveTime of 7 gives a cutoff seven days before now, at the same time of day.
		cal.add(Calendar.DATE, -1 * reserveTime);
		Date date = cal.getTime();
		int count = 0;
		// Makes up to three attempts, sleeping a minute after every SQLException, including the
		// last, and then stops without throwing.
		while (count < 3) {
			count++;
			try {
				dao.deleteHistory(date);
				break;
			} catch (SQLException e) {
				logger.error("删除历史流水发生异常", e);
				try {
					Thread.sleep(60 * 1000);
				} catch (Exception e1) {
					logger.error(e1);
				}
			}
		}
	}

	public String getExctime() {
		return exctime;
	}

	public void setExctime(String exctime) {
		this.exctime = exctime;
	}

	public int getReserveTime() {
		return reserveTime;
	}

	public void setReserveTime(int reserveTime) {
		this.reserveTime = reserveTime;
	}

}
