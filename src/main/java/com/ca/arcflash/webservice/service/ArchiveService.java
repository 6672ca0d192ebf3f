/*
 * The archive configuration is read from its XML file, or null without one. The schedule is a
 * ScheduledJob named "ArchiveJob" in the default group, and cleanArchiveSchedule removes it.
 */
package com.ca.arcflash.webservice.service;

import org.quartz.Scheduler;

import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;

/**
 * File copy of the agent's recovery points, scheduled daily while it is configured.
 */
public class ArchiveService extends BaseService {
	private static final ArchiveService instance = new ArchiveService();

	public static ArchiveService getInstance() {
		return instance;
	}

	public ArchiveConfiguration getArchiveConfiguration() throws ServiceException {
		return readConfiguration(ServiceContext.getInstance().getArchiveConfigurationFilePath(),
				ArchiveConfiguration.class);
	}

	public void configArchiveSchedule() {
		// The first run is one day from now, then every 86400000 ms; an earlier "ArchiveJob" is
		// replaced.
		scheduleJob(ScheduledJob.class, "ArchiveJob", "ArchiveTrigger", Scheduler.DEFAULT_GROUP,
				System.currentTimeMillis() + DAY_MILLIS, DAY_MILLIS);
	}

	public void cleanArchiveSchedule() {
		unscheduleJobs(Scheduler.DEFAULT_GROUP, "ArchiveJob");
	}
}
