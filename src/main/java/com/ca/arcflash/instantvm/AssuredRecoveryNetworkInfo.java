package com.ca.arcflash.instantvm;

/**
 * The network an assured recovery VM is put on: ip setting type 0 DHCP, 1 as the backed-up machine.
 */
public class AssuredRecoveryNetworkInfo {
	/**
	 * Only 0 and 1 have a meaning here. Nothing checks the value, and an unset field reads as 0,
	 * DHCP.
	 */
	private long ipSettingType;
	private String virtualNetworkName;
	private String adapterType;

	public long getIpSettingType() {
		return ipSettingType;
	}
	public void setIpSettingType(long ipSettingType) {
		this.ipSettingType = ipSettingType;
	}
	public String getVirtualNetworkName() {
		return virtualNetworkName;
	}
	public void setVirtualNetworkName(String virtualNetworkName) {
		this.virtualNetworkName = virtualNetworkName;
	}
	public String getAdapterType() {
		return adapterType;
	}
	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
}
