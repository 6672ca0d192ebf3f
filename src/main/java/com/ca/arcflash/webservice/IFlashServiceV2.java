package com.ca.arcflash.webservice;

import com.ca.arcflash.webservice.data.VersionInfo;

/**
 * Calls of an agent's web service: its version (with the cloud instance it runs on) and VM
 * monitoring for virtual standby.
 */
public interface IFlashServiceV2 {
	VersionInfo getLiteVersionInfo(boolean full);

	void monitorVMForHA(String afGuid);
}
