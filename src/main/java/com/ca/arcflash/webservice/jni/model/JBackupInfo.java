/*
 * Plain bean of five text fields; NativeFacade.getRecentBackupsByServerTime returns arrays of it,
 * and JBackupInfoSummary holds a list of it.
 */
package com.ca.arcflash.webservice.jni.model;

/**
 * A backup as the native engine reports it.
 */
public class JBackupInfo {
	/**
	 * Date, time, type, status and size stay the strings that were set, and nothing here parses
	 * them, so code that sorts or adds them must convert them first.
	 */
	private String date;
	private String time;
	private String type;
	private String status;
	private String size;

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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
}
