package com.ca.arcflash.ha.model;

/**
 * The backup settings of a node a virtual standby plan protects.
 */
public class VCMD2DBackupInfo {
	/**
	 * A share path here makes CommonUtil.isRemote true.
	 */
	private String backupDestination;

	public String getBackupDestination() {
		return backupDestination;
	}
	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}
}
