/*
 * Schedules the copy job only while a scheduled export configuration is saved.
 * configureAdvanceSchedule checks for that configuration and then hands a job named CopyJob to the
 * base class's scheduler. cleanSchedule removes the job by the same group and name.
 */
package com.ca.arcflash.webservice.service;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;

/**
 * Copy of the agent's recovery points, scheduled daily while it is configured.
 */
public class CopyService extends BaseService {
	private static final Logger logger = Logger.getLogger(CopyService.class);
	private static final CopyService instance = new CopyService();

	public static CopyService getInstance() {
		return instance;
	}

	public void configureAdvanceSchedule() {
		try {
			// A missing configuration and one that fails to read both return here, so no copy job
			// is added; only the read failure is logged.
			if (readConfiguration(ServiceContext.getInstance().getScheduledExportConfigurationFilePath(),
					ScheduledExportConfiguration.class) == null) {
				return;
			}
		} catch (ServiceException e) {
			logger.error("Fail to read the copy configuration", e);
			return;
		}
		// The first run comes one DAY_MILLIS after this call, then one every DAY_MILLIS.
		scheduleJob(ScheduledJob.class, "CopyJob", "CopyTrigger", Scheduler.DEFAULT_GROUP,
				System.currentTimeMillis() + DAY_MILLIS, DAY_MILLIS);
	}

	public void cleanSchedule() {
		unscheduleJobs(Scheduler.DEFAULT_GROUP, "CopyJob");
	}
}
