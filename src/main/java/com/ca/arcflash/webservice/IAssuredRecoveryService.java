package com.ca.arcflash.webservice;

import com.ca.arcflash.webservice.data.ar.ArProxyInfo;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;

/**
 * The assured recovery service an agent offers to other agents and to the recovery point server;
 * each call reaches the AssuredRecoveryService of that agent.
 */
public interface IAssuredRecoveryService {
	/**
	 * Signs the caller in with an account. validateUserByUUID does the same with a UUID instead.
	 */
	void validateUser(String userName, String password, String domain);

	void validateUserByUUID(String uuid);

	/**
	 * Whether now is in the advanced schedule of the job's task.
	 */
	boolean isArJobInTimeRange(ArJobArg jobArg);

	/**
	 * Launches the assured recovery job; 0 when its thread started, -1 otherwise.
	 */
	long launchArJob(ArJobArg jobArg);

	/**
	 * Adds (or removes) the proxy the node tells when a backup of it is done.
	 */
	void addArProxyToNode(ArProxyInfo arProxy, String nodeUUID, String taskUUID, boolean addOrRemove);
}
