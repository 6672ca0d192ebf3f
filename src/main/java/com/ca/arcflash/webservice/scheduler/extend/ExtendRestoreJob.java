/*
 * The restore runs in one pass through execute: it takes the job id from the data's "jobID" or,
 * when that is absent or not positive, a new one from the native facade. It then pauses merges,
 * registers the monitor and hands a job script to the native restore. A JobMonitorThread follows
 * the native job and calls afterComplete when it ends. Subclasses supply the merge pause, the
 * monitor map and the mail settings, so the steps stay in that order.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.restore.RestoreJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.scheduler.JobMonitorThread;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.util.EmailSender;

/**
 * A restore of a file-share or Office 365 recovery point. execute reads the restore and the
 * recovery point server it comes from out of the job data, registers the job's monitor, has the
 * native engine restore the session's files (or mailbox items) to the destination and follows
 * it to its end.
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
		if (job == null) {
			logger.error("Restore job " + context.getJobDetail().getKey() + " has no restore to run");
			return;
		}
		nodeUUID = job.getVmInstanceUUID();
		logger.info("Restore job " + context.getJobDetail().getKey() + " of node " + nodeUUID);
		NativeFacade facade = (NativeFacade) map.get("NativeFacade");
		// A field never set is 0, so a positive id from the job data is kept and only a missing
		// one is drawn from the engine.
		if (shrmemid <= 0) {
			shrmemid = facade.getJobID();
		}
		pauseMergeJob(1);
		// The monitor is registered under job type "1", the same as getDefaultJobType, before the
		// native start, so the restore shows as running at once.
		getJobMonitorFromInternalMap(nodeUUID, "1", shrmemid).setStartTime(System.currentTimeMillis());
		JJobScript js = new JJobScript();
		js.setUlJobID(shrmemid);
		js.setUsJobType(getDefaultJobType());
		// The session's folder is resolved from the session path and number; when that lookup
		// gives null, the raw session path is the source.
		String session = WSJNI.getSessPathByNo(job.getSessionPath(), (int) job.getSessionNumber());
		js.setPwszSrcPath(session != null ? session : job.getSessionPath());
		js.setPwszDestPath(job.getDestinationPath());
		js.setPwszUserName(job.getDestinationUserName());
		js.setPwszPassword(job.getDestinationPassword());
		js.setVmInstanceUUID(nodeUUID);
		// A nonzero return means the engine did not take the job, so the monitor registered above
		// is removed and no thread is started.
		if (facade.restore(js) != 0) {
			logger.error("The native engine did not start restore job " + shrmemid);
			JobMonitorService.getInstance().removeVMJobMonitor(nodeUUID, "1", shrmemid);
			return;
		}
		new JobMonitorThread(this) {
			@Override
			protected void jobEnded(JJobMonitor jJM) {
				afterComplete(jJM);
			}
		}.start();
	}

	/**
	 * The restore ended: its monitor is dropped and the alert mail of its status sent.
	 */
	protected void afterComplete(JJobMonitor jJM) {
		// The monitor is cleaned before the mail is built, so the restore no longer counts as
		// running by the time the mail goes out.
		cleanJobMonitorFromInternalMap(jJM);
		BackupEmail email = getEmailSettings();
		if (email != null) {
			EmailSender sender = ExtendServiceUtil.generateEmailSender(this, jJM, email);
			if (sender != null) {
				sender.sendEmail(email.isEnableHTMLFormat());
			}
		}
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
