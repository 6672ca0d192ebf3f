package com.ca.arcflash.webservice.toedge;

import java.util.List;

import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeResponseInfo;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

/**
 * The management console's service for agents and proxies that protect VMs.
 */
public interface IEdgeD2DService {

	/**
	 * Logs in with the uuid the console registered this agent under.
	 */
	void validateUserByUUID(String uuid) throws EdgeServiceFault;

	/**
	 * The status of the plan on the console: 0 deployed, 1 being deployed, 2 gone.
	 */
	int checkPolicyStatusWithPlanTaskUUID(String nodeUUID, String groupUUID, String planUUID, String planGlobalUUID,
			String taskUUID) throws EdgeServiceFault;

	/**
	 * Reports the VMs auto protection added to or removed from groups of the plan; answers the
	 * changes the console did not accept.
	 */
	List<HypervisorEntityChangeResponseInfo> addOrDeleteVMForAutoProtection(String planUUID,
			List<HypervisorEntityChangeInfo> changes) throws EdgeServiceFault;

	/**
	 * Tells the console the jobs of the nodes that wait or run.
	 */
	void syncBackupJobsStatusAll(List<String> vmInstanceUUIDs, List<JobMonitor> jobMonitors) throws EdgeServiceFault;
}
