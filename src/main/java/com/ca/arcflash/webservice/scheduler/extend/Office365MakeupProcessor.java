/*
 * Decides whether a missed Office365 backup should be made up and, if so, logs the missed event
 * and fires the missed Quartz job again. The overridden hooks supply the checks: a retry-policy
 * test against the next scheduled event, whether the period already holds a matching restore
 * point, a recovery-point lookup, a running-job test, and the trigger and job group names. Hooks
 * that need the node cast the parameter to Office365BackupParameter and use the first node in its
 * list. For a plan whose destination is not D2D or RPS type, doMakeup hands the trigger to a
 * pooled thread that first waits for the RPS.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.data.ConnectionInfo;
import com.ca.arcflash.webservice.data.NextScheduleEvent;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.scheduler.AbstractBackUpMakeUpProcessor;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.RestoreService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;
import com.ca.arcflash.webservice.service.internal.BackupConverterUtil;
import com.ca.arcflash.webservice.service.internal.backup.AbstractBackupParameter;
import com.ca.arcflash.webservice.service.internal.backup.Office365BackupParameter;
import com.ca.arcflash.webservice.util.TheadPoolManager;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.impl.triggers.AbstractTrigger;

/**
 *  Handles the makeup of missed Office365 backups.
 */
public class Office365MakeupProcessor extends AbstractBackUpMakeUpProcessor
{
    private final static Logger logger = Logger.getLogger(Office365MakeupProcessor.class);

    /*
     * check the retry policy info for next backup schedule event. 
     * if conform, need do makeup
     */
    @Override
    protected boolean checkRetryPolicy4Next(AbstractBackupParameter backupParameter)
    {
        // Returns true, so the makeup goes ahead, when there is no next event, when the next event
        // is later than now plus the policy's near-to-next margin in minutes, or when the lookup
        // fails. For example, with a 30 minute margin at 10:00, a next event at 10:20 gives 10:30
        // after 10:20, so the makeup is skipped and logged; a next event at 10:45 lets it run.
        try
        {
            RetryPolicy retryPolicy = backupParameter.getService()
                    .getRetryPolicy(CommonService.RETRY_BACKUP);

            // A parameter of another subtype throws ClassCastException here, which the
            // ServiceException handler below does not catch.
            Office365BackupParameter office365BackupParameter = (Office365BackupParameter) backupParameter;

            NextScheduleEvent event = Office365BackupService.getInstance().getNextScheduleEvent(office365BackupParameter.getSingleNodeConfig());

            // With no next event there is nothing to collide with, so the makeup proceeds.
            if (event == null) {
                return true;
            }

            Date nextDate = event.getDate();
            // The UTC calendar only holds the next event's instant so that it can be compared with
            // the shifted current time.
            Calendar nextCalendar = getUTCNow();
            nextCalendar.setTimeInMillis(nextDate.getTime());

            Calendar now = getUTCNow();
            now.add(Calendar.MINUTE, retryPolicy.getNearToNextEvent());

            // Not after means now plus the margin falls at or before the next event, leaving
            // enough room for the makeup.
            if (!now.after(nextCalendar))
            {
                return true;
            }

            logger.info("end with too near to next event");
            
            String sNext = BackupConverterUtil.dateToString(nextDate);
            
            // The activity log entry names the next event's time so the user can see why the
            // missed job was not made up.
            backupParameter.getService().getNativeFacade().addLogActivity(
                    1L, 8451L,
                    WebServiceMessages.getResource("retryPolicyForMissedSkippedNext",
                            sNext, WebServiceMessages.getResource("retryPolicyMissedJob")),
                            /* whichWay */"", /* num */"", "", "");

            return false;
        }
        catch (ServiceException e)
        {
            logger.error("end", e);
            // A failure to read the policy or the next event errs toward running the makeup.
            return true;
        }
    }

    /*
     * check the period is backuped. 
     */
    @Override
    protected boolean isPeriodBackuped(AbstractBackupParameter backupParameter, Date[] period, int advFlag)
    {       
        // The period is read as start at index 0 and end at index 1, so the array must hold at
        // least two dates; this line is outside the try.
        logger.debug("StartDate:" + period[0] + " endDate:" + period[1] + "advflag:" + advFlag);
        
        try
        {
            
            BackupConfiguration planInfo = backupParameter.getBackupConfiguration();
            
            AbstractBackupService.CONN_INFO conn = backupParameter.getService().getCONN_INFO(planInfo);

            JRestorePoint[] points = backupParameter.getService().getNativeFacade().getRestorePoints(
                    planInfo.getDestination(), conn.getDomain(),conn.getUserName(), conn.getPwd(),
                    period[0], period[1], false);
                
            for (JRestorePoint point : points)
            {
                // advFlag is a bit mask, and a point matches when it shares any bit with it. For
                // example, 4 & 6 = 4 gives true, while 4 & 2 = 0 does not; an advFlag of 0 never
                // matches.
                if ((point.getDwBKAdvSchFlag() & advFlag) > 0)
                {
                    return true;
                }
            }
        }
        catch (java.lang.Throwable t)
        {
            // Any error, including a null points array that fails in the loop, is logged and the
            // period counts as not backed up.
            logger.error("isPeriodBackuped - end", t);
        }
        
        logger.debug("isPeriodBackuped:false - no such backups during period");

        return false;
    }
    
