package com.ca.arcflash.webservice.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.MissingResourceException;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.TrustedHost;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.util.WebServiceMessages;

/**
 * Facts about this agent node that every part of the service reads.
 */
public class CommonService extends BaseService {
	private static final Logger logger = Logger.getLogger(CommonService.class);
	private static final CommonService instance = new CommonService();

	public static CommonService getInstance() {
		return instance;
	}

	/**
	 * The uuid of this node: made once and kept in the data folder, so it stays the same across
	 * runs.
	 */
	public synchronized String getNodeUUID() {
		File file = new File(ServiceContext.getInstance().getNodeIDFilePath());
		String nodeUUID = UUID.randomUUID().toString();
		try {
			if (file.isFile()) {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			}
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), nodeUUID.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("Fail to keep the node uuid in " + file, e);
		}
		return nodeUUID;
	}

	public static final String RETRY_BACKUP = "Backup";
	public static final String RETRY_CATALOG = "Catalog";

	private int serverPort = 8014;
	private String serverProtocol = "http";
	private String loginUUID = UUID.randomUUID().toString();

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getServerProtocol() {
		return serverProtocol;
	}

	/**
	 * The uuid peers use to call this agent back, made once per run.
	 */
	public String getLoginUUID() {
		return loginUUID;
	}

	/**
	 * This machine as peers know it.
	 */
	public TrustedHost getLocalHostAsTrust() {
		TrustedHost host = new TrustedHost();
		host.setName(ServiceContext.getInstance().getLocalMachineName());
		host.setPort(serverPort);
		host.setProtocol(serverProtocol);
		return host;
	}

	/**
	 * The retry policy of a job type, saved as Configuration/RetryPolicy_<type>.xml; null when
	 * none is saved.
	 */
	public RetryPolicy getRetryPolicy(String jobTypeName) throws ServiceException {
		return readConfiguration(ServiceContext.getInstance().getRetryPolicyFilePath(jobTypeName), RetryPolicy.class);
	}

	/**
	 * The message of an error code, filled with its arguments; the code itself when the
	 * messages hold none for it.
	 */
	public String getServiceError(String errorCode, Object[] arguments) {
		try {
			return WebServiceMessages.getResource("ServiceError_" + errorCode, arguments == null ? new Object[0] : arguments);
		} catch (MissingResourceException e) {
			return errorCode;
		}
	}

	/**
	 * A backup start time is a time in milliseconds since the epoch.
	 */
	public void validateBackupStartTime(long startTime) throws ServiceException {
		if (startTime < 0) {
			throw new ServiceException("", FlashServiceErrorCode.Backup_InvalidStartTime);
		}
	}

	/**
	 * Applies the throttling, in KB a minute, to every running job of the node.
	 */
	public void updateThrottling4AllJobs(String nodeUUID, long throttling) throws ServiceException {
		for (JobMonitor monitor : JobMonitorService.getInstance().getJobMonitorsOfNode(nodeUUID)) {
			long ret = getNativeFacade().updateThrottling(monitor.getJobId(), throttling);
			logger.info("Throttling of job " + monitor.getJobId() + " of node " + nodeUUID + " set to " + throttling
					+ ", returned " + ret);
		}
	}
}
