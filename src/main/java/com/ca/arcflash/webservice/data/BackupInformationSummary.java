/*
 * Gathers what is known about one backup destination into a bean: its path and capacity text, the
 * latest full, incremental and resync backups, retention and schedule settings, merge timing,
 * licence information, and the data store's health and running state along with recovery point
 * server details. Each field is set and read on its own; nothing here keeps related fields
 * consistent with each other.
 */
package com.ca.arcflash.webservice.data;

import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;

/**
 * The summary of a backup destination.
 */
public class BackupInformationSummary {
	private String backupDestination;
	/**
	 * Kept as text rather than as a number, so a caller has to parse it before calculating with
	 * it.
	 */
	private String destinationCapacity;
	private ProtectionInformation recentFullBackup;
	private ProtectionInformation recentIncrementalBackup;
	private ProtectionInformation recentResyncBackup;
	/**
	 * A plain count with no range check; 0 until set.
	 */
	private int retentionCount;
	private boolean backupSet;
	/**
	 * advanced and advanceSchedule are set separately, so nothing stops the flag from being true
	 * while the schedule is null, or the other way round.
	 */
	private boolean advanced;
	private AdvanceSchedule advanceSchedule;
	/**
	 * A separate copy, not derived from AdvanceSchedule.isPeriodEnabled, so the two can disagree
	 * if either changes after the other has been set.
	 */
	private boolean periodEnabled;
	private RpsDataStoreHealthStatus dsHealth;
	private DataStoreRunningState dsRunningState;
	private RPSInfo rpsInfo;
	/**
	 * Kept as text, not as a Date, so it cannot be compared or ordered as a time without parsing.
	 */
	private String mergeJobScheduleTime;
	private boolean inSchedule;
	private LicInfo licInfo;

	public String getBackupDestination() {
		return backupDestination;
	}
	public void setBackupDestination(String backupDestination) {
		this.backupDestination = backupDestination;
	}
	public String getDestinationCapacity() {
		return destinationCapacity;
	}
	public void setDestinationCapacity(String destinationCapacity) {
		this.destinationCapacity = destinationCapacity;
	}
	public ProtectionInformation getRecentFullBackup() {
		return recentFullBackup;
	}
	public void setRecentFullBackup(ProtectionInformation recentFullBackup) {
		this.recentFullBackup = recentFullBackup;
	}
	public ProtectionInformation getRecentIncrementalBackup() {
		return recentIncrementalBackup;
	}
	public void setRecentIncrementalBackup(ProtectionInformation recentIncrementalBackup) {
		this.recentIncrementalBackup = recentIncrementalBackup;
	}
	public ProtectionInformation getRecentResyncBackup() {
		return recentResyncBackup;
	}
	public void setRecentResyncBackup(ProtectionInformation recentResyncBackup) {
		this.recentResyncBackup = recentResyncBackup;
	}
	public int getRetentionCount() {
		return retentionCount;
	}
	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}
	public boolean isBackupSet() {
		return backupSet;
	}
	public void setBackupSet(boolean backupSet) {
		this.backupSet = backupSet;
	}
	public boolean isAdvanced() {
		return advanced;
	}
	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}
	public AdvanceSchedule getAdvanceSchedule() {
		return advanceSchedule;
	}
	public void setAdvanceSchedule(AdvanceSchedule advanceSchedule) {
		this.advanceSchedule = advanceSchedule;
	}
	public boolean isPeriodEnabled() {
		return periodEnabled;
	}
	public void setPeriodEnabled(boolean periodEnabled) {
		this.periodEnabled = periodEnabled;
	}
	public RpsDataStoreHealthStatus getDsHealth() {
		return dsHealth;
	}
	public void setDsHealth(RpsDataStoreHealthStatus dsHealth) {
		this.dsHealth = dsHealth;
	}
	public DataStoreRunningState getDsRunningState() {
		return dsRunningState;
	}
	public void setDsRunningState(DataStoreRunningState dsRunningState) {
		this.dsRunningState = dsRunningState;
	}
	public RPSInfo getRpsInfo() {
		return rpsInfo;
	}
	public void setRpsInfo(RPSInfo rpsInfo) {
		this.rpsInfo = rpsInfo;
	}
	public String getMergeJobScheduleTime() {
		return mergeJobScheduleTime;
	}
	public void setMergeJobScheduleTime(String mergeJobScheduleTime) {
		this.mergeJobScheduleTime = mergeJobScheduleTime;
	}
	public boolean isInSchedule() {
		return inSchedule;
	}
	public void setInSchedule(boolean inSchedule) {
		this.inSchedule = inSchedule;
	}
	public LicInfo getLicInfo() {
		return licInfo;
	}
	public void setLicInfo(LicInfo licInfo) {
		this.licInfo = licInfo;
	}
}
