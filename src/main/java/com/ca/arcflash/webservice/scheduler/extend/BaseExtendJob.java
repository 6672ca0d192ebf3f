package com.ca.arcflash.webservice.scheduler.extend;

import java.util.Date;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.scheduler.JobMonitorThread;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.service.rps.SettingsService;
import com.ca.arcflash.webservice.util.EmailSender;

/**
 * A file-share or Office 365 job of one node. execute reads the plan, the node and the job name
 * from the job data (the trigger's data first, so that a makeup run names its node); preprocess
 * registers the job's monitor and follows the native job; when it ends, afterComplete writes the
 * job history, sends the alert mail and tells the observers the job's last monitor.
 */
public abstract class BaseExtendJob extends BaseJob {
	private static final Logger logger = Logger.getLogger(BaseExtendJob.class);

	protected String planGlobalGuid;
	protected String nodeUUID;
	protected String nodeName;
	protected String name;
	protected String planUUID;
	protected String rpsPolicyUUID;
	protected String rpsDataStoreUUID;
	protected String rpsDataStoreName;
	protected RpsHost rpsHost;
	protected long shrmemid;
	protected long scheduledTime;
	protected boolean isManual;
	protected boolean isOnDemand;
	protected JJobScript js;

	/**
	 * Written by the monitor thread in afterComplete and read from other threads through
	 * getJobStatus, hence volatile.
	 */
	private volatile long jobStatus;
	private JobMonitorThread monitorThread;

	public void execute(JobExecutionContext context) throws JobExecutionException {
		// In the merged map a value on the trigger overrides the same key on the job detail.
		JobDataMap map = context.getMergedJobDataMap();
		planGlobalGuid = map.getString("planGlobalGuid");
		// Without the key, nodeUUID keeps whatever setNodeUUID or an earlier run left in it.
		if (map.containsKey("nodeUUID")) {
			nodeUUID = map.getString("nodeUUID");
		}
		// Falls back to the Quartz job's own name when the data carries no job name.
		name = map.containsKey("jobName") ? map.getString("jobName") : context.getJobDetail().getKey().getName();
		if (map.containsKey("scheduledTime")) {
			scheduledTime = map.getLong("scheduledTime");
		} else {
			// Without scheduledTime in the data the trigger's planned fire time is used, and the
			// current time when the context has none.
			Date fireTime = context.getScheduledFireTime();
			scheduledTime = fireTime == null ? System.currentTimeMillis() : fireTime.getTime();
		}
	}

	abstract void submitToRPS();

	abstract void doJob();

	abstract boolean isContinueJob();

	abstract boolean isWaitingAtRps();

	abstract boolean isRunningAtRps();

	abstract String generateJobIdentity();

	abstract JJobHistory generateJJobHistory(JJobScript jobScript);

	abstract JJobHistory generateJJobHistory();

	abstract void serializeToDisk(String serilizeFileName);

	abstract void resumeSerialization(String serilizeFileName);

	public abstract void updateSpecialJobMonitor(JobMonitor jmon);

	/**
	 * The alert mail settings of the job's plan.
	 */
	BackupEmail getEmailSettings() {
		// Null here means afterComplete sends no mail unless a subclass returns settings.
		return null;
	}

	/**
	 * The job's id, which the native engine and the monitors know it by.
	 */
	@Override
	public long getJobID() {
		return shrmemid;
	}

	/**
	 * Takes a fresh id from the native engine; preprocess, the monitors and stopJobMonitor all key
	 * on shrmemid, so it has to be set before them.
	 */
	public void initShrmemid() {
		shrmemid = CommonService.getInstance().getNativeFacade().getJobID();
	}

	public long getJobType() {
		return getDefaultJobType();
	}

	@Override
	public boolean isManual() {
		return isManual;
	}

	/**
	 * Registers the job's monitor, adds the observers and starts following the native job;
	 * false, and nothing is done, when a monitor of this job is already registered.
	 */
	protected boolean preprocess(JJobScript jobScript, Observer[] observers) throws ServiceException {
		// The script is kept even when false is returned; afterComplete builds the history from it
		// whenever it is set.
		this.js = jobScript;
		String jobType = String.valueOf(getJobType());
		// Monitors are keyed by node, job type and shrmemid, so a second start with the same job
		// id is refused here.
		if (JobMonitorService.getInstance().getVMJobMonitorMapByJobType(nodeUUID, jobType).containsKey(shrmemid)) {
			return false;
		}
		JobMonitor jmon = JobMonitorService.getInstance().getJobMonitorByNodeUUIDInternal(nodeUUID, jobType,
				shrmemid);
		jmon.setD2dServerName(nodeName);
		jmon.setStartTime(System.currentTimeMillis());
		updateSpecialJobMonitor(jmon);
		// Observers are added before the thread starts so that none misses the notification
		// afterComplete sends.
		if (observers != null) {
			for (Observer observer : observers) {
				addObserver(observer);
			}
		}
		// The thread calls back into this job, so a subclass's isJobDone and
		// updateSpecialJobMonitor decide when the job is over and what its monitor shows.
		monitorThread = new JobMonitorThread(this) {
			@Override
			protected boolean isJobDone(long phase, long status) {
				return BaseExtendJob.this.isJobDone(phase, status);
			}

			@Override
			protected void updateJobmonitor(JobMonitor monitor) {
				updateSpecialJobMonitor(monitor);
			}

			@Override
			protected void jobEnded(JJobMonitor jJM) {
				afterComplete(jJM);
			}
		};
		monitorThread.start();
		return true;
	}

