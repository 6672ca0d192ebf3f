package com.ca.arcflash.webservice.scheduler.extend;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.restore.RestoreJob;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.scheduler.BaseJob;

/**
 * A restore of a file-share or Office 365 recovery point. execute reads the restore and the
 * recovery point server it comes from out of the job data.
 */
public abstract class ExtendRestoreJob extends BaseJob {
	private static final Logger logger = Logger.getLogger(ExtendRestoreJob.class);

	protected long shrmemid;
	protected String nodeUUID;
	protected RestoreJob job;
	protected RpsHost rpsHost;

	@Override
	protected long getDefaultJobType() {
		return 1L;
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap map = context.getMergedJobDataMap();
		job = (RestoreJob) map.get("Job");
		rpsHost = (RpsHost) map.get("rpsHost");
		if (map.containsKey("jobID")) {
			shrmemid = map.getLong("jobID");
		}
		nodeUUID = job == null ? null : job.getVmInstanceUUID();
		logger.info("Restore job " + context.getJobDetail().getKey() + " of node " + nodeUUID);
	}

	@Override
	public long getJobID() {
		return shrmemid;
	}

	public RestoreJob getJobScript() {
		return job;
	}

	public String getRPSName() {
		return rpsHost == null ? "" : rpsHost.getRhostname();
	}

	protected abstract void pauseMergeJob(int jobType);

	protected abstract JobMonitor getJobMonitorFromInternalMap(String nodeUuid, String jobType, Long jobId);

	protected abstract void cleanJobMonitorFromInternalMap(JJobMonitor jJM);

	protected abstract BackupEmail getEmailSettings();
}
