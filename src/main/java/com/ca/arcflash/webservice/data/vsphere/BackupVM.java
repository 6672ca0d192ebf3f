package com.ca.arcflash.webservice.data.vsphere;

import com.ca.arcflash.instantvm.AutoProtecteeInfo;

/**
 * The virtual machine a VM backup configuration protects. For a VM group (auto protection) the
 * instance uuid is the id of the container on the hypervisor and the group instance uuid the id
 * of the group; a member VM keeps the group instance uuid of its group.
 */
public class BackupVM {
	/**
	 * The hypervisor of the VM; getVmType() holds its ordinal.
	 */
	public enum Type {
		/**
		 * vmType holds an ordinal of this enum: VMware 0, HyperV 1. Reordering or inserting values
		 * changes what stored numbers mean.
		 */
		VMware, HyperV
	}

	private String instanceUUID;
	private String vmName;
	private String vmVMX;
	/**
	 * vmType is an int, not Type, and nothing checks that it is 0 or 1. Type.values()[vmType]
	 * throws ArrayIndexOutOfBoundsException for any other value.
	 */
	private int vmType;
	/**
	 * groupConfig decides how instanceUUID and groupInstanceUUID are read. It is false until set.
	 */
	private boolean groupConfig;
	private String groupInstanceUUID;
	private String esxServerName;
	private String esxUsername;
	private String esxPassword;
	private String protocol;
	/**
	 * port is 0 until set, and nothing ties it to protocol.
	 */
	private int port;
	private String nodePath;
	private String destination;
	private String desUsername;
	private String desPassword;
	/**
	 * excludeList is null until set. The getter returns the array itself, so changing its items
	 * changes this configuration.
	 */
	private AutoProtecteeInfo[] excludeList;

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
	public String getVmVMX() {
		return vmVMX;
	}
	public void setVmVMX(String vmVMX) {
		this.vmVMX = vmVMX;
	}
	public int getVmType() {
		return vmType;
	}
	public void setVmType(int vmType) {
		this.vmType = vmType;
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
	public String getGroupInstanceUUID() {
		return groupInstanceUUID;
	}
	public void setGroupInstanceUUID(String groupInstanceUUID) {
		this.groupInstanceUUID = groupInstanceUUID;
	}
	public String getEsxServerName() {
		return esxServerName;
	}
	public void setEsxServerName(String esxServerName) {
		this.esxServerName = esxServerName;
	}
	public String getEsxUsername() {
		return esxUsername;
	}
	public void setEsxUsername(String esxUsername) {
		this.esxUsername = esxUsername;
	}
	public String getEsxPassword() {
		return esxPassword;
	}
	public void setEsxPassword(String esxPassword) {
		this.esxPassword = esxPassword;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getNodePath() {
		return nodePath;
	}
	public void setNodePath(String nodePath) {
		this.nodePath = nodePath;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getDesUsername() {
		return desUsername;
	}
	public void setDesUsername(String desUsername) {
		this.desUsername = desUsername;
	}
	public String getDesPassword() {
		return desPassword;
	}
	public void setDesPassword(String desPassword) {
		this.desPassword = desPassword;
	}
	/**
	 * The VMs and containers of a group that auto protection leaves out.
	 */
	public AutoProtecteeInfo[] getExcludeList() {
		return excludeList;
	}
	public void setExcludeList(AutoProtecteeInfo[] excludeList) {
		this.excludeList = excludeList;
	}

	/**
	 * vmHostName is declared apart from the other fields and is null until set.
	 */
	private String vmHostName;

	public String getVmHostName() {
		return vmHostName;
	}
	public void setVmHostName(String vmHostName) {
		this.vmHostName = vmHostName;
	}
}
