/*
 * Pairs a list of JBackupInfo entries with the capacity of their destination, the shape that
 * NativeFacade.GetBackupInfoSummary returns; the setters keep what they are given and check
 * nothing.
 */
package com.ca.arcflash.webservice.jni.model;

import java.util.List;

/**
 * The summary of a destination as the native engine reports it.
 */
public class JBackupInfoSummary {
	private List<JBackupInfo> backupInfoList;
	/**
	 * The capacity is text, not a number, so any arithmetic on it needs parsing first.
	 */
	private String destinationCapacity;

	public List<JBackupInfo> getBackupInfoList() {
		return backupInfoList;
	}
	public void setBackupInfoList(List<JBackupInfo> backupInfoList) {
		this.backupInfoList = backupInfoList;
	}
	public String getDestinationCapacity() {
		return destinationCapacity;
	}
	public void setDestinationCapacity(String destinationCapacity) {
		this.destinationCapacity = destinationCapacity;
	}
}
