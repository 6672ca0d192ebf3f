/*
 * Holds the four UUID strings sent with an assured recovery job submission: node, data store, task
 * and manual run. They are null until set and not checked. ArJobArg has the same four fields, but
 * neither class refers to the other.
 */
package com.ca.arcflash.webservice.data.job.rps;

/**
 * An assured recovery job submitted to the recovery point server.
 */
public class ArJobSubmitArg {
	private String d2dNodeUUID;
	private String dataStoreUUID;
	private String taskUUID;
	private String manualARUUID;

	public String getD2dNodeUUID() {
		return d2dNodeUUID;
	}
	public void setD2dNodeUUID(String d2dNodeUUID) {
		this.d2dNodeUUID = d2dNodeUUID;
	}
	public String getDataStoreUUID() {
		return dataStoreUUID;
	}
	public void setDataStoreUUID(String dataStoreUUID) {
		this.dataStoreUUID = dataStoreUUID;
	}
	public String getTaskUUID() {
		return taskUUID;
	}
	public void setTaskUUID(String taskUUID) {
		this.taskUUID = taskUUID;
	}
	public String getManualARUUID() {
		return manualARUUID;
	}
	public void setManualARUUID(String manualARUUID) {
		this.manualARUUID = manualARUUID;
	}
}
