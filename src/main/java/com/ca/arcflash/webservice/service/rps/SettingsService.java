package com.ca.arcflash.webservice.service.rps;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.service.ServiceException;

import org.apache.log4j.Logger;

import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;

/**
 * Settings this service reads from recovery point servers.
 */
public class SettingsService {
	private static final Logger logger = Logger.getLogger(SettingsService.class);
	private static final SettingsService instance = new SettingsService();

	public static SettingsService instance() {
		return instance;
	}

	/**
	 * The uuid of the recovery point server; null when it cannot be reached.
	 */
	public String getRpsServerUUID(String host, String userName, String password, String protocol, int port) {
		try {
			IRPSService4D2D client = RPSServiceProxyManager.getRPSServiceClient(host, userName, password, port,
					protocol, "");
			// A null client gives null, the same as an unreachable server.
			return client == null ? null : client.getRPSServerUUID();
		} catch (Exception e) {
			// Only the message is logged, and every failure gives null.
			logger.error("Fail to get the uuid of recovery point server " + host + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The server's plan the destination names; an error when the server cannot be reached or
	 * has no such plan.
	 */
	public RpsPolicy4D2D checkRPS4Backup(BackupRPSDestSetting setting) throws ServiceException {
		// A setting with no host fails with a null-parameter error.
		return getPolicy(setting.getRpsHost(), setting.getRPSPolicyUUID());
	}

	/**
	 * The plan of the server whose data store is the one given; an error when the server cannot
	 * be reached or has no plan for it; null when the job names no server.
	 */
	public RpsPolicy4D2D checkDataStore4Job(RpsHost rpsHost, String dataStoreUUID, long jobType)
			throws ServiceException {
		// A job with no server needs no plan, so null here is not an error.
		if (rpsHost == null) {
			return null;
		}
		RpsPolicy4D2D policy = getPolicy(rpsHost, dataStoreUUID);
		// The given uuid may match either the plan's data store name or its plan uuid; anything
		// else is an error.
		if (!dataStoreUUID.equals(policy.getDataStoreName()) && !dataStoreUUID.equals(policy.getPolicyUUID())) {
			throw new ServiceException("", FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		return policy;
	}

	private RpsPolicy4D2D getPolicy(RpsHost rpsHost, String uuid) throws ServiceException {
		if (rpsHost == null) {
			// Errors carry an empty message, and the error code tells what went wrong.
			throw new ServiceException("", FlashServiceErrorCode.Common_NullParameter);
		}
		RpsPolicy4D2D policy;
		try {
			IRPSService4D2D client = RPSServiceProxyManager.getServiceByHost(rpsHost);
			policy = client.getRPSPolicy4D2D(uuid);
		} catch (RuntimeException e) {
			// Unchecked failures reaching the server are logged with the host name and reported as
			// a service error.
			logger.error("Fail to reach the recovery point server " + rpsHost.getRhostname(), e);
			throw new ServiceException("", FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		// A server with no such plan is an error, so this method never returns null.
		if (policy == null) {
			logger.error("The recovery point server " + rpsHost.getRhostname() + " has no plan " + uuid);
			throw new ServiceException("", FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		return policy;
	}
}