	protected boolean isJobDone(long phase, long status) {
		// The status is not looked at: either phase alone ends the job.
		return phase == 32L || phase == 14L;
	}

	public boolean isJobFinishedWithStatus(int status) {
		switch (status) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 9:
		case 10:
		case 11:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Stops following the native job and drops its monitor.
	 */
	public void stopJobMonitor() {
		// monitorThread is null when preprocess was never run or refused; the monitor entry is
		// removed all the same.
		if (monitorThread != null) {
			monitorThread.stopMonitor();
		}
		JobMonitorService.getInstance().removeVMJobMonitor(nodeUUID, String.valueOf(getJobType()), shrmemid);
	}

	/**
	 * The job ended: its monitor is dropped, its history written, the alert mail of its status
	 * sent, and the observers are told its last monitor.
	 */
	protected void afterComplete(JJobMonitor jJM) {
		// Set first, so that the mail sender and the observers, both of which get this job, read
		// the ended status.
		jobStatus = jJM.getUlJobStatus();
		// The monitor goes before history and mail, so a failure in those still leaves no stale
		// monitor.
		JobMonitorService.getInstance().removeVMJobMonitor(nodeUUID, String.valueOf(getJobType()), shrmemid);
		// Without a script from preprocess the history is built from the job's own fields.
		JJobHistory history = js != null ? generateJJobHistory(js) : generateJJobHistory();
		logger.info("Job " + history.getJobId() + " (" + history.getJobName() + ") of node "
				+ history.getJobRunningNode() + " ended with status " + jobStatus);
		BackupEmail email = getEmailSettings();
		if (email != null) {
			EmailSender sender = ExtendServiceUtil.generateEmailSender(this, jJM, email);
			if (sender != null) {
				sender.sendEmail(email.isEnableHTMLFormat());
			}
		}
		// notifyObservers does nothing unless setChanged is called first.
		setChanged();
		notifyObservers(jJM);
	}

	/**
	 * What a job does after its own afterComplete(JJobMonitor), when it has more to do.
	 */
	protected void afterComplete() {
	}

	/**
	 * Sends the mail of a job that did not run, when the plan's mail settings ask for it.
	 */
	protected void sendMissedJobEmail(BackupEmail email, String source, String destination, boolean skipped) {
		if (email == null || !email.isEnableEmailOnMissedJob()) {
			return;
		}
		// jobStatus changes only when a mail is going out; the sender is built from this job.
		jobStatus = skipped ? 11L : 10000L;
		EmailSender sender = ExtendServiceUtil.generateMissedJobEmailSender(this, email);
		if (sender != null) {
			sender.sendEmail(email.isEnableHTMLFormat());
		}
	}

	/**
	 * The recovery point server of the destination is up and has the plan.
	 */
	protected boolean checkRPS4Job(BackupRPSDestSetting setting) {
		try {
			// A null setting is refused without asking the settings service.
			return setting != null && SettingsService.instance().checkRPS4Backup(setting) != null;
		} catch (ServiceException e) {
			logger.error("The recovery point server of job " + shrmemid + " cannot take it: " + e.getErrorCode());
			return false;
		}
	}

	protected RpsPolicy4D2D checkRPSDataStore4Job(RpsHost host, String dataStoreUUID, long jobType)
			throws ServiceException {
		return SettingsService.instance().checkDataStore4Job(host, dataStoreUUID, jobType);
	}

	public void updateRPSInfo(BackupRPSDestSetting setting) {
		// A null setting leaves the previous server and data store in place.
		if (setting == null) {
			return;
		}
		rpsHost = setting.getRpsHost();
		rpsPolicyUUID = setting.getRPSPolicyUUID();
		rpsDataStoreUUID = setting.getRPSDataStore();
		rpsDataStoreName = setting.getRPSDataStoreDisplayName();
	}

	public String getRPSServerID() {
		// An empty string, not null, when no server is known; getRPSName does the same.
		return rpsHost == null ? "" : rpsHost.getUuid();
	}

	public String getRPSName() {
		return rpsHost == null ? "" : rpsHost.getRhostname();
	}

	public String getDataStoreDisplayName() {
		return rpsDataStoreName;
	}

	public String getDataStoreUUID() {
		return rpsDataStoreUUID;
	}

	public long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getPlanGlobalGuid() {
		return planGlobalGuid;
	}

	public void setPlanGlobalGuid(String planGlobalGuid) {
		this.planGlobalGuid = planGlobalGuid;
	}

	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getJobName() {
		return name;
	}

	public void setJobName(String name) {
		this.name = name;
	}

	public long getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(long scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public void setPlanUUID(String planUUID) {
		this.planUUID = planUUID;
	}
}
