package com.ca.arcflash.webservice.service.extend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.jobqueue.ExtendBackUpJobQueue;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSMakeupProcessor;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.internal.backup.CIFSBackupParameter;
import com.ca.arcflash.webservice.util.WebServiceMessages;

/**
 * File-share (CIFS) backup plans: each is saved as Backup_<planGlobalGuid>.xml in the CIFS
 * configuration folder; resuming puts each plan's full, incremental and resync triggers on the
 * backup scheduler and its throttle job on the other scheduler.
 */
public class CIFSBackupService extends ExtendBackupService {
	private static final Logger logger = Logger.getLogger(CIFSBackupService.class);
	private static final CIFSBackupService instance = new CIFSBackupService();

	/**
	 * Created on first use, under the lock of getJobQueue.
	 */
	private ExtendBackUpJobQueue<CIFSBackupJob> jobQueue;
	private final ExtendPlanSchedules schedules = new ExtendPlanSchedules(this);
	/**
	 * At most one missed backup per node. A later miss replaces the one kept before.
	 */
	private final Map<String, MissedJob> missedJobs = new ConcurrentHashMap<String, MissedJob>();

	public static CIFSBackupService getInstance() {
		return instance;
	}

	@Override
	protected Properties getScheduleProperties() {
		return ExtendPlanSchedules.schedulerProperties("CIFSBackupScheduler");
	}

	@Override
	protected Properties getOtherScheduleProperties() {
		return ExtendPlanSchedules.schedulerProperties("CIFSOtherScheduler");
	}

	private String getConfigFilePath(String planGlobalGuid) {
		// For example, guid "p1" gives "<cifs folder>Backup_p1.xml". The folder path already ends
		// with a separator.
		return ServiceContext.getInstance().getCIFSConfigFolderPath() + CONFIG_PREFIX + planGlobalGuid + CONFIG_SUFFIX;
	}

	/**
	 * The saved plan; null when there is none or it cannot be read.
	 */
	public CIFSBackupConfig getCIFSBackupConfig(String planGlobalGuid) {
		File file = new File(getConfigFilePath(planGlobalGuid));
		// A null guid and a plan with no file both give null.
		if (planGlobalGuid == null || !file.isFile()) {
			return null;
		}
		try {
			return JAXB.unmarshal(file, CIFSBackupConfig.class);
		} catch (RuntimeException e) {
			logger.error("Fail to read the plan " + file, e);
			return null;
		}
	}

	/**
	 * The saved plan, holding only the node when a node uuid is given; null when the plan does
	 * not hold the node.
	 */
	public CIFSBackupConfig getCIFSBackupConfig(String planGlobalGuid, String nodeUUID) {
		CIFSBackupConfig config = getCIFSBackupConfig(planGlobalGuid);
		if (config == null || nodeUUID == null) {
			return config;
		}
		for (CIFSNode node : config.getCIFSNodeList()) {
			if (nodeUUID.equals(node.getNodeUUID())) {
				return getSingleNodeConfig(config, node);
			}
		}
		return null;
	}

