package com.ca.arcflash.ha.vmwaremanagerIntf;

import java.util.ArrayList;
import java.util.Map;

import com.ca.arcflash.ha.vmwaremanager.ESXNode;
import com.ca.arcflash.ha.vmwaremanager.VMwareInfrastructureEntityInfo;

/**
 * Stand-in for the VMware client's connection to a vCenter or ESX server.
 */
public interface CAVirtualInfrastructureManager {

	/**
	 * The inventory tree of the server.
	 */
	VMwareInfrastructureEntityInfo getVmwareTreeRootEntity(String datacenterName, boolean withVMs) throws Exception;

	void close() throws Exception;

	/**
	 * The hardware version of the VM a backup session was taken of.
	 */
	String getSourceVMVersionFromSession(String sessionFolder) throws Exception;

	/**
	 * The ESX hosts (type "HostSystem") of the inventory.
	 */
	ArrayList<ESXNode> getESXNodeList() throws Exception;

	String getESXHostVersion(ESXNode node) throws Exception;

	String getESXHostBuild(ESXNode node) throws Exception;

	boolean powerOnVM(String vmName, String vmUUID) throws Exception;

	boolean powerOffVM(String vmName, String vmUUID) throws Exception;

	boolean deleteVM(String vmName, String vmUUID) throws Exception;

	/**
	 * The snapshots of the VM: id to name.
	 */
	Map<String, String> listVMSnapShots(String vmName, String vmUUID) throws Exception;

	boolean isVMExistWithUuid(String vmUUID, String vmName) throws Exception;
}
