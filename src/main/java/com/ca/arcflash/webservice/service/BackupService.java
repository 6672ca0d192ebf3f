package com.ca.arcflash.webservice.service;

import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import org.apache.log4j.Logger;
import org.quartz.Scheduler;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.scheduler.FullBackupJob;
import com.ca.arcflash.webservice.scheduler.IncrementalBackupJob;
import com.ca.arcflash.webservice.scheduler.ResyncBackupJob;

/**
 * The agent's own backups: its configuration and its scheduled full, incremental and resync
 * jobs.
 */
public class BackupService extends BaseService {
	private static final Logger logger = Logger.getLogger(BackupService.class);
	private static final BackupService instance = new BackupService();

	public static BackupService getInstance() {
		return instance;
	}

	public BackupConfiguration getBackupConfiguration() throws ServiceException {
		return readConfiguration(ServiceContext.getInstance().getBackupConfigurationFilePath(),
				BackupConfiguration.class);
	}

	/**
	 * Schedules the backup jobs of the saved configuration; without one nothing is scheduled.
	 */
	public void configSchedule() {
		BackupConfiguration config = null;
		try {
			config = getBackupConfiguration();
		} catch (ServiceException e) {
			logger.error("Fail to read the backup configuration", e);
		}
		if (config == null) {
			logger.info("No backup configuration, no backup is scheduled.");
			return;
		}
		scheduleBackupJobs(config, Scheduler.DEFAULT_GROUP, FullBackupJob.class, IncrementalBackupJob.class,
				ResyncBackupJob.class);
	}

	public void cleanSchedule(String uuid) {
		logger.info("Clean backup schedule of node " + uuid);
		// uuid is only logged; the three backup jobs of the default group are removed whatever it
		// is.
		unscheduleJobs(Scheduler.DEFAULT_GROUP, "FullBackupJob", "IncrementalBackupJob", "ResyncBackupJob");
	}

	/**
	 * The period flag of a period backup's identity (daily, weekly, monthly, annually).
	 */
	public int getRetentionValue(String identity) {
		// This replaces the table of BaseService.getRetentionValue with the one of
		// AdvanceScheduleUtils.
		return AdvanceScheduleUtils.getRetentionValue(identity);
	}
}
