/*
 * Pairs a backup destination path with its AbstractBackupService.CONN_INFO; BaseReplicationCommand
 * uses the path to check that the folder is reachable, to list recovery points and to append to
 * ConversionHistory.log.
 */
package com.ca.arcflash.webservice.replication;

import com.ca.arcflash.webservice.service.AbstractBackupService;

/**
 * A backup destination and how to connect to it.
 */
public class BackupDestinationInfo {
	/**
	 * This must name a folder the process can open: connectToRemote throws FileNotFoundException
	 * when it is not a directory, and session lookups and the history file resolve under it.
	 */
	private String backupDestination;
	private AbstractBackupService.CONN_INFO connInfo;

	public String getBackupDestination() {
		return backupDestination;
	}
	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}
	public AbstractBackupService.CONN_INFO getConnInfo() {
		return connInfo;
	}
	public void setConnInfo(AbstractBackupService.CONN_INFO connInfo) {
		this.connInfo = connInfo;
	}
}
