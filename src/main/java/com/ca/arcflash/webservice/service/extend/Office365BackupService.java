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
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.jobqueue.ExtendBackUpJobQueue;
import com.ca.arcflash.webservice.scheduler.extend.Office365BackupJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365MakeupProcessor;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.internal.backup.Office365BackupParameter;
import com.ca.arcflash.webservice.util.WebServiceMessages;

/**
 * Office 365 backup plans: each is saved as Backup_<planGlobalGuid>.xml in the Office 365
 * configuration folder; resuming puts each plan's full, incremental and resync triggers on the
 * backup scheduler and its throttle job on the other scheduler.
 */
public class Office365BackupService extends ExtendBackupService {
	private static final Logger logger = Logger.getLogger(Office365BackupService.class);
	/**
	 * The single instance; the job queue, the schedules and the missed jobs below are shared by
	 * every caller of getInstance.
	 */
	private static final Office365BackupService instance = new Office365BackupService();

	private ExtendBackUpJobQueue<Office365BackupJob> jobQueue;
	private final ExtendPlanSchedules schedules = new ExtendPlanSchedules(this);
	/**
	 * At most one missed backup per node, as a later miss replaces an earlier one. A concurrent
	 * map, as scheduled jobs add to it while ending backups take from it.
	 */
	private final Map<String, MissedJob> missedJobs = new ConcurrentHashMap<String, MissedJob>();

	public static Office365BackupService getInstance() {
		return instance;
	}

	@Override
	protected Properties getScheduleProperties() {
		return ExtendPlanSchedules.schedulerProperties("Office365BackupScheduler");
	}

	@Override
	protected Properties getOtherScheduleProperties() {
		return ExtendPlanSchedules.schedulerProperties("Office365OtherScheduler");
	}

	private String getConfigFilePath(String planGlobalGuid) {
		// Joins the folder, the prefix, the guid and the suffix as they are, giving
		// Backup_<guid>.xml in the folder as the class comment has it.
		return ServiceContext.getInstance().getOffice365ConfigFolderPath() + CONFIG_PREFIX + planGlobalGuid + CONFIG_SUFFIX;
	}

	/**
	 * The saved plan; null when there is none or it cannot be read.
	 */
	public Office365BackupConfig getOffice365BackupConfig(String planGlobalGuid) {
		File file = new File(getConfigFilePath(planGlobalGuid));
		if (planGlobalGuid == null || !file.isFile()) {
			return null;
		}
		try {
			// A malformed file makes JAXB throw an unchecked exception; it counts as no plan, so
			// callers that loop over every plan skip it rather than stop.
			return JAXB.unmarshal(file, Office365BackupConfig.class);
		} catch (RuntimeException e) {
			logger.error("Fail to read the plan " + file, e);
			return null;
		}
	}

	/**
	 * The saved plan, holding only the node when a node uuid is given; null when the plan does
	 * not hold the node.
	 */
	public Office365BackupConfig getOffice365BackupConfig(String planGlobalGuid, String nodeUUID) {
		Office365BackupConfig config = getOffice365BackupConfig(planGlobalGuid);
		if (config == null || nodeUUID == null) {
			return config;
		}
		// Node uuids are compared exactly, case included.
		for (Office365Node node : config.getOffice365NodeList()) {
			if (nodeUUID.equals(node.getNodeUUID())) {
				return getSingleNodeConfig(config, node);
			}
		}
		return null;
	}

