package com.ca.arcflash.webservice.data;

import java.util.ArrayList;

/**
 * What an advanced schedule does on one day of the week.
 */
public class DailyScheduleDetailItem {
	private int dayofWeek;
	private ArrayList<ScheduleDetailItem> scheduleDetailItems;
	private ArrayList<ThrottleItem> throttleItems;

	public int getDayofWeek() {
		return dayofWeek;
	}
	public void setDayofWeek(int dayofWeek) {
		this.dayofWeek = dayofWeek;
	}
	public ArrayList<ScheduleDetailItem> getScheduleDetailItems() {
		return scheduleDetailItems;
	}
	public void setScheduleDetailItems(ArrayList<ScheduleDetailItem> scheduleDetailItems) {
		this.scheduleDetailItems = scheduleDetailItems;
	}
	public ArrayList<ThrottleItem> getThrottleItems() {
		return throttleItems;
	}
	public void setThrottleItems(ArrayList<ThrottleItem> throttleItems) {
		this.throttleItems = throttleItems;
	}
}
