/*
 * Adds connection and placement details to HypervisorInfo: the protocol and port, then the ESX
 * host and the datacenter. Both of the last two are held by name and by a separate reference ID.
 * All six are plain properties with no checks.
 */
package com.ca.arcflash.instantvm;

/**
 * The vCenter / ESX server a test runs its VM on.
 */
public class VMWareInfo extends HypervisorInfo {
	private String protocol;
	/**
	 * Reads 0 until set, and no range is enforced.
	 */
	private long port;
	private String esxHost;
	private String datacenter;
	/**
	 * Stored alongside datacenter, but the class does nothing to keep the name and the reference
	 * ID consistent; the same holds for esxHost and esxHostRefID.
	 */
	private String datacenterRefID;
	private String esxHostRefID;

	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public long getPort() {
		return port;
	}
	public void setPort(long port) {
		this.port = port;
	}
	public String getEsxHost() {
		return esxHost;
	}
	public void setEsxHost(String esxHost) {
		this.esxHost = esxHost;
	}
	public String getDatacenter() {
		return datacenter;
	}
	public void setDatacenter(String datacenter) {
		this.datacenter = datacenter;
	}
	public String getDatacenterRefID() {
		return datacenterRefID;
	}
	public void setDatacenterRefID(String datacenterRefID) {
		this.datacenterRefID = datacenterRefID;
	}
	public String getEsxHostRefID() {
		return esxHostRefID;
	}
	public void setEsxHostRefID(String esxHostRefID) {
		this.esxHostRefID = esxHostRefID;
	}
}
