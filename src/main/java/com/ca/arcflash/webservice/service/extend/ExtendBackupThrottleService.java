package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.extend.BaseBackupConfig;
import com.ca.arcflash.webservice.service.AbstractBackupThrottleService;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;

/**
 * Base for per-product throttle services. Subclasses supply the schedule lookup, job naming, job
 * detail and unscheduling for each plan.
 */
public abstract class ExtendBackupThrottleService extends AbstractBackupThrottleService {

    private static final Logger logger = Logger.getLogger(ExtendBackupThrottleService.class);

    @Override
    protected abstract AdvanceSchedule getAdvanceSchedule(String planGlobalGuid);

    @Override
    protected abstract JobDetail getJobDetail(String planGlobalGuid);

    @Override
    protected abstract String getThrottleJobName(String planGlobalGuid);

    @Override
    protected abstract void unschedule(String planGlobalGuid);

    /**
     * Invalid input returns without touching any existing job; a config without a throttle
     * schedule only removes the plan's old job.
     */
    protected void scheduleBackupThrottleJob(BaseBackupConfig backupConfig) {
        // check the parameter.
        if (backupConfig == null || StringUtil.isEmptyOrNull(backupConfig.getPlanGlobalGuid())) {
            ExtendBackupThrottleService.logger
                    .error("Invalid parameter: BackupConfig or PlanGlobalGuid is null.");//$NON-NLS-1$
            return;
        }

        ExtendBackupThrottleService.logger.info(new StringBuilder("Schedule backup throttle job for plan ").append(backupConfig.getPlanGlobalGuid()).toString()); // $NON-NLS-1$

        // get the advance schedule
        AdvanceSchedule schedule = backupConfig.getAdvanceSchedule();

        // unschedule the old job detail with the same plan guid
        unschedule(backupConfig.getPlanGlobalGuid());

        // If there is no throttle schedule, we don't need to schedule it.
        if (!this.hasSchedule(schedule)) {
            ExtendBackupThrottleService.logger
                    .info("There is no Throttle Schedule. No need to schedule backup throttle job.");//$NON-NLS-1$
            return;
        }

        // get new job detail and scheduler it.
        schedule(getJobDetail(backupConfig.getPlanGlobalGuid()), schedule);
    }
}
