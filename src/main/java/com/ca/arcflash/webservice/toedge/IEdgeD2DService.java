package com.ca.arcflash.webservice.toedge;

import java.util.List;

import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

/**
 * The management console's service for agents.
 */
public interface IEdgeD2DService {

	void validateUserByUUID(String uuid) throws EdgeServiceFault;

	/**
	 * Tells the console the jobs of the nodes that wait or run.
	 */
	void syncBackupJobsStatusAll(List<String> vmInstanceUUIDs, List<JobMonitor> jobMonitors) throws EdgeServiceFault;
}
