package com.arcserve.cloud.request;

/**
 * Stand-in (cloud provider library): names an instance to read, start, stop or terminate.
 */
public class CloudInstanceRequest {
	private String instanceId;
	private boolean waitRequestComplete;
	private String ip;

	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public boolean isWaitRequestComplete() {
		return waitRequestComplete;
	}
	public void setWaitRequestComplete(boolean waitRequestComplete) {
		this.waitRequestComplete = waitRequestComplete;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
}
