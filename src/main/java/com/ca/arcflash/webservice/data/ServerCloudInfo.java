package com.ca.arcflash.webservice.data;

/**
 * The cloud instance a server runs on.
 */
public class ServerCloudInfo {
	/**
	 * Null until set; the class holds no other cloud detail.
	 */
	private String instanceId;

	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
}
