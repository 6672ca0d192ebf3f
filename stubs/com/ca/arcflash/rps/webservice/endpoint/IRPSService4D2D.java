package com.ca.arcflash.rps.webservice.endpoint;

import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import java.util.List;

import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.webservice.data.job.rps.ArJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Stand-in for the service a recovery point server offers agents (the calls this program makes).
 */
public interface IRPSService4D2D {
	String getRPSServerUUID();

	RPSVersionInfo getVersionInfo();

	/**
	 * The nodes that back up to the server, with their data stores and destinations.
	 */
	List<BackupD2D> getRegistedClientList();

	/**
	 * Registers (or unregisters) the assured recovery proxy of a node's task; true when done.
	 */
	boolean addArProxyToRPS(RegisterNodeInfo proxy, ArRroxyRegArg arg);

	int pauseMergeUsingDataStoreUUID(MergeAPISource source, String nodeUUID, String dataStoreUUID);

	int resumeMergeUsingDataStoreUUID(MergeAPISource source, String nodeUUID, String dataStoreUUID);

	/**
	 * Has the proxy registered for the node's task launch the assured recovery job.
	 */
	long RPSSubmitArJob(ArJobSubmitArg arg) throws ServiceException;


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
	 * Queues the backup; the server calls the agent back when it may run. 0 when queued.
	 */
	long submitBackupJob(BackupJobArg arg);

	/**
	 * Queues the copy; the server calls the agent back when it may run. 0 when queued.
	 */
	long submitCopyJob(CopyJobArg arg);
}
