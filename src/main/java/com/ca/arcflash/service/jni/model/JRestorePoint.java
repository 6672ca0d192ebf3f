/*
 * Describes one restore point: session id and guid, date and time, backup type and status, data
 * size, a flag word, encryption type and password hash, and an overall test result. All are plain
 * fields with no checks.
 */
package com.ca.arcflash.service.jni.model;

/**
 * A restore point as the native engine returns it.
 */
public class JRestorePoint {
	private String sessionID;
	/**
	 * Date, time, type, status and size are kept as strings, so comparing two points by date or
	 * size means parsing these first.
	 */
	private String date;
	private String time;
	private String backupType;
	private String backupStatus;
	private String dataSize;
	/**
	 * A long flag value passed through unchanged; this class reads no bits from it.
	 */
	private long dwBKAdvSchFlag;

	public String getSessionID() {
		return sessionID;
	}
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getBackupType() {
		return backupType;
	}
	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}
	public String getBackupStatus() {
		return backupStatus;
	}
	public void setBackupStatus(String backupStatus) {
		this.backupStatus = backupStatus;
	}
	public String getDataSize() {
		return dataSize;
	}
	public void setDataSize(String dataSize) {
		this.dataSize = dataSize;
	}
	public long getDwBKAdvSchFlag() {
		return dwBKAdvSchFlag;
	}
	public void setDwBKAdvSchFlag(long dwBKAdvSchFlag) {
		this.dwBKAdvSchFlag = dwBKAdvSchFlag;
	}

	private String sessionGuid;
	/**
	 * The encryption type and the test result are longs that read 0 when unset; nothing here
	 * checks or interprets them.
	 */
	private long encryptType;
	private String encryptPasswordHash;
	private long arOverallTestResult;

	public String getSessionGuid() {
		return sessionGuid;
	}
	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}
	public long getEncryptType() {
		return encryptType;
	}
	public void setEncryptType(long encryptType) {
		this.encryptType = encryptType;
	}
	public String getEncryptPasswordHash() {
		return encryptPasswordHash;
	}
	public void setEncryptPasswordHash(String encryptPasswordHash) {
		this.encryptPasswordHash = encryptPasswordHash;
	}
	public long getArOverallTestResult() {
		return arOverallTestResult;
	}
	public void setArOverallTestResult(long arOverallTestResult) {
		this.arOverallTestResult = arOverallTestResult;
	}
}
