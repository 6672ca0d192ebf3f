/*
 * Helpers for scheduled copy of recovery points: they normalise and check a cloud bucket name,
 * test whether the current time falls in an advanced schedule, fill a CopyJob from a
 * ScheduledExportConfiguration and decide whether it can run, and register Quartz jobs and
 * triggers for the schedule. validateBucket calls adjustBucketName before its own checks.
 * canCopyJobBeSubmitted calls getCopyJob before asking the service and native layer about the job.
 * The methods are static and keep no state beyond the logger and the bucket prefix; the
 * remote-folder lock and the scheduler come from outside.
 */
package com.ca.arcflash.webservice.util;

import com.ca.arcflash.common.BucketNameEncoder;
import com.ca.arcflash.service.schedule.trigger.ArcserveTrigger;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.ArchiveToCloudErrors;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VMCopyService;
import com.ca.arcflash.webservice.service.internal.ICopyRecoveryPointService;
import com.ca.arcflash.webservice.service.internal.RemoteFolderConnCache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

public class CRPUtil {
	private static final Logger logger = Logger.getLogger(CRPUtil.class.getName());
	/**
	 * Prepended to each bucket name that lacks it; it is 13 characters long, so a name equal to
	 * the prefix alone has nothing after it.
	 */
	private static final String BUCKET_PREFIX="arcserve-crp-";
	
	/**
	 * Rewrites the bucket name in place. A name already starting with the prefix is kept as is,
	 * with its case and encoded name unchanged, and is only rejected if nothing follows the
	 * prefix. Any other name is lowercased and prefixed, so "MyBucket" becomes
	 * "arcserve-crp-mybucket", and the encoded name is the prefix plus the UTF-8 encoding of the
	 * lowercased name. The prefix check is case-sensitive, so "Arcserve-crp-x" becomes
	 * "arcserve-crp-arcserve-crp-x".
	 */
	public static void adjustBucketName(ArchiveCloudDestInfo cloudInfo) throws Exception{	  	
	    	String bucketName = cloudInfo.getcloudBucketName();
	    	if(bucketName.startsWith(BUCKET_PREFIX)){
	    		if (bucketName.length() <= BUCKET_PREFIX.length()) { // recheck for bucketname empty check.
	    			
	    			throwInvalidNameServiceException(cloudInfo.getcloudVendorType());
	    		}	    		
	    	}else{
				try {
					cloudInfo.setcloudBucketName(BUCKET_PREFIX.concat( bucketName.toLowerCase()));
					cloudInfo.setEncodedCloudBucketName(BUCKET_PREFIX.concat(BucketNameEncoder.encodeWithUTF8(bucketName.toLowerCase())));
				} catch (UnsupportedEncodingException e) {
					logger.error("Failed to encode bucket name : " + e);
					// The encoding failure is logged and rethrown; by then the plain bucket name
					// has already been replaced.
					throw e;
				}
	    	}
	 }
	
	/**
	 * Never returns normally: vendor types other than 0 and 5 get the AzError_415 message, and 0
	 * and 5 get Error_415. validateBucket picks its message keys with the same vendor test.
	 */
	private static void throwInvalidNameServiceException(long cloudVendorType) throws ServiceException{
    	if(cloudVendorType != 0 && cloudVendorType != 5 )
		{
	    	throw new ServiceException(ArchiveToCloudErrors.getMessage("AzError_415"));
    	}
		else
		{
			throw new ServiceException(ArchiveToCloudErrors.getMessage("Error_415"));
    	}

    }
	
	
	/**
	 * True when the current local time lies in a window for today. Calendar numbers days from
	 * Sunday = 1 to Saturday = 7, and getDayofWeek is compared with that directly. A window
	 * includes its start and excludes its end: for 09:00 to 17:00, 09:00 and 16:59 match but 17:00
	 * does not.
	 */
	public static boolean isInScheduleTimeRange(AdvanceSchedule advSchedule)
	{
		List<DailyScheduleDetailItem> dailySchedules = advSchedule.getDailyScheduleDetailItems();
		
		// With no daily entries at all the job is not limited, so any time counts as in range.
		if (dailySchedules == null || dailySchedules.size() == 0)
			return true;
		
		boolean hasSchedule = false;
		
		for (DailyScheduleDetailItem dailySchedule : dailySchedules)
		{
			ArrayList<ScheduleDetailItem> scheduleDetailItems = dailySchedule.getScheduleDetailItems();
			
			if (scheduleDetailItems == null || scheduleDetailItems.size() <= 0)
			{
				continue;
			}
	
			// Set before the weekday test, so windows on other days still make a non-matching time
			// return false.
			hasSchedule = true;
			
			Calendar now = Calendar.getInstance();
			int day = now.get(Calendar.DAY_OF_WEEK);
	
			if (day != dailySchedule.getDayofWeek())
			{
				continue;
			}
	
			for (ScheduleDetailItem scheduleDetailItem : scheduleDetailItems)
			{
				int hour = now.get(Calendar.HOUR_OF_DAY);
				int minute = now.get(Calendar.MINUTE);
	
				DayTime dayTime = new DayTime(hour, minute);
				DayTime endTime = scheduleDetailItem.getEndTime();
				// An end of 00:00 means midnight at the end of the window's day, so 22:00 to 00:00
				// covers 22:00 through 23:59.
				if (endTime.equals(DayTime.BEGINNING_OF_DAY))
				{
					endTime = DayTime.END_OF_DAY;
				}
	
				if (dayTime.equals(scheduleDetailItem.getStartTime()) ||
						(dayTime.after(scheduleDetailItem.getStartTime()) && dayTime.before(endTime)))
				{
					return true;
				}
			}
		}
		
		// Reached when some day has windows but none holds the current time (false), or when every
		// day's list is empty (true, as with no schedule).
		if (hasSchedule)
			return false;
		else
			return true;
	}
	
