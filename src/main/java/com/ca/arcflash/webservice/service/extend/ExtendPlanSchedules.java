package com.ca.arcflash.webservice.service.extend;

import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.data.backup.extend.BaseBackupConfig;
import com.ca.arcflash.webservice.scheduler.DSTSimpleTrigger;

/**
 * The triggers of a plan's full, incremental and resync backups on its service's backup
 * scheduler: each enabled schedule repeats from the plan's backup start time, under the trigger
 * names and groups the makeup processors look for.
 */
class ExtendPlanSchedules {
	private static final Logger logger = Logger.getLogger(ExtendPlanSchedules.class);

	/**
	 * Indexed by backup type: 0 full, 1 incremental, 2 resync. The names must stay as written,
	 * because the makeup processors look triggers up by them.
	 */
	private static final String[] TRIGGER_NAMES = { "FullBackupTrigger", "IncremantalBackupTrigger",
			"ResyncBackupTrigger" };

	private final ExtendBackupService service;

	ExtendPlanSchedules(ExtendBackupService service) {
		this.service = service;
	}

	/**
	 * An in-memory scheduler of the name.
	 */
	static Properties schedulerProperties(String name) {
		// Jobs live in memory only and are lost on restart, so each start must resume all plans.
		// At most 4 jobs of one scheduler run at a time.
		Properties props = new Properties();
		props.setProperty("org.quartz.scheduler.instanceName", name);
		props.setProperty("org.quartz.threadPool.threadCount", "4");
		props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		return props;
	}

	private String getTriggerGroupName(String planGlobalGuid, int backupType) {
		switch (backupType) {
		case 0:
			return service.getFullBackupTriggerGroupName(planGlobalGuid);
		case 1:
			return service.getIncBackupTriggerGroupName(planGlobalGuid);
		// Any type other than 0 and 1 goes to the resync group.
		default:
			return service.getResyncBackupTriggerGroupName(planGlobalGuid);
		}
	}

	/**
	 * Replaces the plan's scheduled jobs by those of its schedules; other jobs of the plan, such
	 * as a backup asked for meanwhile, stay.
	 */
	void schedule(BaseBackupConfig config) throws SchedulerException {
		String planGlobalGuid = config.getPlanGlobalGuid();
		BackupSchedule[] schedules = { config.getFullBackupSchedule(), config.getIncrementalBackupSchedule(),
				config.getResyncBackupSchedule() };
		Scheduler scheduler = service.getBackupSchedule();
		for (int backupType = 0; backupType < schedules.length; backupType++) {
			// All three jobs are deleted first, triggers included, so a schedule disabled since
			// the last call loses its job.
			scheduler.deleteJob(service.generateJobDetail(planGlobalGuid, backupType).getKey());
		}
		for (int backupType = 0; backupType < schedules.length; backupType++) {
			BackupSchedule schedule = schedules[backupType];
			// A missing or disabled schedule, or one with an interval of zero or less, gets no
			// trigger.
			if (schedule == null || !schedule.isEnabled() || schedule.getInterval() <= 0) {
				continue;
			}
			JobDetail jd = service.generateJobDetail(planGlobalGuid, backupType);
			DSTSimpleTrigger trigger = new DSTSimpleTrigger();
			trigger.setKey(new TriggerKey(TRIGGER_NAMES[backupType], getTriggerGroupName(planGlobalGuid, backupType)));
			trigger.setJobKey(jd.getKey());
			trigger.setStartTime(new Date(config.getBackupStartTime()));
			// For example, interval 2 with unit HOUR repeats every 7,200,000 ms. Any unit other
			// than DAY or HOUR counts as minutes.
			trigger.setRepeatInterval(schedule.getInterval() * unitMillis(schedule.getIntervalUnit()));
			trigger.setRepeatCount(DSTSimpleTrigger.REPEAT_INDEFINITELY);
			// Fires missed while the scheduler was down are dropped and the trigger waits for its
			// next time, so no burst of backups runs.
			trigger.setMisfireInstruction(DSTSimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
			// true replaces a job of the same key that is still stored.
			scheduler.addJob(jd, true);
			scheduler.scheduleJob(trigger);
			logger.info("Scheduled " + jd.getKey() + " of plan " + planGlobalGuid + " from " + trigger.getStartTime());
		}
	}

	private static long unitMillis(int intervalUnit) {
		return intervalUnit == BackupSchedule.DAY ? 24 * 3600 * 1000L
				: intervalUnit == BackupSchedule.HOUR ? 3600 * 1000L : 60 * 1000L;
	}

	/**
	 * Removes the plan's backup jobs and triggers.
	 */
	void unschedule(String planGlobalGuid) {
		try {
			Scheduler scheduler = service.getBackupSchedule();
			// Every job in the plan's group is deleted, flagged ones too.
			for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(service.getBackupJobGroupName(planGlobalGuid)))) {
				scheduler.deleteJob(key);
			}
		} catch (SchedulerException e) {
			logger.error("Fail to unschedule plan " + planGlobalGuid, e);
		}
	}
}

/**
 * A scheduled backup of a node that was missed, kept until it is made up.
 */
class MissedJob {
	/**
	 * Holds what makeupMissedBackup needs to rerun the missed backup for its plan.
	 */
	final String planGlobalGuid;
	final int backupType;
	final int periodRetentionFlag;
	final long jobID;

	MissedJob(String planGlobalGuid, int backupType, int periodRetentionFlag, long jobID) {
		this.planGlobalGuid = planGlobalGuid;
		this.backupType = backupType;
		this.periodRetentionFlag = periodRetentionFlag;
		this.jobID = jobID;
	}
}
