/*
 * Adapts the extended restore job to CIFS nodes: merge pausing does nothing, and job monitors are
 * looked up and removed through JobMonitorService keyed by node UUID, job type and the inherited
 * shrmemid. Email settings come from the node's CIFS backup configuration.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;

public class CIFSRestoreJob extends ExtendRestoreJob {

	@Override
	protected void pauseMergeJob(int jobType) {
		// Nothing to pause here
	}
	
	@Override
	protected JobMonitor getJobMonitorFromInternalMap(String nodeUuid, String jobType, Long jobId){
		// The jobId argument is not used; shrmemid selects the monitor instead.
		return JobMonitorService.getInstance().getJobMonitorByNodeUUIDInternal(nodeUuid, jobType, shrmemid);
	}
	
	@Override
	protected void cleanJobMonitorFromInternalMap(JJobMonitor jJM){
		JobMonitorService.getInstance().removeVMJobMonitor(jJM.getVmInstanceUUID(), String.valueOf(jJM.getUlJobType()), shrmemid);
	}
	
	@Override
	protected BackupEmail getEmailSettings(){
		CIFSBackupConfig curConfig = CIFSBackupService.getInstance()
				.getCIFSBackupConfigByNodeUUID(nodeUUID);
		if (null != curConfig) {
			return curConfig.getEmail();
		} else {
			// A node with no CIFS configuration has no email settings.
			return null;
		}
	}

}
