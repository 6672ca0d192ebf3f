/*
 * Holds one adapter's addressing: a DHCP flag, DNS and WINS server strings, gateways with metrics,
 * and address and mask pairs. All four lists start empty and their getters return the live lists.
 */
package com.ca.arcflash.jobscript.failover;

import java.util.ArrayList;
import java.util.List;

/**
 * The IP settings of a network adapter.
 */
public class IPSetting {
	/**
	 * Setting this does not clear the static lists; they keep whatever they held, whatever the
	 * flag's value.
	 */
	private boolean dhcp;
	private List<String> dnses = new ArrayList<String>();
	private List<String> wins = new ArrayList<String>();
	private List<Gateway> gateways = new ArrayList<Gateway>();
	private List<IPAddressInfo> ipAddresses = new ArrayList<IPAddressInfo>();

	public boolean isDhcp() {
		return dhcp;
	}
	public void setDhcp(boolean dhcp) {
		this.dhcp = dhcp;
	}
	public List<String> getDnses() {
		return dnses;
	}
	public void setDnses(List<String> dnses) {
		this.dnses = dnses;
	}
	public List<String> getWins() {
		return wins;
	}
	public void setWins(List<String> wins) {
		this.wins = wins;
	}
	public List<Gateway> getGateways() {
		return gateways;
	}
	public void setGateways(List<Gateway> gateways) {
		this.gateways = gateways;
	}
	public List<IPAddressInfo> getIpAddresses() {
		return ipAddresses;
	}
	public void setIpAddresses(List<IPAddressInfo> ipAddresses) {
		this.ipAddresses = ipAddresses;
	}

	// virtual standby: the cloud subnet of the adapter
	private String subnetId;

	public String getSubnetId() {
		return subnetId;
	}
	public void setSubnetId(String subnetId) {
		this.subnetId = subnetId;
	}
}
