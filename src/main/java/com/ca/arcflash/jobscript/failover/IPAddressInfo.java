package com.ca.arcflash.jobscript.failover;

/**
 * An IP address of a network adapter and its subnet mask.
 */
public class IPAddressInfo {
	/**
	 * Both are plain text, and this class neither parses nor checks them.
	 */
	private String ip;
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
