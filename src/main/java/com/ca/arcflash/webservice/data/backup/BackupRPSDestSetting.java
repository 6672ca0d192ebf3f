/*
 * Records which recovery point server host, data store and plan a backup targets, each as a plain
 * field with no checks. The data store appears as a name and a display name, and the plan as a
 * name and a UUID. Nothing keeps either pair in step, so each half needs its own setter call.
 */
package com.ca.arcflash.webservice.data.backup;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;

/**
 * A recovery point server destination of a plan.
 */
public class BackupRPSDestSetting {
	/**
	 * The RpsHost object is held by reference, so changes made to it after setRpsHost show through
	 * getRpsHost.
	 */
	private RpsHost rpsHost;
	private String rPSDataStore;
	private String rPSDataStoreDisplayName;
	private String rPSPolicy;
	private String rPSPolicyUUID;
	private boolean dedupe;

	public RpsHost getRpsHost() {
		return rpsHost;
	}
	public void setRpsHost(RpsHost rpsHost) {
		this.rpsHost = rpsHost;
	}
	public String getRPSDataStore() {
		return rPSDataStore;
	}
	public void setRPSDataStore(String rPSDataStore) {
		this.rPSDataStore = rPSDataStore;
	}
	public String getRPSDataStoreDisplayName() {
		return rPSDataStoreDisplayName;
	}
	public void setRPSDataStoreDisplayName(String rPSDataStoreDisplayName) {
		this.rPSDataStoreDisplayName = rPSDataStoreDisplayName;
	}
	public String getRPSPolicy() {
		return rPSPolicy;
	}
	public void setRPSPolicy(String rPSPolicy) {
		this.rPSPolicy = rPSPolicy;
	}
	public String getRPSPolicyUUID() {
		return rPSPolicyUUID;
	}
	public void setRPSPolicyUUID(String rPSPolicyUUID) {
		this.rPSPolicyUUID = rPSPolicyUUID;
	}
	public boolean isDedupe() {
		return dedupe;
	}
	public void setDedupe(boolean dedupe) {
		this.dedupe = dedupe;
	}
}
