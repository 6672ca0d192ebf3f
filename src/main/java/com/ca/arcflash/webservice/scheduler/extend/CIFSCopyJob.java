/*
 * Copy job for CIFS plans that, after a run that did not end with status 3 or 7, resubmits itself
 * for the next trigger. Email settings come from the plan's CIFS config, and CIFSCopyService
 * decides whether a copy job may be submitted and performs the resubmission.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.CIFSCopyService;
import com.ca.arcflash.webservice.util.CRPUtil;

import java.util.Observer;

public class CIFSCopyJob  extends ExtendCopyJob {

	/**
	 * Empty, so no observers are attached through this array.
	 */
	public static final Observer[] observers = new Observer[]{};
	
	@Override
	BackupEmail getEmailSettings() {
		CIFSBackupConfig config = CIFSBackupService.getInstance().getCIFSBackupConfig(planGlobalGuid);
		if(config!=null){
			return config.getEmail();
		}
		return null;
	}
	
	@Override
	boolean canCopyJobBeSubmitted(CopyJob job, String nodeUUID) {
		return CIFSCopyService.getInstance().canCopyJobBeSubmitted(job, nodeUUID);
	}
	
	@Override
	protected void afterComplete(JJobMonitor jJM){
		super.afterComplete(jJM);
		afterComplete();
	}

	@Override
	protected void afterComplete() {
		// Status 7 or 3, or an ad hoc job, ends the chain; an advanced schedule resubmits only
		// while still inside its time range.
		if(getJobStatus() != 7L && getJobStatus() != 3L){
			if(job.isAdhoc()){
				return;
			}
			
			if(CRPUtil.hasAdvanceSchedule(job.getSchedule())){
				if(CRPUtil.isInScheduleTimeRange(job.getSchedule())){
					submitAgain();
				}else{
					logger.info("Copy Job is successful, ScheduleTimeRange is pass, so doesn't call submitCopyJob() for next trigger");
				}
			}else{
				submitAgain();
			}
		}
		
	}
	
	public void submitAgain(){
		try {
			// Blocks the calling thread for one minute before resubmitting; an interruption is
			// logged and the submit still happens.
			Thread.sleep(1000*60);
		} catch (InterruptedException e) {
			logger.error("sleep error after one job" + e);
		}
		logger.info("Copy Job is successful so calling submitCopyJob() again for next trigger");
		CIFSCopyService.getInstance().submitCopyJob(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
	}
}
