/*
 * Holds one log entry's level, time, job id and message, plus the uuid of the node it belongs to.
 */
package com.ca.arcflash.service.jni.model;

/**
 * An activity log entry as the native engine returns it.
 */
public class JActivityLog {
	/**
	 * Level, time and job id are longs with no units or checks here; each reads 0 when unset.
	 */
	private long level;
	private long time;
	private long jobID;
	private String message;

	public long getLevel() {
		return level;
	}
	public void setLevel(long level) {
		this.level = level;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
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

	private String nodeUUID;

	public String getNodeUUID() {
		return nodeUUID;
	}
	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}
}
