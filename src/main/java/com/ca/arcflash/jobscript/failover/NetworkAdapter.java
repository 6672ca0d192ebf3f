/*
 * A machine's network adapter with its IP settings and dynamic DNS flag, ordered by its MAC
 * address string.
 */
package com.ca.arcflash.jobscript.failover;

import java.util.ArrayList;
import java.util.List;

/**
 * A network adapter of the backed-up machine; adapters sort by MAC address.
 */
public class NetworkAdapter implements Comparable<NetworkAdapter> {
	private List<IPSetting> ipSettings = new ArrayList<IPSetting>();
	private boolean dynamicDNS;
	private String MACAddress;

	/**
	 * String.valueOf turns a null MAC into the text "null", so a null address compares as that
	 * text instead of throwing. The comparison is case-sensitive: "AB" sorts before "ab" because
	 * upper-case letters have lower UTF-16 codes.
	 */
	public int compareTo(NetworkAdapter other) {
		return String.valueOf(MACAddress).compareTo(String.valueOf(other.MACAddress));
	}
	public List<IPSetting> getIpSettings() {
		return ipSettings;
	}
	public void setIpSettings(List<IPSetting> ipSettings) {
		this.ipSettings = ipSettings;
	}
	public boolean isDynamicDNS() {
		return dynamicDNS;
	}
	public void setDynamicDNS(boolean dynamicDNS) {
		this.dynamicDNS = dynamicDNS;
	}
	public String getMACAddress() {
		return MACAddress;
	}
	public void setMACAddress(String MACAddress) {
		this.MACAddress = MACAddress;
	}
}
