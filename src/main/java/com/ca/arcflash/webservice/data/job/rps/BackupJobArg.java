/*
 * Extends BaseJobArg with backup-specific fields: a method code, retention flag, scheduled time,
 * manual flag, original job ID, retry count, catalog flag and dependency names. All are plain and
 * default to 0, false or null.
 */
package com.ca.arcflash.webservice.data.job.rps;

/**
 * A backup job handed to a recovery point server.
 */
public class BackupJobArg extends BaseJobArg {
	private int jobMethod;
	private int periodRetentionFlag;
	/**
	 * A long with no unit or time-zone conversion here; it is stored and returned exactly as
	 * given.
	 */
	private long scheduledTime;
	private boolean manual;
	private long oriJobID;
	/**
	 * retryTimes and oriJobID are set separately; nothing here ties a retry count to an original
	 * job.
	 */
	private int retryTimes;
	private boolean enableCatalog;
	/**
	 * The array is held by reference, so changes to its elements after setJobDependencies show
	 * through getJobDependencies. Null is the default.
	 */
	private String[] jobDependencies;

	public int getJobMethod() {
		return jobMethod;
	}
	public void setJobMethod(int jobMethod) {
		this.jobMethod = jobMethod;
	}
	public int getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}
	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}
	public long getScheduledTime() {
		return scheduledTime;
	}
	public void setScheduledTime(long scheduledTime) {
		this.scheduledTime = scheduledTime;
	}
	public boolean isManual() {
		return manual;
	}
	public void setManual(boolean manual) {
		this.manual = manual;
	}
	public long getOriJobID() {
		return oriJobID;
	}
	public void setOriJobID(long oriJobID) {
		this.oriJobID = oriJobID;
	}
	public int getRetryTimes() {
		return retryTimes;
	}
	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}
	public boolean isEnableCatalog() {
		return enableCatalog;
	}
	public void setEnableCatalog(boolean enableCatalog) {
		this.enableCatalog = enableCatalog;
	}
	public String[] getJobDependencies() {
		return jobDependencies;
	}
	public void setJobDependencies(String[] jobDependencies) {
		this.jobDependencies = jobDependencies;
	}
}
