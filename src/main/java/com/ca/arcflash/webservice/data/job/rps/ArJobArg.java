/*
 * Carries the identifiers an assured recovery job needs as plain fields: a numeric job ID; the
 * job, node, task, server, data store and manual-run UUIDs; and the launch type code. Nothing
 * links the fields to one another, and each defaults to 0 or null.
 */
package com.ca.arcflash.webservice.data.job.rps;

/**
 * What an assured recovery job is launched with: the node, the task, the job and how it was
 * launched (0 advanced schedule, 1 backup, 2 plan, 3 chosen sessions).
 */
public class ArJobArg {
	/**
	 * jobID and jobUUID are set separately and nothing keeps them matched.
	 */
	private long jobID;
	private String jobUUID;
	private String d2dServerUUID;
	private String taskUUID;
	/**
	 * Defaults to 0 and stores any int, including values outside 0 to 3.
	 */
	private int arLaunchType;
	private String rpsServerUUID;
	private String dataStoreUUID;
	/**
	 * Stays null unless set; nothing here requires it for any launch type.
	 */
	private String manualARUUID;

	public long getJobID() {
		return jobID;
	}
	public void setJobID(long jobID) {
		this.jobID = jobID;
	}
	public String getJobUUID() {
		return jobUUID;
	}
	public void setJobUUID(String jobUUID) {
		this.jobUUID = jobUUID;
	}
	public String getD2dServerUUID() {
		return d2dServerUUID;
	}
	public void setD2dServerUUID(String d2dServerUUID) {
		this.d2dServerUUID = d2dServerUUID;
	}
	public String getTaskUUID() {
		return taskUUID;
	}
	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}
	public int getArLaunchType() {
		return arLaunchType;
	}
	public void setArLaunchType(int arLaunchType) {
		this.arLaunchType = arLaunchType;
	}
	public String getRpsServerUUID() {
		return rpsServerUUID;
	}
	public void setRpsServerUUID(String rpsServerUUID) {
		this.rpsServerUUID = rpsServerUUID;
	}
	public String getDataStoreUUID() {
		return dataStoreUUID;
	}
	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}
	public String getManualARUUID() {
		return manualARUUID;
	}
	public void setManualARUUID(String manualARUUID) {
		this.manualARUUID = manualARUUID;
	}
}
