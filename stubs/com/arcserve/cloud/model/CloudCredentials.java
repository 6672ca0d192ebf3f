package com.arcserve.cloud.model;

/**
 * Stand-in (cloud provider library): the account a cloud client connects with.
 */
public class CloudCredentials {
	private String clientID;
	private String clientKey;
	private String cloudRegion;

	public String getClientID() {
		return clientID;
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public String getClientKey() {
		return clientKey;
	}
	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}
	public String getCloudRegion() {
		return cloudRegion;
	}
	public void setCloudRegion(String cloudRegion) {
		this.cloudRegion = cloudRegion;
	}
}
