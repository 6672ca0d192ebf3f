/*
 * Subclasses supply the plan's advanced schedule, its throttle job detail, the job's name and its
 * removal; hasSchedule decides whether a plan needs the job. schedule attaches one repeating
 * trigger to that job and only logs a scheduler failure.
 */
package com.ca.arcflash.webservice.service;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;

import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.data.AdvanceSchedule;

/**
 * Schedules the throttle job of each plan whose advanced schedule limits throttling: the job
 * runs at once and then every minute, applying the throttling of the time to the plan's
 * running jobs.
 */
public abstract class AbstractBackupThrottleService extends BaseService {
	private static final Logger logger = Logger.getLogger(AbstractBackupThrottleService.class);

	/**
	 * 60 * 1000 = 60000 ms, one minute; it is read when each trigger is built, so a change affects
	 * only later triggers.
	 */
	protected static long throttleIntervalMillis = 60 * 1000L;

	protected Scheduler scheduler;

	protected abstract AdvanceSchedule getAdvanceSchedule(String planGlobalGuid);

	protected abstract JobDetail getJobDetail(String planGlobalGuid);

	protected abstract String getThrottleJobName(String planGlobalGuid);

	protected abstract void unschedule(String planGlobalGuid);

	protected boolean hasSchedule(AdvanceSchedule schedule) {
		return schedule != null && AdvanceScheduleUtils.hasThrottleSchedule(schedule);
	}

	protected void schedule(JobDetail jobDetail, AdvanceSchedule schedule) {
		try {
			// The trigger is named after the job plus "_Trigger" in the job's group, e.g. "T" in
			// group "G" gets "T_Trigger" in "G". Quartz refuses a job key it already holds, so a
			// plan must be unscheduled before it is scheduled again.
			scheduler.scheduleJob(jobDetail, TriggerBuilder.newTrigger()
					.withIdentity(jobDetail.getKey().getName() + "_Trigger", jobDetail.getKey().getGroup())
					.startAt(new Date())
					.withSchedule(SimpleScheduleBuilder.simpleSchedule()
							.withIntervalInMilliseconds(throttleIntervalMillis).repeatForever())
					.build());
			logger.info("Scheduled throttle job " + jobDetail.getKey());
		} catch (SchedulerException e) {
			logger.error("Fail to schedule throttle job " + jobDetail.getKey(), e);
		}
	}
}
