/*
 * Decides whether a catalog job should follow a finished job by asking native code about catalog
 * availability for two queue types of the job's client. Catalog jobs use the scheduler
 * CIFSBackupService exposes as its other scheduler. The singleton ignores observer updates.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.service.BaseService;

import java.util.Observable;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;

public class CIFSCatalogService extends BaseService implements
		IJobDependency {
	private Logger logger = Logger.getLogger(CIFSCatalogService.class);
	
	private static CIFSCatalogService instance = new CIFSCatalogService();
	
	/**
	 * Returns the scheduler owned by CIFSBackupService rather than one of its own.
	 */
	public Scheduler getCatalogScheduler()
	{
		return CIFSBackupService.getInstance().getOtherScheduler();
	}
	
	private CIFSCatalogService()
	{
		
	}
	
	
	public static CIFSCatalogService getInstance()
	{
		return instance;
	}
	
	@Override
	public synchronized void update(Observable o, Object arg)
	{
		
	}
	

	/**
	 * Returns true only for a job of type 91 and status 10 where the native check reports a
	 * nonzero result for queue type 3 or, failing that, queue type 1.
	 */
	@Override
	public boolean needRun(JobDependencySource source) {
		// Only a job of type 91 with status 10 can trigger the catalog job
		if(source.getJobType() == 91 && source.getJobStatus() == 10)
		{
			// Check if catalog job is outdated
			if(IsCatalogAvaiable(3, 
									source.getClientUUID()) != 0 ||
			   IsCatalogAvaiable(1, 
						source.getClientUUID()) != 0)
			{
				return true;
			}
			if(source.getJobType() == 11 || source.getJobType() == 16)
			{
				if(source.getJobStatus() != 1)
					return false;
				if(IsCatalogAvaiable(3, 
						source.getClientUUID()) != 0 ||
				   IsCatalogAvaiable(1, 
							source.getClientUUID()) != 0)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public long IsCatalogAvaiable(long jobQueueType, String queueIdentity) 
	{
		String qtsPath = "";
		// Returns the native result unchanged; needRun treats any nonzero value as a reason to
		// run.
		return WSJNI.AFIsCatalogAvailable(jobQueueType, queueIdentity, qtsPath);
	}
}
