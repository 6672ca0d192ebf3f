package com.ca.arcflash.ha.model;

/**
 * A standby VM: its name and id (for the cloud, the instance id).
 */
public class VirtualMachineInfo {
	private String vmName;
	/**
	 * For a cloud standby VM this holds the instance id, so it need not look like a GUID.
	 */
	private String vmGUID;

	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public String getVmGUID() {
		return vmGUID;
	}
	public void setVmGUID(String vmGUID) {
		this.vmGUID = vmGUID;
	}
}
