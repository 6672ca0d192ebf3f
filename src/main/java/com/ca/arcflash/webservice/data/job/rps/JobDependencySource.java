/*
 * Describes the job that another job may wait for, by client uuid, plan guid, job type and status;
 * IJobDependency.needRun takes it to decide whether to run.
 */
package com.ca.arcflash.webservice.data.job.rps;

/**
 * The job another job may wait for.
 */
public class JobDependencySource {

	private String clientUUID;
	private String planGlobalGuid;
	private long jobType;
	/**
	 * A long that stays 0 until set, so an unset status cannot be told from a status of 0.
	 */
	private long jobStatus;

	public String getClientUUID() {
		return clientUUID;
	}
	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}
	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}
	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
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
}
