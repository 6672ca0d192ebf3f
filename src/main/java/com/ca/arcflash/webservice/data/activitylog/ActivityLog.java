package com.ca.arcflash.webservice.data.activitylog;

import java.util.Date;

/**
 * An activity log entry.
 */
public class ActivityLog {
	private long level;
	private Date time;
	private long jobID;
	private String message;

	public long getLevel() {
		return level;
	}
	public void setLevel(long level) {
		this.level = level;
	}
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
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