	/**
	 * The plan of the node, holding only the node; null when no saved plan holds it.
	 */
	public CIFSBackupConfig getCIFSBackupConfigByNodeUUID(String nodeUUID) {
		// The first plan in folder listing order that holds the node wins.
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getCIFSConfigFolderPath())) {
			CIFSBackupConfig config = getCIFSBackupConfig(planGlobalGuid, nodeUUID);
			if (config != null) {
				return config;
			}
		}
		return null;
	}

	/**
	 * A copy of the plan that holds only the node, whose destination is the node's.
	 */
	public CIFSBackupConfig getSingleNodeConfig(CIFSBackupConfig config, CIFSNode node) {
		CIFSBackupConfig single = ExtendServiceUtil.clone(config, CIFSBackupConfig.class);
		List<CIFSNode> nodes = new ArrayList<CIFSNode>();
		nodes.add(node);
		single.setCIFSNodeList(nodes);
		// A node without a destination of its own keeps the plan's.
		if (node.getDestination() != null) {
			single.setDestination(node.getDestination());
		}
		return single;
	}

	@Override
	public BackupConfiguration getBackupConfiguration(String planGlobalGuid) throws ServiceException {
		return convert2BackupConfiguration(getCIFSBackupConfig(planGlobalGuid));
	}

	@Override
	public void checkBackupJobRunning(String nodeUUID) throws ServiceException {
		// Only a running job of the node with the same job type that makeupSkippedBackup reads
		// blocks a new backup.
		if (ExtendServiceUtil.isJobRunning(nodeUUID, String.valueOf(91L))) {
			throw generateAxisFault(FlashServiceErrorCode.Common_OtherJobIsRunning);
		}
	}

	@Override
	protected JobDetail generateJobDetail(String planGlobalGuid, int backupType) {
		// Scheduled jobs carry no flag. Flagged names keep other runs of the plan apart from them.
		JobDetail jd = getJobDetail(getJobName(backupType), getBackupJobGroupName(planGlobalGuid));
		fillJobDetailDataMap(jd, planGlobalGuid, backupType, false);
		return jd;
	}

	@Override
	protected JobDetail getJobDetail(String planGlobalGuid, int backupType, String flag) {
		return getJobDetail(getJobName(backupType) + "_" + flag, getBackupJobGroupName(planGlobalGuid));
	}

	@Override
	protected JobDetail getJobDetail(String planGlobalGuid, String nodeUUID, int backupType, String flag) {
		return getJobDetail(getJobName(backupType) + "_" + nodeUUID + "_" + flag, getBackupJobGroupName(planGlobalGuid));
	}

	@Override
	protected JobDetail getJobDetail(String jobName, String jobGroup) {
		// storeDurably keeps the job stored while it has no trigger.
		return JobBuilder.newJob(CIFSBackupJob.class).withIdentity(jobName, jobGroup).storeDurably().build();
	}

	/**
	 * Puts the triggers of every saved plan on the backup scheduler and their throttle jobs on
	 * the other scheduler, and resumes the copy jobs of their nodes.
	 */
	@Override
	public void resumeAllPlanSchedule() {
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getCIFSConfigFolderPath())) {
			CIFSBackupConfig config = getCIFSBackupConfig(planGlobalGuid);
			if (config == null) {
				continue;
			}
			try {
				// A failure here is logged, and the throttle and copy jobs are still set up.
				schedules.schedule(config);
			} catch (SchedulerException e) {
				logger.error("Fail to schedule plan " + planGlobalGuid, e);
			}
			CIFSBackupThrottleService.getInstance().scheduleBackupThrottleJob(config);
			for (CIFSNode node : config.getCIFSNodeList()) {
				CIFSCopyService.getInstance().resumeCopyJob(node.getNodeUUID());
			}
		}
	}

	/**
	 * Makes up the missed backup of each saved plan once: the makeup runs the plan's job, which
	 * backs up every node of the plan.
	 */
	@Override
	public void dealWithMissedBackup() {
		CIFSMakeupProcessor processor = new CIFSMakeupProcessor();
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getCIFSConfigFolderPath())) {
			CIFSBackupConfig config = getCIFSBackupConfig(planGlobalGuid);
			if (config == null || config.getCIFSNodeList() == null || config.getCIFSNodeList().isEmpty()) {
				continue;
			}
			// One makeup per plan, seen through its first node. Plans without nodes are skipped.
			CIFSBackupConfig single = getSingleNodeConfig(config, config.getCIFSNodeList().get(0));
			processor.dealWithMissedBackup(new CIFSBackupParameter(this, convert2BackupConfiguration(single), single));
		}
	}

	@Override
	public boolean isPlanDisabled(String planGlobalGuid, String nodeUUID) {
		CIFSBackupConfig config = getCIFSBackupConfig(planGlobalGuid);
		// The node is not looked at: disabling applies to the whole plan.
		return config == null || config.isDisablePlan();
	}

	@Override
	public synchronized ExtendBackUpJobQueue<?> getJobQueue() {
		if (jobQueue == null) {
			jobQueue = new ExtendBackUpJobQueue<CIFSBackupJob>(ExtendBackUpJobQueue.DEFAULT_MAX_JOB_LIMIT,
					"CIFSBackupJobQueue", CIFSBackupJob.class);
		}
		return jobQueue;
	}

	@Override
	public String[] getDependencies(String planGlobalGuid, int periodRetentionFlag) {
		return new String[] { CIFSCatalogService.class.getSimpleName(), CIFSCopyService.class.getSimpleName() };
	}

	/**
	 * Takes the node out of its plan; a plan left without nodes is removed with its triggers. One
	 * node at a time, as the node jobs of a plan each read and rewrite the plan file.
	 */
	@Override
	protected synchronized void cleanPolicy(String nodeUUID, String policyUuid, String policyGlobalUuid) {
		CIFSBackupConfig config = getCIFSBackupConfig(policyGlobalUuid);
		if (config == null || config.getCIFSNodeList() == null) {
			return;
		}
		// Removes every entry of the node, if it appears more than once.
		config.getCIFSNodeList().removeIf(node -> nodeUUID.equals(node.getNodeUUID()));
		if (config.getCIFSNodeList().isEmpty()) {
			new File(getConfigFilePath(policyGlobalUuid)).delete();
			schedules.unschedule(policyGlobalUuid);
		} else {
			JAXB.marshal(config, new File(getConfigFilePath(policyGlobalUuid)));
		}
	}

	/**
	 * A scheduled backup of a node that already runs a backup is missed; it is kept so that the
	 * running backup's end makes it up.
	 */
	public boolean isBackupJobMissed(JobExecutionContext context, CIFSBackupJob job) {
		// A node with no running backup has missed nothing, and its scheduled job goes ahead.
		if (!ExtendServiceUtil.isJobRunning(job.getNodeUUID(), String.valueOf(91L))) {
			return false;
		}
		missedJobs.put(job.getNodeUUID(), new MissedJob(job.getPlanGlobalGuid(), job.getBackupType(),
				job.getPeriodRetentionFlag(), job.getJobID()));
		addLogActivity(1L, job.getJobID(), 8451L, WebServiceMessages.getResource("retryPolicyForMissedSkippedRunning",
				WebServiceMessages.getResource("retryPolicyMissedJob")), job.getNodeUUID());
		return true;
	}

	/**
	 * Makes up the backup the node missed while another one ran.
	 */
	public void makeupMissedBackup(String nodeUUID) {
		// Removing the entry ensures each missed backup is made up at most once.
		MissedJob missed = missedJobs.remove(nodeUUID);
		if (missed != null) {
			makeupBackup(missed.backupType, missed.periodRetentionFlag, missedJob, missed.jobID,
					missed.planGlobalGuid, nodeUUID);
		}
	}

	/**
	 * Makes up the node's last backup, which the engine skipped.
	 */
	public void makeupSkippedBackup(String nodeUUID) {
		CIFSBackupConfig config = getCIFSBackupConfigByNodeUUID(nodeUUID);
		JobMonitor last = JobMonitorService.getInstance().getLastJobMonitor(nodeUUID, String.valueOf(91L));
		if (config != null && last != null) {
			// The last job's method is reused as the backup type, with period retention 0.
			makeupBackup((int) last.getJobMethod(), 0, skippedJob, last.getJobId(), config.getPlanGlobalGuid(),
					nodeUUID);
		}
	}

	/**
	 * The path of the share of the node; null when no saved plan holds it.
	 */
	public String getFullNodeNameByNodeUUID(String nodeUUID) {
		CIFSBackupConfig config = getCIFSBackupConfigByNodeUUID(nodeUUID);
		// The single-node configuration holds only this node, so entry 0 is the node itself.
		return config == null ? null : config.getCIFSNodeList().get(0).getPath();
	}
}
