package com.ca.arcflash.webservice.data.vsphere;

/**
 * A virtual machine.
 */
public class VirtualMachine {
	private String vmName;
	private String vmInstanceUUID;

	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
}
