package com.ca.arcflash.service.jni.model;

import java.util.List;

/**
 * A page of activity log entries as the native engine returns it.
 */
public class JActivityLogResult {
	private List<JActivityLog> logs;
	/**
	 * The list is one page, so totalCount can exceed logs.size(); both are unset until the setters
	 * run.
	 */
	private long totalCount;

	public List<JActivityLog> getLogs() {
		return logs;
	}
	public void setLogs(List<JActivityLog> logs) {
		this.logs = logs;
	}
	public long getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}
}
