package com.ca.arcflash.webservice.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ca.arcflash.webservice.data.JobMonitor;

/**
 * The monitors of the jobs that run, by node, job type and job id.
 */
public class JobMonitorService extends BaseService {
	/**
	 * The job type a merge of recovery points runs under.
	 */
	public static final String MERGE_JOB_TYPE = "merge";

	private static final JobMonitorService instance = new JobMonitorService();

	/**
	 * Keyed by node uuid, then job type, then job id. These are plain HashMaps, so every access
	 * goes through the synchronized methods.
	 */
	private final Map<String, Map<String, Map<Long, JobMonitor>>> monitors = new HashMap<String, Map<String, Map<Long, JobMonitor>>>();
	private final Map<String, JobMonitor> lastMonitors = new HashMap<String, JobMonitor>();

	public static JobMonitorService getInstance() {
		return instance;
	}

	/**
	 * The monitor of the job, made when the job has none yet.
	 */
	public synchronized JobMonitor getJobMonitorByNodeUUIDInternal(String nodeUUID, String jobType, long jobId) {
		// String.valueOf turns a null node uuid into the key "null", so null is a node of its own
		// here.
		Map<Long, JobMonitor> jobs = monitors.computeIfAbsent(String.valueOf(nodeUUID), k -> new HashMap<String, Map<Long, JobMonitor>>())
				.computeIfAbsent(jobType, k -> new HashMap<Long, JobMonitor>());
		JobMonitor monitor = jobs.get(jobId);
		if (monitor == null) {
			monitor = new JobMonitor();
			monitor.setJobId(jobId);
			monitor.setVmInstanceUUID(nodeUUID);
			// Only an all-digit type such as "3" sets the numeric type; merge leaves it unset.
			// Digits beyond the long range throw NumberFormatException.
			if (jobType.matches("\\d+")) {
				monitor.setJobType(Long.parseLong(jobType));
			}
			jobs.put(jobId, monitor);
		}
		return monitor;
	}

	public synchronized void removeVMJobMonitor(String nodeUUID, String jobType, long jobId) {
		Map<String, Map<Long, JobMonitor>> types = monitors.get(String.valueOf(nodeUUID));
		if (types != null && types.get(jobType) != null) {
			JobMonitor monitor = types.get(jobType).remove(jobId);
			if (monitor != null) {
				// A null node gives the key "null/type", the same key getLastJobMonitor builds.
				lastMonitors.put(nodeUUID + "/" + jobType, monitor);
			}
		}
	}

	/**
	 * The monitor of the node's job of the type that ended last; null when none ended yet.
	 */
	public synchronized JobMonitor getLastJobMonitor(String nodeUUID, String jobType) {
		return lastMonitors.get(nodeUUID + "/" + jobType);
	}

	/**
	 * The monitors of the node's running jobs of the type, by job id; empty when none runs.
	 */
	public synchronized Map<Long, JobMonitor> getVMJobMonitorMapByJobType(String nodeUUID, String jobType) {
		Map<String, Map<Long, JobMonitor>> types = monitors.get(String.valueOf(nodeUUID));
		// Returns a copy, so callers may iterate it while jobs start and end.
		return types == null || types.get(jobType) == null ? new HashMap<Long, JobMonitor>()
				: new HashMap<Long, JobMonitor>(types.get(jobType));
	}

	/**
	 * The monitors of all running jobs of the node.
	 */
	public synchronized List<JobMonitor> getJobMonitorsOfNode(String nodeUUID) {
		List<JobMonitor> result = new ArrayList<JobMonitor>();
		Map<String, Map<Long, JobMonitor>> types = monitors.get(String.valueOf(nodeUUID));
		if (types != null) {
			for (Map<Long, JobMonitor> jobs : types.values()) {
				result.addAll(jobs.values());
			}
		}
		return result;
	}

	/**
	 * A job of the type runs on some node.
	 */
	public synchronized boolean isJobTypeRunning(String jobType) {
		for (Map<String, Map<Long, JobMonitor>> types : monitors.values()) {
			// A type map emptied by removals stays in place, hence the isEmpty check.
			if (types.get(jobType) != null && !types.get(jobType).isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
