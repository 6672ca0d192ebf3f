/*
 * Holds what the management console is told of one VM: its ids and name, host, path, connection
 * state, CPU sockets, licence flag, addresses, memory, several flags, cluster, guest OS, host
 * name, version and vmVMX. The class stores values as given and checks nothing.
 */
package com.ca.arcflash.webservice.data.vsphere;

import java.util.List;

/**
 * What the management console is told of a VM that auto protection added, removed or left out.
 */
public class VMInfo {
	private String vmInstanceUUID;
	private String vmUUID;
	private String vmName;
	private String vmEsxHost;
	private String vmMorIDPath;
	private String connectionState;
	private int cpuSocketCount;
	private boolean essentialLicense;
	/**
	 * The setter keeps the caller's list, so later changes to that list show here; the field may
	 * stay null.
	 */
	private List<String> ipAddresses;
	private boolean IVM;
	private boolean managedByVCloud;
	private long memoryMB;
	private boolean UEFI;
	private boolean VCM;
	private String vmCluster;
	private String vmGuestOS;
	private String vmHostName;
	private String vmVersion;
	private String vmVMX;

	public String getVmInstanceUUID() {
		return vmInstanceUUID;
	}
	public void setVmInstanceUUID(String vmInstanceUUID) {
		this.vmInstanceUUID = vmInstanceUUID;
	}
	public String getVmUUID() {
		return vmUUID;
	}
	public void setVmUUID(String vmUUID) {
		this.vmUUID = vmUUID;
	}
	public String getVmName() {
		return vmName;
	}
	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public String getVmEsxHost() {
		return vmEsxHost;
	}
	public void setVmEsxHost(String vmEsxHost) {
		this.vmEsxHost = vmEsxHost;
	}
	public String getVmMorIDPath() {
		return vmMorIDPath;
	}
	public void setVmMorIDPath(String vmMorIDPath) {
		this.vmMorIDPath = vmMorIDPath;
	}
	/**
	 * From here on, the fields have setters but no getters, so only the first five properties,
	 * vmInstanceUUID through vmMorIDPath, can be read through this class's methods.
	 */
	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}
	public void setCpuSocketCount(int cpuSocketCount) {
		this.cpuSocketCount = cpuSocketCount;
	}
	public void setEssentialLicense(boolean essentialLicense) {
		this.essentialLicense = essentialLicense;
	}
	public void setIpAddresses(List<String> ipAddresses) {
		this.ipAddresses = ipAddresses;
	}
	/**
	 * With the setters setIVM, setUEFI and setVCM, JavaBean introspection names these properties
	 * IVM, UEFI and VCM and keeps the capitals.
	 */
	public void setIVM(boolean IVM) {
		this.IVM = IVM;
	}
	public void setManagedByVCloud(boolean managedByVCloud) {
		this.managedByVCloud = managedByVCloud;
	}
	public void setMemoryMB(long memoryMB) {
		this.memoryMB = memoryMB;
	}
	public void setUEFI(boolean UEFI) {
		this.UEFI = UEFI;
	}
	public void setVCM(boolean VCM) {
		this.VCM = VCM;
	}
	public void setVmCluster(String vmCluster) {
		this.vmCluster = vmCluster;
	}
	public void setVmGuestOS(String vmGuestOS) {
		this.vmGuestOS = vmGuestOS;
	}
	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}
	public void setVmVersion(String vmVersion) {
		this.vmVersion = vmVersion;
	}
	public void setVmVMX(String vmVMX) {
		this.vmVMX = vmVMX;
	}
}
