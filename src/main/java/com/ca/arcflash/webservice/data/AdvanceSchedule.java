/*
 * A bean for an advanced schedule: the slots of each day, a start time in epoch milliseconds, and
 * optional period settings, which isPeriodEnabled checks for null before reading.
 */
package com.ca.arcflash.webservice.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An advanced schedule: the time slots of each day of the week.
 */
public class AdvanceSchedule {
	/**
	 * Starts as an empty list rather than null, but the setter can put null back, and
	 * AdvanceScheduleUtils checks for that.
	 */
	private List<DailyScheduleDetailItem> dailyScheduleDetailItems = new ArrayList<DailyScheduleDetailItem>();

	public List<DailyScheduleDetailItem> getDailyScheduleDetailItems() {
		return dailyScheduleDetailItems;
	}
	public void setDailyScheduleDetailItems(List<DailyScheduleDetailItem> dailyScheduleDetailItems) {
		this.dailyScheduleDetailItems = dailyScheduleDetailItems;
	}

	/**
	 * Given to Calendar.setTimeInMillis in AdvanceScheduleUtils, where no weekly trigger starts
	 * before it.
	 */
	private long scheduleStartTime;
	private PeriodSchedule periodSchedule;

	public long getScheduleStartTime() {
		return scheduleStartTime;
	}
	public void setScheduleStartTime(long scheduleStartTime) {
		this.scheduleStartTime = scheduleStartTime;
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
