/*
 * Pairs a backup-set switch with a count. The count is stored unchecked and kept even when
 * useBackupSet is false, and the two start at false and 0.
 */
package com.ca.arcflash.webservice.data.backup;

/**
 * 
 */
public class RetentionPolicy {
	private boolean useBackupSet;
	private int backupSetCount;

	public boolean isUseBackupSet() {
		return useBackupSet;
	}
	public void setUseBackupSet(boolean useBackupSet) {
		this.useBackupSet = useBackupSet;
	}
	public int getBackupSetCount() {
		return backupSetCount;
	}
	public void setBackupSetCount(int backupSetCount) {
		this.backupSetCount = backupSetCount;
	}
}
