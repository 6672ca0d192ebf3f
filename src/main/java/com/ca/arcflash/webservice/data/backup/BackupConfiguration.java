/*
 * Holds one backup plan as plain properties. These cover where backups go, either as a direct
 * destination with credentials or as a recovery point server setting, along with the full,
 * incremental and resync schedules and an advanced schedule. They also cover retention, the pre
 * and post commands, compression, encryption, throttling and e-mail. Every member is a field with
 * a getter and setter and no logic, so nothing checks that the parts agree; for example, a
 * destination path and an RPS setting can both be set at once. The password fields and the
 * encryption key carry NotPrintAttribute.
 */
package com.ca.arcflash.webservice.data.backup;

import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.common.NotPrintAttribute;

/**
 * An agent backup plan: where backups go, when the schedules start and how they repeat.
 */
public class BackupConfiguration {
	private String destination;
	/**
	 * This is distinct from startTime below. Both are longs, and this class does not relate them.
	 */
	private long backupStartTime;
	/**
	 * Each of the three schedules is null until set, and nothing here requires any of them.
	 */
	private BackupSchedule fullBackupSchedule;
	private BackupSchedule incrementalBackupSchedule;
	private BackupSchedule resyncBackupSchedule;
	/**
	 * This defaults to false in a new instance and is independent of every schedule field.
	 */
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

	/**
	 * planId, planGUID, planGlobalGUID and planTaskUUID are four separate strings, and setting one
	 * never fills another.
	 */
	private String planId;
	private String planTaskUUID;
	/**
	 * userName and password form one pair, and adminUserName and adminPassword form another. Only
	 * the two passwords carry NotPrintAttribute.
	 */
	private String userName;
	@NotPrintAttribute
	private String password;
	private String adminUserName;
	@NotPrintAttribute
	private String adminPassword;
	/**
	 * Changing this flag clears neither destination nor backupRpsDestSetting, because the setters
	 * only assign, so both kinds of destination can stay filled.
	 */
	private boolean d2dOrRPSDestType;
	private BackupRPSDestSetting backupRpsDestSetting;
	/**
	 * This is an int code with no range check here, and it defaults to 0.
	 */
	private int backupDataFormat;
	/**
	 * This is held beside the three BackupSchedule fields, and nothing here keeps the two schedule
	 * forms in step.
	 */
	private AdvanceSchedule advanceSchedule;
	private long startTime;
	/**
	 * The bare count is kept alongside the RetentionPolicy object. Both can be set, and this class
	 * does not choose between them.
	 */
	private int retentionCount;
	private RetentionPolicy retentionPolicy;
	/**
	 * The flag and its int type are set independently, so the type keeps its value while the flag
	 * is false.
	 */
	private boolean changedBackupDest;
	private int changedBackupDestType;
	private boolean checkRecoveryPoint;
	/**
	 * Each of the three command strings may be null. Nothing here runs them or checks their
	 * contents.
	 */
	private String commandBeforeBackup;
	private String commandAfterBackup;
	private String commandAfterSnapshot;
	private boolean enablePreExitCode;
	/**
	 * This is stored even when enablePreExitCode is false. A value of 0 cannot by itself tell an
	 * unset code from a configured 0, so the flag is the only marker.
	 */
	private int preExitCode;
	private boolean runCommandEvenFailed;
	private boolean skipJob;
	/**
	 * This is a separate credential pair for the pre and post commands. Only its password carries
	 * NotPrintAttribute.
	 */
	private String prePostUserName;
	@NotPrintAttribute
	private String prePostPassword;
	/**
	 * This is an int code with no range check here.
	 */
	private int compressionLevel;
	private boolean enableEncryption;
	/**
	 * The algorithm and key are kept even when enableEncryption is false.
	 */
	private int encryptionAlgorithm;
	@NotPrintAttribute
	private String encryptionKey;
	/**
	 * No unit or range is applied here, and the value defaults to 0.
	 */
	private long throttling;
	/**
	 * This is null until set.
	 */
	private BackupEmail email;

