package com.ca.arcflash.rps.webservice.data.ds;

/**
 * The overall status of a data store, as DataStoreRunningState numbers it.
 */
public class DataStoreStatus {
	/**
	 * A long, while DataStoreRunningState.parseInt takes an int, so it is narrowed first.
	 */
	private long overallStatus;

	public long getOverallStatus() {
		return overallStatus;
	}
	public void setOverallStatus(long overallStatus) {
		this.overallStatus = overallStatus;
	}
}
