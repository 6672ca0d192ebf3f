package com.ca.arcflash.webservice.data.vsphere;

/**
 * The virtual machine a VM backup configuration protects.
 */
public class BackupVM {
	private String instanceUUID;
	private String vmName;
	private boolean groupConfig;

	public String getInstanceUUID() {
		return instanceUUID;
	}
	public void setInstanceUUID(String instanceUUID) {
		this.instanceUUID = instanceUUID;
	}
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	/**
	 * True for the configuration of a VM group (auto protection) rather than of one VM.
	 */
	public boolean isGroupConfig() {
		return groupConfig;
	}
	public void setGroupConfig(boolean groupConfig) {
		this.groupConfig = groupConfig;
	}

	private String vmHostName;

	public String getVmHostName() {
		return vmHostName;
	}
	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}
}
