package com.ca.arcflash.ha.vmwaremanagerIntf;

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
}
