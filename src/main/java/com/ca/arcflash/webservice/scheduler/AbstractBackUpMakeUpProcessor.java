/*
 * Detects scheduled backups that were missed and fires one makeup backup job through the Quartz
 * scheduler. The entry point skips paused nodes and then branches on the configuration's data
 * format. Format 0 checks the fixed full, resync and incremental triggers in that order. Other
 * formats first try each enabled period schedule and fall back to the repeat schedule. Both paths
 * first check the schedule flags, the backup retry policy and whether a job is running, and they
 * fire at most one job per call. Subclasses supply the trigger and job group names, the recovery
 * points that decide whether a slot was covered, and the job-state and period-coverage checks.
 */
package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.service.schedule.trigger.ArcserveTrigger;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.PeriodSchedule;
import com.ca.arcflash.webservice.data.PeriodScheduleItem;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupSchedule;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.internal.BackupConverterUtil;
import com.ca.arcflash.webservice.service.internal.backup.AbstractBackupParameter;
import com.ca.arcflash.webservice.util.ScheduleUtils;
import com.ca.arcflash.webservice.util.TheadPoolManager;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.AbstractTrigger;

/**
 * Base for makeup processors; a subclass fits it to a concrete scheduler layout by naming trigger
 * and job groups per backup type (0 full, 1 incremental, 2 resync) and by supplying recovery
 * points and job-state checks.
 */
public abstract class AbstractBackUpMakeUpProcessor {
	
	private static final Logger logger = Logger
			.getLogger(AbstractBackUpMakeUpProcessor.class);
	
	
	/**
	 * A paused node ends the call before any policy check; the base isNodePaused returns false, so
	 * only an override can stop it here. Data format 0 takes the standard path, and every other
	 * value takes the advanced path.
	 */
	public void dealWithMissedBackup(AbstractBackupParameter backupParameter) {
		
		if (isNodePaused(backupParameter)) {
			logger.info("makeup will not be triggered, since node is pasued");
			return;
		}
		
		if (backupParameter.getBackupConfiguration().getBackupDataFormat() == 0) {
			dealWithMissedBackupStandardFormat(backupParameter);
		} else {
			dealWithMissedBackupAdvancedFormat(backupParameter);
		}
	}

	/**
	 * advanced format backup makeup schedule
	 * 		advanced repeat makeup schedule
	 * 		period(daily, weekly, monthly, annually) makeup schedule
	 * @param backupParameter
	 */
	public void dealWithMissedBackupAdvancedFormat(AbstractBackupParameter backupParameter) {
		logger.debug("dealWithMissedBackupAdvancedFormat() - begin");
		// Gates run in order and each returns quietly: schedule present and already started, retry
		// policy allowing missed backups, no job running. Any exception, including one from a
		// gate, is logged and swallowed, so the caller never sees a failure.
		try {
			// check adv schedule flag
			if (!checkAdvScheduleEnabled(backupParameter)){
				return;
			}

			// Check policy
			if (!checkRetryPolicyAllowed(backupParameter)) {
				return;
			}

			// Capture the job running & pause flag
			if (checkJobRunning(backupParameter)) {
				return;
			}
			
			AdvanceSchedule schedule = backupParameter.getBackupConfiguration().getAdvanceSchedule();
			// Period schedules take precedence: the repeat schedule is only examined when no
			// period item reported a makeup, so a single call never makes up both.
			if(AdvanceScheduleUtils.isPeriodScheduleEnabled(schedule)){
				boolean isPeriodTrigged = processPeriodSchedule(backupParameter);
				if(isPeriodTrigged){
					return;
				}
			}
			processAdvRepeatSchedule(backupParameter);
			
		} catch(Exception e) {
			logger.error("dealWithMissedBackupAdvancedFormat failed,",e);
		}
		logger.debug("dealWithMissedBackupAdvancedFormat() - end");
	}

