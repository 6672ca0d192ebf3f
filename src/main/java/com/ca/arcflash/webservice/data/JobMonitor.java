/*
 * Describes a running job for reporting: its numeric identity, phase, type, status and method
 * codes and its start time, then the names of the machines involved, and for copy jobs the source
 * path, session, machine, server and data store, along with the target type, machine and path.
 * Every member is a field with a getter and setter and no logic, so fields that do not apply to a
 * given job stay at null or 0.
 */
package com.ca.arcflash.webservice.data;

/**
 * The state of a running job as the service reports it.
 */
public class JobMonitor {
	/**
	 * The five job codes and the start time below are raw longs. This class gives them no meaning
	 * and checks no range.
	 */
	private long jobId;
	private long jobPhase;
	private long jobType;
	private long jobStatus;
	private long jobMethod;
	/**
	 * No unit is stated or converted here. This value is distinct from FlashJobMonitor's startTime
	 * even though the two share a name.
	 */
	private long startTime;
	private String vmInstanceUUID;
	/**
	 * The server and host names are plain strings, and nothing here resolves or validates them.
	 */
	private String d2dServerName;
	private String vmHostName;
	/**
	 * The copy source is described by a path, a session number and a machine name.
	 * copySourceSessionId is an int while the job ids are longs, and it defaults to 0 when unset.
	 */
	private String copySourcePath;
	private int copySourceSessionId;
	private String copySourceMachineName;
	/**
	 * srcRPS and srcDataStore name the source as plain strings, with no link to an RPSInfo object.
	 */
	private String srcRPS;
	private String srcDataStore;
	/**
	 * This is kept apart from srcRPS, so a copy can record both a source server and another server
	 * name.
	 */
	private String rpsServerName;
	/**
	 * copyTargetType is a String, unlike the numeric job codes, so any test against it must be a
	 * string comparison.
	 */
	private String copyTargetType;
	private String copyTargetMachineName;
	private String copyTargetPath;

	public long getJobId() {
		return jobId;
	}
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public long getJobPhase() {
		return jobPhase;
	}
	public void setJobPhase(long jobPhase) {
		this.jobPhase = jobPhase;
	}
	public long getJobType() {
		return jobType;
	}
	public void setJobType(long jobType) {
		this.jobType = jobType;
	}
	public long getJobStatus() {
		return jobStatus;
	}
	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}
	public long getJobMethod() {
		return jobMethod;
	}
	public void setJobMethod(long jobMethod) {
		this.jobMethod = jobMethod;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public String getD2dServerName() {
		return d2dServerName;
	}
	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}
	public String getVmHostName() {
		return vmHostName;
	}
	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}
	public String getCopySourcePath() {
		return copySourcePath;
	}
	public void setCopySourcePath(String copySourcePath) {
		this.copySourcePath = copySourcePath;
	}
	public int getCopySourceSessionId() {
		return copySourceSessionId;
	}
	public void setCopySourceSessionId(int copySourceSessionId) {
		this.copySourceSessionId = copySourceSessionId;
	}
	public String getCopySourceMachineName() {
		return copySourceMachineName;
	}
	public void setCopySourceMachineName(String copySourceMachineName) {
		this.copySourceMachineName = copySourceMachineName;
	}
	public String getSrcRPS() {
		return srcRPS;
	}
	public void setSrcRPS(String srcRPS) {
		this.srcRPS = srcRPS;
	}
	public String getSrcDataStore() {
		return srcDataStore;
	}
	public void setSrcDataStore(String srcDataStore) {
		this.srcDataStore = srcDataStore;
	}
	public String getRpsServerName() {
		return rpsServerName;
	}
	public void setRpsServerName(String rpsServerName) {
		this.rpsServerName = rpsServerName;
	}
	public String getCopyTargetType() {
		return copyTargetType;
	}
	public void setCopyTargetType(String copyTargetType) {
		this.copyTargetType = copyTargetType;
	}
	public String getCopyTargetMachineName() {
		return copyTargetMachineName;
	}
	public void setCopyTargetMachineName(String copyTargetMachineName) {
		this.copyTargetMachineName = copyTargetMachineName;
	}
	public String getCopyTargetPath() {
		return copyTargetPath;
	}
	public void setCopyTargetPath(String copyTargetPath) {
		this.copyTargetPath = copyTargetPath;
	}
}
