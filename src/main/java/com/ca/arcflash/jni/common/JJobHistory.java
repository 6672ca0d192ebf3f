/*
 * Holds one job record. It carries the numeric job ID and type, start and end times as strings,
 * target and data store UUIDs, the plan, the job name and method, and a retention flag. It also
 * records two nodes, the one that disposes the job and the one it runs on, each by name and UUID.
 * The times are kept as text, so any arithmetic on them needs parsing in the format the class
 * comment gives. That format is fixed-width and zero-padded, so values of equal length already
 * sort in time order when compared as strings.
 */
package com.ca.arcflash.jni.common;

/**
 * A row of the job history the native engine keeps; times are "yyyy/MM/dd HH:mm:ss".
 */
public class JJobHistory {
	private long jobId;
	private long jobType;
	private String jobUTCStartTime;
	private String jobUTCEndTime;
	/**
	 * A separate field from datastoreUUID, which is declared further down; setting one never
	 * changes the other.
	 */
	private String targetDatastoreUUID;
	private String targetUUID;
	/**
	 * The disposing node is held apart from jobRunningNode and jobRunningNodeUUID, and the two
	 * pairs may differ.
	 */
	private String jobDisposeNodeUUID;
	private String jobDisposeNode;
	private String planUUID;

	public long getJobId() {
		return jobId;
	}
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public long getJobType() {
		return jobType;
	}
	public void setJobType(long jobType) {
		this.jobType = jobType;
	}
	public String getJobUTCStartTime() {
		return jobUTCStartTime;
	}
	public void setJobUTCStartTime(String jobUTCStartTime) {
		this.jobUTCStartTime = jobUTCStartTime;
	}
	public String getJobUTCEndTime() {
		return jobUTCEndTime;
	}
	public void setJobUTCEndTime(String jobUTCEndTime) {
		this.jobUTCEndTime = jobUTCEndTime;
	}
	public String getTargetDatastoreUUID() {
		return targetDatastoreUUID;
	}
	public void setTargetDatastoreUUID(String targetDatastoreUUID) {
		this.targetDatastoreUUID = targetDatastoreUUID;
	}
	public String getTargetUUID() {
		return targetUUID;
	}
	public void setTargetUUID(String targetUUID) {
		this.targetUUID = targetUUID;
	}
	public String getJobDisposeNodeUUID() {
		return jobDisposeNodeUUID;
	}
	public void setJobDisposeNodeUUID(String jobDisposeNodeUUID) {
		this.jobDisposeNodeUUID = jobDisposeNodeUUID;
	}
	public String getJobDisposeNode() {
		return jobDisposeNode;
	}
	public void setJobDisposeNode(String jobDisposeNode) {
		this.jobDisposeNode = jobDisposeNode;
	}
	public String getPlanUUID() {
		return planUUID;
	}
	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}

	/**
	 * An int, unlike the long jobType, so it cannot hold values outside the int range.
	 */
	private int jobMethod;
	private String datastoreUUID;
	private String jobName;
	/**
	 * An int that reads 0 until set; its values are not interpreted anywhere in this class.
	 */
	private int periodRetentionFlag;
	private String jobRunningNodeUUID;
	private String jobRunningNode;
	public int getJobMethod() {
		return jobMethod;
	}
	public void setJobMethod(int jobMethod) {
		this.jobMethod = jobMethod;
	}
	public String getDatastoreUUID() {
		return datastoreUUID;
	}
	public void setDatastoreUUID(String datastoreUUID) {
		this.datastoreUUID = datastoreUUID;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	public int getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}
	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}
	public String getJobRunningNodeUUID() {
		return jobRunningNodeUUID;
	}
	public void setJobRunningNodeUUID(String jobRunningNodeUUID) {
		this.jobRunningNodeUUID = jobRunningNodeUUID;
	}
	public String getJobRunningNode() {
		return jobRunningNode;
	}
	public void setJobRunningNode(String jobRunningNode) {
		this.jobRunningNode = jobRunningNode;
	}
}