	public String getPlanId() {
		return planId;
	}
	public void setPlanId(String planId) {
		this.planId = planId;
	}
	public String getPlanTaskUUID() {
		return planTaskUUID;
	}
	public void setPlanTaskUUID(String planTaskUUID) {
		this.planTaskUUID = planTaskUUID;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getAdminUserName() {
		return adminUserName;
	}
	public void setAdminUserName(String adminUserName) {
		this.adminUserName = adminUserName;
	}
	public String getAdminPassword() {
		return adminPassword;
	}
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
	public boolean isD2dOrRPSDestType() {
		return d2dOrRPSDestType;
	}
	public void setD2dOrRPSDestType(boolean d2dOrRPSDestType) {
		this.d2dOrRPSDestType = d2dOrRPSDestType;
	}
	public BackupRPSDestSetting getBackupRpsDestSetting() {
		return backupRpsDestSetting;
	}
	public void setBackupRpsDestSetting(BackupRPSDestSetting backupRpsDestSetting) {
		this.backupRpsDestSetting = backupRpsDestSetting;
	}
	public int getBackupDataFormat() {
		return backupDataFormat;
	}
	public void setBackupDataFormat(int backupDataFormat) {
		this.backupDataFormat = backupDataFormat;
	}
	public AdvanceSchedule getAdvanceSchedule() {
		return advanceSchedule;
	}
	public void setAdvanceSchedule(AdvanceSchedule advanceSchedule) {
		this.advanceSchedule = advanceSchedule;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public int getRetentionCount() {
		return retentionCount;
	}
	public void setRetentionCount(int retentionCount) {
		this.retentionCount = retentionCount;
	}
	public RetentionPolicy getRetentionPolicy() {
		return retentionPolicy;
	}
	public void setRetentionPolicy(RetentionPolicy retentionPolicy) {
		this.retentionPolicy = retentionPolicy;
	}
	public boolean isChangedBackupDest() {
		return changedBackupDest;
	}
	public void setChangedBackupDest(boolean changedBackupDest) {
		this.changedBackupDest = changedBackupDest;
	}
	public int getChangedBackupDestType() {
		return changedBackupDestType;
	}
	public void setChangedBackupDestType(int changedBackupDestType) {
		this.changedBackupDestType = changedBackupDestType;
	}
	public boolean isCheckRecoveryPoint() {
		return checkRecoveryPoint;
	}
	public void setCheckRecoveryPoint(boolean checkRecoveryPoint) {
		this.checkRecoveryPoint = checkRecoveryPoint;
	}
	public String getCommandBeforeBackup() {
		return commandBeforeBackup;
	}
	public void setCommandBeforeBackup(String commandBeforeBackup) {
		this.commandBeforeBackup = commandBeforeBackup;
	}
	public String getCommandAfterBackup() {
		return commandAfterBackup;
	}
	public void setCommandAfterBackup(String commandAfterBackup) {
		this.commandAfterBackup = commandAfterBackup;
	}
	public String getCommandAfterSnapshot() {
		return commandAfterSnapshot;
	}
	public void setCommandAfterSnapshot(String commandAfterSnapshot) {
		this.commandAfterSnapshot = commandAfterSnapshot;
	}
	public boolean isEnablePreExitCode() {
		return enablePreExitCode;
	}
	public void setEnablePreExitCode(boolean enablePreExitCode) {
		this.enablePreExitCode = enablePreExitCode;
	}
	public int getPreExitCode() {
		return preExitCode;
	}
	public void setPreExitCode(int preExitCode) {
		this.preExitCode = preExitCode;
	}
	public boolean isRunCommandEvenFailed() {
		return runCommandEvenFailed;
	}
	public void setRunCommandEvenFailed(boolean runCommandEvenFailed) {
		this.runCommandEvenFailed = runCommandEvenFailed;
	}
	public boolean isSkipJob() {
		return skipJob;
	}
	public void setSkipJob(boolean skipJob) {
		this.skipJob = skipJob;
	}
	public String getPrePostUserName() {
		return prePostUserName;
	}
	public void setPrePostUserName(String prePostUserName) {
		this.prePostUserName = prePostUserName;
	}
	public String getPrePostPassword() {
		return prePostPassword;
	}
	public void setPrePostPassword(String prePostPassword) {
		this.prePostPassword = prePostPassword;
	}
	public int getCompressionLevel() {
		return compressionLevel;
	}
	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}
	public boolean isEnableEncryption() {
		return enableEncryption;
	}
	public void setEnableEncryption(boolean enableEncryption) {
		this.enableEncryption = enableEncryption;
	}
	public int getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}
	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
	public String getEncryptionKey() {
		return encryptionKey;
	}
	/**
	 * The given reference is stored as it is. Nothing here clears, copies or checks the key
	 * against enableEncryption.
	 */
	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
	public long getThrottling() {
		return throttling;
	}
	/**
	 * This assigns the value directly, so a negative value is stored too.
	 */
	public void setThrottling(long throttling) {
		this.throttling = throttling;
	}
	public BackupEmail getEmail() {
		return email;
	}
	public void setEmail(BackupEmail email) {
		this.email = email;
	}
}
