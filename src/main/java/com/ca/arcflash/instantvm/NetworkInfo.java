/*
 * Bean for one virtual adapter that holds both the useDHCP flag and the static settings in
 * advancedIPConfig; nothing here makes the two exclusive or checks one against the other.
 */
package com.ca.arcflash.instantvm;

/**
 * A network adapter of an instant VM.
 */
public class NetworkInfo {
	private boolean connected;
	private String virtualNetwork;
	private String adapterType;
	private boolean useDHCP;
	private boolean isVDS;
	private boolean dynamicDNS;
	private String MACAddress;
	/**
	 * Starts null, unlike the lists inside AdvancedIPConfig, so callers check it before reading
	 * the static settings.
	 */
	private AdvancedIPConfig advancedIPConfig;

	public boolean isConnected() {
		return connected;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	public String getVirtualNetwork() {
		return virtualNetwork;
	}
	public void setVirtualNetwork(String virtualNetwork) {
		this.virtualNetwork = virtualNetwork;
	}
	public String getAdapterType() {
		return adapterType;
	}
	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
	public boolean isUseDHCP() {
		return useDHCP;
	}
	public void setUseDHCP(boolean useDHCP) {
		this.useDHCP = useDHCP;
	}
	/**
	 * Named getIsVDS, so the bean property is isVDS rather than VDS.
	 */
	public boolean getIsVDS() {
		return isVDS;
	}
	public void setIsVDS(boolean isVDS) {
		this.isVDS = isVDS;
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
	public AdvancedIPConfig getAdvancedIPConfig() {
		return advancedIPConfig;
	}
	public void setAdvancedIPConfig(AdvancedIPConfig advancedIPConfig) {
		this.advancedIPConfig = advancedIPConfig;
	}
}
