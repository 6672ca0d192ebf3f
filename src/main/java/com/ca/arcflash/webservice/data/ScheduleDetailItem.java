package com.ca.arcflash.webservice.data;

/**
 * A time slot of a day of an advanced schedule: from start to end time, repeating every interval
 * (interval unit 0 minutes, 1 hours).
 */
public class ScheduleDetailItem {
	private DayTime startTime;
	private DayTime endTime;
	/**
	 * Counts units of intervalUnit: with MINUTE, 15 means every 15 minutes; with HOUR, 2 means
	 * every 2 hours.
	 */
	private int interval;
	private int intervalUnit;

	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	
	public DayTime getStartTime() {
		return startTime;
	}
	public void setStartTime(DayTime startTime) {
		this.startTime = startTime;
	}
	public DayTime getEndTime() {
		return endTime;
	}
	public void setEndTime(DayTime endTime) {
		this.endTime = endTime;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public int getIntervalUnit() {
		return intervalUnit;
	}
	public void setIntervalUnit(int intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	/**
	 * An int code held as given; neither it nor intervalUnit is checked here.
	 */
	private int jobType;
	public int getJobType() {
		return jobType;
	}
	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
}
