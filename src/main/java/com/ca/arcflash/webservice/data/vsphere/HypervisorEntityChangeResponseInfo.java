/*
 * Names one rejected change by VM group uuid, VM instance uuid and hypervisor type.
 */
package com.ca.arcflash.webservice.data.vsphere;

/**
 * A change the management console did not accept.
 */
public class HypervisorEntityChangeResponseInfo {
	private String vmGroupUuid;
	private String vmInstanceUUID;
	/**
	 * An enum here, while BackupVM keeps its type as an int ordinal: an ordinal of 1 maps to
	 * BackupVM.Type.values()[1], which is HyperV.
	 */
	private BackupVM.Type hypervisorType;

	public String getVmGroupUuid() {
		return vmGroupUuid;
	}
	public void setVmGroupUuid(String vmGroupUuid) {
		this.vmGroupUuid = vmGroupUuid;
	}
	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public BackupVM.Type getHypervisorType() {
		return hypervisorType;
	}
	public void setHypervisorType(BackupVM.Type hypervisorType) {
		this.hypervisorType = hypervisorType;
	}
}
