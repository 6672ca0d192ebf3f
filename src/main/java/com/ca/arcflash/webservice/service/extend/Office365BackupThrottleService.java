/*
 * Schedules per-plan Quartz throttle jobs for Office 365 backups. It borrows the other scheduler
 * from Office365BackupService and starts it when constructed. The inherited
 * scheduleBackupThrottleJob first calls unschedule, then builds a new job with getJobDetail if the
 * plan has a throttle schedule. Both use getThrottleJobName and the group
 * "BackupThrottleJobGroup", so the job that gets deleted is the one that was created earlier.
 * getAdvanceSchedule reads the schedule from the plan's stored Office 365 config.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.extend.BaseBackupConfig;
import com.ca.arcflash.webservice.scheduler.extend.Office365BackupThrottleJob;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;

public class Office365BackupThrottleService extends ExtendBackupThrottleService {

    private static final Logger logger = Logger.getLogger(Office365BackupThrottleService.class);

    protected static final String OFFICE365_BACKUP_THROTTLE_JOB_NAME = "Office365BackupThrottleJob";

    /**
     * Created in the static initializer, so the constructor, and the scheduler start, run when the
     * class is first loaded.
     */
    private static Office365BackupThrottleService INSTANCE = new Office365BackupThrottleService();

    /**
     * A SchedulerException is logged and not rethrown, so the instance is still created.
     */
    public Office365BackupThrottleService() {
        try {
            scheduler = Office365BackupService.getInstance().getOtherScheduler();
            scheduler.start();
        }

        catch (SchedulerException e) {
            // Logs the message, or the exception itself when the message is null.
            logger.error(e.getMessage() == null ? e : e.getMessage());
        }
    }

    public static synchronized Office365BackupThrottleService getInstance() {

        return INSTANCE;
    }

    @Override
    protected AdvanceSchedule getAdvanceSchedule(String planGlobalGuid) {
        // An unknown plan GUID gives a null config, and then a null schedule.
        BaseBackupConfig cfg = Office365BackupService.getInstance().getOffice365BackupConfig(planGlobalGuid);
        if (cfg == null) {
            return null;
        }
        return cfg.getAdvanceSchedule();
    }

    @Override
    protected JobDetail getJobDetail(String planGlobalGuid) {
        // storeDurably keeps the job stored even when it has no triggers. The plan GUID goes into
        // the job data so that Office365BackupThrottleJob knows which plan to act on.
        return
                JobBuilder
                        .newJob(Office365BackupThrottleJob.class)
                        .withIdentity(getThrottleJobName(planGlobalGuid), "BackupThrottleJobGroup")
                        .storeDurably(true)
                        .usingJobData("planGlobalGuid", planGlobalGuid).build();
    }

    @Override
    protected String getThrottleJobName(String planGlobalGuid) {
        // For example, the GUID "p1" gives the job name "Office365BackupThrottleJob_p1".
        return new StringBuilder(OFFICE365_BACKUP_THROTTLE_JOB_NAME).append("_").append(planGlobalGuid).toString();
    }

    @Override
    protected void unschedule(String planGlobalGuid) {
        try {
            // Deleting a key that has no job does not throw. A SchedulerException is only logged,
            // and scheduling goes on.
            scheduler.deleteJob(new JobKey(getThrottleJobName(planGlobalGuid), "BackupThrottleJobGroup"));
        }
        catch (SchedulerException e) {
            logger.error(new StringBuilder("Failed to delete job: ").append(getThrottleJobName(planGlobalGuid)).toString());
        }
    }
}