	/**
	 * The plan of the node, holding only the node; null when no saved plan holds it.
	 */
	public Office365BackupConfig getOffice365BackupConfigByNodeUUID(String nodeUUID) {
		// Plans are read from disk on each call, and the first plan that holds the node wins.
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getOffice365ConfigFolderPath())) {
			Office365BackupConfig config = getOffice365BackupConfig(planGlobalGuid, nodeUUID);
			if (config != null) {
				return config;
			}
		}
		return null;
	}

	/**
	 * A copy of the plan that holds only the node, whose destination is the node's.
	 */
	public Office365BackupConfig getSingleNodeConfig(Office365BackupConfig config, Office365Node node) {
		Office365BackupConfig single = ExtendServiceUtil.clone(config, Office365BackupConfig.class);
		List<Office365Node> nodes = new ArrayList<Office365Node>();
		nodes.add(node);
		single.setOffice365NodeList(nodes);
		// A node's own destination, when set, replaces the plan's.
		if (node.getDestination() != null) {
			single.setDestination(node.getDestination());
		}
		return single;
	}

	@Override
	public BackupConfiguration getBackupConfiguration(String planGlobalGuid) throws ServiceException {
		return convert2BackupConfiguration(getOffice365BackupConfig(planGlobalGuid));
	}

	@Override
	public void checkBackupJobRunning(String nodeUUID) throws ServiceException {
		// 90 is the Office 365 job type, the one its job scripts carry.
		if (ExtendServiceUtil.isJobRunning(nodeUUID, String.valueOf(90L))) {
			throw generateAxisFault(FlashServiceErrorCode.Common_OtherJobIsRunning);
		}
	}

	@Override
	protected JobDetail generateJobDetail(String planGlobalGuid, int backupType) {
		JobDetail jd = getJobDetail(getJobName(backupType), getBackupJobGroupName(planGlobalGuid));
		fillJobDetailDataMap(jd, planGlobalGuid, backupType, false);
		return jd;
	}

	@Override
	protected JobDetail getJobDetail(String planGlobalGuid, int backupType, String flag) {
		// The flag is appended to the job name, e.g. "<job name>_<flag>", in the plan's group.
		return getJobDetail(getJobName(backupType) + "_" + flag, getBackupJobGroupName(planGlobalGuid));
	}

	@Override
	protected JobDetail getJobDetail(String planGlobalGuid, String nodeUUID, int backupType, String flag) {
		// The node uuid goes between the job name and the flag, so each node's job has its own
		// name within the plan's group.
		return getJobDetail(getJobName(backupType) + "_" + nodeUUID + "_" + flag, getBackupJobGroupName(planGlobalGuid));
	}

	@Override
	protected JobDetail getJobDetail(String jobName, String jobGroup) {
		// Durable, so Quartz keeps the job stored even while no trigger points at it.
		return JobBuilder.newJob(Office365BackupJob.class).withIdentity(jobName, jobGroup).storeDurably().build();
	}

	/**
	 * Puts the triggers of every saved plan on the backup scheduler and their throttle jobs on
	 * the other scheduler, and resumes the copy jobs of their nodes.
	 */
	@Override
	public void resumeAllPlanSchedule() {
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getOffice365ConfigFolderPath())) {
			Office365BackupConfig config = getOffice365BackupConfig(planGlobalGuid);
			if (config == null) {
				continue;
			}
			// A plan that fails to schedule is logged, and its throttle job and copy jobs still
			// resume, so one plan does not hold back the others.
			try {
				schedules.schedule(config);
			} catch (SchedulerException e) {
				logger.error("Fail to schedule plan " + planGlobalGuid, e);
			}
			Office365BackupThrottleService.getInstance().scheduleBackupThrottleJob(config);
			for (Office365Node node : config.getOffice365NodeList()) {
				Office365CopyService.getInstance().resumeCopyJob(node.getNodeUUID());
			}
		}
	}

	/**
	 * Makes up the missed backup of each saved plan once: the makeup runs the plan's job, which
	 * backs up every node of the plan.
	 */
	@Override
	public void dealWithMissedBackup() {
		Office365MakeupProcessor processor = new Office365MakeupProcessor();
		for (String planGlobalGuid : getAllPlanGlobalGuids(ServiceContext.getInstance().getOffice365ConfigFolderPath())) {
			Office365BackupConfig config = getOffice365BackupConfig(planGlobalGuid);
			// A plan with no nodes is skipped, as the makeup parameter is built from one node.
			if (config == null || config.getOffice365NodeList() == null || config.getOffice365NodeList().isEmpty()) {
				continue;
			}
			Office365BackupConfig single = getSingleNodeConfig(config, config.getOffice365NodeList().get(0));
			processor.dealWithMissedBackup(new Office365BackupParameter(this, convert2BackupConfiguration(single), single));
		}
	}

	@Override
	public boolean isPlanDisabled(String planGlobalGuid, String nodeUUID) {
		Office365BackupConfig config = getOffice365BackupConfig(planGlobalGuid);
		// A plan that cannot be read counts as disabled; the node uuid is not looked at.
		return config == null || config.isDisablePlan();
	}

	@Override
	public synchronized ExtendBackUpJobQueue<?> getJobQueue() {
		if (jobQueue == null) {
			jobQueue = new ExtendBackUpJobQueue<Office365BackupJob>(ExtendBackUpJobQueue.DEFAULT_MAX_JOB_LIMIT,
					"Office365BackupJobQueue", Office365BackupJob.class);
		}
		return jobQueue;
	}

	@Override
	public String[] getDependencies(String planGlobalGuid, int periodRetentionFlag) {
		return new String[] { Office365CopyService.class.getSimpleName() };
	}

	/**
	 * Takes the node out of its plan; a plan left without nodes is removed with its triggers. One
	 * node at a time, as the node jobs of a plan each read and rewrite the plan file.
	 */
	@Override
	protected synchronized void cleanPolicy(String nodeUUID, String policyUuid, String policyGlobalUuid) {
		Office365BackupConfig config = getOffice365BackupConfig(policyGlobalUuid);
		if (config == null || config.getOffice365NodeList() == null) {
			return;
		}
		// Every entry with this uuid is removed, duplicates included.
		config.getOffice365NodeList().removeIf(node -> nodeUUID.equals(node.getNodeUUID()));
		if (config.getOffice365NodeList().isEmpty()) {
			// With no nodes left, both the file and the triggers go, so no trigger fires for a
			// plan that is no longer saved.
			new File(getConfigFilePath(policyGlobalUuid)).delete();
			schedules.unschedule(policyGlobalUuid);
		} else {
			// Otherwise the file is rewritten with the remaining nodes.
			JAXB.marshal(config, new File(getConfigFilePath(policyGlobalUuid)));
		}
	}

	/**
	 * A scheduled backup of a node that already runs a backup is missed; it is kept so that the
	 * running backup's end makes it up.
	 */
	public boolean isBackupJobMissed(JobExecutionContext context, Office365BackupJob job) {
		if (!ExtendServiceUtil.isJobRunning(job.getNodeUUID(), String.valueOf(90L))) {
			return false;
		}
		// Keyed by node: a second miss before the makeup replaces the first.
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
		// Removed before the makeup, so each miss is made up at most once.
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
		Office365BackupConfig config = getOffice365BackupConfigByNodeUUID(nodeUUID);
		JobMonitor last = JobMonitorService.getInstance().getLastJobMonitor(nodeUUID, String.valueOf(90L));
		if (config != null && last != null) {
			// The last job's method is taken as its backup type, and a skipped makeup passes 0 as
			// the period retention flag.
			makeupBackup((int) last.getJobMethod(), 0, skippedJob, last.getJobId(), config.getPlanGlobalGuid(),
					nodeUUID);
		}
	}

	/**
	 * The account of the node; null when no saved plan holds it.
	 */
	public String getNodeNameByNodeUUID(String nodeUUID) {
		Office365BackupConfig config = getOffice365BackupConfigByNodeUUID(nodeUUID);
		return config == null ? null : config.getOffice365NodeList().get(0).getUserName();
	}
}
