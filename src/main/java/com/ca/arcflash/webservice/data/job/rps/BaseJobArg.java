/*
 * Holds the common fields of a job sent to a recovery point server as plain properties with no
 * checks: the job's identity and type, the submitting D2D server, plan, data store, an error code
 * and a VM flag. CopyJobArg and RestoreJobArg extend it and add their own job script and source
 * server.
 */
package com.ca.arcflash.webservice.data.job.rps;

/**
 * A job handed to a recovery point server.
 */
public class BaseJobArg {
	private long jobId;
	private String jobName;
	/**
	 * A long here, while CopyJob keeps its own job type as an int, so copying a value from here
	 * into a CopyJob needs a narrowing cast.
	 */
	private long jobType;
	private String jobDetailName;
	private String jobDetailGroup;
	private String d2dServerUUID;
	private String d2dServerName;
	private String policyUUID;
	private String dataStoreUUID;
	private String dataStoreName;
	/**
	 * Stays 0 until set; nothing in this class links it to the job's state.
	 */
	private long errorCode;
	/**
	 * With the accessors isVM and setVM, JavaBean introspection names this property VM, not vM.
	 */
	private boolean vM;

	public long getJobId() {
		return jobId;
	}
	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	public long getJobType() {
		return jobType;
	}
	public void setJobType(long jobType) {
		this.jobType = jobType;
	}
	public String getJobDetailName() {
		return jobDetailName;
	}
	public void setJobDetailName(String jobDetailName) {
		this.jobDetailName = jobDetailName;
	}
	public String getJobDetailGroup() {
		return jobDetailGroup;
	}
	public void setJobDetailGroup(String jobDetailGroup) {
		this.jobDetailGroup = jobDetailGroup;
	}
	public String getD2dServerUUID() {
		return d2dServerUUID;
	}
	public void setD2dServerUUID(String d2dServerUUID) {
		this.d2dServerUUID = d2dServerUUID;
	}
	public String getD2dServerName() {
		return d2dServerName;
	}
	public void setD2dServerName(String d2dServerName) {
		this.d2dServerName = d2dServerName;
	}
	public String getPolicyUUID() {
		return policyUUID;
	}
	public void setPolicyUUID(String policyUUID) {
		this.policyUUID = policyUUID;
	}
	public String getDataStoreUUID() {
		return dataStoreUUID;
	}
	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}
	public String getDataStoreName() {
		return dataStoreName;
	}
	public void setDataStoreName(String dataStoreName) {
		this.dataStoreName = dataStoreName;
	}
	public long getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}
	public boolean isVM() {
		return vM;
	}
	public void setVM(boolean vM) {
		this.vM = vM;
	}
}
