package com.ca.arcflash.jni.common;

/**
 * A job history record of the native engine.
 */
public class JJobHistory {
	private long jobId;
	private long jobType;
	private int jobMethod;
	private String datastoreUUID;
	private String jobName;
	private String targetUUID;
	private int periodRetentionFlag;
	private String planUUID;
	private String jobRunningNodeUUID;
	private String jobRunningNode;
	private String jobDisposeNodeUUID;
	private String jobDisposeNode;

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
	public String getTargetUUID() {
		return targetUUID;
	}
	public void setTargetUUID(String targetUUID) {
		this.targetUUID = targetUUID;
	}
	public int getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}
	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}
	public String getPlanUUID() {
		return planUUID;
	}
	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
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
}
