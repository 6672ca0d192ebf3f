/*
 * Holds the node, data store and task UUIDs of a proxy registration plus two flags, all set
 * without checks and starting at null or false.
 */
package com.ca.arcflash.webservice.data.job.rps;

/**
 * The registration of an assured recovery proxy with the recovery point server, for a node, data
 * store and task.
 */
public class ArRroxyRegArg {
	private String d2dNodeUUID;
	private String dataStoreUUID;
	private String taskUUID;
	/**
	 * A single boolean stands for both actions. Which value means add is not fixed in this class,
	 * and it defaults to false.
	 */
	private boolean addOrRemove;
	/**
	 * Independent of addOrRemove; defaults to false.
	 */
	private boolean hasAdvancedScheduler;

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
	public boolean isAddOrRemove() {
		return addOrRemove;
	}
	public void setAddOrRemove(boolean addOrRemove) {
		this.addOrRemove = addOrRemove;
	}
	public boolean isHasAdvancedScheduler() {
		return hasAdvancedScheduler;
	}
	public void setHasAdvancedScheduler(boolean hasAdvancedScheduler) {
		this.hasAdvancedScheduler = hasAdvancedScheduler;
	}
}
