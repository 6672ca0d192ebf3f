package com.ca.arcflash.webservice.data.vsphere;

import java.util.List;

/**
 * A change of a VM group found by auto protection, reported to the management console.
 */
public class HypervisorEntityChangeInfo {
	/**
	 * One status covers every VM in vmInfos, so a change that both adds and removes VMs takes two
	 * objects.
	 */
	public enum ChangeStatus {
		ADD_VM, DELETE_VM, DELETE_GROUP, EXCLUDE_VM
	}

	private ChangeStatus changeStatus;
	private String vmGroupUuid;
	/**
	 * vmInfos is null until set, not an empty list.
	 */
	private List<VMInfo> vmInfos;

	public ChangeStatus getChangeStatus() {
		return changeStatus;
	}
	public void setChangeStatus(ChangeStatus changeStatus) {
		this.changeStatus = changeStatus;
	}
	public String getVmGroupUuid() {
		return vmGroupUuid;
	}
	public void setVmGroupUuid(String vmGroupUuid) {
		this.vmGroupUuid = vmGroupUuid;
	}
	public List<VMInfo> getVmInfos() {
		return vmInfos;
	}
	public void setVmInfos(List<VMInfo> vmInfos) {
		this.vmInfos = vmInfos;
	}
}
