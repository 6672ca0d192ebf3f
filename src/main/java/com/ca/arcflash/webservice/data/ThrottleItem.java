/*
 * Holds one throttle limit for the span between two DayTime values.
 */
package com.ca.arcflash.webservice.data;

/**
 * A throttling limit for a time span of a day.
 */
public class ThrottleItem {
	private DayTime startTime;
	private DayTime endTime;
	/**
	 * This is a raw long. Nothing here checks that startTime is before endTime, or that either is
	 * non-null.
	 */
	private long throttleValue;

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
	public long getThrottleValue() {
		return throttleValue;
	}
	public void setThrottleValue(long throttleValue) {
		this.throttleValue = throttleValue;
	}
}
