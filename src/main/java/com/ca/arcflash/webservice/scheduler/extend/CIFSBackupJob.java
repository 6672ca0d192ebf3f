/*
 * Runs a CIFS backup plan by fanning it out into one backup job per CIFS node and running each on
 * the "AsyncTaskRunner" thread pool. The instance Quartz calls in execute only reads the job data
 * map and the plan's config. generateCIFSBackupJob then copies those values into a fresh instance
 * that holds a single-node config, and BaseExtendJobTask runs that instance with the submitToRPS
 * and launchByRPS flags. Every per-node method reads its node from index 0 of that config's node
 * list. afterComplete starts makeup and retry runs, and serializeToDisk and resumeSerialization
 * save and restore the scheduling fields.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.service.common.CommonUtils;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.edge.datasync.EdgeDataSynchronization;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.CIFSCopyService;
import com.ca.arcflash.webservice.service.extend.ExtendBackupService;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.service.internal.BackupJobConverter;
import com.ca.arcflash.webservice.service.rps.JobService;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.util.TheadPoolManager;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.io.FileNotFoundException;
import java.util.Observer;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CIFSBackupJob extends BaseExtendJob {

	private static final Logger logger = Logger.getLogger(CIFSBackupJob.class);

	/**
	 * Null on the instance that runs execute; set only on per-node jobs by generateCIFSBackupJob
	 * or resumeSerialization.
	 */
	private CIFSBackupConfig singleNodeConfig;
	private int backupType;
	private int periodRetentionFlag;
	private boolean rpsCatalogEnable = false;
	/**
	 * Job ID that a retry descends from; afterComplete prefers it over getJobID when positive, so
	 * every retry in a chain points back to the first job.
	 */
	private long oriJobID;
	/**
	 * Number of retries already made; 0 marks a first run, which isScheduledJob requires before
	 * the missed-schedule check.
	 */
	private int retryTimes;

	/**
	 * preprocess in doJob receives this array, and resumeSerialization attaches its members as
	 * observers.
	 */
	public static final Observer[] observers = new Observer[] {
			CIFSCopyService.getInstance() };

	@Override
	protected long getDefaultJobType() {
		// Reported as the job type in generateJJobHistory and passed to generateBackupJobArg in
		// submitToRPS.
		return 91L;
	}

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
		CIFSBackupConfig config = CIFSBackupService.getInstance()
				.getCIFSBackupConfig(planGlobalGuid, nodeUUID);

		// An empty or missing node list ends the run with no job submitted.
		if (config == null || config.getCIFSNodeList() == null
				|| config.getCIFSNodeList().isEmpty()) {
			logger.error("Invalid parameter: CIFSBackupConfig or CIFSNodeList is null in plan "
					+ planGlobalGuid);
			return;
		}

		// Each data-map key is optional, and a missing key leaves the field at its current value.
		if (context.getJobDetail().getJobDataMap()
				.containsKey("backupType")) {
			backupType = context.getJobDetail().getJobDataMap()
					.getInt("backupType");
		}

		if (context.getJobDetail().getJobDataMap()
				.containsKey("manualFlag")) {
			isManual = context.getJobDetail().getJobDataMap()
					.getBoolean("manualFlag");
		}

		// A paused plan skips scheduled runs, but a manual run still goes ahead.
		if (config.isDisablePlan() && !isManual) {
			logger.info("Do not execute the CIFS backup job [planGlobalGuid="
					+ planGlobalGuid + ", nodeUUID=" + nodeUUID + ", jobName="
					+ name + ", jobType=" + backupType
					+ "], since the plan is paused.");
			return;
		}

		this.periodRetentionFlag = ExtendServiceUtil.getPeriodFlag(context
				.getJobDetail());
		if (context.getJobDetail().getJobDataMap()
				.containsKey("rpsCatalogGeneration")) {
			this.rpsCatalogEnable = context.getJobDetail().getJobDataMap()
					.getBoolean("rpsCatalogGeneration");
		}

		if (context.getJobDetail().getJobDataMap()
				.containsKey("jobID")) {
			// A positive jobID here is shared by every per-node job; otherwise
			// generateCIFSBackupJob has each job make its own.
			shrmemid   = context.getJobDetail().getJobDataMap()
					.getLong("jobID");
		}

		if (context.getJobDetail().getJobDataMap()
				.containsKey("oriJobID")) {
			oriJobID = context.getJobDetail().getJobDataMap()
					.getLong("oriJobID");
			logger.info("oriJobID: " + oriJobID);
		}

		if (context.getJobDetail().getJobDataMap()
				.containsKey("retriedTimes")) {
			retryTimes = context.getJobDetail().getJobDataMap()
					.getInt("retriedTimes");
			logger.info("retryTimes: " + retryTimes);
		}

		boolean submitToRPS = !config.isD2dOrRPSDestType();
		boolean launchByRPS = false;

		if (context.getJobDetail().getJobDataMap()
				.containsKey("launchByRPS")) {

			launchByRPS = context.getJobDetail().getJobDataMap()
					.getBoolean("launchByRPS");
		}

		for (CIFSNode node : config.getCIFSNodeList()) {
			CIFSBackupJob job = generateCIFSBackupJob(config, node);

			// If the missed-schedule check throws, the error is only logged and the node is still
			// submitted.
			if (isScheduledJob(launchByRPS)) {
				try {
					boolean bMissed = CIFSBackupService.getInstance()
							.isBackupJobMissed(context, job);
					if (bMissed) {
						logger.info("Due to schedule confict, miss backup node "
								+ node.getNodeUUID());
						continue; // Don't submit a job for this node.
					}
				} catch (Exception e1) {
					logger.error("isBackupJobMissed occurs exception.", e1);
				}
			}

			// Tasks run asynchronously, so execute returns before any node's backup has started.
			BaseExtendJobTask<CIFSBackupJob> task = new BaseExtendJobTask<CIFSBackupJob>(
					job, submitToRPS, launchByRPS);
			TheadPoolManager.getThreadPool("AsyncTaskRunner")
					.submit(task);
		}
	}

	/**
	 * True only for a run that is not manual, not launched by RPS, not yet retried and not named
	 * like the retry-policy job (compared ignoring case); for example retryTimes 1 makes it false.
	 */
	private boolean isScheduledJob(boolean launchByRPS) {
		if (!isManual && !launchByRPS && getRetryTimes() <= 0
				&& !this.name.equalsIgnoreCase(
						WebServiceMessages.getResource("retryPolicyJobName"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Narrows the plan config to one node and copies this instance's scheduling values onto a new
	 * job, so each node's job carries no state shared with the others.
	 */
	private CIFSBackupJob generateCIFSBackupJob(CIFSBackupConfig config,
			CIFSNode node) {
		CIFSBackupConfig singleNodeconfig = CIFSBackupService.getInstance()
				.getSingleNodeConfig(config, node);

		CIFSBackupJob job = new CIFSBackupJob();
		job.setPlanGlobalGuid(getPlanGlobalGuid());
		job.setNodeUUID(node.getNodeUUID());
		job.setNodeName(node.getPath());
		job.setSingleNodeConfig(singleNodeconfig);
		job.setJobName(getJobName());
		job.setBackupType(getBackupType());
		job.setPeriodRetentionFlag(getPeriodRetentionFlag());
		job.setRPSCatalogEnable(isRPSCatalogEnable());
		job.updateRPSInfo(config.getBackupRpsDestSetting());
		job.setPlanUUID(config.getPlanGuid());
		job.shrmemid = shrmemid;
		// When no positive jobID came from the data map, each node gets its own ID instead of
		// sharing one.
		if (job.shrmemid <= 0) {
			job.initShrmemid();
		}
		job.setScheduledTime(getScheduledTime());
		job.isManual = this.isManual;
		job.setOriJobID(oriJobID);
		job.setRetryTimes(retryTimes);

		return job;
	}

	@Override
	void submitToRPS() {
		logger.debug("submitToRPS() start. SingleNodeConfig: "
				+ ExtendServiceUtil.printObject(getSingleNodeConfig(),
						CIFSBackupConfig.class));
		CIFSBackupConfig config = getSingleNodeConfig();
		if (config == null) {
			logger.error("Invalid parameter: CIFSBackupConfig is null.");
			return;
		}

		String planGlobalGuid = config.getPlanGlobalGuid();
		// Assumes the single-node config holds at least one node; an empty list makes get(0)
		// throw.
		String nodeUUID = config.getCIFSNodeList().get(0).getNodeUUID();
		String nodeName = config.getCIFSNodeList().get(0).getPath();
		BackupRPSDestSetting backupRpsDestSetting = config
				.getBackupRpsDestSetting();
		if (checkRPS4Job(backupRpsDestSetting)) {
			BackupJobArg arg = CIFSBackupService.getInstance()
					.generateBackupJobArg(shrmemid, getJobName(),
							getDefaultJobType(), getBackupType(),
							planGlobalGuid, nodeUUID, nodeName,
							getPeriodRetentionFlag(), backupRpsDestSetting,
							getScheduledTime(), isManual, oriJobID, retryTimes);

			logger.info("Submit CIFS backup job to RPS "
					+ backupRpsDestSetting.getRpsHost().getRhostname());

			logger.info("BackupJobArg: "
					+ ExtendServiceUtil.printObject(arg, BackupJobArg.class));

			JobService.getInstance().submitBackup(arg,
					backupRpsDestSetting.getRpsHost());
		}
	}

	@Override
	void doJob() {
		boolean monitorStarted = false;
		try {
			logger.debug("Do backup job: "
					+ ExtendServiceUtil.printObject(getSingleNodeConfig(),
							CIFSBackupConfig.class));
			CIFSBackupConfig config = getSingleNodeConfig();
			if (config == null) {
				logger.error("Invalid parameter: CIFSBackupConfig is null.");
				return;
			}
			RpsPolicy4D2D rpsPolicy = CIFSBackupService.getInstance()
					.checkRPS4Backup(config);
			if (config.isD2dOrRPSDestType() || rpsPolicy != null) {
				BackupJobConverter jobConverter = new BackupJobConverter();
				JJobScript jobScript = jobConverter.convert(config,
						getBackupType(), getPeriodRetentionFlag(), rpsPolicy,
						isRPSCatalogEnable());
				jobScript.setPwszComments(getJobName());
				jobScript.setUlJobID(shrmemid);
				jobScript.setDwThrottlingByKB(
						ExtendServiceUtil.getCurrentThrottling(config));

				monitorStarted = preprocess(jobScript, CIFSBackupJob.observers);
				if(monitorStarted){
					long result = CIFSBackupService.getInstance().backup(
							jobScript);
					// A non-zero result ends the job as failed: the monitor stops, status 3 is set
					// and the Console sync flag is raised.
					if (result != 0) {
						logger.info("Job failed. So stop job monitor and sync to Console.");
						stopJobMonitor();
						setJobStatus(3L);
						EdgeDataSynchronization.SetSyncDataFlag();
					}
				}else{
					logger.debug("Job monitor is running, exist");
				}
			} else {
				// Without a policy the monitor is stopped but no job status is set here.
				logger.error("Can't get RPS policy from RPS server. So end the job.");
				stopJobMonitor();
			}
		} catch (ServiceException e) {
			logger.error("fail to run CIFS backup job. planGlobalGuid: "
					+ singleNodeConfig.getPlanGlobalGuid() + " nodeID: "
					+ singleNodeConfig.getCIFSNodeList().get(0).getNodeUUID());
			logger.error(e);
			// A backup that threw after its monitor started ends as failed, as a non-zero result
			// does.
			if (monitorStarted) {
				stopJobMonitor();
				setJobStatus(3L);
				EdgeDataSynchronization.SetSyncDataFlag();
			}
		}
	}

	public CIFSBackupConfig getSingleNodeConfig() {
		return singleNodeConfig;
	}

	public void setSingleNodeConfig(CIFSBackupConfig singleNodeConfig) {
		this.singleNodeConfig = singleNodeConfig;
	}

	public int getBackupType() {
		return backupType;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	public int getPeriodRetentionFlag() {
		return this.periodRetentionFlag;
	}

	public void setPeriodRetentionFlag(int periodRetentionFlag) {
		this.periodRetentionFlag = periodRetentionFlag;
	}

	public boolean isRPSCatalogEnable() {
		return rpsCatalogEnable;
	}

	public void setRPSCatalogEnable(boolean rpsCatalogEnable) {
		this.rpsCatalogEnable = rpsCatalogEnable;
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
		try {
			return getSingleNodeConfig().getCIFSNodeList().get(0).getNodeUUID();
		} catch (Throwable e) {
			return super.getJobIndentification();
		}
	}

	@Override
	String generateJobIdentity() {
		return ExtendBackupService.generateJobIdentity(getSingleNodeConfig()
				.getPlanGlobalGuid(), getSingleNodeConfig().getCIFSNodeList()
				.get(0).getNodeUUID(), shrmemid);
	}

	@Override
	boolean isWaitingAtRps() {
		boolean result = false;
		try {
			RPSJobInfo[] rpsWaitingJobs = RPSServiceProxyManager
					.getServiceByHost(
							getSingleNodeConfig().getBackupRpsDestSetting()
									.getRpsHost())
					.getRPSWaitingJobs(
							getSingleNodeConfig().getBackupRpsDestSetting()
									.getRPSDataStore());
			for (RPSJobInfo rpsJobInfo : rpsWaitingJobs) {
				if (rpsJobInfo.getJobId() == shrmemid
						&& rpsJobInfo.getD2duuid().equals(
								getSingleNodeConfig().getCIFSNodeList().get(0)
										.getNodeUUID())) {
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
			RPSJobInfo[] rpsRunningJobs = RPSServiceProxyManager
					.getServiceByHost(
							getSingleNodeConfig().getBackupRpsDestSetting()
									.getRpsHost())
					.getRPSRunningJobs(
							getSingleNodeConfig().getBackupRpsDestSetting()
									.getRPSDataStore());
			for (RPSJobInfo rpsJobInfo : rpsRunningJobs) {
				if (rpsJobInfo.getJobId() == shrmemid
						&& rpsJobInfo.getD2duuid().equals(
								getSingleNodeConfig().getCIFSNodeList().get(0)
										.getNodeUUID())) {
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
		CIFSNode node = getSingleNodeConfig().getCIFSNodeList().get(0);
		return ExtendServiceUtil.generateJobHistory(
				jobScript, getSingleNodeConfig().getPlanGuid(), node
						.getNodeUUID(), ExtendServiceUtil.getNodeName(node));
	}

	@Override
	boolean isContinueJob() {
		CIFSBackupConfig config = getSingleNodeConfig();
		boolean isContinueJob = CIFSBackupService.getInstance()
				.isContinueJob(
						config.getCIFSNodeList().get(0).getNodeUUID(),
						config.getPlanGuid(),
						planGlobalGuid,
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
		BaseExtendJobSerilizeContext context = new BaseExtendJobSerilizeContext();
		try {
			context.setPlanGlobalGuid(planGlobalGuid);
			context.setNodeUUID(nodeUUID);
			context.setNodeName(nodeName);
			context.setJobName(name);
			context.setScheduledTime(scheduledTime);
			context.setBackupType(backupType);
			context.setPeriodRetentionFlag(periodRetentionFlag);
			context.setRPSCatalogEnable(rpsCatalogEnable);
			context.setManual(isManual);

			CommonUtils.serializedToDisk(context, serilizeFileName);
		} catch (ClassNotFoundException | FileNotFoundException | JAXBException e) {
			logger.error(e);
		}
	}

	@Override
	void resumeSerialization(String serilizeFileName) {
		try {
			BaseExtendJobSerilizeContext context = (BaseExtendJobSerilizeContext) CommonUtils.deSerializedFromDisk(serilizeFileName, BaseExtendJobSerilizeContext.class);
			this.planGlobalGuid = context.getPlanGlobalGuid();
			this.nodeUUID = context.getNodeUUID();
			this.nodeName = context.getNodeName();
			this.name = context.getJobName();
			this.scheduledTime = context.getScheduledTime();
			this.backupType = context.getBackupType();
			this.periodRetentionFlag = context.getPeriodRetentionFlag();
			this.rpsCatalogEnable = context.isRPSCatalogEnable();
			this.isManual = context.isManual;

			this.singleNodeConfig = CIFSBackupService.getInstance()
					.getCIFSBackupConfig(this.planGlobalGuid, this.nodeUUID);
			if(CIFSBackupJob.observers != null){
				int catalogFlag = ExtendServiceUtil.getCatalogFlag(
						this.singleNodeConfig, this.periodRetentionFlag,
						this.rpsCatalogEnable);
				for(Observer observer: CIFSBackupJob.observers){
					// only add CopyService when the catalog generation flag (0x400) is set
					if(!observer.toString().contains("CopyService") || (catalogFlag & 0x400) == 0x400){
						this.addObserver(observer);
					}
				}
			}
		} catch (FileNotFoundException | JAXBException e) {
			logger.error(e);
		}
	}

	@Override
	BackupEmail getEmailSettings() {
		// Null on the instance that runs execute, since only per-node jobs hold a config.
		if (getSingleNodeConfig() == null) {
			return null;
		}
		return getSingleNodeConfig().getEmail();
	}

	@Override
	public void updateSpecialJobMonitor(JobMonitor jmon) {
		// nothing to update for CIFS backup jobs
	}

	@Override
	protected void afterComplete(JJobMonitor jJM){
		if(jJM!=null){
			if(jJM.getUlJobPhase() == 32L || jJM.getUlJobPhase() == 14L){
				if(jJM.getUlJobStatus() == 11L){
					logger.info("Backup is skipped, try to makeup Skipped Backup");
					CIFSBackupService.getInstance().makeupSkippedBackup(nodeUUID);
				}else{
					logger.info("try to makeup Missed Backup");
					CIFSBackupService.getInstance().makeupMissedBackup(nodeUUID);

					//check Auto Retry
					if (jJM.getUlJobStatus() == 3L
							|| jJM.getUlJobStatus() == 7L) {
						if (!isManual) {
							// Example: oriJobID 0 and jobID 500 with retryTimes 1 queue a retry
							// for job 500 with count 2; that retry carries oriJobID 500 forward.
							long jobID = getOriJobID() > 0 ? getOriJobID() : getJobID();
							CIFSBackupService.getInstance().retryFailedBackup(
									backupType, periodRetentionFlag, getRetryTimes() + 1, jobID,
									planGlobalGuid, nodeUUID);
						} else {
							logger.info("Manual job failed, no need to retry it.");
						}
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
