package com.ca.arcflash.instantvm;

/**
 * An IP address given to a network adapter of an instant VM.
 */
public class IPAddressInfo {
	private String ip;
	/**
	 * The subnet is a free string; nothing here checks its form against ip.
	 */
	private String subnet;

	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getSubnet() {
		return subnet;
	}
	public void setSubnet(String subnet) {
		this.subnet = subnet;
	}
}
