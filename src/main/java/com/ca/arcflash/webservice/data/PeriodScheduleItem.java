/*
 * Describes one period backup by an enabled flag, an identity string, a catalog flag, a DayTime
 * start and both a day of the week and a day of the month. All values are stored as given, and
 * none are checked.
 */
package com.ca.arcflash.webservice.data;

/**
 * One period backup of an advanced schedule.
 */
public class PeriodScheduleItem {
	private boolean enabled;
	private String identity;
	private boolean generateCatalog;
	/**
	 * This is a DayTime, so 24:00 can be expressed. It is null until set.
	 */
	private DayTime startTime;
	/**
	 * dayOfWeek and dayOfMonth are both kept whatever period the item serves. Each defaults to 0
	 * and has no range check here.
	 */
	private int dayOfWeek;
	private int dayOfMonth;

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String getIdentity() {
		return identity;
	}
	public void setIdentity(String identity) {
		this.identity = identity;
	}
	public boolean isGenerateCatalog() {
		return generateCatalog;
	}
	public void setGenerateCatalog(boolean generateCatalog) {
		this.generateCatalog = generateCatalog;
	}
	public DayTime getStartTime() {
		return startTime;
	}
	public void setStartTime(DayTime startTime) {
		this.startTime = startTime;
	}
	public int getDayOfWeek() {
		return dayOfWeek;
	}
	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
	public int getDayOfMonth() {
		return dayOfMonth;
	}
	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}
}
