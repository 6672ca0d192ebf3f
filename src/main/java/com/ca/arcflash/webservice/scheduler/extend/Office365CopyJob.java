package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;
import com.ca.arcflash.webservice.service.extend.Office365CopyService;
import com.ca.arcflash.webservice.util.CRPUtil;

import java.util.Observer;

/**
 * Copy job for Office365 plans; once a scheduled copy finishes, it submits the next copy for the
 * same plan and instance so copies keep running in a chain.
 */
public class Office365CopyJob extends ExtendCopyJob 
{
    public static final Observer[] observers = new Observer[0];
    
    // Get the Email configuration
    @Override
    BackupEmail getEmailSettings() 
    {
        Office365BackupConfig config = Office365BackupService.getInstance().getOffice365BackupConfig(
                planGlobalGuid);

        if (config != null) 
        {
            return config.getEmail();
        }

        return null;
    }
    
    // Check whether the copy job can be submitted
    @Override
    boolean canCopyJobBeSubmitted(CopyJob job, String sourceNodeGuid)    
    {
        return Office365CopyService.getInstance().canCopyJobBeSubmitted(job, sourceNodeGuid);
    }// end canCopyJobBeSubmitted
       
       
    @Override
	protected void afterComplete(JJobMonitor jJM) 
	{		
    	super.afterComplete(jJM);
    	afterComplete();		
	}
    

	@Override
	protected void afterComplete()
	{
		// Statuses 7 and 3 end the chain here, so no further copy is submitted after a job that
		// ends with either of them.
		if(getJobStatus() == 7L ||
                getJobStatus() == 3L){
            return;
        }
		
		//This adhoc job, so return, don't do anything. Means there is no any schedule to run this job
        if(this.job.isAdhoc())
        {
            return;
        }
        
        // If the copy job has advance schedule, and  it is not in its schedule time, do not start the copy job
        // until it is in time.
        if(CRPUtil.hasAdvanceSchedule(this.job.getSchedule()))
        {
        	// With an advance schedule, the next copy is submitted only while still inside the
        	// schedule's time range; outside it the chain stops until the schedule starts it
        	// again.
        	if(CRPUtil.isInScheduleTimeRange(this.job.getSchedule()))
        	{
        		submitAgain();
        	}
        	else
        	{
        		logger.info("Copy Job is successful, ScheduleTimeRange is pass, so doesn't call submitCopyJob() for next trigger");
        	}
        }
        else
        {
        	submitAgain();
        }
	}
	
	public void submitAgain()
	{
		// The one-minute pause runs on the calling thread before resubmitting; if it is
		// interrupted, the interrupt is kept and no next copy is submitted.
		try
        {
            // Wait a minute before submitting the next copy job
            Thread.sleep(60 * 1000);
        }
        catch(InterruptedException e)
        {
            logger.error("sleep error after one job" + e);
            Thread.currentThread().interrupt();
            return;
        }
        logger.info("Copy Job is successful so calling submitCopyJob() again for next trigger");
        Office365CopyService.getInstance().submitCopyJob(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
	}
		
}
