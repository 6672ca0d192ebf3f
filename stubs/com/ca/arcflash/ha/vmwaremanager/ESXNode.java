package com.ca.arcflash.ha.vmwaremanager;

/**
 * Stand-in for the VMware client's description of an ESX host: its datacenter and its name and
 * managed object id.
 */
public class ESXNode {
	private String dataCenter;
	private String dcDisplayName;
	private String esxName;
	private String esxMoID;

	public String getDataCenter() {
		return dataCenter;
	}
	public void setDataCenter(String dataCenter) {
		this.dataCenter = dataCenter;
	}
	public String getDcDisplayName() {
		return dcDisplayName;
	}
	public void setDcDisplayName(String dcDisplayName) {
		this.dcDisplayName = dcDisplayName;
	}
	public String getEsxName() {
		return esxName;
	}
	public void setEsxName(String esxName) {
		this.esxName = esxName;
	}
	public String getEsxMoID() {
		return esxMoID;
	}
	public void setEsxMoID(String esxMoID) {
		this.esxMoID = esxMoID;
	}
}
