package com.ca.arcflash.webservice.data;

import java.util.ArrayList;

/**
 * The time slots of one day of the week (java.util.Calendar numbering, 1 Sunday to 7 Saturday) of
 * an advanced schedule.
 */
public class DailyScheduleDetailItem {
	private int dayofWeek;
	/**
	 * Starts as an empty list, so callers can add slots without creating one; setting null undoes
	 * that.
	 */
	private ArrayList<ScheduleDetailItem> scheduleDetailItems = new ArrayList<ScheduleDetailItem>();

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

	/**
	 * Unlike the slots, this starts null, so check it before iterating.
	 */
	private ArrayList<ThrottleItem> throttleItems;
	public ArrayList<ThrottleItem> getThrottleItems() {
		return throttleItems;
	}
	public void setThrottleItems(ArrayList<ThrottleItem> throttleItems) {
		this.throttleItems = throttleItems;
	}
}
