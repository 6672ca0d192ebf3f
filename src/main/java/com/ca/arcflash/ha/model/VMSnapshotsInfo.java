/*
 * Plain bean with no logic: fields are read and written only through their getter and setter
 * pairs, and nothing checks or links them, so snapGuid, bootableSnapGuid and timestamp stay
 * whatever callers set.
 */
package com.ca.arcflash.ha.model;

/**
 * A recovery point of a standby VM as the recovery point list shows it.
 */
public class VMSnapshotsInfo {
	private String sessionName;
	private String sessionGuid;
	private String snapGuid;
	private String bootableSnapGuid;
	private String desc;
	private long timestamp;
	private String localTime;

	/**
	 * Leaves every string null and timestamp 0, for code that fills the object field by field
	 * through the setters.
	 */
	public VMSnapshotsInfo() {
	}

	/**
	 * Sets only four fields; bootableSnapGuid, desc and localTime stay null until their setters
	 * run, and localTime is not derived from timestamp here.
	 */
	public VMSnapshotsInfo(String sessionName, String sessionGuid, String snapGuid, long timestamp) {
		this.sessionName = sessionName;
		this.sessionGuid = sessionGuid;
		this.snapGuid = snapGuid;
		this.timestamp = timestamp;
	}

	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public String getSessionGuid() {
		return sessionGuid;
	}
	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}
	public String getSnapGuid() {
		return snapGuid;
	}
	public void setSnapGuid(String snapGuid) {
		this.snapGuid = snapGuid;
	}
	public String getBootableSnapGuid() {
		return bootableSnapGuid;
	}
	public void setBootableSnapGuid(String bootableSnapGuid) {
		this.bootableSnapGuid = bootableSnapGuid;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getLocalTime() {
		return localTime;
	}
	public void setLocalTime(String localTime) {
		this.localTime = localTime;
	}
}
