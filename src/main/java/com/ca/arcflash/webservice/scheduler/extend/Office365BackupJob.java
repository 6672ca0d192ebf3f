/*
 * Runs an Office 365 backup for each node in a plan. execute loads the plan's config and reads its
 * options from the Quartz job data map. For each node it builds a child job that holds a
 * single-node config and submits it as a BaseExtendJobTask to the "AsyncTaskRunner" pool. Each
 * child either hands a BackupJobArg to the RPS server (submitToRPS) or builds a JJobScript and
 * runs it locally (doJob). afterComplete then asks the service to make up missed or skipped
 * backups and to retry failed scheduled runs. serializeToDisk and resumeSerialization save and
 * restore the job's fields, and the restore reloads the config from the service.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.service.common.CommonUtils;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.edge.datasync.EdgeDataSynchronization;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.ExtendBackupService;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;
import com.ca.arcflash.webservice.service.extend.Office365CopyService;
import com.ca.arcflash.webservice.service.internal.BackupJobConverter;
import com.ca.arcflash.webservice.service.rps.JobService;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.ca.arcflash.webservice.util.TheadPoolManager;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.io.FileNotFoundException;
import java.util.Observer;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class Office365BackupJob extends BaseExtendJob {

	private static final Logger logger = Logger
			.getLogger(Office365BackupJob.class);

	/**
	 * Config narrowed to a single node. Every per-node method below reads that node as element 0
	 * of its node list.
	 */
	private Office365BackupConfig singleNodeConfig;

	private int backupType;

	/**
	 * Comes from ExtendServiceUtil.getPeriodFlag. It feeds the job script, the catalog flag on
	 * resume, the job history and retries.
	 */
	private int periodRetentionFlag;

	/**
	 * Set only from the "oriJobID" map entry. afterComplete prefers it over the job's own ID when
	 * asking for a retry.
	 */
	private long oriJobID;

	/**
	 * Number of retries already made, read from the "retriedTimes" map entry. A value above zero
	 * stops the missed-schedule check, and afterComplete passes it plus one to the next retry.
	 */
	private int retryTimes;

	/**
	 * Static array shared by every instance. doJob passes all of it to preprocess, while
	 * resumeSerialization attaches the copy observer only when the catalog flag allows it.
	 */
	public static final Observer[] observers = { Office365CopyService
			.getInstance() };

	public Office365BackupJob() {
	}

	@Override
	protected long getDefaultJobType() {
		// Used as the job type in the RPS BackupJobArg and in the built job history.
		return 90;
	}

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		// Runs before the config lookup, which depends on the inherited planGlobalGuid and
		// nodeUUID.
		super.execute(context);

		Office365BackupConfig config = Office365BackupService.getInstance()
				.getOffice365BackupConfig(planGlobalGuid, nodeUUID);
		// A missing config or an empty node list ends the run with no task submitted for any node.
		if ((config == null)
				|| (config.getOffice365NodeList() == null || config
						.getOffice365NodeList().isEmpty())) {
			logger.error(new StringBuilder(
					"Invalid parameter: Office365BackupConfig or "
							+ "Office365NodeList is null in plan ")
					.append(planGlobalGuid).toString());
			return;
		}

		if (context.getJobDetail().getJobDataMap().containsKey("backupType")) {
			backupType = context.getJobDetail().getJobDataMap()
					.getInt("backupType");
		}

		if (context.getJobDetail().getJobDataMap().containsKey("manualFlag")) {
			isManual = context.getJobDetail().getJobDataMap()
					.getBoolean("manualFlag");
		}

		// A paused plan skips scheduled runs, but a manual request still runs.
		if (config.isDisablePlan() && !isManual) {
			logger.info(new StringBuilder(
					"Do not execute the Office365 backup job [planGlobalGuid=")
					.append(planGlobalGuid).append(", nodeUUID=")
					.append(nodeUUID).append(", jobName=").append(name)
					.append(", jobType=").append(backupType)
					.append("], since the plan is paused.").toString());
			return;
		}

		periodRetentionFlag = ExtendServiceUtil.getPeriodFlag(context
				.getJobDetail());
		// The shared job ID is copied into each child. When the entry is absent or not positive,
		// each child initializes its own ID instead.
		if (context.getJobDetail().getJobDataMap().containsKey("jobID")) {
			this.shrmemid = context.getJobDetail().getJobDataMap()
					.getLong("jobID");
		}

		if (context.getJobDetail().getJobDataMap().containsKey("oriJobID")) {
			this.oriJobID = context.getJobDetail().getJobDataMap()
					.getLong("oriJobID");
			logger.info(new StringBuilder().append("oriJobID: ")
					.append(oriJobID).toString());
		}

		if (context.getJobDetail().getJobDataMap().containsKey("retriedTimes")) {
			this.retryTimes = context.getJobDetail().getJobDataMap()
					.getInt("retriedTimes");
			logger.info(new StringBuilder().append("retryTimes: ")
					.append(retryTimes).toString());
		}

		// The RPS-submit path is chosen when the destination is not the D2D-or-RPS type. This flag
		// is fixed once for all nodes of the plan.
		boolean submitToRPS = !config.isD2dOrRPSDestType();
		boolean launchByRPS = false;
		if (context.getJobDetail().getJobDataMap().containsKey("launchByRPS")) {
			launchByRPS = context.getJobDetail().getJobDataMap()
					.getBoolean("launchByRPS");
		}

		// Each node gets its own job object and task, so one node's failure or miss does not stop
		// the others. Submission is asynchronous, so execute returns without waiting for any
		// backup.
		for (Office365Node node : config.getOffice365NodeList()) {
			Office365BackupJob job = generateOffice365BackupJob(config, node);

			// The missed-schedule check applies only to scheduled runs. If the check throws, the
			// error is logged and the node is still submitted.
			if (isScheduledJob(launchByRPS)) {
				try {
					boolean bMissed = Office365BackupService.getInstance()
							.isBackupJobMissed(context, job);
					if (bMissed) {
						logger.info(new StringBuilder().append(
								"Due to schedule confict, miss backup node ")
								.append(node.getNodeUUID()).toString());
						continue;
					}
				} catch (Exception e) {
					logger.error("isBackupJobMissed occurs exception.", e);
				}
			}

			BaseExtendJobTask<Office365BackupJob> task = new BaseExtendJobTask<Office365BackupJob>(
					job, submitToRPS, launchByRPS);
			TheadPoolManager.getThreadPool("AsyncTaskRunner").submit(task);
		}
	}

	/**
	 * Returns false for manual runs, RPS-launched runs, retries (for example retryTimes = 2) and
	 * jobs named like the retry-policy job. Only a run that passes all four tests is checked for a
	 * missed schedule.
	 */
	private boolean isScheduledJob(boolean launchByRPS) {
		if (isManual) {
			return false;
		}

		if (launchByRPS) {
			return false;
		}

		if (getRetryTimes() > 0) {
			return false;
		}

		if (name
				.equalsIgnoreCase(WebServiceMessages
						.getResource("retryPolicyJobName"))) {
			return false;
		}

		return true;
	}

	/**
	 * Copies this run's state into a new job for one node. When shrmemid is positive, all children
	 * share it; otherwise each child initializes its own ID.
	 */
	private Office365BackupJob generateOffice365BackupJob(
			Office365BackupConfig config, Office365Node node) {
		Office365BackupConfig singleNodeconfig = Office365BackupService
				.getInstance().getSingleNodeConfig(config, node);
		Office365BackupJob job = new Office365BackupJob();
		job.setPlanGlobalGuid(getPlanGlobalGuid());
		job.setNodeUUID(node.getNodeUUID());
		job.setNodeName(node.getUserName());
		job.setSingleNodeConfig(singleNodeconfig);
		job.setJobName(getJobName());
		job.setBackupType(getBackupType());
		job.setPeriodRetentionFlag(getPeriodRetentionFlag());
		job.updateRPSInfo(config.getBackupRpsDestSetting());
		job.setPlanUUID(config.getPlanGuid());
		job.shrmemid = shrmemid;
		if (job.shrmemid <= 0) {
			job.initShrmemid();
		}
		job.setScheduledTime(getScheduledTime());
		job.isManual = isManual;
		job.setOriJobID(oriJobID);
		job.setRetryTimes(retryTimes);
		return job;
	}

	@Override
	void submitToRPS() {
		logger.debug(new StringBuilder()
				.append("submitToRPS() start. SingleNodeConfig: ")
				.append(ExtendServiceUtil.printObject(getSingleNodeConfig(),
						Office365BackupConfig.class)).toString());

		Office365BackupConfig config = getSingleNodeConfig();
		if (config == null) {
			logger.error("Invalid parameter: Office365BackupConfig is null.");
			return;
		}

		String planGlobalGuid = config.getPlanGlobalGuid();
		// The child config holds just this one node, so element 0 is the node being backed up.
		String nodeUUID = config.getOffice365NodeList().get(0).getNodeUUID();
		String nodeName = config.getOffice365NodeList().get(0).getUserName();
		BackupRPSDestSetting backupRpsDestSetting = config
				.getBackupRpsDestSetting();

		if (checkRPS4Job(backupRpsDestSetting)) {
			BackupJobArg arg = Office365BackupService.getInstance()
					.generateBackupJobArg(shrmemid, getJobName(),
							getDefaultJobType(), getBackupType(),
							planGlobalGuid, nodeUUID, nodeName,
							getPeriodRetentionFlag(), backupRpsDestSetting,
							getScheduledTime(), isManual, oriJobID, retryTimes);
			logger.info(new StringBuilder()
					.append("Submit Office365 backup job to RPS ")
					.append(backupRpsDestSetting.getRpsHost().getRhostname())
					.toString());
			logger.info(new StringBuilder()
					.append("BackupJobArg: ")
					.append(ExtendServiceUtil.printObject(arg,
							BackupJobArg.class)).toString());

			JobService.getInstance().submitBackup(arg,
					backupRpsDestSetting.getRpsHost());
		}
	}

	@Override
	void doJob() {
		// Records whether preprocess started the job monitor, so the catch block only stops and
		// fails a monitor that this run started.
		boolean monitorStarted = false;
		try {
			logger.debug(new StringBuilder("Do backup job: ").append(
					ExtendServiceUtil.printObject(getSingleNodeConfig(),
							Office365BackupConfig.class)).toString());
			Office365BackupConfig config = getSingleNodeConfig();
			if (config == null) {
				logger.error("Invalid parameter: Office365BackupConfig is null.");
				return;
			}

			RpsPolicy4D2D rpsPolicy = Office365BackupService.getInstance()
					.checkRPS4Backup(config);
			// An RPS policy is required only for the non-D2D-or-RPS destination. Otherwise a null
			// policy goes to the converter.
			if (!config.isD2dOrRPSDestType()) {
				if (rpsPolicy == null) {
					logger.error("Can't get RPS policy from RPS server. So end the job.");
					this.stopJobMonitor();
					return;
				}
			}

			// The mailbox update through central management happens before the job script is built
			// from the config.
			if (config.getOffice365NodeList().get(0).isProtectAll()) {
				updateMailBoxesForAutoProtectedOffice365();
			}

			BackupJobConverter jobConverter = new BackupJobConverter();
			JJobScript jobScript = jobConverter.convert(config,
					getBackupType(), getPeriodRetentionFlag(), rpsPolicy);
			jobScript.setPwszComments(getJobName());
			// shrmemid becomes the script's job ID, so the same ID is what the RPS lookups and the
			// job history match on.
			jobScript.setUlJobID(this.shrmemid);
			jobScript.setDwThrottlingByKB(ExtendServiceUtil
					.getCurrentThrottling(config));

			// A false result means another monitor is already running for this job, and the run
			// exits without calling backup.
			monitorStarted = preprocess(jobScript, observers);
			if (!monitorStarted) {
				logger.debug("Job monitor is running, exist");
				return;
			}

			long result = Office365BackupService.getInstance().backup(jobScript);
			// A non-zero result stops the monitor, marks the job status 3 and flags data for sync
			// to the console.
			if (result != 0) {
				logger.info("Job failed. So stop job monitor and sync to Console.");
				this.stopJobMonitor();
				// 3 = failed
				this.setJobStatus(3L);
				EdgeDataSynchronization.SetSyncDataFlag();
			}
		} catch (ServiceException e) {
			logger.error(new StringBuilder(
					"fail to run Office365 backup job. planGlobalGuid: ")
					.append(singleNodeConfig.getPlanGlobalGuid())
					.append(" nodeID: ")
					.append(singleNodeConfig.getOffice365NodeList().get(0)
							.getNodeUUID()).toString());
			logger.error(e);
			// A backup that threw after its monitor started ends as failed, as a non-zero result
			// does.
			if (monitorStarted) {
				this.stopJobMonitor();
				this.setJobStatus(3L);
				EdgeDataSynchronization.SetSyncDataFlag();
			}
		}
	}

	/**
	 * Needs a central-management registration with both a WSDL and a UUID; otherwise it logs and
	 * returns. Any exception from the remote call is logged and swallowed, so doJob continues with
	 * the backup.
	 */
	private void updateMailBoxesForAutoProtectedOffice365() {
		D2DEdgeRegistration reg = new D2DEdgeRegistration();
		EdgeRegInfo edgeRegInfo = reg
				.getEdgeRegInfo(ApplicationType.CentralManagement);
		if (edgeRegInfo == null
				|| StringUtil.isEmptyOrNull(edgeRegInfo.getEdgeWSDL())
				|| StringUtil.isEmptyOrNull(edgeRegInfo.getEdgeUUID())) {
			logger.error("There is no edge registration flag!");
			return;
		}
		String nodeUUID = this.nodeUUID;
		logger.info(new StringBuilder()
				.append("Start to call updateMailBoxesForAutoProtectedOffice365Exchange(")
				.append(nodeUUID).append(") from ")
				.append(edgeRegInfo.getEdgeWSDL()).toString());
		IEdgeCM4D2D proxy;
		try {
			proxy = (IEdgeCM4D2D) WebServiceFactory.getEdgeService(
					edgeRegInfo.getEdgeWSDL(), IEdgeCM4D2D.class);
			// The registration UUID is validated on the proxy before the mailbox update is
			// requested.
			proxy.validateUserByUUID(edgeRegInfo.getEdgeUUID());
			int result = proxy
					.updateMailBoxesForAutoProtectedOffice365Exchange(nodeUUID);
			logger.info(new StringBuilder()
					.append("updateMailBoxesForAutoProtectedOffice365Exchang() return ")
					.append(result).toString());
		} catch (Exception e) {
			logger.error(e);
		}
	}

	public Office365BackupConfig getSingleNodeConfig() {
		return singleNodeConfig;
	}

	public void setSingleNodeConfig(Office365BackupConfig singleNodeConfig) {
		this.singleNodeConfig = singleNodeConfig;
	}

	public int getBackupType() {
		return backupType;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	public int getPeriodRetentionFlag() {
		return periodRetentionFlag;
	}

	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}

	public long getOriJobID() {
		return oriJobID;
	}

	public void setOriJobID(long oriJobID) {
		this.oriJobID = oriJobID;
	}

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retriedTimes) {
		this.retryTimes = retriedTimes;
	}

	@Override
	public String getJobIndentification() {
		// Uses the single node's UUID. A null config, an empty list or any other throwable falls
		// back to the base identification.
		try {
			return getSingleNodeConfig().getOffice365NodeList().get(0)
					.getNodeUUID();
		} catch (Throwable e) {
			return super.getJobIndentification();
		}
	}

	@Override
	String generateJobIdentity() {
		// Combines plan, node and job ID, so children that share a shrmemid still get distinct
		// identities through their node UUIDs.
		return ExtendBackupService.generateJobIdentity(getSingleNodeConfig()
				.getPlanGlobalGuid(), getSingleNodeConfig()
				.getOffice365NodeList().get(0).getNodeUUID(),
				this.shrmemid);
	}

	@Override
	boolean isWaitingAtRps() {
		boolean result = false;
		try {
			// Asks the RPS host for the waiting jobs of the configured data store. Any failure,
			// including a null array reaching the loop, is logged and gives false.
			RPSJobInfo[] rpsWaitingJobs = RPSServiceProxyManager
					.getServiceByHost(
							getSingleNodeConfig().getBackupRpsDestSetting()
									.getRpsHost()).getRPSWaitingJobs(
							getSingleNodeConfig().getBackupRpsDestSetting()
									.getRPSDataStore());
			for (RPSJobInfo rpsJobInfo : rpsWaitingJobs) {
				// A match needs both the same job ID and the same node UUID, because several nodes
				// can share one job ID.
				if (rpsJobInfo.getJobId() == this.shrmemid
						&& rpsJobInfo.getD2duuid().equals(
								getSingleNodeConfig().getOffice365NodeList()
										.get(0).getNodeUUID())) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Failed to get RPS waiting jobs", e);
		}

		return result;
	}

	@Override
	boolean isRunningAtRps() {
		boolean result = false;
		try {
			// Same lookup as isWaitingAtRps, but against the running jobs. Any error is logged and
			// gives false.
			RPSJobInfo[] rpsRunningJobs = RPSServiceProxyManager
					.getServiceByHost(
							getSingleNodeConfig().getBackupRpsDestSetting()
									.getRpsHost()).getRPSRunningJobs(
							getSingleNodeConfig().getBackupRpsDestSetting()
									.getRPSDataStore());
			for (RPSJobInfo rpsJobInfo : rpsRunningJobs) {
				if (rpsJobInfo.getJobId() == this.shrmemid
						&& rpsJobInfo.getD2duuid().equals(
								getSingleNodeConfig().getOffice365NodeList()
										.get(0).getNodeUUID())) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Failed to get RPS running jobs", e);
		}

		return result;
	}

	@Override
	JJobHistory generateJJobHistory(JJobScript jobScript) {
		// The history entry is keyed by the plan GUID and the single node's UUID and name.
		Office365Node node = getSingleNodeConfig().getOffice365NodeList()
				.get(0);
		return ExtendServiceUtil.generateJobHistory(
				jobScript, getSingleNodeConfig().getPlanGuid(),
				node.getNodeUUID(), ExtendServiceUtil.getNodeName(node));
	}

	@Override
	boolean isContinueJob() {
		Office365BackupConfig config = getSingleNodeConfig();
		// Asks the service whether the node, plan and task still match. If not, the job is skipped
		// and a missed-job email goes to the configured recipients.
		boolean isContinueJob = Office365BackupService
				.getInstance()
				.isContinueJob(
						config.getOffice365NodeList().get(0).getNodeUUID(),
						config.getPlanGuid(), planGlobalGuid,
						config.getPlanTaskUUID());

		if (!isContinueJob) {
			logger.warn("Job is skipped, because policy is changed");

			sendMissedJobEmail(config.getEmail(), null,
					config.getDestination(), false);
		}

		return isContinueJob;
	}

	@Override
	void serializeToDisk(String serilizeFileName) {
		// Saves only the scalar job fields. The node config is not written and is reloaded by
		// resumeSerialization.
		BaseExtendJobSerilizeContext context = new BaseExtendJobSerilizeContext();
		try {
			context.setPlanGlobalGuid(planGlobalGuid);
			context.setNodeUUID(nodeUUID);
			context.setNodeName(nodeName);
			context.setJobName(name);
			context.setScheduledTime(scheduledTime);
			context.setBackupType(backupType);
			context.setPeriodRetentionFlag(periodRetentionFlag);
			context.setManual(isManual);

			CommonUtils.serializedToDisk(context, serilizeFileName);
		} catch (ClassNotFoundException | FileNotFoundException | JAXBException e) {
			logger.error(e);
		}
	}

	@Override
	void resumeSerialization(String serilizeFileName) {
		try {
			BaseExtendJobSerilizeContext context = (BaseExtendJobSerilizeContext) CommonUtils
					.deSerializedFromDisk(serilizeFileName,
							BaseExtendJobSerilizeContext.class);
			planGlobalGuid = context.getPlanGlobalGuid();
			nodeUUID = context.getNodeUUID();
			nodeName = context.getNodeName();
			name = context.getJobName();
			scheduledTime = context.getScheduledTime();
			backupType = context.getBackupType();
			periodRetentionFlag = context.getPeriodRetentionFlag();
			isManual = context.isManual();
			// The config is fetched again from the service by plan and node, rather than read from
			// the file.
			singleNodeConfig = Office365BackupService.getInstance()
					.getOffice365BackupConfig(planGlobalGuid, nodeUUID);

			if (observers != null) {
				int catalogFlag = ExtendServiceUtil.getCatalogFlag(
						singleNodeConfig, periodRetentionFlag, false);
				for (Observer observer : observers) {
					// Observers are told apart by their toString text, and non-copy observers are
					// always attached. For example, a catalog flag of 0x401 has bit 0x400 set and
					// attaches the copy observer, while 0x001 does not.
					if (!observer.toString().contains("CopyService")) {
						addObserver(observer);
					} else if ((catalogFlag & 0x400) == 0x400) {
						// copy service observer only when the copy flag is set
						addObserver(observer);
					}
				}
			}
		} catch (FileNotFoundException | JAXBException e) {
			logger.error(e);
		}
	}

	@Override
	BackupEmail getEmailSettings() {
		// Returns null when no config is loaded.
		if (this.getSingleNodeConfig() == null)
			return null;
		return this.getSingleNodeConfig().getEmail();
	}

	@Override
	public void updateSpecialJobMonitor(JobMonitor jmon) {
	}

	@Override
	protected void afterComplete(JJobMonitor jJM) {
		if (jJM != null) {
			if (jJM.getUlJobPhase() == 32L
					|| jJM.getUlJobPhase() == 14L) {
				if (jJM.getUlJobStatus() == 11L) {
					// backup is skipped
					logger.info("Backup is skipped, try to makeup Skipped Backup");
					Office365BackupService.getInstance()
							.makeupSkippedBackup(nodeUUID);
				} else {
					logger.info("try to makeup Missed Backup");
					Office365BackupService.getInstance()
							.makeupMissedBackup(nodeUUID);

					if (jJM.getUlJobStatus() == 3L
							|| jJM.getUlJobStatus() == 7L) {
						// Retry policy logic [start]
						if (!isManual) {
							// Keeps every retry tied to the first attempt. For example, a first
							// run with ID 500 and oriJobID 0 passes 500, and a later retry with
							// oriJobID 500 and its own ID 620 also passes 500.
							long jobID = getOriJobID() > 0 ? getOriJobID()
									: getJobID();
							Office365BackupService
									.getInstance()
									.retryFailedBackup(
											this.backupType,
											this.periodRetentionFlag,
											getRetryTimes() + 1, jobID,
											planGlobalGuid, nodeUUID);
						} else {
							logger.info("Manual job failed, no need to retry it.");
						}
						// Retry policy logic [end]
					}
				}
			}
			super.afterComplete(jJM);
		}
	}

	@Override
	JJobHistory generateJJobHistory() {
		JJobHistory jobHistory = new JJobHistory();
		jobHistory.setJobId(shrmemid);
		jobHistory.setJobType((int) getDefaultJobType());
		jobHistory.setJobMethod(backupType);
		jobHistory.setDatastoreUUID(rpsDataStoreUUID);
		jobHistory.setJobName(name);
		jobHistory.setTargetUUID(getRPSServerID());
		jobHistory.setPeriodRetentionFlag(periodRetentionFlag);
		jobHistory.setPlanUUID(planUUID);

		jobHistory.setJobRunningNodeUUID(nodeUUID);
		jobHistory.setJobRunningNode(nodeName);

		jobHistory.setJobDisposeNodeUUID(nodeUUID);
		jobHistory.setJobDisposeNode(nodeName);

		return jobHistory;
	}

}
