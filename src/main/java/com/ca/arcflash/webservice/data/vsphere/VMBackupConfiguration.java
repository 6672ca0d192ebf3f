/*
 * Adds to a BackupConfiguration the single BackupVM that it protects; the field stays null until
 * set.
 */
package com.ca.arcflash.webservice.data.vsphere;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;

/**
 * The backup plan of one virtual machine.
 */
public class VMBackupConfiguration extends BackupConfiguration {
	private BackupVM backupVM;

	public BackupVM getBackupVM() {
		return backupVM;
	}
	public void setBackupVM(BackupVM backupVM) {
		this.backupVM = backupVM;
	}
}
