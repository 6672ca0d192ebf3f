package com.ca.arcflash.webservice.data.activitylog;

import java.util.Date;

/**
 * An activity log entry: when, its level (0 information, 1 warning, 2 error), the job and the text.
 */
public class ActivityLog {
	/**
	 * The getter hands out this Date itself.
	 */
	private Date time;
	/**
	 * Not checked against the three levels above, so any long is kept.
	 */
	private long level;
	private long jobID;
	private String message;

	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public long getLevel() {
		return level;
	}
	public void setLevel(long level) {
		this.level = level;
	}
	public long getJobID() {
		return jobID;
	}
	public void setJobID(long jobID) {
		this.jobID = jobID;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
