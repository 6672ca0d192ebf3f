package com.ca.arcflash.webservice.service;

import java.io.File;

import org.apache.log4j.Logger;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;

/**
 * Copy of a VM's recovery points, scheduled daily for each VM that has a copy configuration in
 * the scheduled export folder.
 */
public class VMCopyService extends BaseService {
	private static final Logger logger = Logger.getLogger(VMCopyService.class);
	private static final VMCopyService instance = new VMCopyService();
	private static final String GROUP_PREFIX = "VMCopy-";

	public static VMCopyService getInstance() {
		return instance;
	}

	public void configureAdvanceSchedule(String uuid) {
		try {
			if (readConfiguration(ServiceContext.getInstance().getVsphereScheduleExportConfigurationFolderPath()
					+ File.separator + uuid + ".xml", ScheduledExportConfiguration.class) == null) {
				return;
			}
		} catch (ServiceException e) {
			logger.error("Fail to read the copy configuration of VM " + uuid, e);
			return;
		}
		scheduleJob(ScheduledJob.class, "CopyJob", "CopyTrigger", GROUP_PREFIX + uuid.toLowerCase(),
				System.currentTimeMillis() + DAY_MILLIS, DAY_MILLIS);
	}

	/**
	 * Removes the copy job of the name with its triggers.
	 */
	public void cleanSchedule(String jobName) {
		try {
			for (JobKey key : getScheduler().getJobKeys(GroupMatcher.jobGroupStartsWith(GROUP_PREFIX))) {
				if (key.getName().equals(jobName)) {
					getScheduler().deleteJob(key);
				}
			}
		} catch (SchedulerException e) {
			logger.error("Fail to remove copy job " + jobName, e);
		}
	}
}
