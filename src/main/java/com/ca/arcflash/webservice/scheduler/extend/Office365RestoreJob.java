/*
 * Restore job for Office365 nodes. Merge pausing does nothing. Job monitors are looked up and
 * removed by VM instance UUID, job type and the shrmemid field. Email settings come from the
 * Office365 config found by nodeUUID.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;

public class Office365RestoreJob extends ExtendRestoreJob 
{
	@Override
	protected void pauseMergeJob(int jobType)
	{
		// noop
	}
	
    @Override
    protected JobMonitor getJobMonitorFromInternalMap(String vmInstanceUUID, String jobType, Long jobId)
    {
    	// The jobId parameter is unused; the lookup uses shrmemid, the same key used when
    	// removing the entry.
    	return JobMonitorService.getInstance().getJobMonitorByNodeUUIDInternal( vmInstanceUUID, jobType, shrmemid );
    }
    
    @Override
	protected void cleanJobMonitorFromInternalMap(JJobMonitor jJM)
    {
    	// The job type is passed as the decimal string of the monitor's job type value, and the
    	// key includes shrmemid.
    	JobMonitorService.getInstance().removeVMJobMonitor( jJM.getVmInstanceUUID(), String.valueOf(jJM.getUlJobType()), shrmemid);
	}
    
    @Override
    protected BackupEmail getEmailSettings()
    {
    	// With no config for the node, null is returned instead of an exception.
    	Office365BackupConfig config = Office365BackupService.getInstance().getOffice365BackupConfigByNodeUUID(nodeUUID);
    	
    	if( config != null ) {
    		return config.getEmail();
    	}
    	
    	return null;
    }

}
