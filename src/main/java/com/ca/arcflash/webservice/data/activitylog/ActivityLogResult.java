package com.ca.arcflash.webservice.data.activitylog;

/**
 * A page of activity log entries and how many there are in all.
 */
public class ActivityLogResult {
	private long totalCount;

	public long getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
