package com.ca.arcflash.webservice.toedge;

import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

/**
 * The service the management console offers its agents.
 */
public interface IEdgeCM4D2D {
	/**
	 * This returns nothing, so a uuid the console refuses can only show up as EdgeServiceFault.
	 */
	void validateUserByUUID(String uuid) throws EdgeServiceFault;

	/**
	 * How the node stands in the plan's task: -1 unknown, 0 as deployed, 1 plan changed, 2 node no
	 * longer in the plan, 3 deployment failed, 4 being deployed.
	 */
	int checkPolicyStatusWithPlanTaskUUID(String mucUUID, String nodeUUID, String planUUID, String planGlobalUUID,
			String taskUUID) throws EdgeServiceFault;

	/**
	 * Updates the mailboxes of an auto-protected Office 365 node from its tenant.
	 */
	int updateMailBoxesForAutoProtectedOffice365Exchange(String nodeUUID) throws EdgeServiceFault;
}
