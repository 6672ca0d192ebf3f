/*
 * Fires at a scheduled time for one assured recovery task, found by the UUID stored in its job
 * data. It looks up that task's nodes, each paired with a datastore, and asks the assured recovery
 * service to start one job per pair.
 */
package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.webservice.service.AssuredRecoveryService;
import com.ca.arcserve.linuximaging.util.StringUtil;

import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ArScheduledJob implements Job {

	private static final Logger logger = Logger.getLogger(ArScheduledJob.class);

	public static final String AR_TASK_UUID = "AR_TASK_UUID";

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		JobDataMap detail = context.getJobDetail().getJobDataMap();

		String taskUUID = detail.getString(AR_TASK_UUID);
		logger.info(String.format("It is time to run AR quartz job for task ID %s.", taskUUID));

		// A missing or empty UUID ends the firing before any lookup, so no node is contacted and
		// no job is started.
		if (StringUtil.isEmptyOrNull(taskUUID)) {
			logger.error("Empty AR task uuid. skip launching AR jobs.");
			return;
		}

		// Keys are node UUIDs and values are datastore UUIDs; an empty map starts nothing.
		Map<String, String> nodes = ArSchedulerManager.getInstance().getNodes(taskUUID);

		for (Map.Entry<String, String> entry : nodes.entrySet()) {
			String nodeUUID = entry.getKey();
			String dataStoreUUID = entry.getValue();

			logger.info(String.format("Try schedule AR job for node: %s, datastore: %s.", nodeUUID, dataStoreUUID));
			AssuredRecoveryService.getInstance().startArJobByAdvancedScheduler(taskUUID, nodeUUID, dataStoreUUID);
		}
	}
}
