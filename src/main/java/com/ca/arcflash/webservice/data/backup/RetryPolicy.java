/*
 * Holds retry settings as plain fields whose initializers give each new instance its defaults: all
 * three switches on, immediate retry off, at most 3 retries, a wait of 5 and a near-next-event
 * value of 15.
 */
package com.ca.arcflash.webservice.data.backup;

/**
 * When failed and missed backups are run again.
 */
public class RetryPolicy {
	/**
	 * enabled, failedEnabled and missedEnabled are separate flags; setting enabled to false leaves
	 * the other two unchanged.
	 */
	private boolean enabled = true;
	private boolean failedEnabled = true;
	private boolean missedEnabled = true;
	private boolean immediately;
	/**
	 * The int setters accept any value, so zero or negative numbers replace these defaults without
	 * complaint.
	 */
	private int maxTimes = 3;
	private int timeToWait = 5;
	private int nearToNextEvent = 15;

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isFailedEnabled() {
		return failedEnabled;
	}
	public void setFailedEnabled(boolean failedEnabled) {
		this.failedEnabled = failedEnabled;
	}
	public boolean isMissedEnabled() {
		return missedEnabled;
	}
	public void setMissedEnabled(boolean missedEnabled) {
		this.missedEnabled = missedEnabled;
	}
	public boolean isImmediately() {
		return immediately;
	}
	public void setImmediately(boolean immediately) {
		this.immediately = immediately;
	}
	public int getMaxTimes() {
		return maxTimes;
	}
	public void setMaxTimes(int maxTimes) {
		this.maxTimes = maxTimes;
	}
	public int getTimeToWait() {
		return timeToWait;
	}
	public void setTimeToWait(int timeToWait) {
		this.timeToWait = timeToWait;
	}
	public int getNearToNextEvent() {
		return nearToNextEvent;
	}
	public void setNearToNextEvent(int nearToNextEvent) {
		this.nearToNextEvent = nearToNextEvent;
	}
}
