/*
 * Summarizes the recovery points of one backup type code: how many there are, their size and last
 * backup time as preformatted strings, a dedupe flag, and the next run as a Date with a separate
 * time zone offset. It only stores and returns values.
 */
package com.ca.arcflash.webservice.data;

import java.util.Date;

/**
 * The protection information of one backup type.
 */
public class ProtectionInformation {
	private int backupType;
	/**
	 * count is a long and defaults to 0 when unset.
	 */
	private long count;
	/**
	 * size and lastBackupTime are strings already formatted by whoever fills them, and nothing
	 * here parses them.
	 */
	private String size;
	private String lastBackupTime;
	private boolean dedupe;
	/**
	 * The offset is kept in its own long, and this class never applies it to nextRunTime.
	 */
	private Date nextRunTime;
	private long nextTimeZoneOffset;

	public int getBackupType() {
		return backupType;
	}
	public void setBackupType(int backupType) {
		this.backupType = backupType;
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
	public boolean isDedupe() {
		return dedupe;
	}
	public void setDedupe(boolean dedupe) {
		this.dedupe = dedupe;
	}
	public Date getNextRunTime() {
		return nextRunTime;
	}
	public void setNextRunTime(Date nextRunTime) {
		this.nextRunTime = nextRunTime;
	}
	public long getNextTimeZoneOffset() {
		return nextTimeZoneOffset;
	}
	public void setNextTimeZoneOffset(long nextTimeZoneOffset) {
		this.nextTimeZoneOffset = nextTimeZoneOffset;
	}
}
