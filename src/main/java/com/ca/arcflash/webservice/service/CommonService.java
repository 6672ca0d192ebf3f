package com.ca.arcflash.webservice.service;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.util.WebServiceMessages;
import java.util.MissingResourceException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

import com.ca.arcflash.jobscript.replication.RepJobMonitor;
import com.ca.arcflash.webservice.data.TrustHost;
import com.ca.arcflash.webservice.util.TheadPoolManager;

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
		return keptUUID(ServiceContext.getInstance().getNodeIDFilePath());
	}

	/**
	 * The uuid other nodes log in to this one with, encrypted; made once and kept in the data
	 * folder.
	 */
	public synchronized String getLoginUUID() {
		return getNativeFacade().encrypt(keptUUID(ServiceContext.getInstance().getLoginUUIDFilePath()));
	}

	/**
	 * Reads the uuid kept at the path, trimmed of surrounding whitespace such as a trailing
	 * newline. When no file is there, it writes a new random uuid and returns it. Both callers
	 * hold the service lock, so two first calls cannot write two different uuids.
	 */
	private String keptUUID(String path) {
		File file = new File(path);
		String uuid = UUID.randomUUID().toString();
		try {
			if (file.isFile()) {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			}
			file.getParentFile().mkdirs();
			// If the write fails, the new uuid is still returned but is not on disk for later
			// calls.
			Files.write(file.toPath(), uuid.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("Fail to keep the uuid in " + file, e);
		}
		return uuid;
	}

	/**
	 * The port this service answers on: the system property arcflash.port, else 8014.
	 */
	public int getServerPort() {
		// Integer.getInteger also falls back to 8014 when the property is set but is not a decimal
		// number.
		return Integer.getInteger("arcflash.port", 8014);
	}

	/**
	 * The protocol this service answers on: the system property arcflash.protocol, else http.
	 */
	public String getServerProtocol() {
		return System.getProperty("arcflash.protocol", "http");
	}

	/**
	 * This host as other nodes reach it: the system property arcflash.host, else the host name.
	 */
	public TrustHost getLocalHostAsTrust() {
		TrustHost host = new TrustHost();
		// An empty arcflash.host is used as given; only an unset one falls back to the host name.
		String name = System.getProperty("arcflash.host");
		if (name == null) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				name = "localhost";
			}
		}
		host.setName(name);
		return host;
	}

	/**
	 * The pool the service's background work runs in.
	 */
	public ExecutorService getUtilTheadPool() {
		return TheadPoolManager.getThreadPool("utilTheadPool");
	}

	/**
	 * Job type names for getRetryPolicy; each one picks its own RetryPolicy_<type>.xml.
	 */
	public static final String RETRY_BACKUP = "Backup";
	public static final String RETRY_CATALOG = "Catalog";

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
			// A null argument array is passed as an empty one. For example, code 123 is looked up
			// as ServiceError_123.
			return WebServiceMessages.getResource("ServiceError_" + errorCode, arguments == null ? new Object[0] : arguments);
		} catch (MissingResourceException e) {
			return errorCode;
		}
	}

	/**
	 * A backup start time is a time in milliseconds since the epoch.
	 */
	public void validateBackupStartTime(long startTime) throws ServiceException {
		// Zero, the epoch itself, is accepted; only negative values are refused.
		if (startTime < 0) {
			throw new ServiceException("", FlashServiceErrorCode.Backup_InvalidStartTime);
		}
	}

	/**
	 * Applies the throttling, in KB a minute, to every running job of the node.
	 */
	public void updateThrottling4AllJobs(String nodeUUID, long throttling) throws ServiceException {
		// The native return value is only logged; a failing job neither stops the loop nor raises.
		for (JobMonitor monitor : JobMonitorService.getInstance().getJobMonitorsOfNode(nodeUUID)) {
			long ret = getNativeFacade().updateThrottling(monitor.getJobId(), throttling);
			logger.info("Throttling of job " + monitor.getJobId() + " of node " + nodeUUID + " set to " + throttling
					+ ", returned " + ret);
		}
	}

	// virtual standby
	private final java.util.Map<String, RepJobMonitor> repJobMonitors = new java.util.concurrent.ConcurrentHashMap<String, RepJobMonitor>();

	/**
	 * The replication job monitor of the node, made on first use.
	 */
	public RepJobMonitor getRepJobMonitorInternal(String afGuid) {
		// computeIfAbsent on the ConcurrentHashMap makes one monitor per guid, even under
		// concurrent first calls. A null guid throws NullPointerException.
		return repJobMonitors.computeIfAbsent(afGuid, guid -> new RepJobMonitor());
	}
}
