package com.ca.arcflash.webservice.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.ca.arcflash.jobscript.replication.RepJobMonitor;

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

	// virtual standby (issue 10)
	private final java.util.Map<String, RepJobMonitor> repJobMonitors = new java.util.concurrent.ConcurrentHashMap<String, RepJobMonitor>();

	/**
	 * The replication job monitor of the node, made on first use.
	 */
	public RepJobMonitor getRepJobMonitorInternal(String afGuid) {
		return repJobMonitors.computeIfAbsent(afGuid, guid -> new RepJobMonitor());
	}
}
