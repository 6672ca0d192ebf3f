/*
 * Contract for hypervisor back ends: connect first, then act on a VM by name and UUID; both
 * implementations here return 0 on success and 1 on failure, and report the last failure through
 * getErrorMsg.
 */
package com.ca.arcflash.webservice.hypervisor;

import java.util.Map;

public interface  IHypervisor {
	
	public long connect();
	
	public long powerOn(String vmName, String vmUUID);
	
	public long powerOff(String vmName, String vmUUID);

	public Map<String, String> getSnapshots(String vmName, String vmUUID);

	public long deleteVM(String vmName, String vmUUID);
	
	public long disconnect() throws Exception;
		
	public boolean isVMExist(String vmName, String vmUUID);
	
	public String getErrorMsg();

}
