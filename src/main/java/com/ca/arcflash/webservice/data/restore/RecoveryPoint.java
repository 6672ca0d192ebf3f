/*
 * Describes one backup session at a destination: when it ran, its path and guid, encryption
 * settings, test and retention flags, session id, backup type and status, and data size. It stores
 * values as given and checks nothing.
 */
package com.ca.arcflash.webservice.data.restore;

import java.util.Date;

/**
 * A recovery point (backup session) at a backup destination.
 */
public class RecoveryPoint {
	private Date time;
	private String path;
	private String sessionGuid;
	private String encryptPasswordHash;
	private long encryptType;
	/**
	 * The accessors getAROverallTestResult and setAROverallTestResult make JavaBean introspection
	 * name this property AROverallTestResult, because its first two letters are capitals.
	 */
	private long AROverallTestResult;
	private long periodRetentionFlag;

	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getSessionGuid() {
		return sessionGuid;
	}
	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}
	public String getEncryptPasswordHash() {
		return encryptPasswordHash;
	}
	public void setEncryptPasswordHash(String encryptPasswordHash) {
		this.encryptPasswordHash = encryptPasswordHash;
	}
	public long getEncryptType() {
		return encryptType;
	}
	public void setEncryptType(long encryptType) {
		this.encryptType = encryptType;
	}
	public long getAROverallTestResult() {
		return AROverallTestResult;
	}
	public void setAROverallTestResult(long AROverallTestResult) {
		this.AROverallTestResult = AROverallTestResult;
	}
	public long getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}
	public void setPeriodRetentionFlag(long periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}

	/**
	 * A long, while CopyJob keeps its session number as an int.
	 */
	private long sessionID;
	private int backupType;
	private int backupStatus;
	/**
	 * Kept as a string, so it cannot be summed or compared as a number without parsing.
	 */
	private String dataSize;

	public long getSessionID() {
		return sessionID;
	}
	public void setSessionID(long sessionID) {
		this.sessionID = sessionID;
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
	public String getDataSize() {
		return dataSize;
	}
	public void setDataSize(String dataSize) {
		this.dataSize = dataSize;
	}
}
