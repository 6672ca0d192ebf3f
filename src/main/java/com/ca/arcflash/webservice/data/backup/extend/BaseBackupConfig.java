package com.ca.arcflash.webservice.data.backup.extend;

import com.ca.arcflash.common.NotPrintAttribute;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.data.backup.RetentionPolicy;

/**
 * What file-share and Office 365 plans share.
 */
public class BaseBackupConfig {
	private String planGlobalGuid;
	private String planGuid;
	private String planTaskUUID;
	private String destination;
	private String userName;
	@NotPrintAttribute
	private String password;
	private String adminUserName;
	@NotPrintAttribute
	private String adminPassword;
	private boolean d2dOrRPSDestType;
	private BackupRPSDestSetting backupRpsDestSetting;
	private int backupDataFormat;
	private AdvanceSchedule advanceSchedule;
	private long backupStartTime;
	private long startTime;
	private BackupSchedule fullBackupSchedule;
	private BackupSchedule incrementalBackupSchedule;
	private BackupSchedule resyncBackupSchedule;
	private int retentionCount;
	private RetentionPolicy retentionPolicy;
	private boolean changedBackupDest;
	private int changedBackupDestType;
	private boolean checkRecoveryPoint;
	private String commandBeforeBackup;
	private String commandAfterBackup;
	private String commandAfterSnapshot;
	private boolean enablePreExitCode;
	private int preExitCode;
	private boolean runCommandEvenFailed;
	private boolean skipJob;
	private String prePostUserName;
	@NotPrintAttribute
	private String prePostPassword;
	private int compressionLevel;
	private boolean enableEncryption;
	private int encryptionAlgorithm;
	@NotPrintAttribute
	private String encryptionKey;
	private long throttling;
	private boolean generateCatalog;
	private boolean disablePlan;
	private BackupEmail email;

	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}
	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
	}
	public String getPlanGuid() {
		return planGuid;
	}
	public void setPlanGuid(String planGuid) {
		this.planGuid = planGuid;
	}
	public String getPlanTaskUUID() {
		return planTaskUUID;
	}
	public void setPlanTaskUUID(String planTaskUUID) {
		this.planTaskUUID = planTaskUUID;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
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
	public long getBackupStartTime() {
		return backupStartTime;
	}
	public void setBackupStartTime(long backupStartTime) {
		this.backupStartTime = backupStartTime;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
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
	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
	public long getThrottling() {
		return throttling;
	}
	public void setThrottling(long throttling) {
		this.throttling = throttling;
	}
	public boolean isGenerateCatalog() {
		return generateCatalog;
	}
	public void setGenerateCatalog(boolean generateCatalog) {
		this.generateCatalog = generateCatalog;
	}
	public boolean isDisablePlan() {
		return disablePlan;
	}
	public void setDisablePlan(boolean disablePlan) {
		this.disablePlan = disablePlan;
	}
	public BackupEmail getEmail() {
		return email;
	}
	public void setEmail(BackupEmail email) {
		this.email = email;
	}
}
