/*
 * Schedules CIFS restore jobs on CIFSBackupService's other Quartz scheduler by two routes.
 * submitRestoreJob validates a restore request and resolves its RPS data store first. restoreNow
 * takes a job already prepared by RPS and may skip it through handleErrorFromRPS. Both refuse when
 * ExtendServiceUtil reports a job already running for the node. Both pass the job and its settings
 * to CIFSRestoreJob through the job data map and fire an immediate trigger. The merge check is
 * turned into a no-op here.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.RestoreJobArg;
import com.ca.arcflash.webservice.data.restore.RestoreJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSRestoreJob;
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

public class CIFSRestoreService extends BaseService {
    private static final Logger logger = Logger.getLogger(CIFSRestoreService.class);
	private final static CIFSRestoreService instance = new CIFSRestoreService();
	private RestoreJobValidator restoreJobValidator = new RestoreJobValidator();
	
	private CIFSRestoreService() {
		super();
	}
	
	public static CIFSRestoreService getInstance() {
		return instance;
	}
	
	/**
	 * Submit a cifs restore job to scheduler
	 * @param job
	 * @throws ServiceException
	 */
	public void submitRestoreJob(RestoreJob job) throws ServiceException
	{
		logger.info("submit CIFS Restore Job - start");
		logger.debug(ExtendServiceUtil.printObject(job, RestoreJob.class));
		
		RpsPolicy4D2D rpsPolicy = null;
		try{
			// A missing node UUID ends the call quietly: nothing is scheduled and no exception
			// reaches the caller.
			if(StringUtil.isEmptyOrNull(job.getVmInstanceUUID())){
				logger.error("node uuid is empty. so end the job.");
				return;
			}
			// Any other failure of the checks fails the submission as an internal error.
			restoreJobValidator.validate(job);
			rpsPolicy = SettingsService.instance().checkDataStore4Job(job.getSrcRpsHost(),
					job.getRpsDataStoreName(), 1L);
		} catch(ServiceException e){
			logger.debug("Restore Job Validation Failed:" + e.getErrorCode());
			// The error code is converted to its recovery form before the same exception is
			// rethrown.
			ConvertErrorCodeUtil.submitRecoveryVMJobConvert(e);
			throw e;
		} catch(Exception e){
			logger.error("submitRestoreJob()", e);
			throw generateInternalErrorAxisFault();
		}
		
		// Checked only after validation passes, so an invalid request reports its validation error
		// rather than a busy node.
		if(ExtendServiceUtil.isJobRunning(job.getVmInstanceUUID(), String.valueOf(1L))){
			throw generateAxisFault(FlashServiceErrorCode.Common_OtherJobIsRunning);
		}
		
		try{
			// System.nanoTime keeps the job name distinct between submissions.
			JobDetailImpl jobDetail = new JobDetailImpl("RestoreJob" + System.nanoTime(), null,
					CIFSRestoreJob.class);
			jobDetail.getJobDataMap().put("Job", job);
			jobDetail.getJobDataMap().put("NativeFacade", getNativeFacade());
			// Without a resolved policy, the RPS keys are left out of the job data map, and only
			// the display name is passed.
			if(rpsPolicy != null){
				rpsPolicy.setPolicyUUID(job.getRpsPolicy());
				jobDetail.getJobDataMap().put("rpsPolicyUUID", rpsPolicy.getPolicyUUID());
				jobDetail.getJobDataMap().put("rpsDataStoreUUID", rpsPolicy.getDataStoreName());
				jobDetail.getJobDataMap().put("rpsHost", job.getSrcRpsHost());
			}
			jobDetail.getJobDataMap().put("rpsDataStoreDisplayName", job.getRpsDataStoreDisplayName());

			SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0);
			// The trigger is named after the job so each pair can be matched.
			trigger.setName(jobDetail.getName() + "Trigger");
			
			CIFSBackupService.getInstance().getOtherScheduler().scheduleJob(jobDetail, trigger);
			
			checkForMergeRunning(ServiceUtils.jobType2String(1L, 0L));
			logger.debug("submitRestoreJob - end");
		}catch(ServiceException se){
			throw se;
		}catch (Throwable e) {
			logger.error("submitRestoreJob()", e);
			throw generateInternalErrorAxisFault();
		}
	}

	@Override
	protected void checkForMergeRunning(String jobType)
			throws ServiceException {
		//do nothing
	}

	public long restoreNow(RestoreJobArg jobArg)
			throws ServiceException {
		logger.info("CIFS Restore job is launched by RPS.");

		// A skipped RPS job returns -1 without scheduling anything.
		if(handleErrorFromRPS(jobArg) == -1)
		{
			return -1;
		}
		
		if(ExtendServiceUtil.isJobRunning(jobArg.getJobScript().getVmInstanceUUID(),
				String.valueOf(1L))){
			throw generateAxisFault(FlashServiceErrorCode.Common_OtherJobIsRunning);
		}
		
		try{
			// The job name comes from RPS; if a job with that name already exists in group
			// "runNow", Quartz rejects the scheduling and the call fails with an internal error.
			JobDetailImpl jobDetail = new JobDetailImpl(jobArg.getJobDetailName(), "runNow",
					CIFSRestoreJob.class);
			jobDetail.getJobDataMap().put("Job", jobArg.getJobScript());
			jobDetail.getJobDataMap().put("NativeFacade", getNativeFacade());
			
			jobDetail.getJobDataMap().put("rpsPolicyUUID", jobArg.getPolicyUUID());
			jobDetail.getJobDataMap().put("rpsDataStoreUUID", jobArg.getDataStoreUUID());
			jobDetail.getJobDataMap().put("rpsDataStoreDisplayName", jobArg.getDataStoreName());
			jobDetail.getJobDataMap().put("rpsHost", jobArg.getSrcRps());
			
			// The runNow flag and RPS job ID tell CIFSRestoreJob that this run was launched by
			// RPS.
			jobDetail.getJobDataMap().put("runNow", true);
			jobDetail.getJobDataMap().put("jobID", jobArg.getJobId());
		
			SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0);
			trigger.setName(jobDetail.getName() + "Trigger");

			CIFSBackupService.getInstance().getOtherScheduler().scheduleJob(jobDetail, trigger);
			
			logger.debug("RestoreNow - end");
			// 0 only means the job was handed to the scheduler, not that the restore succeeded.
			return 0;
		}catch (Throwable e) {
			logger.error("submitRestoreJob()", e);
			throw generateInternalErrorAxisFault();
		}
	}
	
	@Override
	public int handleErrorFromRPS(BaseJobArg arg) {
		// Error code -998 records an activity-log entry for the job's server node and returns -1;
		// any other code returns 0 and lets the job proceed.
		if(arg.getErrorCode() == -998L) {
			// The message is filled with the job type name and the data store name.
			String msg = String.format(WebServiceMessages.getResource("RPSJobOnDataStoreSkippedBecausePurging"),
					ServiceUtils.jobType2String(arg.getJobType()), arg.getDataStoreName());
			JActLogDetails logDetails = new JActLogDetails();
			logDetails.setProductType(1);
			logDetails.setJobID(0);
			logDetails.setJobType((int)arg.getJobType());
			logDetails.setJobMethod(0);
			logDetails.setLogLevel(2);
			logDetails.setIsVMInstance(arg.isVM());
			logDetails.setSvrNodeName(arg.getD2dServerName());
			logDetails.setSvrNodeID(arg.getD2dServerUUID());
			logDetails.setAgentNodeName(arg.getD2dServerName());
			logDetails.setAgentNodeID(arg.getD2dServerUUID());
			logDetails.setSourceRPSID("");
			logDetails.setTargetRPSID("");
			logDetails.setDSUUID("");
			logDetails.setTargetDSUUID("");
			getNativeFacade().addLogActivityWithDetailsEx(logDetails, 1075445765L, new String[]{msg,"","","",""});
			return -1;
		}
		return 0;
	}

}
