package com.ca.arcflash.webservice.data.backup;

/**
 * An agent backup plan: where backups go, when the schedules start and how they repeat.
 */
public class BackupConfiguration {
	private String destination;
	private long backupStartTime;
	private BackupSchedule fullBackupSchedule;
	private BackupSchedule incrementalBackupSchedule;
	private BackupSchedule resyncBackupSchedule;
	private boolean disablePlan;
	private String planName;
	private String planGUID;
	private String planGlobalGUID;

	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	/**
	 * Milliseconds since the epoch.
	 */
	public long getBackupStartTime() {
		return backupStartTime;
	}
	public void setBackupStartTime(long backupStartTime) {
		this.backupStartTime = backupStartTime;
	}
	public BackupSchedule getFullBackupSchedule() {
		return fullBackupSchedule;
	}
	public void setFullBackupSchedule(BackupSchedule fullBackupSchedule) {
		this.fullBackupSchedule = fullBackupSchedule;
	}
	public BackupSchedule getIncrementalBackupSchedule() {
		return incrementalBackupSchedule;
	}
	public void setIncrementalBackupSchedule(BackupSchedule incrementalBackupSchedule) {
		this.incrementalBackupSchedule = incrementalBackupSchedule;
	}
	public BackupSchedule getResyncBackupSchedule() {
		return resyncBackupSchedule;
	}
	public void setResyncBackupSchedule(BackupSchedule resyncBackupSchedule) {
		this.resyncBackupSchedule = resyncBackupSchedule;
	}
	public boolean isDisablePlan() {
		return disablePlan;
	}
	public void setDisablePlan(boolean disablePlan) {
		this.disablePlan = disablePlan;
	}
	public String getPlanName() {
		return planName;
	}
	public void setPlanName(String planName) {
		this.planName = planName;
	}
	/**
	 * The plan as this node knows it, and as every node of the plan knows it.
	 */
	public String getPlanGUID() {
		return planGUID;
	}
	public void setPlanGUID(String planGUID) {
		this.planGUID = planGUID;
	}
	public String getPlanGlobalGUID() {
		return planGlobalGUID;
	}
	public void setPlanGlobalGUID(String planGlobalGUID) {
		this.planGlobalGUID = planGlobalGUID;
	}
}