	/**
	 * judge whether the advanced schedule used or not.
	 */
	public static boolean hasAdvanceSchedule(AdvanceSchedule advanceSchedule) {
		// Null, an empty list, or days whose lists are all empty count as no advanced schedule;
		// one day with one window is enough for true.
		if (advanceSchedule == null) {
			return false;
		}
		List<DailyScheduleDetailItem> dailySchedule = advanceSchedule.getDailyScheduleDetailItems();

		if (dailySchedule == null || dailySchedule.size() == 0) {
			return false;
		}

		for (DailyScheduleDetailItem dailyScheduleDetailItem : dailySchedule) {

			ArrayList<ScheduleDetailItem> scheduleDetails = dailyScheduleDetailItem.getScheduleDetailItems();
			if (scheduleDetails != null && scheduleDetails.size() != 0) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * The name is adjusted first, so the 63-character limit and the native check apply to the
	 * prefixed, lowercased name; a 51-character name plus the 13-character prefix gives 64 and is
	 * rejected.
	 */
	public static void validateBucket(ScheduledExportConfiguration config, BaseService service) throws Exception {
		ArchiveCloudDestInfo cloudInfo = config.getCloudInfo();
		long bucketCheckResult = 0;
		try {
			adjustBucketName(cloudInfo);
		} catch (Exception e) {
			logger.error("saveScheduledExportConfiguration()",e);
			throw e;
		}
		
		if (cloudInfo.getcloudBucketName().length()> 63) {
		    if(cloudInfo.getcloudVendorType() != 0 && cloudInfo.getcloudVendorType() != 5)
			{					
				throw new ServiceException(ArchiveToCloudErrors.getMessage("Max_length_err_Azure"));			
			}
			else
			{
				throw new ServiceException(ArchiveToCloudErrors.getMessage("Max_length_err"));
			}
		}
		
		// The native result code becomes part of the message key: a result of 415, for example,
		// looks up AzError_415 or Error_415 by the same vendor test as above.
		bucketCheckResult = service.getNativeFacade().verifyBucketName(cloudInfo);
		// 0, 419 and 500 are accepted results of the bucket check
		if (bucketCheckResult != 0
				&& bucketCheckResult != 419
				&& bucketCheckResult != 500) {
			if(cloudInfo.getcloudVendorType() != 0 && cloudInfo.getcloudVendorType() != 5)
		   	{				    		
				throw new ServiceException(ArchiveToCloudErrors.getMessage("AzError_" + bucketCheckResult));
		   	}
			else
			{
				throw new ServiceException(ArchiveToCloudErrors.getMessage("Error_" + bucketCheckResult));
			}
		}	
	}
	
	/**
	 * Copies the export settings onto job, creating a new CopyJob only when job is null, and
	 * returns that same instance.
	 */
	public static CopyJob getCopyJob(ScheduledExportConfiguration scheduledExportConfiguration, CopyJob job) {
		if (job == null)
			job = new CopyJob();
		
		job.setJobType(2);
		job.setDestinationPath(scheduledExportConfiguration.getDestination());
		job.setDestinationUserName(scheduledExportConfiguration.getDestUserName());
		job.setDestinationPassword(scheduledExportConfiguration.getDestPassword());
		job.setCompressionLevel(scheduledExportConfiguration.getCompressionLevel());
		job.setCloudInfo(scheduledExportConfiguration.getCloudInfo());
		job.setSchedule(scheduledExportConfiguration.getSchedule());
		job.setEncryptTypeCopySession(scheduledExportConfiguration.getEncryptionAlgorithm());
		job.setEncryptPasswordCopySession(scheduledExportConfiguration.getEncryptionKey());
		job.setRestPoint(scheduledExportConfiguration.getKeepRecoveryPoints());
		// Only a non-empty VM instance UUID is copied, so an existing job keeps its UUID when the
		// configuration has none.
		if (scheduledExportConfiguration.getVmInstanceUUID()!=null && !scheduledExportConfiguration.getVmInstanceUUID().isEmpty())
			job.setVmInstanceUUID(scheduledExportConfiguration.getVmInstanceUUID());
		job.setPlanGlobalUUID(scheduledExportConfiguration.getPlanGlobalUUID());
		
		return job;
	}
	
	/**
	 * Fills job in place, so job must not be null. The session path used for locking and
	 * connecting is only read after the service has filled in backup and RPS details. Any
	 * Throwable from these steps is logged and ends in false.
	 */
	public static boolean canCopyJobBeSubmitted(CopyJob job, ScheduledExportConfiguration exportConfig, BaseService service) {		
		Lock lock = null;
		try {
			getCopyJob(exportConfig, job);
			
			ICopyRecoveryPointService crpService = null;
			// Only an ICopyRecoveryPointService can fill backup details; any other service yields
			// false, as does a false from setBackupDetails, before any lock is taken.
			if (service instanceof ICopyRecoveryPointService) {
				crpService = (ICopyRecoveryPointService) service;
				if (crpService.setBackupDetails(job) == false)
					return false;
				crpService.setRpsDetails(job);
			} else {
				return false;
			}
			
			// Serialises the native check, the connect and the disconnect in finally among callers
			// that share one session path; a null lock means no locking.
			lock = RemoteFolderConnCache.getInstance().getLockByPath(job.getSessionPath());
			if (lock != null) {
				lock.lock();
			}
			
			NativeFacade nativeFacade = service.getNativeFacade();
			nativeFacade.CanCopyJobBeSubmitted(job);
						
			nativeFacade.NetConn(job.getUserName(), job.getPassword(), job.getSessionPath());
			
			// The session password is fetched after NetConn has run and is stored on the job.
			String encryptPwd = nativeFacade.getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(), job.getSessionPath());
			job.setEncryptPassword(encryptPwd);
			
			// The decision is read from the job's submit flag once the native calls have run; this
			// method does not set it.
			if(job.isSubmitCopy()){
				logger.info("copy job can be submitted for the session : " + job.getSessionNumber());
				return true;
			} else {
				return false;
			}
			
		} catch (Throwable e) {
			logger.error(e);
		}
		finally{
			// The disconnect runs even when the connect never happened. A failure here is only
			// logged, so it never replaces the method's result. The lock is held until it is
			// done, so it cannot tear down another user's connection to the path.
			try {
				service.getNativeFacade().disconnectRemotePath(job.getSessionPath(), null, job.getUserName(), job.getPassword(), false);
			} catch (Exception e) {
				logger.error("Disconnection " + job.getSessionPath() +" failed");
			}
			if(lock != null){
				lock.unlock();
			}
		}
		
		return false;
	}
	
	/**
	 * Does nothing when the configuration has no schedule or the service is not an
	 * ICopyRecoveryPointService. Scheduler and other exceptions inside are logged and not
	 * rethrown.
	 */
	public static void createAdvanceSchedule(ScheduledExportConfiguration config, BaseService service, Scheduler scheduler) throws SchedulerException {
		logger.info("create advanceSchedule - start");
		if (config.getSchedule() == null) {
			logger.info("No advanced schedule");
			return;
		}
		
		ICopyRecoveryPointService crpService = null;
		if (service instanceof ICopyRecoveryPointService) {
			crpService = (ICopyRecoveryPointService) service;
			
			try
			{
				// For VMCopyService the schedule under this job's name is cleared first. The job
				// is then added with replace set to false, so Quartz rejects a key that is still
				// present and the error is only logged.
				JobDetail jobDetail = crpService.createJobDetail(config.getVmInstanceUUID());				
				if(crpService instanceof VMCopyService){
					((VMCopyService) crpService).cleanSchedule(jobDetail.getKey().getName());
				}
				jobDetail.getJobDataMap().put("vmInstanceUUID",config.getVmInstanceUUID());	
				crpService.addJobNames(jobDetail.getKey().getName());
				scheduler.addJob(jobDetail, false);
		
				String uuid=config.getVmInstanceUUID()!=null? config.getVmInstanceUUID() : "";
				List<ArcserveTrigger> triggers = AdvanceScheduleUtils.getArchiveTriggers(config.getSchedule());
				
				if (!triggers.isEmpty())
				{
					int triggerNumber = 1;
					for (ArcserveTrigger trigger : triggers)
					{
						trigger.setJobKey(jobDetail.getKey());
						// Trigger names join the service's trigger name, the UUID (empty when
						// null) and a counter from 1; for a trigger name "T" and UUID "abc", two
						// triggers become "Tabc1" and "Tabc2" in the service's trigger group.
						trigger.setTriggerKey(new TriggerKey(crpService.getTriggerName() + uuid + triggerNumber, crpService.getTriggerGroupName()));
						triggerNumber += 1;							
						scheduler.scheduleJob(trigger);
					}
					logger.debug("custom schedule is created");
				}
			}
			catch (SchedulerException se) {
				logger.error("Failed to schedule copy job for quartz error" + se.getMessage());
			}
			catch (Exception e) {
				logger.error("Failed to schedule copy job" + e.getMessage());
			}
			logger.info("create advanceSchedule - end");
		}
	}

	
}
