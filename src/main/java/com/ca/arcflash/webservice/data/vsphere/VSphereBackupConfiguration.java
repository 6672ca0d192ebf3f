package com.ca.arcflash.webservice.data.vsphere;

/**
 * A VM plan with the VMs it protects: saving it saves one VM backup configuration per VM.
 */
public class VSphereBackupConfiguration extends VMBackupConfiguration {
	/**
	 * backupVMList is separate from the inherited backupVM and is null until set.
	 */
	private BackupVM[] backupVMList;

	public BackupVM[] getBackupVMList() {
		return backupVMList;
	}
	public void setBackupVMList(BackupVM[] backupVMList) {
		this.backupVMList = backupVMList;
	}
}