	/**
	 * check standard backup schedule's enable flag
	 * @param configuration
	 * @return
	 */
	private boolean checkScheduleEnabled(
			BackupConfiguration configuration) {
		// Returns true if at least one of the full, incremental and resync schedules exists and is
		// enabled; a missing schedule counts as disabled, so a configuration with all three null
		// ends the standard path.
		boolean fullScheduled = false;
		boolean increScheduled = false;
		boolean resyncScheduled = false;
		BackupSchedule backupSchedule = configuration.getFullBackupSchedule();
		if (backupSchedule != null) {
			fullScheduled = backupSchedule.isEnabled();
		}
		backupSchedule = configuration.getIncrementalBackupSchedule();
		if (backupSchedule != null) {
			increScheduled = backupSchedule.isEnabled();
		}
		backupSchedule = configuration.getResyncBackupSchedule();
		if (backupSchedule != null) {
			resyncScheduled = backupSchedule.isEnabled();
		}
		if (!fullScheduled && !increScheduled && !resyncScheduled) {
			logger
					.debug("dealWithMissedBackup() - end with no backup scheduled in configuration");
			return false;
		}
		return true;
	}
	/**
	 * check standard backup schedule's enable flag by type
	 * @param configuration
	 * @param backupType 0 full, 1 incremental, 2 resync
	 * @return
	 */
	private boolean checkScheduleEnabled(BackupConfiguration configuration,int backupType){
		BackupSchedule backupSchedule = null;
		
		switch(backupType){
		case 0:
			backupSchedule = configuration.getFullBackupSchedule();
			break;
		case 1:
			backupSchedule = configuration.getIncrementalBackupSchedule();
			break;
		case 2:
			backupSchedule = configuration.getResyncBackupSchedule();
			break;
		}
		if (backupSchedule == null) {
			return false;
		}
		else {
			return backupSchedule.isEnabled();
		}
	}
	/**
	 *  get trigger by type
	 * @param backupParameter
	 * @param type
	 * @return trigger
	 * @throws SchedulerException
	 */
	protected Trigger getTriggerByType(AbstractBackupParameter backupParameter,int type) throws SchedulerException {
		// Trigger names are fixed per type while the group comes from the subclass; a type other
		// than 0, 1 or 2 returns null, as does a key the scheduler does not hold.
		Trigger trigger = null;
		switch(type){
		case 0:
			trigger = backupParameter.getService().getBackupSchedule().getTrigger(
					new TriggerKey("FullBackupTrigger", getTriggerGroupName(backupParameter,type)));
			break;
		case 1:
			trigger = backupParameter.getService().getBackupSchedule().getTrigger(
					new TriggerKey("IncremantalBackupTrigger", getTriggerGroupName(backupParameter,type)));
			break;
		case 2:
			trigger = backupParameter.getService().getBackupSchedule().getTrigger(
					new TriggerKey("ResyncBackupTrigger", getTriggerGroupName(backupParameter,type)));
			break;
		}
		return trigger;
	}
	/**
	 * get trigger's group name
	 * @param backupParameter
	 * @param backupType
	 * @return
	 */
	protected abstract String getTriggerGroupName(AbstractBackupParameter backupParameter, int backupType);

	/**
	 * Supplies the job group used with the fixed names from getJobName when the standard path
	 * fires a job.
	 */
	protected abstract String getBackupJobGroupName(AbstractBackupParameter backupParameter, int backupType);
	
	
	/**
	 * convert type to string
	 * 	
	 * @param type
	 * @return 
	 */
	private String convertType2String(int type){
		// Used only in debug log text; types outside 0 to 2 give an empty string.
		String stype = "";
		switch(type){
		case 0:
			stype = "full";
			break;
		case 1:
			stype = "incremental";
			break;
		case 2:
			stype = "resync";
			break;
		}
		return stype;
	}
	/**
	 * get job's name by type
	 * @param type
	 * @return
	 */
	private String getJobName(int type){
		// These names serve both as scheduler job keys and, through backupIndicatorToName, as the
		// job label in the activity log; an unknown type gives an empty name.
		String jobname = "";
		switch(type){
		case 0:
			jobname = "FullBackupJob";
			break;
		case 1:
			jobname = "IncrementalBackupJob";
			break;
		case 2:
			jobname = "ResyncBackupJob";
			break;
		}
		return jobname;
	}
	
