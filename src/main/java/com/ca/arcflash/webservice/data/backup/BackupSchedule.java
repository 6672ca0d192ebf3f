package com.ca.arcflash.webservice.data.backup;

/**
 * A repeating backup schedule: whether it is on, and how often it repeats.
 */
public class BackupSchedule {
	/**
	 * These are the codes for intervalUnit. Because the fields start at false and 0, a new
	 * schedule is off and its unit reads as MINUTE.
	 */
	public static final int MINUTE = 0;
	public static final int HOUR = 1;
	public static final int DAY = 2;

	private boolean enabled;
	private int interval;
	private int intervalUnit;

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	/**
	 * MINUTE, HOUR or DAY.
	 */
	public int getIntervalUnit() {
		return intervalUnit;
	}
	/**
	 * Takes any int. Nothing here limits the value to MINUTE, HOUR or DAY.
	 */
	public void setIntervalUnit(int intervalUnit) {
		this.intervalUnit = intervalUnit;
	}
}
