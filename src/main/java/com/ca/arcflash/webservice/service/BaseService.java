package com.ca.arcflash.webservice.service;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;

/**
 * What the agent's services share: the Quartz scheduler their jobs run on, and reading their
 * configuration files.
 */
public abstract class BaseService {
	private static final Logger logger = Logger.getLogger(BaseService.class);

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms.
	 */
	public static final long DAY_MILLIS = 24 * 3600 * 1000L;

	/**
	 * One scheduler for the whole process, shared by every service.
	 */
	private static Scheduler scheduler;

	private static final NativeFacade nativeFacade = new NativeFacadeImpl();

	public NativeFacade getNativeFacade() {
		return nativeFacade;
	}

	/**
	 * The in-memory scheduler, created and started on first use.
	 */
	public static synchronized Scheduler getScheduler() throws SchedulerException {
		// A shut-down scheduler is replaced by a new one; jobs scheduled on the old one are not
		// carried over.
		if (scheduler == null || scheduler.isShutdown()) {
			Properties props = new Properties();
			props.setProperty("org.quartz.scheduler.instanceName", "QuartzScheduler-Agent");
			// At most four jobs run at once; further fires wait for a free thread.
			props.setProperty("org.quartz.threadPool.threadCount", "4");
			// RAMJobStore keeps jobs and triggers in memory only, so after a restart they have to
			// be scheduled again.
			props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			scheduler = new StdSchedulerFactory(props).getScheduler();
			scheduler.start();
		}
		return scheduler;
	}

