/*
 * Mutable holder for one backup session with no checks, so unset names and folders are null and
 * unset times and sizes are 0.
 */
package com.ca.arcflash.webservice.replication;

/**
 * A backup session at the backup destination: its name, folder, GUID, backup time and data size.
 */
public class SessionInfo {
	/**
	 * CloudConversionManager drops the first character and parses the rest as a long for smart
	 * copy, e.g. "S0000000012" gives 12.
	 */
	private String sessionName;
	/**
	 * The folder the disk<signature>.D2D files are read from during conversion.
	 */
	private String sessionFolder;
	private String sessionGuid;
	private long backupTime;
	private long sessionDataSize;

	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public String getSessionFolder() {
		return sessionFolder;
	}
	public void setSessionFolder(String sessionFolder) {
		this.sessionFolder = sessionFolder;
	}
	public String getSessionGuid() {
		return sessionGuid;
	}
	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}
	public long getBackupTime() {
		return backupTime;
	}
	public void setBackupTime(long backupTime) {
		this.backupTime = backupTime;
	}
	public long getSessionDataSize() {
		return sessionDataSize;
	}
	public void setSessionDataSize(long sessionDataSize) {
		this.sessionDataSize = sessionDataSize;
	}
}
