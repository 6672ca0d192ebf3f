package com.ca.arcflash.webservice.jni.model;

/**
 * Which node a VM job runs for.
 */
public class JJobContext {
	/**
	 * Null until set. Nothing here checks that it holds a UUID.
	 */
	private String executerInstanceUUID;

	public String getExecuterInstanceUUID() {
		return executerInstanceUUID;
	}
	public void setExecuterInstanceUUID(String executerInstanceUUID) {
		this.executerInstanceUUID = executerInstanceUUID;
	}
}
