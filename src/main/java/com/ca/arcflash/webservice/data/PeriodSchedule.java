/*
 * Groups day, week, month and annual period items under one enabled flag. Each item is null until
 * set, so a reader must handle a missing period.
 */
package com.ca.arcflash.webservice.data;

/**
 * A daily, weekly or monthly schedule of a plan.
 */
public class PeriodSchedule {

	/**
	 * This flag is separate from each item's own enabled flag, and nothing here combines them, so
	 * a disabled schedule can still hold enabled items.
	 */
	private boolean enabled;
	private PeriodScheduleItem daySchedule;
	private PeriodScheduleItem weekSchedule;
	private PeriodScheduleItem monthSchedule;
	/**
	 * The annual item is stored like the other three, with no link between the periods.
	 */
	private PeriodScheduleItem annualSchedule;

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public PeriodScheduleItem getDaySchedule() {
		return daySchedule;
	}
	public void setDaySchedule(PeriodScheduleItem daySchedule) {
		this.daySchedule = daySchedule;
	}
	public PeriodScheduleItem getWeekSchedule() {
		return weekSchedule;
	}
	public void setWeekSchedule(PeriodScheduleItem weekSchedule) {
		this.weekSchedule = weekSchedule;
	}
	public PeriodScheduleItem getMonthSchedule() {
		return monthSchedule;
	}
	public void setMonthSchedule(PeriodScheduleItem monthSchedule) {
		this.monthSchedule = monthSchedule;
	}
	public PeriodScheduleItem getAnnualSchedule() {
		return annualSchedule;
	}
	public void setAnnualSchedule(PeriodScheduleItem annualSchedule) {
		this.annualSchedule = annualSchedule;
	}
}
