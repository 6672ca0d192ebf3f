package com.ca.arcflash.webservice.toedge;

import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

/**
 * The management console's central-management service for agents.
 */
public interface IEdgeCM4D2D {

	/**
	 * Checks that the agent registered under the uuid may call.
	 */
	void validateUserByUUID(String uuid) throws EdgeServiceFault;

	/**
	 * The status of the node's plan: 0 ok, 1 being deployed, 2 the node is no longer in it.
	 */
	int checkPolicyStatusWithPlanTaskUUID(String agentUUID, String nodeUUID, String planUUID, String planGlobalUUID,
			String taskUUID) throws EdgeServiceFault;

	/**
	 * Updates the mailboxes of an auto-protected Office 365 node from its tenant.
	 */
	int updateMailBoxesForAutoProtectedOffice365Exchange(String nodeUUID) throws EdgeServiceFault;
}
