package com.ca.arcflash.webservice.data;

import java.util.List;

/**
 * An advanced schedule: daily items, throttling and period schedules.
 */
public class AdvanceSchedule {
	private long scheduleStartTime;
	private List<DailyScheduleDetailItem> dailyScheduleDetailItems;
	private PeriodSchedule periodSchedule;

	public long getScheduleStartTime() {
		return scheduleStartTime;
	}
	public void setScheduleStartTime(long scheduleStartTime) {
		this.scheduleStartTime = scheduleStartTime;
	}
	public List<DailyScheduleDetailItem> getDailyScheduleDetailItems() {
		return dailyScheduleDetailItems;
	}
	public void setDailyScheduleDetailItems(List<DailyScheduleDetailItem> dailyScheduleDetailItems) {
		this.dailyScheduleDetailItems = dailyScheduleDetailItems;
	}
	public PeriodSchedule getPeriodSchedule() {
		return periodSchedule;
	}
	public void setPeriodSchedule(PeriodSchedule periodSchedule) {
		this.periodSchedule = periodSchedule;
	}

	/**
	 * The period (daily, weekly, monthly, annual) backups are on.
	 */
	public boolean isPeriodEnabled() {
		return periodSchedule != null && periodSchedule.isEnabled();
	}
}
