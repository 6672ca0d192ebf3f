/*
 * Holds a job's state as the native engine reports it: NativeFacade.getJobMonitor returns it, and
 * JVMJobMonitorDetail pairs it with the job's context. Every field is a plain value with no
 * checks, and the meaning of the numeric codes is set outside this class. A new monitor starts
 * with every number at 0 and every string null until its setters run.
 */
package com.ca.arcflash.webservice.jni.model;

/**
 * The monitor of a job in the native engine: job type and status (10 finished).
 */
public class JJobMonitor {
	private long ulJobType;
	private long ulJobStatus;

	public long getUlJobType() {
		return ulJobType;
	}
	public void setUlJobType(long ulJobType) {
		this.ulJobType = ulJobType;
	}
	public long getUlJobStatus() {
		return ulJobStatus;
	}
	public void setUlJobStatus(long ulJobStatus) {
		this.ulJobStatus = ulJobStatus;
	}

	/**
	 * The job id is the same kind of id that getJobMonitor and updateThrottling take, so a monitor
	 * can be matched to the job that was asked about.
	 */
	private long ulJobID;
	private long ulJobMethod;
	private long ulJobPhase;
	private long jobSubStatus;
	/**
	 * The backup start time is kept twice, as a number here and as text in ctBKStartTime; nothing
	 * keeps the two in step, so setting one leaves the other unchanged.
	 */
	private long ulBackupStartTime;
	private String ctBKStartTime;
	/**
	 * These two name the VM and the destination the job works on, and they stay null when the
	 * engine does not set them.
	 */
	private String vmInstanceUUID;
	private String destinationPath;

	public long getUlJobID() {
		return ulJobID;
	}
	public void setUlJobID(long ulJobID) {
		this.ulJobID = ulJobID;
	}
	public long getUlJobMethod() {
		return ulJobMethod;
	}
	public void setUlJobMethod(long ulJobMethod) {
		this.ulJobMethod = ulJobMethod;
	}
	public long getUlJobPhase() {
		return ulJobPhase;
	}
	public void setUlJobPhase(long ulJobPhase) {
		this.ulJobPhase = ulJobPhase;
	}
	public long getJobSubStatus() {
		return jobSubStatus;
	}
	public void setJobSubStatus(long jobSubStatus) {
		this.jobSubStatus = jobSubStatus;
	}
	public long getUlBackupStartTime() {
		return ulBackupStartTime;
	}
	public void setUlBackupStartTime(long ulBackupStartTime) {
		this.ulBackupStartTime = ulBackupStartTime;
	}
	public String getCtBKStartTime() {
		return ctBKStartTime;
	}
	public void setCtBKStartTime(String ctBKStartTime) {
		this.ctBKStartTime = ctBKStartTime;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public String getDestinationPath() {
		return destinationPath;
	}
	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}
}
