/*
 * Takes Office 365 restore requests, either submitted directly or launched by an RPS, and gives
 * each one to Quartz as an Office365RestoreJob that fires at once. submitRestoreJob validates the
 * job and its data store. It refuses to start when another job is running for the same node, then
 * fills the job data map with the restore job, the native facade and any RPS settings. restoreNow
 * skips that validation: handleErrorFromRPS first turns an RPS error into an activity log entry,
 * then the job is scheduled with the values the argument carries. Both paths schedule on the
 * scheduler that the Office365BackupService singleton owns.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;
import com.ca.arcflash.webservice.data.restore.RestoreJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365RestoreJob;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.rps.SettingsService;
import com.ca.arcflash.webservice.service.validator.RestoreJobValidator;
import com.ca.arcflash.webservice.util.ConvertErrorCodeUtil;
import com.ca.arcflash.webservice.util.ScheduleUtils;
import com.ca.arcflash.webservice.util.ServiceUtils;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import org.apache.log4j.Logger;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class Office365RestoreService extends BaseService {
	private static final Logger logger = Logger
			.getLogger(Office365RestoreService.class);
	/**
	 * Eager singleton, so the validator below is one instance shared by every caller of
	 * getInstance.
	 */
	private final static Office365RestoreService instance = new Office365RestoreService();
	private RestoreJobValidator  restoreJobValidator = new RestoreJobValidator();

    private Office365RestoreService(){

    }

    public static Office365RestoreService getInstance() {
		return instance;
	}
	
	/**
	 * Validates the job, checks that the node is free, then schedules an immediate
	 * Office365RestoreJob. The call returns once the job is scheduled, not when the restore
	 * finishes.
	 */
	public void submitRestoreJob(RestoreJob job) throws ServiceException 
	{
		logger.info ("submit Office365 Restore Job - start");
		logger.debug(ExtendServiceUtil.printObject(job, RestoreJob.class));
		RpsPolicy4D2D policy = null;
		try 
		{
			// An empty node UUID ends the call quietly. It logs and returns without throwing, so
			// the caller sees success although nothing was scheduled.
			if( StringUtil.isEmptyOrNull(job.getVmInstanceUUID()) ){
				logger.error("node uuid is empty. so end the job.");
				return;
			}
			
			//validate restore job
			restoreJobValidator.validate(job);
			// validate the data store
			policy = SettingsService.instance().checkDataStore4Job(
					job.getSrcRpsHost(),
					job.getRpsDataStoreName(),
					1L);
		}
		catch (ServiceException e) 
		{
			logger.debug("Restore Job Validation Failed:" + e.getErrorCode());
			// The same exception is handed to ConvertErrorCodeUtil and then rethrown. Other
			// exceptions are logged and replaced by an internal error fault.
			ConvertErrorCodeUtil.submitRecoveryVMJobConvert(e);
			throw e;
		}
		catch (Exception e){
			logger.error("submitRestoreJob()", e);
			throw generateInternalErrorAxisFault();
		}
		// The busy check runs after validation and outside both try blocks, so its fault reaches
		// the caller unchanged.
		if (ExtendServiceUtil.isJobRunning (job.getVmInstanceUUID(),
										    String.valueOf (1L)))
		{
			throw generateAxisFault(FlashServiceErrorCode.Common_OtherJobIsRunning);
		}
		
		try
		{	
            // System.nanoTime keeps job names distinct between submissions. The group is null, so
            // Quartz files the job under its default group.
            JobDetailImpl jobDetail = new JobDetailImpl(
                    "RestoreJob" + System.nanoTime(), null, Office365RestoreJob.class);
            jobDetail.getJobDataMap().put("Job", job);
            jobDetail.getJobDataMap().put("NativeFacade", this
                    .getNativeFacade());
            // policy is null when the job has no source RPS host, so the RPS policy, data store
            // and host keys are then absent from the data map.
            if(policy != null){
            	 // Stamps the job's RPS policy UUID on the policy returned by checkDataStore4Job
            	 // before copying it. The rpsDataStoreUUID key takes the policy's data store name.
            	 policy.setPolicyUUID(job.getRpsPolicy());
           	jobDetail.getJobDataMap().put("rpsPolicyUUID", policy.getPolicyUUID());
           	jobDetail.getJobDataMap().put("rpsDataStoreUUID", policy.getDataStoreName());
            	jobDetail.getJobDataMap().put("rpsHost", job.getSrcRpsHost());
            }
       	// Unlike the keys above, the display name is stored even when policy is null, possibly as
       	// null.
       	jobDetail.getJobDataMap().put("rpsDataStoreDisplayName", job.getRpsDataStoreDisplayName());

            SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(
                    0, 0L);
            // The trigger name is the job name plus "Trigger", so each trigger is as unique as its
            // job.
            trigger.setName(jobDetail.getName() + "Trigger");
            Office365BackupService.getInstance().getOtherScheduler().scheduleJob(jobDetail,
                    trigger);
			// Runs only after scheduling succeeded. Since the override below has an empty body, it
			// throws nothing here.
			checkForMergeRunning(ServiceUtils.jobType2String(1L, 0L));
			logger.debug("submitRestoreJob - end");
		} catch (ServiceException se) {
			// ServiceException passes through as is. Any other Throwable, including Errors,
			// becomes an internal error fault.
			throw se;
		} catch (Throwable e) {
			logger.error("submitRestoreJob()", e);
			throw generateInternalErrorAxisFault();
		}		
	}
    
    /**
     * Empty override, so a merge in progress never blocks an Office 365 restore submitted here.
     */
    @Override
    protected void checkForMergeRunning(final String jobType) throws ServiceException {
    	
    }

	/**
	 * Schedules a restore already prepared by an RPS. It returns -1 when the RPS reported the
	 * error handled below, and 0 once the job is scheduled.
	 */
	public long restoreNow(RestoreJobArg jobArg) throws ServiceException {
		logger.info("Office365 Restore job is launched by RPS.");
		if (handleErrorFromRPS(jobArg) == -1) {
			return -1L;
		}
		// The node UUID comes from the job script. This path checks for a running job but runs no
		// validator or data store check.
		if (ExtendServiceUtil.isJobRunning (jobArg.getJobScript().getVmInstanceUUID(),
                String.valueOf (1L)))
	    { 
			throw generateAxisFault(FlashServiceErrorCode.Common_OtherJobIsRunning);
		}
		try {
			// The name comes from the RPS argument and the group is "runNow". If that name is
			// already scheduled in the group, Quartz's scheduleJob throws, and the catch below
			// turns that into an internal error fault.
			JobDetailImpl jobDetail = new JobDetailImpl(jobArg.getJobDetailName(),
						"runNow", Office365RestoreJob.class);

	        jobDetail.getJobDataMap().put("Job", jobArg.getJobScript());
	        jobDetail.getJobDataMap().put("NativeFacade", getNativeFacade());

	        jobDetail.getJobDataMap().put("rpsPolicyUUID", jobArg.getPolicyUUID());
	       	jobDetail.getJobDataMap().put("rpsDataStoreUUID", jobArg.getDataStoreUUID());
	       	jobDetail.getJobDataMap().put("rpsDataStoreDisplayName", jobArg.getDataStoreName());
	    	jobDetail.getJobDataMap().put("rpsHost", jobArg.getSrcRps());
	    	
	    	// Only this path puts runNow and jobID into the data map.
	    	jobDetail.getJobDataMap().put("runNow", Boolean.TRUE);
	    	jobDetail.getJobDataMap().put("jobID", jobArg.getJobId());
	    	    	
	        SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(
	                0, 0L);
	        trigger.setName(jobDetail.getName() + "Trigger");
	        Office365BackupService.getInstance().getOtherScheduler().scheduleJob(jobDetail, trigger);

	        logger.debug("RestoreNow - end");
		} catch (Throwable e) {
			logger.error("submitRestoreJob()", e);
			throw generateInternalErrorAxisFault();
		}
		return 0;
	}
	
	/**
	 * Returns -1 after logging when the RPS error code is -998, and 0 for any other code, letting
	 * restoreNow decide whether to go on.
	 */
	@Override
	public int handleErrorFromRPS(BaseJobArg jobArg)
	{
		if(jobArg.getErrorCode() == -998){
		  		JActLogDetails logdetail = new JActLogDetails();
		  		
			    // The message template takes the job type name and the data store name, in that
			    // order.
			    String msg = String.format(WebServiceMessages.getResource("RPSJobOnDataStoreSkippedBecausePurging"), 
		  				ServiceUtils.jobType2String(jobArg.getJobType()), 
		  				jobArg.getDataStoreName());
		  		logdetail.setProductType(1);
		  		logdetail.setJobID(0);
		  		logdetail.setJobType((int)jobArg.getJobType());
		  		logdetail.setJobMethod(0);
		  		logdetail.setLogLevel(2);
		  		logdetail.setIsVMInstance(jobArg.isVM());
		  		// The D2D server's name and UUID fill both the server and the agent node fields.
		  		logdetail.setSvrNodeName(jobArg.getD2dServerName());
		  		logdetail.setSvrNodeID(jobArg.getD2dServerUUID());
		  		logdetail.setAgentNodeName(jobArg.getD2dServerName());
		  		logdetail.setAgentNodeID(jobArg.getD2dServerUUID());
		  		// The RPS and data store IDs are sent as empty strings, not left unset.
		  		logdetail.setSourceRPSID("");
		  		logdetail.setTargetRPSID("");
		  		logdetail.setDSUUID("");
		  		logdetail.setTargetDSUUID("");
		  		// The message array has five slots: the formatted text, then four empty strings.
		  		this.getNativeFacade().addLogActivityWithDetailsEx(logdetail, 1075445765L, new String[]{msg, "", "", "", ""});
		  		return -1;
		  	}else{
		  		return 0;
		  	}
	}
}
