/*
 * Carries one snapshot of a running job: its ids, its type, status and phase as raw numeric codes,
 * a float progress value, and start and elapsed times, plus the UUIDs of the node, VM instance,
 * data store and target server it concerns. It only stores and returns values, so the codes,
 * scales and units are whatever the code that fills it writes.
 */
package com.ca.arcflash.webservice.data;

/**
 * The progress of a running job, as the job monitor reports it.
 */
public class FlashJobMonitor {
	/**
	 * This string identifier is held apart from the numeric jobId, and nothing here keeps the two
	 * consistent.
	 */
	private String jobUUID;
	private long jobType;
	private long jobId;
	private long jobStatus;
	private long jobPhase;
	/**
	 * This is a float rather than an integer, and no scale or range is enforced here.
	 */
	private float progress;
	/**
	 * startTime and elapsedTime are stored as given, with no unit conversion and no check that one
	 * agrees with the other.
	 */
	private long startTime;
	private long elapsedTime;
	private String d2dUuid;
	private String vmInstanceUUID;
	/**
	 * The data store and the target server are named only by UUID strings, each null until set.
	 */
	private String dataStoreUUID;
	private String targetRpsUUID;

	public String getJobUUID() {
		return jobUUID;
	}
	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}
	public long getJobType() {
		return jobType;
	}
	public void setJobType(long jobType) {
		this.jobType = jobType;
	}
	public long getJobId() {
		return jobId;
	}
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public long getJobStatus() {
		return jobStatus;
	}
	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}
	public long getJobPhase() {
		return jobPhase;
	}
	public void setJobPhase(long jobPhase) {
		this.jobPhase = jobPhase;
	}
	public float getProgress() {
		return progress;
	}
	public void setProgress(float progress) {
		this.progress = progress;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getElapsedTime() {
		return elapsedTime;
	}
	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}
	public String getD2dUuid() {
		return d2dUuid;
	}
	public void setD2dUuid(String d2dUuid) {
		this.d2dUuid = d2dUuid;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public String getDataStoreUUID() {
		return dataStoreUUID;
	}
	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}
	public String getTargetRpsUUID() {
		return targetRpsUUID;
	}
	public void setTargetRpsUUID(String targetRpsUUID) {
		this.targetRpsUUID = targetRpsUUID;
	}
}