	/**
	 * Reads a configuration saved as XML; null when there is no such file.
	 */
	protected <T> T readConfiguration(String path, Class<T> type) throws ServiceException {
		File file = new File(path);
		// A directory or a missing path gives null, not an error.
		if (!file.isFile()) {
			return null;
		}
		try {
			return JAXB.unmarshal(file, type);
		} catch (DataBindingException e) {
			logger.error("Fail to read configuration " + path, e);
			// A file that exists but cannot be read as the type becomes a ServiceException with
			// the general error code.
			throw new ServiceException(e.getMessage(), FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	/**
	 * Puts the job on the scheduler, in place of any job of that name, to fire every interval
	 * from start. A scheduler failure is thrown as an IllegalStateException.
	 */
	protected void scheduleJob(Class<? extends Job> jobClass, String jobName, String triggerName, String group,
			long start, long interval) {
		scheduleJob(jobClass, jobName, triggerName, group, start, interval, new JobDataMap());
	}

	/**
	 * As above, with the data the job reads from its job detail.
	 */
	protected void scheduleJob(Class<? extends Job> jobClass, String jobName, String triggerName, String group,
			long start, long interval, JobDataMap data) {
		try {
			JobKey key = new JobKey(jobName, group);
			// Quartz refuses to schedule a job key that already exists; deleting first, which also
			// drops its triggers, turns scheduling into replacing. Deleting an absent key is not
			// an error.
			getScheduler().deleteJob(key);
			// repeatForever: the job fires every interval until it is deleted.
			getScheduler().scheduleJob(JobBuilder.newJob(jobClass).withIdentity(key).usingJobData(data).build(),
					TriggerBuilder.newTrigger().withIdentity(triggerName, group).startAt(new Date(start))
							.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(interval)
									.repeatForever())
							.build());
			logger.info("Scheduled " + key + " every " + interval + " ms from " + new Date(start));
		} catch (SchedulerException e) {
			throw new IllegalStateException("Fail to schedule " + group + "." + jobName, e);
		}
	}

	/**
	 * Schedules each enabled full, incremental and resync schedule of the configuration with the
	 * job classes given in that order, under the names the makeup code triggers.
	 */
	protected void scheduleBackupJobs(BackupConfiguration config, String group, Class<? extends Job> full,
			Class<? extends Job> incremental, Class<? extends Job> resync) {
		scheduleBackupJobs(config, group, null, full, incremental, resync);
	}

	/**
	 * As above; with data, each job also gets that data and its job method (0 full, 1
	 * incremental, 2 resync) under "jobType".
	 */
	protected void scheduleBackupJobs(BackupConfiguration config, String group, JobDataMap data,
			Class<? extends Job> full, Class<? extends Job> incremental, Class<? extends Job> resync) {
		scheduleBackupJob(config, config.getFullBackupSchedule(), full, "FullBackupJob", "FullBackupTrigger", group,
				data, 0);
		scheduleBackupJob(config, config.getIncrementalBackupSchedule(), incremental, "IncrementalBackupJob",
				"IncremantalBackupTrigger", group, data, 1);
		scheduleBackupJob(config, config.getResyncBackupSchedule(), resync, "ResyncBackupJob", "ResyncBackupTrigger",
				group, data, 2);
	}

	private void scheduleBackupJob(BackupConfiguration config, BackupSchedule schedule, Class<? extends Job> jobClass,
			String jobName, String triggerName, String group, JobDataMap data, int jobMethod) {
		// A missing or disabled schedule leaves any job of that name already on the scheduler as
		// it is.
		if (schedule == null || !schedule.isEnabled()) {
			return;
		}
		// DAY gives 86,400,000 ms, HOUR 3,600,000 ms, any other unit a minute. Interval 4 with
		// HOUR fires every 14,400,000 ms.
		long unit = schedule.getIntervalUnit() == BackupSchedule.DAY ? DAY_MILLIS
				: schedule.getIntervalUnit() == BackupSchedule.HOUR ? 3600 * 1000L : 60 * 1000L;
		JobDataMap jobData = new JobDataMap();
		// Without data the job gets an empty map and no "jobType".
		if (data != null) {
			jobData.putAll(data);
			jobData.put("jobType", jobMethod);
		}
		// All three jobs start from the configuration's single backup start time.
		scheduleJob(jobClass, jobName, triggerName, group, config.getBackupStartTime(), schedule.getInterval() * unit,
				jobData);
	}

	/**
	 * The retention flag of a period schedule: 1 daily, 2 weekly, 4 monthly, 0x10 annually, 0
	 * for any other (the repeat schedule).
	 */
	public int getRetentionValue(String identity) {
		// Case-sensitive: "weekly" is index 1, so 1 << 1 = 2; "monthly" gives 4, "annually" 16;
		// null or "Daily" gives 0.
		int index = Arrays.asList("daily", "weekly", "monthly").indexOf(identity);
		return index >= 0 ? 1 << index : "annually".equals(identity) ? 0x10 : 0;
	}

	/**
	 * Removes the named jobs of the group, or all its jobs when no name is given.
	 */
	protected void unscheduleJobs(String group, String... jobNames) {
		try {
			for (JobKey key : getScheduler().getJobKeys(GroupMatcher.jobGroupEquals(group))) {
				// No names means every job of the group. A failure part way keeps the jobs deleted
				// so far deleted.
				if (jobNames.length == 0 || Arrays.asList(jobNames).contains(key.getName())) {
					getScheduler().deleteJob(key);
					logger.info("Unscheduled " + key);
				}
			}
		} catch (SchedulerException e) {
			throw new IllegalStateException("Fail to unschedule jobs of " + group, e);
		}
	}

	/**
	 * The fault a service call fails with for the error code.
	 */
	protected ServiceException generateAxisFault(String errorCode) {
		// The error code serves as both message and code.
		return new ServiceException(errorCode, errorCode);
	}

	/**
	 * The fault a service call fails with when something went wrong inside the service.
	 */
	protected ServiceException generateInternalErrorAxisFault() {
		return generateAxisFault(FlashServiceErrorCode.Common_ErrorOccursInService);
	}

	/**
	 * What to do with a job a recovery point server handed back with an error: 0 to go on with
	 * it, -1 to drop it. Services whose jobs the server may skip say so.
	 */
	public int handleErrorFromRPS(BaseJobArg arg) {
		return 0;
	}

	/**
	 * Refuses a job of the type while a merge of the agent's recovery points runs.
	 */
	protected void checkForMergeRunning(String jobType) throws ServiceException {
		// Only a running merge refuses the job; jobType is used in the log alone.
		if (JobMonitorService.getInstance().isJobTypeRunning(JobMonitorService.MERGE_JOB_TYPE)) {
			logger.info("A merge is running, the " + jobType + " is refused.");
			throw generateAxisFault(FlashServiceErrorCode.Common_OtherJobIsRunning);
		}
	}

	/**
	 * The job for scheduled work that has no job class of its own here: it records that it fired.
	 */
	public static class ScheduledJob implements Job {
		/**
		 * Quartz builds the job through its no-argument constructor, so the class has to stay
		 * public and static.
		 */
		public void execute(JobExecutionContext context) {
			logger.info("Scheduled job " + context.getJobDetail().getKey() + " fired.");
		}
	}
}
