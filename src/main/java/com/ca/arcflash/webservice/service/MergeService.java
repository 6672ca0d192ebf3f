/*
 * Schedules the daily merge job only when the backup service returns a backup configuration.
 * unschedule removes the job by the fixed name MergeJob, so its uuid argument plays no part in
 * which job goes.
 */
package com.ca.arcflash.webservice.service;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;

/**
 * Merges of the agent's recovery points, scheduled daily while the agent has a backup plan.
 */
public class MergeService extends BaseService {
	private static final Logger logger = Logger.getLogger(MergeService.class);
	private static final MergeService instance = new MergeService();

	public static MergeService getInstance() {
		return instance;
	}

	public void scheduleMergeJob() {
		try {
			// A null configuration and a failed read both return without scheduling; only the
			// failure is logged as an error.
			if (BackupService.getInstance().getBackupConfiguration() == null) {
				logger.info("No backup configuration, no merge is scheduled.");
				return;
			}
		} catch (ServiceException e) {
			logger.error("Fail to read the backup configuration", e);
			return;
		}
		// The first merge comes one DAY_MILLIS after the call, then one every DAY_MILLIS.
		scheduleJob(ScheduledJob.class, "MergeJob", "MergeTrigger", Scheduler.DEFAULT_GROUP,
				System.currentTimeMillis() + DAY_MILLIS, DAY_MILLIS);
	}

	public void unschedule(String uuid) {
		unscheduleJobs(Scheduler.DEFAULT_GROUP, "MergeJob");
	}
}
