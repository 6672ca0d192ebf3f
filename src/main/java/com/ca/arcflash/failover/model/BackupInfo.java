package com.ca.arcflash.failover.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The backup information kept with a backup session (BackupInfo.XML): the machine, date, time and backup type.
 */
@XmlRootElement(name = "BackupInfo")
public class BackupInfo {
	/**
	 * Null when the file has no server information.
	 */
	private ServerInfo serverInfo;
	/**
	 * Date and time stay the strings the file holds; nothing here parses them.
	 */
	private String date;
	private String time;
	private String backupType;

	public ServerInfo getServerInfo() {
		return serverInfo;
	}
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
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
}
