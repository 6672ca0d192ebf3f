package com.ca.arcflash.rps.webservice.endpoint;

import java.util.List;

import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;

/**
 * The web service a recovery point server offers to agents.
 */
public interface IRPSService4D2D {

	/**
	 * Adds the nodes to the server's plan of the uuid.
	 */
	void RegisterD2DListToPolicy(List<RegisterNodeInfo> nodes, String policyUUID);

	void UnRegisterD2DFromRPS(RegisterNodeInfo node);

	DataStoreHealthStatus getDataStoreHealthStatus(String dataStoreUUID);

	DataStoreStatusListElem[] getDataStoreStatus(String dataStoreUUID);

	RPSJobInfo[] getRPSWaitingJobs(String dataStoreUUID);

	RPSJobInfo[] getRPSRunningJobs(String dataStoreUUID);

	/**
	 * The server's plan of the uuid, with its data store; null when the server has no such plan.
	 */
	RpsPolicy4D2D getRPSPolicy4D2D(String policyUUID);

	/**
	 * The uuid of the server.
	 */
	String getRPSServerUUID();

	/**
	 * Queues the backup; the server calls the agent back when it may run. 0 when queued.
	 */
	long submitBackupJob(BackupJobArg arg);

	/**
	 * Queues the copy; the server calls the agent back when it may run. 0 when queued.
	 */
	long submitCopyJob(CopyJobArg arg);
}