    /*
     * get the recovery points in the period. 
     */
    @Override
    protected RecoveryPoint[] getRecoveryPoints(AbstractBackupParameter backupParameter, Date begin, Date end)
        
    {
        // Stays null when the lookup fails, so callers get null rather than an exception.
        RecoveryPoint[] recoveryPoints  = null;
        
        AbstractBackupService.CONN_INFO conn = backupParameter.getService().getCONN_INFO(backupParameter.getBackupConfiguration());

        // The ConnectionInfo only gathers the destination and credentials, which are read straight
        // back out for the RestoreService call.
        ConnectionInfo info = new ConnectionInfo();
        info.setDestination(backupParameter.getBackupConfiguration().getDestination());
        info.setDomain(conn.getDomain());
        info.setUserName(conn.getUserName());
        info.setPassword(conn.getPwd());

        try
        {
            recoveryPoints = RestoreService.getInstance().getRecoveryPoints(info.getDestination(), info.getDomain(),info.getUserName(),info.getPassword(), begin,end, false);
        }
        catch (ServiceException se)
        {
            logger.error(se.getErrorCode());
            logger.error(CommonService.getInstance().getServiceError(se.getErrorCode(), se.getMultipleArguments()));
        }
        catch (java.lang.Throwable t)
        {
            logger.error("getRecoveryPoints failed", t);
        }          
        
        return recoveryPoints;
    }

    @Override
    protected boolean checkJobRunning(AbstractBackupParameter backupParameter)
    {
        Office365BackupParameter parameterOffice365 = (Office365BackupParameter)backupParameter;

        // Only the first node is checked, and an empty node list throws IndexOutOfBoundsException.
        Office365Node node = parameterOffice365.getSingleNodeConfig().getOffice365NodeList().get(0);

        // When a job of the type passed as the string "90" is running on this node, the makeup is
        // skipped and an activity log entry says so.
        if (ExtendServiceUtil.isJobRunning(node.getNodeUUID(), String.valueOf(90L)))
        {
            logger.debug("dealWithMissedBackup() - end with running job");

            backupParameter.getService().getNativeFacade().addLogActivity(
                    1L, 8451L,
                    WebServiceMessages.getResource("retryPolicyForMissedSkippedRunning",
                            WebServiceMessages.getResource("retryPolicyMissedJob")),
                            /* whichWay */"", /* num */"", "", "");

            return true;
        }

        return false;
    }

    @Override
    protected String getTriggerGroupName(AbstractBackupParameter backupParameter,
    		int backup_type)
    {
    	// Backup type 0 maps to the plan's full trigger group, 1 to incremental and 2 to resync;
    	// any other value gives an empty name.
    	switch(backup_type)
    	{
    		case 0:
    			return backupParameter.getService().getFullBackupTriggerGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
    		case 1:
    			return backupParameter.getService().getIncBackupTriggerGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
    		case 2:
    			return backupParameter.getService().getResyncBackupTriggerGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
    		default:
    			return "";
    	}
    	 
    }
    
    @Override
    protected String getBackupJobGroupName(AbstractBackupParameter backupParameter, int advFlag) 
    {
    	// advFlag is ignored, so every makeup for a plan uses the plan's single backup job group.
    	return backupParameter.getService().getBackupJobGroupName(backupParameter.getBackupConfiguration().getPlanGUID());
	}
    
