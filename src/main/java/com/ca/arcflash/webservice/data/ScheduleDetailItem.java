package com.ca.arcflash.webservice.data;

/**
 * A repeating backup of one day of an advanced schedule.
 */
public class ScheduleDetailItem {
	private DayTime startTime;
	private DayTime endTime;
	private int jobType;
	private int interval;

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
	public int getJobType() {
		return jobType;
	}
	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
}
