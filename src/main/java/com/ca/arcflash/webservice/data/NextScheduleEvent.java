/*
 * Pairs a numeric backup type code with the Date of the next run. The setter keeps the given Date
 * reference, so changing that Date afterwards changes this event.
 */
package com.ca.arcflash.webservice.data;

import java.util.Date;

/**
 * The next scheduled backup of a plan.
 */
public class NextScheduleEvent {
	private int backupType;
	private Date date;

	public int getBackupType() {
		return backupType;
	}
	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
}
