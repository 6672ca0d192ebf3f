/*
 * Base throttle job for extended backups whose execute logs the start time, scheduler and trigger
 * job key. It then stores the planGlobalGuid value from the job data map in a protected field for
 * subclasses.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.scheduler.AbstractBackupThrottleJob;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

public abstract class ExtendBackupThrottleJob extends AbstractBackupThrottleJob {

	private static final Logger		logger	= Logger.getLogger(ExtendBackupThrottleJob.class);
	/**
	 * Null until execute runs; each execute overwrites it.
	 */
	protected String planGlobalGuid = null;

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		logger.info(this.getClass().getSimpleName() + ".execute(JobExecutionContext) - start: " + new Date());
		logger.info("JobExecutionContext: " + context);
		try {
			// A SchedulerException here is only logged, so the plan GUID is still read below.
			logger.info("Scheduler: " + context.getScheduler().getSchedulerName() + ", " + context.getScheduler().getSchedulerInstanceId());
			logger.info("Trigger: " + context.getTrigger().getJobKey().getName() + ", " + context.getTrigger().getJobKey().getGroup());
		} catch (SchedulerException e) {
			logger.error(e);
		}
		planGlobalGuid = context.getJobDetail().getJobDataMap().getString("planGlobalGuid");
		logger.info("planGlobalGuid: " + planGlobalGuid);
	}
	
}
