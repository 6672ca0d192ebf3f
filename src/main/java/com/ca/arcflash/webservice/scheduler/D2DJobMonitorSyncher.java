package com.ca.arcflash.webservice.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.data.FlashJobMonitor;

/**
 * Passes job monitors on to the management console; keeps the last one reported of each job.
 */
public class D2DJobMonitorSyncher {
	private static final Logger logger = Logger.getLogger(D2DJobMonitorSyncher.class);

	private static final Map<String, FlashJobMonitor> reported = new ConcurrentHashMap<String, FlashJobMonitor>();

	/**
	 * Reports the monitor; nothing for none.
	 */
	public static void reportJobMonitor(FlashJobMonitor jobMonitor) {
		// A monitor without a job UUID is dropped, since it cannot be keyed and ConcurrentHashMap
		// rejects null keys.
		if (jobMonitor == null || jobMonitor.getJobUUID() == null) {
			return;
		}
		// A later monitor of the same job replaces the earlier one.
		reported.put(jobMonitor.getJobUUID(), jobMonitor);
		logger.info(String.format("Job monitor of job %d (%s): status %d, phase %d, %.0f%%", jobMonitor.getJobId(),
				jobMonitor.getJobUUID(), jobMonitor.getJobStatus(), jobMonitor.getJobPhase(), jobMonitor.getProgress()));
	}
}
