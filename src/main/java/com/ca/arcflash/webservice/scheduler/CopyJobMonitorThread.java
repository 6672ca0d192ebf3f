/*
 * Fills a JobMonitor with a copy job's details: the source path, session number and machine, an
 * optional RPS host and data store, and the target path, machine and type. The machine name is the
 * host part of a path that starts with two backslashes, and otherwise the monitor's D2D server
 * name. A cloud target replaces the path and machine with the bucket name and the cloud sub-vendor
 * type.
 */
package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.webservice.data.JobMonitor;

public class CopyJobMonitorThread extends JobMonitorThread {
	CopyJob job;

	public CopyJobMonitorThread(BaseJob job) {
		super(job);
		this.job = (CopyJob) job;
	}

	private String getMachineName(String path, JobMonitor jmon) {
		if(path.startsWith("\\\\")){
			return getMachineNameFromSharePath(path);
		}else{
        	return jmon.getD2dServerName();
        }
	}
	
	private String getMachineNameFromSharePath(String path) {
		// For a path such as \\host\share\dir, this drops the two leading backslashes and splits
		// on backslash, so list[0] is host.
		String[] list = path.substring(2).split("\\\\");			
		return list[0];
	}
	
	@Override
	protected void updateJobmonitor(JobMonitor jmon){
		jmon.setCopySourcePath(this.job.srcSessionPath);
		jmon.setCopySourceSessionId(this.job.srcSessionNum);
		jmon.setCopySourceMachineName(this.getMachineName(
				this.job.srcSessionPath, jmon));
		// These are blanked first so that they stay empty unless an RPS host is set below.
		jmon.setSrcRPS("");
		jmon.setSrcDataStore("");
		if (this.job.rpsHost != null) {
			jmon.setRpsServerName(this.job.rpsHost.getRhostname());
			jmon.setSrcRPS(this.job.rpsHost.getRhostname());
			jmon.setSrcDataStore(this.job.rpsDataStoreName);
			// When there is an RPS host, its host name replaces the source machine name set above.
			jmon.setCopySourceMachineName(this.job.rpsHost.getRhostname());
		}
		// A null destination becomes "" so that getMachineName has a string on which to call
		// startsWith.
		String destination = (this.job.getCopyDestination() == null ? ""
				: this.job.getCopyDestination());
		String machineName = getMachineName(destination,
				jmon);
		String copyTargetType="LOCAL_OR_NETWORKSHARE";
		if (this.job.cloudInfo!=null){
			destination = this.job.cloudInfo.getcloudBucketName();			
			machineName=String.valueOf(this.job.cloudInfo.getCloudSubVendorType());
			copyTargetType = "CLOUD";
		}

		jmon.setCopyTargetMachineName(machineName);
		jmon.setCopyTargetPath(destination);
		jmon.setCopyTargetType(copyTargetType);
	}
		
}
