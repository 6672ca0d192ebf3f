/*
 * Sums up one backup type: its name, how many backups it has, their size and the last backup time.
 */
package com.ca.arcflash.service.jni.model;

/**
 * The protection information of one backup type as the native engine returns it.
 */
public class JProtectionInfo {
	private String type;
	private long count;
	/**
	 * Size and last backup time arrive as text, so any arithmetic or sorting must parse them
	 * first.
	 */
	private String size;
	private String lastBackupTime;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getLastBackupTime() {
		return lastBackupTime;
	}
	public void setLastBackupTime(String lastBackupTime) {
		this.lastBackupTime = lastBackupTime;
	}
}
