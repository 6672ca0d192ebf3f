package com.ca.arcflash.webservice.data.activitylog;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of activity log entries and how many there are in all.
 */
public class ActivityLogResult {
	/**
	 * Counts every entry, not just this page, so it can exceed logs.size().
	 */
	private long totalCount;
	private List<ActivityLog> logs = new ArrayList<ActivityLog>();

	public long getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
	public List<ActivityLog> getLogs() {
		return logs;
	}
	public void setLogs(List<ActivityLog> logs) {
		this.logs = logs;
	}

	/**
	 * Sets the entries from an array, in order.
	 */
	public void setLogs(ActivityLog[] logs) {
		// Copied into an ArrayList so the list can grow; a null array throws NullPointerException.
		this.logs = new ArrayList<ActivityLog>(java.util.Arrays.asList(logs));
	}
}
