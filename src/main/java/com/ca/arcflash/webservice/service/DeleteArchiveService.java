/*
 * Reads the saved archive-delete configuration, and adds or removes the daily DeleteArchiveJob.
 * configSchedule schedules the job without checking that a configuration exists.
 * cleanAdvanceSchedule removes the job by the same group and name, so those two names must stay in
 * step.
 */
package com.ca.arcflash.webservice.service;

import org.quartz.Scheduler;

import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;

/**
 * File archive (copy and delete at the source), scheduled daily while it is configured.
 */
public class DeleteArchiveService extends BaseService {
	private static final DeleteArchiveService instance = new DeleteArchiveService();

	public static DeleteArchiveService getInstance() {
		return instance;
	}

	public ArchiveConfiguration getArchiveDelConfiguration() throws ServiceException {
		return readConfiguration(ServiceContext.getInstance().getArchiveDelConfigurationFilePath(),
				ArchiveConfiguration.class);
	}

	public void configSchedule() {
		// The first run comes one DAY_MILLIS after the call, then one every DAY_MILLIS.
		scheduleJob(ScheduledJob.class, "DeleteArchiveJob", "DeleteArchiveTrigger", Scheduler.DEFAULT_GROUP,
				System.currentTimeMillis() + DAY_MILLIS, DAY_MILLIS);
	}

	public void cleanAdvanceSchedule() {
		unscheduleJobs(Scheduler.DEFAULT_GROUP, "DeleteArchiveJob");
	}
}
