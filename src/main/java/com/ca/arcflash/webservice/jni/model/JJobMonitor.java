package com.ca.arcflash.webservice.jni.model;

/**
 * The monitor of a job in the native engine: job type and status (10 finished).
 */
public class JJobMonitor {
	private long ulJobType;
	private long ulJobStatus;

	public long getUlJobType() {
		return ulJobType;
	}
	public void setUlJobType(long ulJobType) {
		this.ulJobType = ulJobType;
	}
	public long getUlJobStatus() {
		return ulJobStatus;
	}
	public void setUlJobStatus(long ulJobStatus) {
		this.ulJobStatus = ulJobStatus;
	}
}
