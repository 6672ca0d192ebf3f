package com.ca.arcflash.webservice.scheduler;

import java.util.Calendar;
import java.util.List;

import org.quartz.Job;

import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.ThrottleItem;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;

/**
 * A job that applies the current throttling of a plan to its running jobs.
 */
public abstract class AbstractBackupThrottleJob implements Job {

	/**
	 * The flat throttling of a standard plan; for an advanced one the throttling of the item of
	 * today's schedule that holds the time now, or 0 when none does.
	 */
	protected long getCurrentThrottling(BackupConfiguration config) {
		// Format 0 always takes the flat value and ignores any advanced schedule.
		if (config.getBackupDataFormat() == 0) {
			return config.getThrottling();
		}
		if (config.getAdvanceSchedule() == null) {
			return 0;
		}
		List<DailyScheduleDetailItem> days = config.getAdvanceSchedule().getDailyScheduleDetailItems();
		Calendar now = Calendar.getInstance();
		DayTime time = new DayTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		for (DailyScheduleDetailItem day : days == null ? java.util.Collections.<DailyScheduleDetailItem>emptyList() : days) {
			// The day is compared with Calendar.DAY_OF_WEEK, so getDayofWeek must number Sunday 1
			// through Saturday 7.
			if (day.getDayofWeek() != now.get(Calendar.DAY_OF_WEEK) || day.getThrottleItems() == null) {
				continue;
			}
			for (ThrottleItem item : day.getThrottleItems()) {
				// An end of 00:00 means the end of the day, so 22:00-00:00 holds 23:30. The start
				// is inclusive, the end exclusive, and the first matching item wins.
				DayTime end = item.getEndTime().equals(DayTime.BEGINNING_OF_DAY) ? DayTime.END_OF_DAY : item.getEndTime();
				if (!time.before(item.getStartTime()) && time.before(end)) {
					return item.getThrottleValue();
				}
			}
		}
		return 0;
	}
}