    /**
     * <li>add the missed event activity log
     * <li>trigger the makeup job
     */
	@Override
	public void doMakeup( AbstractBackupParameter backupParameter, StringBuilder strBackupName, AbstractTrigger faultTrigger, int advSchOpt ) throws SchedulerException
    {
		// The cast and the first-node lookup have the same preconditions as in checkJobRunning;
		// the node UUID travels to the fired job in the job data map.
		Office365BackupParameter parameterOffice365 = (Office365BackupParameter)backupParameter;

    	Office365Node node = parameterOffice365.getSingleNodeConfig().getOffice365NodeList().get(0);
    	JobDataMap jobDataMap = new JobDataMap();
    	jobDataMap.put("jobName", WebServiceMessages.getResource("retryPolicyJobName"));
        jobDataMap.put("nodeUUID", node.getNodeUUID());
        logger.info("Do Makeup job for Office365 node: "+ node.getNodeUUID());

        // The full job name is split at its first dot into group and name. For example,
        // "grp.job1.x" gives group "grp" and name "job1.x". A name with no dot makes substring(0,
        // -1) throw before the try below.
        String fullJobName = faultTrigger.getFullJobName();
        int index = fullJobName.indexOf('.');
        String sFiredJobGrpName = fullJobName.substring(0, index);
        String sJobName = fullJobName.substring(index + 1);

        String sBackupName = BackupConverterUtil.backupIndicatorToName(strBackupName.toString());
        String sKind = WebServiceMessages.getResource("retryPolicyMissedJob");
        // The default message uses the regular schedule type. It is replaced below when advSchOpt
        // is a period whose identity matches daily, weekly, monthly or annually, ignoring case.
        String rawMsg = WebServiceMessages.getResource("retryPolicyForMissedScheduleTypeScheduled",
                sKind, WebServiceMessages.getResource("regular"), sBackupName);
        String[] types = { "daily", "weekly", "monthly", "annually"  };
        if(AdvanceScheduleUtils.isPeriod(advSchOpt))
        {
            String identity = AdvanceScheduleUtils.getIdentity(advSchOpt);
            for (String type : types)
            {
                if(type.equalsIgnoreCase(identity))
                {
                    //make up the type message log.
                    logger.info("is " + identity + "  makeup");
                    rawMsg = WebServiceMessages.getResource("retryPolicyForMissedScheduleTypeScheduled",
                            sKind, WebServiceMessages.getResource(type), sBackupName);
                    break;
                }
            }
        }
      logger.info("make up message:" + rawMsg);
        // add the activity log for the makeup job
      backupParameter.getService().getNativeFacade().addLogActivity(
                1L, 8451L,
                rawMsg, /* whichWay */"", /* num */"", "", "");

        try
        {
            // For D2D or RPS destination types the job fires at once on this thread.
            if(backupParameter.getBackupConfiguration().isD2dOrRPSDestType()){
                backupParameter.getService()
                        .getBackupSchedule().triggerJob(
                        new JobKey(sJobName, sFiredJobGrpName),
                        jobDataMap);
            }
            else{
            RpsHost host = backupParameter.getBackupConfiguration().getBackupRpsDestSetting()
                    .getRpsHost();
            host.getRhostname();
            // Final copies let the anonymous Callable capture the job name and group.
            final String finalJobNameD2DTORPS = sJobName;
            final String finalJobGrpNameD2DTORPS = sFiredJobGrpName;
            // wait for the RPS to be ready, then trigger the job
            Callable<Boolean> runTask = new Callable<Boolean>(){
                private void wait4RPS() throws Exception
                {
                    // Polls checkRPS4Backup every 3 seconds until it returns non-null, treating
                    // exceptions as not ready. The counter is tested after each sleep, so the loop
                    // gives up after 21 failed polls, about 63 seconds.
                    int cnt = 0;
                    while ( true ) {
                        try {
                            RpsPolicy4D2D ret = backupParameter.getService().checkRPS4Backup(backupParameter.getBackupConfiguration());
                            if(ret != null)
                                break;
                        } catch(Exception e) {
                            logger.error("error", e);
                        }

                        Thread.sleep(3000);
                        if(cnt++ >= 20)
                            break;
                    }
                }

                @Override
                public Boolean call() throws Exception {
                    // The job is triggered once the wait ends, whether or not the RPS became
                    // ready.
                    wait4RPS();
                    backupParameter.getService()
                    .getBackupSchedule().triggerJob(
                            new JobKey(finalJobNameD2DTORPS, finalJobGrpNameD2DTORPS),
                            jobDataMap);
                    return true;
                }
            };
            // The Future is not kept, so doMakeup returns before the delayed trigger runs.
            ExecutorService es = TheadPoolManager.getThreadPool("utilTheadPool");
            es.submit(runTask);

            }
        }
        catch (Exception e)
        {
            // Trigger or submit failures are logged here, and the final trigger log line below is
            // still written.
            logger.error("Schedule Makeup failed", e);
        }
        logger.info(String.format("trigger a missed backup job, triggerName[%s] backupType[%s]",fullJobName, strBackupName));
    }

}
