/*
 * Names a recovery point server by host, policy and data store, holding the data store both by
 * display name and by GUID.
 */
package com.ca.arcflash.webservice.data;

/**
 * The recovery point server a destination is on.
 */
public class RPSInfo {
	private String rpsHostName;
	private String rpsPolicy;
	/**
	 * Nothing here keeps rpsDataStore and rpsDataStoreGuid in step, and either can be null on its
	 * own.
	 */
	private String rpsDataStore;
	private String rpsDataStoreGuid;

	public String getRpsHostName() {
		return rpsHostName;
	}
	public void setRpsHostName(String rpsHostName) {
		this.rpsHostName = rpsHostName;
	}
	public String getRpsPolicy() {
		return rpsPolicy;
	}
	public void setRpsPolicy(String rpsPolicy) {
		this.rpsPolicy = rpsPolicy;
	}
	public String getRpsDataStore() {
		return rpsDataStore;
	}
	public void setRpsDataStore(String rpsDataStore) {
		this.rpsDataStore = rpsDataStore;
	}
	public String getRpsDataStoreGuid() {
		return rpsDataStoreGuid;
	}
	public void setRpsDataStoreGuid(String rpsDataStoreGuid) {
		this.rpsDataStoreGuid = rpsDataStoreGuid;
	}
}