	/**
	 * Standard-format makeup for one type; returns true only when a job was actually triggered,
	 * which ends the caller's loop. Only DSTSimpleTrigger instances are considered, so any other
	 * trigger kind, or none, yields false.
	 */
	private boolean doMakeup(AbstractBackupParameter backupParameter, int type) throws SchedulerException{
		boolean isEnable = checkScheduleEnabled(backupParameter.getBackupConfiguration(), type);
		if(!isEnable){
			return false;
		}
		String typeInString = convertType2String(type);
		Trigger trigger = getTriggerByType(backupParameter, type);
		if (trigger!=null && (trigger instanceof DSTSimpleTrigger)){
			final Date currentTime = getUTCNow().getTime();
			final RetryPolicy policy = backupParameter.getService().getRetryPolicy(CommonService.RETRY_BACKUP);
			// If the trigger fired within the retry policy's near-to-next-event minutes, the slot
			// is treated as handled and no makeup is attempted.
			boolean isJustTriggered = isJobJustTriggered(trigger, currentTime,policy.getNearToNextEvent());
			if (! isJustTriggered)
			{
				// The latest scheduled fire time between the configured backup start time and now
				// is the slot that should have produced a backup.
				Date fireTimeBefore =  ((DSTSimpleTrigger) trigger).getFireTimeBefore(new Date(backupParameter
						.getBackupConfiguration().getBackupStartTime()), currentTime);
			
				if (fireTimeBefore == null) {
					logger.debug("dealWithMissedBackup() - previous "+typeInString+" Trigger fire time is null");
				} else if(fireTimeBefore.after(currentTime)){
					logger.debug("dealWithMissedBackup() - previous "+typeInString+" Trigger fire time is after current time");
				}
				else {
					// Recovery points between that slot and now decide whether it was covered; see
					// isBacked for which backup types count.
					boolean isbacked = isBacked( backupParameter, type, fireTimeBefore, currentTime);
					if (!isbacked) {
						// The activity entry is written before the job is fired, so it appears
						// even if triggerJob throws; that exception propagates to the caller's
						// catch.
						backupParameter.getService().getNativeFacade().addLogActivity(1L, 8451L, WebServiceMessages.getResource(
								"retryPolicyForMissedScheduled",
								WebServiceMessages.getResource("retryPolicyMissedJob"),
								BackupConverterUtil.backupIndicatorToName(getJobName(type))), "", "", "", "");
						backupParameter.getService().getBackupSchedule().triggerJob(
								new JobKey(getJobName(type), getBackupJobGroupName(backupParameter, type)));
						logger.debug("dealWithMissedBackup() - end trigger a missed "+typeInString+" backup");
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Same gates as the advanced path, plus checkRetryPolicy4Next, which this path applies once
	 * before looking at any trigger. Only SchedulerException is caught here; runtime exceptions
	 * reach the caller.
	 */
	public void dealWithMissedBackupStandardFormat(AbstractBackupParameter backupParameter) {
		logger.debug("dealWithMissedBackup() - begin");
		//check schedule enable flag
		BackupConfiguration configuration = backupParameter
					.getBackupConfiguration();

		if (!checkScheduleEnabled(configuration)) {
			return;
		}
		// Check policy
		if (!checkRetryPolicyAllowed(backupParameter)) {
			return;
		}

		// Capture the job running & pause flag
		if (checkJobRunning(backupParameter)) {
			return;
		}
		
		if (!this.checkRetryPolicy4Next(backupParameter)) {
			return;
		}
		
		// full, resync, incremental
		int[] backupTypesOrder = new int[]{0, 2, 1};
		// Types are tried full, resync, incremental; the first one that triggers ends the loop, so
		// a missed full slot keeps a missed incremental from being checked in the same call.
		try {
			for(int type:backupTypesOrder){				
				boolean isScheduled = doMakeup(backupParameter, type);
				if(isScheduled){
					break;
				}
			}
		} catch (SchedulerException e) {
			logger.error("dealWithMissedBackup() - end", e);
		}
		logger.debug("dealWithMissedBackup() - end");
	}
	

	/**
	 * process period schedules
	 * 
	 * for loop :user defined period schedules
	 * step1: Get the time range
	 * step2: Check if there are a recovery point within the period range
	 * step3: if no recovery point, trigger the makeup job
	 * step4: if one of schedule is trigged for make up, skip the follow actions and exit
	 * 
	 * @param backupParameter
	 * @return
	 */
	private boolean processPeriodSchedule(AbstractBackupParameter backupParameter) {

		// Stays false on any exception unless a makeup was already found; Throwable is caught so
		// one failing item cannot abort the advanced path, which then falls through to the repeat
		// schedule.
		boolean isPeriodTrigged = false;
		try {
			PeriodSchedule ps = backupParameter.getBackupConfiguration().getAdvanceSchedule().getPeriodSchedule();
			List<PeriodScheduleItem> periodSchedules = AdvanceScheduleUtils.convertToList(ps);
			for(PeriodScheduleItem item : periodSchedules)
			{
				if(item != null && item.isEnabled())
				{
					boolean isTrigged = false;
					String identity = item.getIdentity();
						
					// Get the time range
					Date[] range = AdvanceScheduleUtils.getTimeRange(identity, item);
					// The retention value acts as the period flag from here on: it selects which
					// recovery points count, which trigger priorities are eligible and which
					// conflict bits are tested.
					int periodFlag = AdvanceScheduleUtils.getRetentionValue(item);
					// Check if there are a recovery point within the period range
					boolean periodBackuped = isPeriodBackuped(backupParameter, range, periodFlag);
					
					// if no recovery point, trigger the makeup job
					if( !periodBackuped )
					{
						// The walk starts from the earliest successful recovery point carrying
						// this same flag, clamped to the schedule start; see getStartTime.
						Date startPointOfTime = getStartTime(backupParameter,periodFlag);
						logger.debug("startPointOfTime:"+startPointOfTime);
						// triggerMakeup reports true whenever it found a makeup trigger, and that
						// ends the loop over the remaining items.
						isTrigged = triggerMakeup(backupParameter,startPointOfTime,range,periodFlag);
					}
					
					logger.info(identity + " makeup:"+isTrigged);
					isPeriodTrigged |= isTrigged;
					// if one of schedule is trigged for make up, skip the follow actions and exit
					if( isPeriodTrigged )
					{
						break;
					}
				}
			}
		
		} catch (SchedulerException e) {
			logger.error("processPeriodSchedule() - end", e);
		}catch (Throwable e) {
			logger.error("processPeriodSchedule() - end with error:", e);
		}
		return isPeriodTrigged;
	}

	/**
	 * Repeat-schedule makeup uses flag 0 and no range, so the start time counts only recovery
	 * points with retention flag 0 and coverage is judged per backup type by isBacked; errors are
	 * logged and swallowed.
	 */
	private void processAdvRepeatSchedule(AbstractBackupParameter backupParameter) {
		try {
			Date startCheckTime = getStartTime(backupParameter, 0);
			triggerMakeup(backupParameter, startCheckTime, null, 0);
		} catch (Throwable e) {
			logger.error("processAdvRepeatSchedule failed",e);
		}
	}



	/**
	 * Needs a configuration and an advance schedule whose start time is not after the current
	 * time.
	 */
	private boolean checkAdvScheduleEnabled(AbstractBackupParameter backupParameter) {
		BackupConfiguration configuration = backupParameter.getBackupConfiguration();
		if (configuration == null ){
			logger
					.debug("dealWithMissedBackup() - end with null configuration");
			return false;			
		}
		
		AdvanceSchedule advanceSchedule = configuration.getAdvanceSchedule();
		if (advanceSchedule == null) {
			logger
			.debug("dealWithMissedBackup() - end with disable the advance backup scheduled in configuration");
			return false;
		}
		
		Date start = new Date(advanceSchedule.getScheduleStartTime());
		Date current = new Date();
		if (start.after(current)) {
			logger.debug("dealWithMissedBackup() - end with schedule does not start yet.Schedule will start at " + start);
			return false;
		}
		return true;
	}

	/**
	 * Both the policy's overall flag and its missed-backup flag must be on; otherwise a note goes
	 * to the activity log on every call before returning false.
	 */
	protected boolean checkRetryPolicyAllowed(
			AbstractBackupParameter backupParameter) {
		RetryPolicy policy = backupParameter.getService().getRetryPolicy(
				CommonService.RETRY_BACKUP);
		if (!policy.isEnabled() || !policy.isMissedEnabled()) {
			logger
					.debug("dealWithMissedBackup() - end with disabled retry policy for missed(s) backup");
			backupParameter.getService().getNativeFacade().addLogActivity(1L, 8451L, WebServiceMessages.getResource(
					"retryPolicyForMissedDisabled"), "", "", "", "");
			return false;
		}
		return true;
	}
	
	/**
	 * Hook for subclasses; the base class never reports a paused node.
	 */
	protected boolean isNodePaused(AbstractBackupParameter backupParameter) {
		return false;
	}
	
	/**
	 * Returning true means a job is already running, and no makeup is attempted.
	 */
	protected abstract boolean checkJobRunning(AbstractBackupParameter backupParameter);

	/**
	 * The standard path applies this once before any type; the advanced path applies it in
	 * triggerMakeup, after a trigger was chosen, only for non-period makeups.
	 */
	protected abstract boolean checkRetryPolicy4Next(AbstractBackupParameter backupParameter);
	
	/**
	 * Decides whether the given time range already has a recovery point for this period flag;
	 * false leads to a makeup attempt.
	 */
	protected abstract boolean isPeriodBackuped(AbstractBackupParameter backupParameter, Date[] range,
			int periodRetentionFlag);

	/**
	 * Returning null means the points could not be read; each isBacked overload then treats the
	 * slot as covered, and getStartTime starts from the current time.
	 */
	protected abstract RecoveryPoint[] getRecoveryPoints(
			AbstractBackupParameter backupParameter, Date scheduleStartDate,
			Date currentTime);

	

	/**
	 * getMakeupTrigger -- get the make up job name
	 * 
	 * @param backupParameter
	 * @param retBackupName  make up job name
	 * @param startCheckTime
	 * @param range
	 *            null for the advance repeat schedule; the period time range for a
	 *            period(daily/weekly/monthly/annually) schedule
	 * @param periodFlag
	 *            period retention flag, 0 for no period
	 * @return       -- trigger
	 * @throws SchedulerException
	 */
	protected Trigger getMakeupTrigger(AbstractBackupParameter backupParameter,
			StringBuilder retBackupName, Date startCheckTime, Date[] range, int periodFlag) throws SchedulerException {
		// Backup kinds are checked full, resync, incremental, and within each kind every trigger
		// in its group is walked forward from startCheckTime to its last fire before now. The
		// trigger with the latest such time wins in its group (ties keep the first); then the slot
		// is checked for conflicts and coverage, and the first kind whose slot is uncovered sets
		// retBackupName and returns its trigger.
		Trigger makeupTrigger = null;
		
		// The arrays run in parallel: index 0 full, 1 resync, 2 incremental, matching the type
		// codes in backupTypesOrder.
		String[] backupNames = new String[] { "FullBackupJob",
				"ResyncBackupJob",
				"IncrementalBackupJob" };
		String[] triggerGroupNames = new String[]{getTriggerGroupName(backupParameter, 0),
				getTriggerGroupName(backupParameter, 2),
				getTriggerGroupName(backupParameter, 1)};
		
		// full, resync, incremental
		int[] backupTypesOrder = new int[]{0, 2, 1};
		
		Date currentTime = Calendar.getInstance().getTime();
		for(int index=0;index<backupNames.length;index++)
		{
			String triggerGroupName = triggerGroupNames[index];
			
			String[] triggerNames = ScheduleUtils.getTriggerNames(backupParameter.getService().getBackupSchedule(),
					triggerGroupName);
			
			if (triggerNames != null && triggerNames.length > 0) {
				Trigger trigger = null;

				Date makeupStartDate = null;
				Date nextFiredTime = null;
				 Date lastFiredTime = startCheckTime;
				 boolean isNotConflict = true;
				// next fire time and conflict flag of the chosen trigger
				Date makeupNextFiredTime = null;
				boolean makeupNotConflict = true;
				for (String triggerName : triggerNames) {
					Trigger curTrigger = backupParameter.getService()
							.getBackupSchedule().getTrigger(
									new TriggerKey(triggerName, triggerGroupName));
					boolean isPeriod = AdvanceScheduleUtils.isPeriod(periodFlag);

					// When isPeriod is false, triggers with a period priority are skipped; flags
					// 16, 4, 2 and 1 each accept only triggers of priority 350, 250, 200 and 150
					// respectively.
					if (curTrigger != null
							&& (isPeriod || !isPeriodTrigger(curTrigger))
							&& (periodFlag != 16 || curTrigger
									.getPriority() == 350)
							&& (periodFlag != 4 || curTrigger
									.getPriority() == 250)
							&& (periodFlag != 2 || curTrigger
									.getPriority() == 200)
							&& (periodFlag != 1 || curTrigger
									.getPriority() == 150)
							) {
						isNotConflict = true;
						 // Reset per trigger so one trigger's walk never starts from another
						 // trigger's result.
						 lastFiredTime = startCheckTime;
						nextFiredTime = curTrigger
								.getFireTimeAfter(lastFiredTime);
						// walk forward to the last fire time before the current time
						if( range != null || (nextFiredTime!=null && nextFiredTime.compareTo(currentTime) <0) )
						{
							
							// at most 35040 steps (one year of 15-minute repeats)
							int counter = 0;
							// Example: hourly fires from 08:00 with startCheckTime 08:30 and now
							// 11:10 give first fire 09:00, then lastFiredTime 09:00, 10:00, 11:00,
							// stopping because 12:00 is not before now. Without a range, a trigger
							// whose first fire is not before now is skipped; with a range it stays
							// a candidate with lastFiredTime equal to startCheckTime.
							while ((nextFiredTime != null && nextFiredTime
									.compareTo(currentTime) < 0)) {
								if( counter >= 35040 )
								{
									break;
								}
								counter++;
								lastFiredTime = nextFiredTime;
								nextFiredTime = curTrigger
										.getFireTimeAfter(lastFiredTime);
							}
							// Only an ArcserveTrigger can report a priority conflict at
							// lastFiredTime; any other trigger keeps isNotConflict true.
							if (curTrigger instanceof ArcserveTrigger ) {
								ArcserveTrigger lowTrigger = (ArcserveTrigger)curTrigger;
								isNotConflict = lowTrigger.isNotConflictWithPriorityAfter(lastFiredTime);
							}
							// Keep the candidate with the latest last fire time, together with its
							// next fire and conflict flag, which the period test below reads.
							if( makeupStartDate == null ){
								makeupStartDate = lastFiredTime;
								trigger = curTrigger;
								makeupNextFiredTime = nextFiredTime;
								makeupNotConflict = isNotConflict;
							}
							else if( lastFiredTime.compareTo(makeupStartDate) > 0 ){
								makeupStartDate = lastFiredTime;
								trigger = curTrigger;
								makeupNextFiredTime = nextFiredTime;
								makeupNotConflict = isNotConflict;
							}
						}
					}
				}
				if(makeupStartDate != null)
				{
					
					// A conflict stops the search across all remaining kinds, not just this one,
					// so the method returns null.
					if ( hasConflict( backupParameter,makeupStartDate,periodFlag ) )
					{
						break;
					}
					// Repeat makeups: if a matching recovery point lies between the slot and now,
					// the next kind is tried; otherwise this kind is chosen.
					if (range == null) {
						boolean isbacked = isBacked(backupParameter,backupTypesOrder[index],makeupStartDate,currentTime);
						if(!isbacked)
						{
							retBackupName.append(backupNames[index]);
							makeupTrigger = trigger;
							break;
						}
						else{
							continue;
						}
					}
					else { // period
						// Only for period makeups. Fires when the chosen trigger has no fire time
						// left, or its next fire is past the range end and at least one range
						// length after startCheckTime, and the chosen trigger had no priority
						// conflict.
						if ( (makeupNextFiredTime == null || makeupNextFiredTime.after( range[1])
								&& makeupNextFiredTime.getTime() >= startCheckTime.getTime() 
								 + range[1].getTime() - range[0].getTime()) && makeupNotConflict )  {
							// Example: the range covers day D from 00:00 to 24:00 and
							// startCheckTime is D 08:00; a next fire on D+1 at 09:00 is 25 hours
							// after the start and qualifies, while one on D+1 at 07:00 is only 23
							// hours after, so the next kind is tried.
							retBackupName.append(backupNames[index]);
							makeupTrigger = trigger;
							break;
						}
						else {
							continue;
						}
					}
				}
			}
		}

		// Null when no kind produced a candidate slot, when a conflict was found, or when every
		// candidate slot failed its coverage test.
		return makeupTrigger;

	}

	/**
	 * use in the standard version. Check if there is a recovery point of the
	 * given backup type within the range
	 * 
	 * 
	 * @param backupParameter
	 * @param backupType
	 *            0 full, 1 incremental, 2 resync
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	private boolean isBacked(AbstractBackupParameter backupParameter, int backupType,
			Date startDate, Date endDate) {
		// One matching recovery point between startDate and endDate is enough: a full point covers
		// any type, a resync point also covers an incremental, and otherwise the types must match.
		// Example: checking for an incremental with only a resync point returns true, while
		// checking for a resync with only an incremental point returns false.
		logger.debug("isBacked() - start");
		if(logger.isDebugEnabled()){
			logger.debug("backupType:"+backupType+" StartDate:"+startDate+" endDate:"+endDate );
		}
		RecoveryPoint[] recoveryPoints = getRecoveryPoints(backupParameter, startDate,
				endDate);
		// Unreadable points make the slot count as covered, so a read failure never triggers a
		// makeup through this check.
		if (recoveryPoints == null) {
			logger.warn("fail to get recovery points' infomation, so we assume there is no missed backup job.");
			return true;
		}
		for (int i = 0; i < recoveryPoints.length; i++) {

			RecoveryPoint recoveryPoint = recoveryPoints[i];
			
			int type = recoveryPoint.getBackupType();
			if ( type == 0 ){
				return true;
			}
			if (backupType == 1 && type == 2) {
				return true;
			}
			if (backupType == type) {
				logger.debug("isBacked - end with true during period");
				return true;
			}
		}
		logger.debug("isBacked - end with false due to no such backups during period");
		return false;
	}
	
	/**
	 * Overridable source of the current time for the standard path.
	 */
	protected Calendar getUTCNow(){
		return AdvanceScheduleUtils.getServerCalendar();
	}
	
	/**
	 * These four priorities mark period triggers; getMakeupTrigger uses the same values to pair
	 * triggers with period flags 16, 4, 2 and 1.
	 */
	protected boolean isPeriodTrigger(Trigger curTrigger) {

		if (curTrigger.getPriority() == 350
				|| curTrigger.getPriority() == 250
				|| curTrigger.getPriority() == 200
				|| curTrigger.getPriority() == 150) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True when the previous fire plus nearEventInMinutes is still after currentTime. Example: a
	 * previous fire at 10:00 with 5 minutes gives 10:05, so at 10:03 the job counts as just
	 * triggered and at 10:06 it does not; a trigger that never fired returns false.
	 */
	protected boolean isJobJustTriggered(Trigger trigger,Date currentTime,int nearEventInMinutes) {
		Date prevTime = trigger.getPreviousFireTime();
		
		if (prevTime != null) {
			Calendar serverCalendar = AdvanceScheduleUtils.getServerCalendar();
			serverCalendar.setTimeInMillis(prevTime.getTime());

			serverCalendar.add(Calendar.MINUTE, nearEventInMinutes);
			final Date nextFireTimeBefore = serverCalendar.getTime();
			if ( nextFireTimeBefore.after(currentTime))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param backupParameter
	 * @return  the start point of time:
	 * 1. no recovery point, return schedule start time ; 
	 * 2. no valid recovery point after the schedule start time, return schedule start time;
	 * 3. if there are some valid recovery point, the start point of time is the earlist valid recovery point
	 * 
	 * @throws ServiceException 
	 */
	protected Date getStartTime(AbstractBackupParameter backupParameter, int periodRetentionFlag) throws ServiceException {
		// Scans recovery points from the epoch to now; only those with status 1 or 4 and the
		// requested retention flag count. Example: qualifying points at 09:00 and 12:00 with a
		// schedule start of 10:00 give earliest 09:00, which is before the start, so 10:00 is
		// returned.
		BackupConfiguration configuration = backupParameter.getBackupConfiguration();
		Date currentTime = Calendar.getInstance().getTime();
		RecoveryPoint[] recoveryPoints = getRecoveryPoints(
				backupParameter, new Date(0), currentTime );
		Date startCheckTime = null;
		
		long schStartTime = configuration.getAdvanceSchedule()
				.getScheduleStartTime();
		
		// Unreadable points start the walk at now, unlike an empty list, which starts it at the
		// schedule start.
		if (recoveryPoints == null) {
			logger.warn("fail to get recovery points' infomation, so we assume there is no missed backup job.");
			startCheckTime = currentTime;
		} else if (recoveryPoints.length == 0){
			startCheckTime = new Date(schStartTime);
		}
		else  {
			for (RecoveryPoint rp : recoveryPoints) {
				if ((rp.getBackupStatus() == 1
						|| rp.getBackupStatus() == 4)
						&& rp.getPeriodRetentionFlag() == periodRetentionFlag) {
					Date rptime = rp.getTime();
					if( startCheckTime == null ){
						startCheckTime = rptime;
					}
					else if(startCheckTime.after(rptime)){
						startCheckTime = rptime;
					}
				}
			}
			
			if ( startCheckTime == null || startCheckTime.getTime() < schStartTime) {
				startCheckTime = new Date(schStartTime);
			}
		}
		
		return startCheckTime;
	}
	
	/**
	 * Returns true whenever a makeup trigger was found, even when checkRetryPolicy4Next keeps a
	 * non-period makeup from firing; callers stop looking for further makeups either way.
	 */
	public boolean triggerMakeup(AbstractBackupParameter backupParameter, Date startCheckTime, Date[] range, int periodFlag)
			throws SchedulerException {
		StringBuilder backupNameBuilder = new StringBuilder();
		AbstractTrigger makeupTrigger = (AbstractTrigger) getMakeupTrigger(
				backupParameter, backupNameBuilder, startCheckTime, range, periodFlag);

		if (makeupTrigger != null) {
			if (AdvanceScheduleUtils.isPeriod(periodFlag) || 
					checkRetryPolicy4Next(backupParameter)) {
				doMakeup(backupParameter, backupNameBuilder, makeupTrigger, periodFlag);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Fires the job bound to the chosen trigger; backupName only feeds the activity-log text and
	 * the final log line.
	 */
	public void doMakeup(AbstractBackupParameter backupParameter, StringBuilder backupName, AbstractTrigger makeupTrigger, int periodFlag) 
			throws SchedulerException {
		String tempFullJobName = makeupTrigger.getFullJobName();
		// Quartz joins group and name with a dot, so the split is at the first '.': for example
		// "G.FullBackupJob" gives group "G" and job "FullBackupJob".
		int end = tempFullJobName.indexOf('.');
		String tempJobGroupName = tempFullJobName.substring(0, end);
		String tempJobName = tempFullJobName.substring(end + 1);

		String jobName = BackupConverterUtil.backupIndicatorToName(backupName
				.toString());
		String jobKind = WebServiceMessages.getResource("retryPolicyMissedJob");
		// The default message labels the makeup as regular; a period flag whose identity matches
		// one of the four keys replaces the label with that key's resource text.
		String actmsg = WebServiceMessages.getResource(
				"retryPolicyForMissedScheduleTypeScheduled", jobKind,
				WebServiceMessages.getResource("regular"), jobName);

		String[] checklist = new String[]{"daily", "weekly", "monthly", "annually"};
		if(AdvanceScheduleUtils.isPeriod(periodFlag)){
			String identity = AdvanceScheduleUtils.getIdentity(periodFlag);
			for(String key:checklist){
				if(key.equalsIgnoreCase(identity)){
					logger.info(new StringBuilder("is ").append(identity).append("  makeup").toString());
					actmsg = WebServiceMessages.getResource(
						"retryPolicyForMissedScheduleTypeScheduled", jobKind,
						WebServiceMessages.getResource(key), jobName);
					break;
				}
			}
		}
		logger.info("make up message:"+actmsg);
		
		backupParameter.getService().getNativeFacade().addLogActivity(
				1L, 8451L, actmsg, "",
				"", "", "");
		try {
			// Local or RPS-type destinations fire at once on this thread. Other destinations fire
			// from the shared pool after waiting for an RPS policy, and this method returns before
			// that job is triggered.
			if (backupParameter.getBackupConfiguration().isD2dOrRPSDestType()) {
				backupParameter.getService().getBackupSchedule().triggerJob(
						new JobKey(tempJobName, tempJobGroupName));
			} else {
				RpsHost rpsHost = backupParameter.getBackupConfiguration()
						.getBackupRpsDestSetting().getRpsHost();
				rpsHost.getRhostname();

				Callable<Boolean> task = new Callable<Boolean>() {
					// wait until the RPS policy is available, at most 21 tries
					private void wait4RPS() throws Exception {
						int cnt = 0;
						while (true) {
							try {
								RpsPolicy4D2D policy = backupParameter.getService().checkRPS4Backup(backupParameter.getBackupConfiguration());
								if (policy != null) {
									break;
								}
							} catch (Exception e) {
								logger.error("error", e);
							}
							// Retries every 3 seconds, so the wait lasts about a minute at most;
							// the job is triggered afterwards whether or not a policy was ever
							// obtained.
							Thread.sleep(3000);
							if (cnt++ >= 20)
								break;
						}
					}

					@Override
					public Boolean call() throws Exception {
						wait4RPS();

						backupParameter.getService()
								.getBackupSchedule().triggerJob(
										new JobKey(tempJobName, tempJobGroupName));

						return true;
					}
				};

				ExecutorService es = TheadPoolManager
						.getThreadPool("utilTheadPool");
				// The returned Future is discarded, so a failure inside the task is not logged
				// here.
				es.submit(task);
			}
		} catch (Exception e) {
			// Only failures on the immediate path or during submission are caught; the final log
			// line is written even then.
			logger.error("Schedule Makeup failed", e);
		}

		String msg = String.format(
				"trigger a missed backup job, triggerName[%s] backupType[%s]",
				tempFullJobName, backupName);
		logger.info(msg);

	}

	/**
	 * Looks up the shared conflict map for an entry keyed exactly at makeupStartDate. Only flags
	 * 4, 2 and 1 test their own bit in that entry's flag; any other flag, including 0 and 16,
	 * never reports a conflict.
	 */
	protected boolean hasConflict( AbstractBackupParameter backupParameter,
			Date makeupStartDate,int periodFlag) {
		HashMap<Long,ConfilctData> map = ScheduleUtils.getMakeup().getConflictTimeAndFlag();
		
		
		long makeupTime = makeupStartDate.getTime();
		for ( Long conflictTime : map.keySet() )
		{
			// The Long key is unboxed, so an exact millisecond match is required.
			if( makeupTime != conflictTime )
			{
				continue;
			}
			
			ConfilctData data = map.get(conflictTime);
			int current = data.getCurrent();
			int conflict = data.getFlag();
			
			boolean isforthisType = false;
			if ( periodFlag == 4 )
			{
				isforthisType = (conflict & 4) > 0;
			}
			if ( periodFlag == 2 )
			{
				isforthisType = (conflict & 2) > 0;
			}
			if ( periodFlag == 1 )
			{
				isforthisType = (conflict & 1) > 0;
			}
			
			// Map keys are unique, so breaking here ends the search after the one matching entry.
			if( !isforthisType )
			{
				break;
			}
			// The conflict counts only if the overlapping higher-level slot really has a recovery
			// point; otherwise the makeup may go ahead.
			if (isConflictRecoveryPointExist(backupParameter, conflictTime, current, periodFlag))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Query the acutual recovery point , if no recovery point , skip the time which is confict
	 * @param backupParameter
	 * @param conflictTime  --
	 * @param current  -- all the crossed type
	 * @param periodFlag -- current type which generated the crossed flag
	 * @return 
	 */
	private boolean isConflictRecoveryPointExist(AbstractBackupParameter backupParameter, long conflictTime, int current, int periodFlag) {
		// Each flag checks the higher flags recorded in current in a fixed order and returns the
		// result for the first bit present without trying the rest. Example: flag 1 with current
		// holding bits 4 and 16 checks only flag 4. Flag 4 always checks 16, and any other flag
		// returns false.
		if ( periodFlag == 4 )
		{
			return this.isBacked( backupParameter, conflictTime, 16 );
			
		}
		if ( periodFlag == 2 )
		{
			if((current & 4) > 0)
			{
				return this.isBacked( backupParameter, conflictTime, 4 );
			}
			if((current & 0x10) > 0)
			{
				return this.isBacked( backupParameter, conflictTime, 16 );
			}
		}
		else if ( periodFlag == 1 )
		{
			if((current & 2) > 0)
			{
				return this.isBacked( backupParameter, conflictTime, 2 );
			}
			if((current & 4) > 0)
			{
				return this.isBacked( backupParameter, conflictTime, 4 );
			}
			if((current & 0x10) > 0)
			{
				return this.isBacked( backupParameter, conflictTime, 16 );
			}
		}
		
		return false;
	}
	/**
	 * Counts recovery points since the advance schedule start with status 1 or 4 and the given
	 * retention flag when they lie less than 15 minutes from conflictTime on either side. Example:
	 * a point at 10:10 matches a conflict at 10:00, while one at 10:15 does not.
	 */
	private boolean isBacked(AbstractBackupParameter backupParameter,
			long conflictTime, int periodRetentionFlag) {
		BackupConfiguration configuration = backupParameter.getBackupConfiguration();
		long schStartTime = configuration.getAdvanceSchedule()
				.getScheduleStartTime();
		
		// The Date is taken from the clock only to be overwritten with the schedule start.
		Date scheduleStartDateTime = Calendar.getInstance().getTime();
		scheduleStartDateTime.setTime(schStartTime);
		
		RecoveryPoint[] recoveryPoints = getRecoveryPoints(backupParameter, (scheduleStartDateTime), new Date());
		// Unreadable points count as backed, which makes hasConflict report a conflict and ends
		// the makeup search with no trigger.
		if (recoveryPoints == null) {
			logger.warn("fail to get recovery points' infomation, so we assume there is no missed backup job.");
			return true;
		}
		for (RecoveryPoint rp : recoveryPoints) {
			if ((rp.getBackupStatus() == 1
					|| rp.getBackupStatus() == 4)
					&& rp.getPeriodRetentionFlag() == periodRetentionFlag) {
				long timediff = rp.getTime().getTime() > conflictTime ? rp.getTime().getTime() - conflictTime : conflictTime - rp.getTime().getTime();
				final long allowDiff = 900000L; // 15 minutes
				if ( timediff < allowDiff )
				{
					return true;
				}
			}
		}
		return false;
	}
	
}
