package com.ca.arcflash.webservice.data.restore;

import java.util.Date;

/**
 * A recovery point.
 */
public class RecoveryPoint {
	private long sessionID;
	private Date time;
	private int backupType;
	private int backupStatus;
	private int periodRetentionFlag;
	private String dataSize;
	private String path;

	public long getSessionID() {
		return sessionID;
	}
	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
	}
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public int getBackupType() {
		return backupType;
	}
	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}
	public int getBackupStatus() {
		return backupStatus;
	}
	public void setBackupStatus(int backupStatus) {
		this.backupStatus = backupStatus;
	}
	public int getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}
	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}
	public String getDataSize() {
		return dataSize;
	}
	public void setDataSize(String dataSize) {
		this.dataSize = dataSize;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
