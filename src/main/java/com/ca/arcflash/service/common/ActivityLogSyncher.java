/*
 * Remembers, in one shared set, the node uuids whose activity log is passed on, and logs each node
 * only the first time it is added.
 */
package com.ca.arcflash.service.common;

import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The nodes whose activity log this server passes on to the management console.
 */
public class ActivityLogSyncher {
	private static final Logger logger = Logger.getLogger(ActivityLogSyncher.class);
	private static final ActivityLogSyncher instance = new ActivityLogSyncher();

	/**
	 * Compares case-insensitively, so uuids that differ only in case count as one entry.
	 */
	private final Set<String> nodes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

	public static ActivityLogSyncher getInstance() {
		return instance;
	}

	public synchronized void addVM(String nodeUUID) {
		if (nodes.add(nodeUUID)) {
			logger.info("Activity log of node " + nodeUUID + " is synchronized from now on.");
		}
	}

}
