package com.ca.arcflash.ha.vmwaremanager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a node of the VMware client's inventory tree: a container (datacenter, folder,
 * host, resource pool, ...) with its children, or a VM (type "VirtualMachine") with its details.
 */
public class VMwareInfrastructureEntityInfo {
	private final String morId;
	private final String type;
	private final String name;
	private final VM_Info vmInfo;
	private final List<VMwareInfrastructureEntityInfo> children = new CopyOnWriteArrayList<VMwareInfrastructureEntityInfo>();

	public VMwareInfrastructureEntityInfo(String morId, String type, String name) {
		this(morId, type, name, null);
	}

	public VMwareInfrastructureEntityInfo(String morId, VM_Info vmInfo) {
		this(morId, "VirtualMachine", vmInfo.getVMName(), vmInfo);
	}

	private VMwareInfrastructureEntityInfo(String morId, String type, String name, VM_Info vmInfo) {
		this.morId = morId;
		this.type = type;
		this.name = name;
		this.vmInfo = vmInfo;
	}

	public String getMorId() {
		return morId;
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public VM_Info getVmInfo() {
		return vmInfo;
	}
	/**
	 * The children, which a test may add to or remove from.
	 */
	public List<VMwareInfrastructureEntityInfo> getChildren() {
		return children;
	}
}
