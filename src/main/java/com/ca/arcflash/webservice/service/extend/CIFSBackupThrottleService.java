/*
 * Supplies the CIFS-specific pieces that ExtendBackupThrottleService needs: the plan's advance
 * schedule from the CIFS backup configuration, a durable Quartz job per plan GUID, its name, and
 * its deletion. The Quartz scheduler is the one CIFSBackupService exposes as its other scheduler,
 * and it is started when this service is constructed. Every job it builds or deletes uses the
 * group "BackupThrottleJobGroup".
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.extend.BaseBackupConfig;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupThrottleJob;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;

public class CIFSBackupThrottleService extends ExtendBackupThrottleService {
    private static final Logger logger = Logger.getLogger(CIFSBackupThrottleService.class);
	protected static final String CIFS_BACKUP_THROTTLE_JOB_NAME = "CIFSBackupThrottleJob";
	private static CIFSBackupThrottleService INSTANCE = new CIFSBackupThrottleService();
	
	public CIFSBackupThrottleService(){
		super();
		try {
			// Shares the scheduler with CIFSBackupService; if starting fails, the error is logged
			// and the service is still created.
			scheduler = CIFSBackupService.getInstance().getOtherScheduler();
			scheduler.start();
		} catch (SchedulerException e) {
			logger.error(e.getMessage()==null?e:e.getMessage());
		}
	}
	
	public synchronized static CIFSBackupThrottleService getInstance(){
		return INSTANCE;
	}

	@Override
	protected AdvanceSchedule getAdvanceSchedule(String planGlobalGuid) {
		// A plan with no CIFS configuration yields a null schedule.
		BaseBackupConfig bc = CIFSBackupService.getInstance().getCIFSBackupConfig(planGlobalGuid);
		if (bc == null) {
			return null;
		}
		return bc.getAdvanceSchedule();

	}

	@Override
	protected JobDetail getJobDetail(String planGlobalGuid) {
		// Durable, so Quartz keeps the job even when no trigger is attached; the job reads its
		// plan from the "planGlobalGuid" data entry.
		return JobBuilder.newJob(CIFSBackupThrottleJob.class).
								withIdentity(getThrottleJobName(planGlobalGuid), "BackupThrottleJobGroup").
								storeDurably(true).
								usingJobData("planGlobalGuid",planGlobalGuid).build();
	}

	@Override
	protected String getThrottleJobName(String planGlobalGuid) {
		// Example: plan GUID "abc" gives "CIFSBackupThrottleJob_abc".
		return new StringBuilder(CIFS_BACKUP_THROTTLE_JOB_NAME).append("_").append(planGlobalGuid).toString();
	}

	@Override
	protected void unschedule(String planGlobalGuid) {
		try {
			// Uses the same name and group as getJobDetail, so it deletes the job that method
			// describes; a failure is logged and not rethrown.
			scheduler.deleteJob(new JobKey(getThrottleJobName(planGlobalGuid) ,"BackupThrottleJobGroup"));
		} catch (SchedulerException e) {
			logger.error(new StringBuilder("Failed to delete job: ").append(getThrottleJobName(planGlobalGuid)).toString());
		}
	}
}
