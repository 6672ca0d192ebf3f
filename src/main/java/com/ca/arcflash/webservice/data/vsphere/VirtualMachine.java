package com.ca.arcflash.webservice.data.vsphere;

/**
 * A VM as the service calls name it: by its instance uuid.
 */
public class VirtualMachine {
	private String vmInstanceUUID;

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	/**
	 * vmName is set on its own; it is not looked up from vmInstanceUUID.
	 */
	private String vmName;

	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
}
