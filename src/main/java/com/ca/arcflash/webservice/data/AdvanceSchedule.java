package com.ca.arcflash.webservice.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An advanced schedule: the time slots of each day of the week.
 */
public class AdvanceSchedule {
	private List<DailyScheduleDetailItem> dailyScheduleDetailItems = new ArrayList<DailyScheduleDetailItem>();

	public List<DailyScheduleDetailItem> getDailyScheduleDetailItems() {
		return dailyScheduleDetailItems;
	}
	public void setDailyScheduleDetailItems(List<DailyScheduleDetailItem> dailyScheduleDetailItems) {
		this.dailyScheduleDetailItems = dailyScheduleDetailItems;
	}
}
