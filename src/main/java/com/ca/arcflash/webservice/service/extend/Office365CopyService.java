/*
 * Manages copy-recovery-point settings and copy jobs for Office 365 backup plans.
 * saveCopyConfiguration merges a generic export configuration with the plan's backup configuration
 * into one copy node per backup node. It validates the cloud bucket or network share, encrypts the
 * result, writes it as XML and registers Quartz advanced-schedule jobs. Copy jobs start from
 * update when a scheduled backup finishes, from resumeCopyJob, or from submitAdhocCrpJob; each
 * path fills a CopyJob from the stored XML and schedules an Office365CopyJob. The XML file,
 * re-read on every getScheduledExportConfiguration call, is the shared state, and jobNames4Adv
 * records advanced job names so cleanSchedule can delete them.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.service.schedule.trigger.ArcserveTrigger;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.export.extend.Office365CopyNode;
import com.ca.arcflash.webservice.data.export.extend.Office365ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365BackupJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365CopyJob;
import com.ca.arcflash.webservice.service.BrowserService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.internal.RemoteFolderConnCache;
import com.ca.arcflash.webservice.service.validator.AdvanceScheduleValidator;
import com.ca.arcflash.webservice.util.CRPUtil;
import com.ca.arcflash.webservice.util.ScheduleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.triggers.SimpleTriggerImpl;

public class Office365CopyService extends ExtendCopyService {
	private static final Logger logger = Logger.getLogger(Office365CopyService.class);
	public final static String CONFIG_PREFIX = "Office365Copy_";
	public final static String CONFIG_SUFFIX = ".xml";
	/**
	 * Scheduler taken from Office365BackupService.getOtherScheduler in the constructor;
	 * createAdvanceSchedule adds jobs to it and cleanSchedule deletes them from it.
	 */
	private Scheduler scheduler;
	/**
	 * Names of advanced-schedule jobs recorded through addJobNames; cleanSchedule only deletes
	 * jobs whose names are in this set, and the set starts empty with each instance.
	 */
	private Set<String> jobNames4Adv = new HashSet<String>();

	/**
	 * Eager singleton built when the class loads, so the constructor, and with it the scheduler
	 * start, runs once per class loader.
	 */
	public static Office365CopyService INSTANCE = new Office365CopyService();

	private Office365CopyService(){
		try {
			scheduler = Office365BackupService.getInstance().getOtherScheduler();
			// Triggers only fire on a started scheduler; a SchedulerException here is only logged,
			// so the instance is still created.
			scheduler.start();
		} catch (SchedulerException e) {
		    // Logs the exception object itself when it has no message, so the log line is never
		    // just "null".
		    logger.error(e.getMessage() == null ? e : e.getMessage());
		}
	}
	public static Office365CopyService getInstance(){
		return INSTANCE;
	}

	public void destory() {
		try {
			// Shutdown is attempted only when a scheduler exists and reports itself started;
			// failures are logged as warnings and not rethrown.
			if (scheduler != null && scheduler.isStarted()){
				scheduler.shutdown();
			}
		} catch (SchedulerException e) {
			logger.warn("destory error, Fail to stop Quartz Scheduler: "+ e.getMessage());
		}
	}

	public void removeCopyConfiguration(String planGlobalGuid)
			throws ServiceException {
		//remove generated node
		Office365ScheduledExportConfiguration config = getScheduledExportConfiguration(planGlobalGuid);

		if(config != null && config.getCopyNodes()!=null){
			String cfgPath = ServiceContext.getInstance().getOffice365ScheduleExportConfigurationFolderPath();
			for(Office365CopyNode node: config.getCopyNodes()){
				// Per-node file is the export folder plus separator plus the node UUID plus
				// ".SHExportCfg.ini"; for node "n1" this is <folder>\n1.SHExportCfg.ini on
				// Windows.
				String cfgFilePath = cfgPath + File.separator + node.getNodeUUID() + ".SHExportCfg.ini";
				File cfgFile = new File(cfgFilePath);

				if (cfgFile.exists()){
					logger.info("deleting scheduled export config file: " +cfgFilePath);
					cfgFile.delete();
				}
			}
		}

		// The plan-level XML is removed last; a missing file is not an error and a failed delete
		// is only logged.
		File file = new File(getCopyConfigFileName(planGlobalGuid));
		if (file.exists()) { // exist,wanted to delete the cfg file
			logger.info("deleting scheduled export config file: "+ getCopyConfigFileName(planGlobalGuid));
			boolean deleted = file.delete();
			if (deleted) {
				logger.info("Success to remove plan: "+ getCopyConfigFileName(planGlobalGuid));
			} else {
				logger.info("Fail to remove plan: " + getCopyConfigFileName(planGlobalGuid));
			}
		}
	}

	public String getCopyConfigFileName(String planGlobalGuid) {
		// Concatenates the folder path directly with the prefix, so the folder path must already
		// end with a separator; folder "C:\cfg\" and plan "g1" give "C:\cfg\Office365Copy_g1.xml".
		return ServiceContext.getInstance().getOffice365ConfigFolderPath() + CONFIG_PREFIX + planGlobalGuid + CONFIG_SUFFIX;
	}

	private Office365ScheduledExportConfiguration convertToOffCopyConfig(ScheduledExportConfiguration copyConfig,
			Office365BackupConfig backupConfig){
		// Builds the per-plan copy configuration: settings come from copyConfig, the plan GUID
		// comes from backupConfig, and one copy node is created for each Office365Node in the
		// backup plan.
		Office365ScheduledExportConfiguration offCopyConfig = new Office365ScheduledExportConfiguration();
		//copy config
		offCopyConfig.setCloudInfo(copyConfig.getCloudInfo());
		offCopyConfig.setCompressionLevel(copyConfig.getCompressionLevel());
		offCopyConfig.setCopyToCloud(copyConfig.isCopyToCloud());
		offCopyConfig.setDestination(copyConfig.getDestination());
		offCopyConfig.setDestPassword(copyConfig.getDestPassword());
		offCopyConfig.setDestUserName(copyConfig.getDestUserName());
		offCopyConfig.setEnableScheduledExport(copyConfig.isEnableScheduledExport());
		offCopyConfig.setEncryptionAlgorithm(copyConfig.getEncryptionAlgorithm());
		offCopyConfig.setEncryptionKey(copyConfig.getEncryptionKey());
		offCopyConfig.setExportInterval(copyConfig.getExportInterval());
		offCopyConfig.setKeepRecoveryPoints(copyConfig.getKeepRecoveryPoints());
		offCopyConfig.setPlanUUID(copyConfig.getPlanUUID());
		//set Office365CopyConfig
		offCopyConfig.setPlanGlobalUUID(backupConfig.getPlanGlobalGuid());
		offCopyConfig.setSchedule(copyConfig.getSchedule());

		List<Office365CopyNode> copyList = new ArrayList<Office365CopyNode>();

		// Every node destination is built under the copy destination followed by a separator.
		String path = copyConfig.getDestination() + File.separator;
		for(Office365Node node: backupConfig.getOffice365NodeList()){
			Office365CopyNode copyNode = new Office365CopyNode();
			// The node UUID is carried over so later lookups by node UUID (setCopyJobDetails,
			// configureAdvanceSchedule) find this copy node.
			copyNode.setNodeUUID(node.getNodeUUID());
			// Only the last path segment of the node's backup destination is kept and placed under
			// the copy destination. For example, "\\srv\bk\nodeA" with destination "\\srv\copy"
			// gives "\\srv\copy\nodeA". With no separator, lastIndexOf returns -1 and the whole
			// string is used.
			int index = node.getDestination().lastIndexOf(File.separator);
			String subPath = node.getDestination().substring(index + 1);
			copyNode.setDestination(path + subPath);
			copyList.add(copyNode);
		}

		offCopyConfig.setCopyNodes(copyList);
		return offCopyConfig;

	}
	/**
	 * save copy config
	 *
	 * @param copyConfig
	 * @param backupConfig
	 * @throws Exception
	 */
	public void saveCopyConfiguration(
			ScheduledExportConfiguration copyConfig,
			Office365BackupConfig backupConfig) throws Exception {
		// A null backup configuration leaves stored files and schedules untouched; a null copy
		// configuration means copying was turned off and removes the stored files.
		if (backupConfig == null) {
			logger.error("saveCopyConfiguration: Office365BackupConfig is NULL from plan ");
			return;
		}

		if (copyConfig == null) {
			logger.info("ScheduledExportConfiguration is NULL, remove Copy Configuration.");
			removeCopyConfiguration(backupConfig.getPlanGlobalGuid());
			return;
		}
		logger.info("start to  save Office365 Copy Configuration for plan "+backupConfig.getPlanGlobalGuid());

		// The generic configuration is converted before any validation, because the checks below
		// need the per-node destinations.
		Office365ScheduledExportConfiguration offCopyConfig = convertToOffCopyConfig(copyConfig, backupConfig);

		boolean hasAdvanceSchedule = CRPUtil.hasAdvanceSchedule(offCopyConfig.getSchedule());
		// With an advanced schedule the stored export interval is forced to 0; otherwise the
		// supplied interval is kept. update later passes this stored value to
		// checkScheduledExportIntervalExtend.
		offCopyConfig.setExportInterval(hasAdvanceSchedule? 0:offCopyConfig.getExportInterval());

		// Validation and native registration run before the XML is written, so a thrown
		// ServiceException leaves the previous file in place. The network-share branch also reads
		// that previous file to decide whether to initialise destinations, so it must come before
		// the marshal below.
		if (offCopyConfig.isCopyToCloud()) {
			handleCRPToCloud(offCopyConfig);
		} else {
			handleCRPToNetworkShare(backupConfig, offCopyConfig);
		}

		// Encode myPassword
		ExtendServiceUtil.encrypt(offCopyConfig);

		// The object is encrypted before marshalling, so the file holds encoded passwords;
		// getScheduledExportConfiguration decrypts after unmarshalling.
		JAXB.marshal(offCopyConfig, new File(getCopyConfigFileName(backupConfig.getPlanGlobalGuid())));

		//create advance schedule
		if(hasAdvanceSchedule && !backupConfig.isDisablePlan()){
			for(Office365CopyNode copyNode: offCopyConfig.getCopyNodes()){
				createAdvanceSchedule(offCopyConfig, copyNode);
			}
		}
	}

	private void handleCRPToCloud(Office365ScheduledExportConfiguration offCopyConfig) throws ServiceException{
		try {
			// The bucket is validated once for the plan, then scheduled export is enabled or
			// disabled natively for each node; any exception other than ServiceException becomes a
			// generic internal error.
			CRPUtil.validateBucket(offCopyConfig, this);
			for(Office365CopyNode node: offCopyConfig.getCopyNodes()){
				getNativeFacade().enabledScheduledExportExtend(offCopyConfig
							.isEnableScheduledExport(),
							node.getNodeUUID(),
							OFFICE365_NODE_TYPE);
			}
		} catch (Exception e) {
			logger.error("saveScheduledExportConfiguration()", e);
			if (e instanceof ServiceException) {
				throw ((ServiceException) e);
			}
			throw generateInternalErrorAxisFault();
		}
	}

	private void handleCRPToNetworkShare(Office365BackupConfig backupConfig,
			Office365ScheduledExportConfiguration offCopyConfig) throws ServiceException{
		String username = offCopyConfig.getDestUserName();
		String password = offCopyConfig.getDestPassword();

		// Null credentials become empty strings so the domain split and native calls never receive
		// null.
		if (username == null)
			username = "";
		if (password == null)
			password = "";
		String domain = "";
		int indx = username.indexOf('\\');
		if (indx > 0 && indx < username.length() - 1) {
			domain = username.substring(0, indx);
			username = username.substring(indx + 1);
		}
		// Credentials are checked against the top-level copy destination once, before any per-node
		// work.
		BrowserService.getInstance().getNativeFacade().validateDestUser(offCopyConfig.getDestination(),
				domain,
				username,
				password);

		for(Office365CopyNode node: offCopyConfig.getCopyNodes()){
			String destination = node.getDestination();

			// Decides per node whether the destination key data must be initialised. The else
			// branch covers a missing previous file, a previous file without this node, and new
			// settings with export disabled; each of these initialises.
			boolean isNeedInitCopyDestination = false;
			// Re-reads the previously saved configuration from disk on each iteration; it still
			// holds the old values because the new file has not been written yet.
			Office365ScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid());

			// scheduledExportConfiguration null means add workflow,
			// enable scheduled export means update workflow which use to operate disable/enable copy recovery point plan.
			if (scheduledExportConfiguration != null
					&& scheduledExportConfiguration.getCopyNodes().contains(node)
					&& offCopyConfig.isEnableScheduledExport()) {
				// Finds the saved entry equal to this node, using Office365CopyNode's equals, to
				// compare old and new destinations.
				for(Office365CopyNode oldNode: scheduledExportConfiguration.getCopyNodes()){
					if(oldNode.equals(node)){
						if (oldNode.getDestination() != null) { // update workflow
							// Only a changed destination triggers initialisation;
							// "\\srv\copy\nodeA" saved and submitted again unchanged skips it.
							if (!node.getDestination().equals(oldNode.getDestination())
									&& node.getDestination()!= null) {
								// if user change the destination the we shall do
								// initCopyDestination
								isNeedInitCopyDestination = true;
							}
						} else if (node.getDestination() != null) { // disable --> enable
							// A saved node without a destination now getting one is treated like a
							// first setup.
							isNeedInitCopyDestination = true;
						}
					}
				}
			} else { // add workflow
				isNeedInitCopyDestination = true;
			}

			// Initialisation uses the per-node destination but the same domain and user split from
			// the shared credentials.
			if (isNeedInitCopyDestination) {
				getNativeFacade().initCopyDestination(destination,
						domain,
						username,
						password);
			}
			// Export is enabled or disabled natively for every node, whether or not its
			// destination was initialised.
			getNativeFacade().enabledScheduledExportExtend(offCopyConfig
							.isEnableScheduledExport(),
							node.getNodeUUID(),
							OFFICE365_NODE_TYPE);
		}
	}

	public Office365ScheduledExportConfiguration getScheduledExportConfiguration(String planGlobalGuid) throws ServiceException {
		logger.debug("getScheduledExportConfiguration() - start");
		try {
			// A missing file returns null rather than throwing; callers treat null as "no copy
			// settings".
			if(!StringUtil.isExistingPath(getCopyConfigFileName(planGlobalGuid))){
				return null;
			}
			Office365ScheduledExportConfiguration scheduledExportConfiguration = JAXB
					.unmarshal(new File(getCopyConfigFileName(planGlobalGuid)),
							Office365ScheduledExportConfiguration.class);

			// Decode myPassword
			ExtendServiceUtil.decrypt(scheduledExportConfiguration);
			return scheduledExportConfiguration;
		} catch (Exception e) {
			logger.error("getScheduledExportConfiguration()", e);
			// Any failure to read, unmarshal or decrypt is logged and reported as a generic
			// internal error, never as null.
			throw generateInternalErrorAxisFault();
		}
	}

	@Override
	public boolean needRun(JobDependencySource source) {

		Office365ScheduledExportConfiguration scheduledExportConfiguration;
		try {
			// Returns true only when the plan has a stored copy configuration with scheduled
			// export enabled; a read error is logged and counts as false.
			scheduledExportConfiguration = this.getScheduledExportConfiguration(source.getPlanGlobalGuid());
		} catch (ServiceException e) {
			logger.error("getScheduledExportConfiguration()", e);
			return false;
		}

		if (scheduledExportConfiguration == null){
			return false;
		}

		boolean isEnabled = scheduledExportConfiguration
			.isEnableScheduledExport();
		if (!isEnabled) {
			return false;
		}
		return true;
	}

	/* Common code for adhoc and Succeeded backup.
	 * return: true: submit job; false: no need to submit job.
	 */
	private boolean needSubmitJob(Office365ScheduledExportConfiguration scheduledExportConfiguration, String d2duuid) throws Exception{
		// Returns false for a missing or disabled configuration, and for an advanced schedule
		// whose current time is outside its allowed range.
		if (scheduledExportConfiguration == null){
			return false;
		}

		boolean isEnabled = scheduledExportConfiguration
			.isEnableScheduledExport();
		if (!isEnabled) {
			return false;
		}

		// A null schedule, or one without advanced settings, never blocks submission here.
		AdvanceSchedule schedule = scheduledExportConfiguration.getSchedule();
		if(schedule!=null &&
				CRPUtil.hasAdvanceSchedule(schedule) &&
				!CRPUtil.isInScheduleTimeRange(schedule)){
				// use the advance schedule create job
				logger.info("Schedule not in time range... So skipping to run CRP Job");
				return false;
		}


		return true;
	}

	private void submitCopyJob(CopyJob job, Scheduler scheduler, String planGlobalGuid, String nodeUUID) throws ServiceException{
		try {
			// Job names end with the current time in milliseconds, so repeated submissions for one
			// node get distinct keys; node "n1" at 1000 ms gives "OFFICE365CopyJobn11000".
			String jobName = getJobName() + nodeUUID + System
					.currentTimeMillis();

			// Durable Office365CopyJob with job type 2 in group OFFICE365CopyJobGroup, the same
			// job class and type used for advanced jobs in createJobDetail.
			JobDetail jobDetail = JobBuilder.newJob(Office365CopyJob.class)
					.withIdentity(jobName, getJobGroupName())
					.storeDurably(true)
					.usingJobData("jobType",
							Long.valueOf(2L))
					.build();

			// D2DServerName below is taken from the first node in this configuration, so the plan
			// must contain at least one node.
			Office365BackupConfig conf = Office365BackupService.getInstance()
					.getOffice365BackupConfig(planGlobalGuid, nodeUUID);
			// Only an ad hoc job prepared by submitAdhocCrpJob is kept as given; any other job, or
			// null, is replaced by a fresh CopyJob filled from the stored copy configuration.
			if(job == null || !job.isAdhoc()){
				job = new CopyJob();
				setCopyJobDetails(job, nodeUUID);
			}
			jobDetail.getJobDataMap().put("launchByRPS", false);
			jobDetail.getJobDataMap().put("Job", job);
			jobDetail.getJobDataMap().put("NativeFacade",
					getNativeFacade());
			jobDetail.getJobDataMap().put("planGlobalGuid",
					conf.getPlanGlobalGuid());
			jobDetail.getJobDataMap().put("nodeUUID",
					nodeUUID);
			jobDetail.getJobDataMap().put("D2DServerName", conf.getOffice365NodeList().get(0).getUserName());
			jobDetail.getJobDataMap().put("onDemandJob", false);

			// Fires the job once, immediately; the trigger name is derived from the unique job
			// name so it does not collide either.
			SimpleTriggerImpl trigger = ScheduleUtils
					.makeImmediateTrigger(0, 0);

			trigger.setName(jobName + "Trigger");
			scheduler.scheduleJob(jobDetail, trigger);
			logger.debug("submitOffice365CopyJob - end");

		} catch (Throwable e) {
			logger.error("submitCopyJob()", e);
			// Any Throwable, including Quartz or lookup failures, is logged and turned into a
			// generic internal error.
			throw generateInternalErrorAxisFault();
		}
	}

	public boolean canCopyJobBeSubmitted(CopyJob job, String nodeUUID) {
		Lock lock = null;
		try {
			// Checks run in order of cost: plan disabled, no copy settings, schedule gate, then
			// the native checks that need the network session path.
			BackupConfiguration conf = Office365BackupService.getInstance()
					.getBackupConfiguration(job.getPlanGlobalUUID());
			if (conf.isDisablePlan()) {
				logger.info("The plan is disabled, do not run copy recovery point job");
				return false;
			}

			Office365ScheduledExportConfiguration scheduledExportConfiguration = this
					.getScheduledExportConfiguration(job.getPlanGlobalUUID());
			if (scheduledExportConfiguration == null) {
				logger.info("no copy settings, do not run copy recovery point job");
				return false;
			}

			if(!needSubmitJob(scheduledExportConfiguration, nodeUUID) ){
				logger.info("Don't need to start the copy now.");
				return false;
			}

			// try to validate whether can submit job
			if (!setBackupDetails(job)){
				return false;
			}

			setRpsDetails(job);
			// The job carries the copy schedule so the native check sees the same settings as a
			// scheduled run.
			job.setSchedule(scheduledExportConfiguration.getSchedule());
			// Access to a session path is serialised through a per-path lock. The finally block
			// always tries to disconnect the path, even after a failure, and then releases it.
			lock = RemoteFolderConnCache.getInstance().getLockByPath(
					job.getSessionPath());
			if (lock != null) {
				lock.lock();
			}
			NativeFacade nativeFacade = getNativeFacade();
			// After the native calls, the final decision is read from job.isSubmitCopy().
			nativeFacade.CanCopyJobBeSubmitted(job);
			// to connect the network path to retrieve the session's encrypt
			// password
			// to avoid the server host can't connect the rps session with
			// correct password
			nativeFacade.NetConn(job.getUserName(),
					job.getPassword(),
					job.getSessionPath());
			// The session's encryption password comes from key management once the session path is
			// connected, and is stored on the job.
			String encryptPwd = nativeFacade
					.getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(), 
							job.getSessionPath());
			job.setEncryptPassword(encryptPwd);

			if (job.isSubmitCopy()) {
				logger.info("copy job can be submitted for the session : "
						+ job.getSessionNumber());
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			logger.error("Failed in canCopyJobBeSubmitted()", e);
			return false;
		} finally {
			try {
				// Runs on every return path, including early returns before the lock was taken, so
				// the disconnect may be attempted for a path that was never connected; its errors
				// are only logged.
				getNativeFacade().disconnectRemotePath(job.getSessionPath(),
						null, job.getUserName(), job.getPassword(), false);
			} catch (Exception e) {
				logger.error("Disconnection " + job.getSessionPath()
						+ " failed");
			}
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	@Override
	public synchronized void update(Observable o, Object arg) {
		Office365BackupJob job = null;
		if (o instanceof Office365BackupJob )
			job = (Office365BackupJob )o;
		try {
			BackupConfiguration conf = Office365BackupService.getInstance()
					.getBackupConfiguration(job.getPlanGlobalGuid());
			if (conf.isDisablePlan()) {
				logger.info("The plan is disabled, do not run copy recovery ponit job");
				return;
			}

			Office365ScheduledExportConfiguration scheduledExportConfiguration = this
					.getScheduledExportConfiguration(job.getPlanGlobalGuid());
			if (scheduledExportConfiguration == null) {
				logger.info("no copy settings, do not run copy recovery ponit job");
				return;
			}

		} catch (ServiceException e) {
			logger.error("Can not get backup configuration");
		}

		// A notification without an argument carries no job status and is ignored.
		if(arg==null)
			return;

		try{
			JJobMonitor jobMonitor = null;
			boolean checkSchedule=false;
			if (!(arg instanceof JJobMonitor)) {
				logger.error("arg is not JJobMonitor instance " + arg);
				return;
			} else {
				jobMonitor = (JJobMonitor)arg;
				// Only a monitor with job type 90 and status 10 goes on to the copy checks; every
				// other combination is logged and ignored.
				if (jobMonitor.getUlJobType() == 90L
						&& jobMonitor.getUlJobStatus() == 10L) {
					checkSchedule = true;
					logger.info("Current job is "+jobMonitor.getUlJobType()+" status is "+jobMonitor.getUlJobStatus()+" need to check whether run copy job");

				}
			}

			if (!checkSchedule){
				logger.warn("Current job is "+jobMonitor.getUlJobType()+" status is "+jobMonitor.getUlJobStatus()+" no need to check wehether run copy job");
				return;
			}

			// only scheduled (non-manual) backup jobs trigger a copy
			if (o instanceof BaseJob){
				if(((BaseJob) o).isManual()){
					return;
				}
			}else{
				return;
			}

			// The native succeeded-backup counter for the node is incremented first; a non-zero
			// return aborts through the exception, which the catch below only logs.
			long addBackupRet = getNativeFacade()
					.addSucceedBackupNumExtend(job.getNodeUUID(), OFFICE365_NODE_TYPE);
			if (addBackupRet != 0) {
				throw new Exception("adding Scucceed backup number error.");
			}

			// The stored interval, 0 when an advanced schedule exists, decides natively whether
			// enough backups have succeeded to start a copy now.
			int exportInterval = getScheduledExportConfiguration(
					job.getPlanGlobalGuid()).getExportInterval();
			boolean ret = getNativeFacade().checkScheduledExportIntervalExtend(
					exportInterval, job.getNodeUUID(), OFFICE365_NODE_TYPE);

			if (ret) {
				submitCopyJob(job.getPlanGlobalGuid(), job.getNodeUUID());
			} else {
				logger.info("checkScheduledExportInterval - "
						+ exportInterval+ " return false. Don't need schedule");
			}

		} catch(Exception e) {
			logger.error(e.getMessage());
		}
	}


	/**
	 * Convenience entry that fetches the scheduler and passes a null job, so the private overload
	 * builds the CopyJob from the stored configuration. A null scheduler silently does nothing and
	 * errors are only logged.
	 */
	public void submitCopyJob(String planGlobalGuid, String nodeUUID){
		try {
			Scheduler scheduler = Office365BackupService.getInstance().getOtherScheduler();
			if(scheduler == null){
				return;
			}
			submitCopyJob(null, scheduler, planGlobalGuid, nodeUUID);
		} catch (ServiceException e) {
			logger.error(e.getMessage(), e);
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/* Clean the advanced copy schedule job with the given name.
	 */
	public void cleanSchedule(String deleteName){
		// Deletes the Quartz job only when its name was recorded through addJobNames; a job of the
		// same name that was never recorded is left in the scheduler.
		for (String name : jobNames4Adv) {
			if (name.equals(deleteName)) {
				try {
					// Deleting a Quartz job also deletes its triggers, which frees the trigger
					// keys that createAdvanceSchedule reuses.
					scheduler.deleteJob(new JobKey(name, "OFFICE365CopyJobGroup"));
				} catch (SchedulerException e) {
					logger.error("Failed to remove job " + name);
				}
			}
		}
		// now remove entry from the existing job list
		if (jobNames4Adv.contains(deleteName))
			jobNames4Adv.remove(deleteName);

		logger.debug("The old copy schedule has been removed");
	}

	public void addJobNames(String name) {
		jobNames4Adv.add(name);
	}

	/**
	 * Fixed identity names: job and trigger names are built from these plus the node UUID, and
	 * groups keep Office 365 copy jobs apart from others in the same scheduler.
	 */
	public String getJobName() {
		return "OFFICE365CopyJob";
	}

	public String getJobGroupName(){
		return "OFFICE365CopyJobGroup";
	}

	public String getTriggerName() {
		return "OFFICE365CopyJobTrigger";
	}

	public String getTriggerGroupName() {
		return "OFFICE365CopyJobTriggerGroup";
	}

	public JobDetail createJobDetail(String nodeUUID){
		// The advanced job name has no timestamp, so each node has exactly one advanced job key:
		// node "n1" gives "Advance.OFFICE365CopyJobn1", which allows it to be replaced.
		String jobName = "Advance."
				+ this.getJobName()
				+ nodeUUID;

		return JobBuilder.newJob(Office365CopyJob.class)
				.withIdentity(jobName, getJobGroupName())
				.storeDurably(true)
				.usingJobData("jobType",
						Long.valueOf(2L))
				.build();
	}

	public boolean setCopyJobDetails(CopyJob job, String nodeUUID){
		try {
			Office365BackupConfig backupConfig = null;
			// Without a plan GUID on the job, the plan is looked up by node UUID instead.
			if(StringUtil.isEmptyOrNull(job.getPlanGlobalUUID())){
				backupConfig = Office365BackupService.getInstance().getOffice365BackupConfigByNodeUUID(nodeUUID);
			}else{
				backupConfig = Office365BackupService.getInstance()
						.getOffice365BackupConfig(job.getPlanGlobalUUID());
			}
			if(backupConfig==null){
				logger.error("Invalid parameter: can't get Office365BackupConfig.");
				return false;
			}

			String des="";
			// If several copy nodes match, the last one's destination wins; no match or an empty
			// destination leaves the job's destination unchanged.
			for(Office365CopyNode node: getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid()).getCopyNodes()){
				if(node.getNodeUUID().equals(nodeUUID)){
					des = node.getDestination();
				}
			}
			if(!StringUtil.isEmptyOrNull(des)){
				job.setDestinationPath(des);
			}

			Office365ScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid());

			if (scheduledExportConfiguration == null){
				logger.error("scheduledExportConfiguration is null");
				return false;
			}

			// Launcher 4 and job type 2 are the same values createAdvanceSchedule sets again after
			// this call.
			job.setJobLauncher(4L);
			job.setJobType(2);
			job.setSchedule(scheduledExportConfiguration.getSchedule());
			job.setDestinationUserName(scheduledExportConfiguration.getDestUserName());
			job.setDestinationPassword(scheduledExportConfiguration.getDestPassword());
			job.setCompressionLevel(scheduledExportConfiguration.getCompressionLevel());
			job.setEncryptTypeCopySession(scheduledExportConfiguration.getEncryptionAlgorithm());
			job.setEncryptPasswordCopySession(scheduledExportConfiguration.getEncryptionKey());
			job.setRestPoint(scheduledExportConfiguration.getKeepRecoveryPoints());
			job.setCloudInfo(scheduledExportConfiguration.getCloudInfo());
			// Plan-level admin credentials and destination are used here; setBackupDetails, called
			// in canCopyJobBeSubmitted, overwrites these three fields with node-level values.
			job.setUserName(backupConfig.getAdminUserName());
			job.setPassword(backupConfig.getAdminPassword());
			job.setSessionPath(backupConfig.getDestination());

			//Set Rps value
			BackupRPSDestSetting rpsSetting = backupConfig.getBackupRpsDestSetting();
			// RPS fields are set only when the plan has an RPS destination setting; otherwise they
			// keep their prior values.
			if(rpsSetting!=null){
				job.setRpsHost(rpsSetting.getRpsHost());
				job.setRpsDataStore(rpsSetting.getRPSDataStore());
				job.setRpsPolicy(rpsSetting.getRPSPolicyUUID());
				job.setRpsDataStoreDisplayName(rpsSetting.getRPSDataStoreDisplayName());
			}
			return true;

		} catch (Exception e) {
			logger.error("Failed in setCopyJobDetails()", e);
			return false;
		}
	}

	private void createAdvanceSchedule(
			Office365ScheduledExportConfiguration config, Office365CopyNode node)
			throws SchedulerException {
		logger.info("create advanceSchedule - start");
		// A configuration without a schedule creates no job at all.
		if (config.getSchedule() == null){
			logger.info("No advanced schedule");
			return;
		}

		try {
			Office365BackupConfig conf = Office365BackupService.getInstance()
					.getOffice365BackupConfig(config.getPlanGlobalUUID(), node.getNodeUUID());
			// The CopyJob is stored in the job data map, so the job carries the settings that were
			// in force when the schedule was created.
			CopyJob job = CRPUtil.getCopyJob(config,
					null);
			if(!setCopyJobDetails(job, node.getNodeUUID())){
				return;
			}

			job.setJobLauncher(4L);
			job.setJobType(2);
			JobDetail jobDetail = this.createJobDetail(node.getNodeUUID());
			// Removes any earlier advanced job of this node first, because addJob with replace
			// false would fail on an existing key.
			cleanSchedule(jobDetail.getKey().getName());

			jobDetail.getJobDataMap().put("launchByRPS", false);
			jobDetail.getJobDataMap().put("Job", job);
			jobDetail.getJobDataMap().put("NativeFacade",
					getNativeFacade());
			jobDetail.getJobDataMap().put("planGlobalGuid",
					config.getPlanGlobalUUID());
			jobDetail.getJobDataMap().put("nodeUUID",
					node.getNodeUUID());
			jobDetail.getJobDataMap().put("D2DServerName",
					conf.getOffice365NodeList().get(0).getUserName());
			jobDetail.getJobDataMap().put("onDemandJob", false);
			// Recording the name lets the next cleanSchedule call find and delete this job.
			this.addJobNames(jobDetail.getKey().getName());
			// The job is durable, so Quartz accepts it without a trigger; triggers are attached
			// below.
			scheduler.addJob(jobDetail, false);

			List<ArcserveTrigger> triggers = AdvanceScheduleUtils
					.getArchiveTriggers(config.getSchedule());
			// Each ArcserveTrigger gets a key numbered from 1: node "n1" gives
			// "OFFICE365CopyJobTriggern11", "OFFICE365CopyJobTriggern12" and so on. An empty list
			// leaves the job stored with no triggers.
			if (!triggers.isEmpty()) { // custom
				int triggerNumber = 1;
				for(ArcserveTrigger trigger : triggers){
					trigger.setJobKey(jobDetail.getKey());

					trigger.setTriggerKey(new TriggerKey(this.getTriggerName() + node.getNodeUUID() + triggerNumber,this.getTriggerGroupName()));
					triggerNumber++;

					scheduler.scheduleJob(trigger);
				}
				logger.debug("custom schedule is created");
			}

		} catch (SchedulerException se) {
			// Scheduling failures are only logged and never reach the caller, despite the declared
			// SchedulerException.
			logger.error("Failed to schedule copy job for quartz error"
					+ se.getMessage());
		} catch (Exception e) {
			logger.error("Failed to schedule copy job" + e.getMessage());
		}
		logger.info("create advanceSchedule - end");
	}


	public void resumeCopyJob(String nodeUUID){
		try {
			logger.debug("Resume office365 copy job");
			// The node's advanced schedule is rebuilt before any immediate copy is considered.
			configureAdvanceSchedule(nodeUUID);
			CopyJob job = new CopyJob();
			// The check looks the plan up by the job's plan and node.
			job.setPlanGlobalUUID(Office365BackupService.getInstance().getOffice365BackupConfigByNodeUUID(nodeUUID).getPlanGlobalGuid());
			job.setVmInstanceUUID(nodeUUID);
			// The check compares the node's newest recovery point with the copy destination, which
			// the plan's copy settings give.
			if (getScheduledExportConfiguration(job.getPlanGlobalUUID()) != null) {
				setCopyJobDetails(job, nodeUUID);
			}
			// Passing only the plan and node means submitCopyJob builds a new CopyJob; the job
			// prepared here is used only for the submission check.
			if (canCopyJobBeSubmitted(job, nodeUUID)){
				submitCopyJob(job.getPlanGlobalUUID(), nodeUUID);
			}
		} catch (Exception e) {
			logger.error("Failed to resume vm copy job : " , e);
		}
	}

	public void configureAdvanceSchedule(String nodeUUID){
		try {
			logger.debug("configureAdvanceSchedule office365 ");
			// The file is the node's plan's; the node's own copy job is scheduled.
			Office365BackupConfig plan = Office365BackupService.getInstance().getOffice365BackupConfigByNodeUUID(nodeUUID);
			Office365ScheduledExportConfiguration exportConfig = plan == null ? null : getScheduledExportConfiguration(plan.getPlanGlobalGuid());
			if (exportConfig == null){
				logger.info("No need to configure schedule because ScheduledExportConfiguration is null");
				return;
			}

			// Only the copy node matching the requested UUID is rescheduled; other nodes in the
			// plan keep their existing jobs.
			if (CRPUtil.hasAdvanceSchedule(exportConfig.getSchedule())) {
				for (Office365CopyNode node : exportConfig.getCopyNodes()) {
					if (node.getNodeUUID().equals(nodeUUID)) {
						createAdvanceSchedule(exportConfig, node);
					}
				}
			}
		} catch (ServiceException | SchedulerException e) {
			logger.error("Failed to schedule copy job : " , e);
		}
	}
	/**
	 * Fill the CopyJob detailed_session_info with backup configuration
	 */
	public boolean setBackupDetails(CopyJob job){
		try {
			// Looks up the node-level backup configuration by plan and node UUID and overwrites
			// the job's user name, password and session path with its values.
			Office365BackupConfig backupConfig = Office365BackupService.getInstance()
					.getOffice365BackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());
			if(backupConfig == null){
				logger.error("Failed to check. Please configure the backup settings.");
				return false;
			}
			job.setUserName(backupConfig.getUserName());
			job.setPassword(backupConfig.getPassword());
			job.setSessionPath(backupConfig.getDestination());
			return true;
		} catch (Exception e) {
			logger.error("Failed to get backup configuration",e);
			return false;
		}
	}

	/**
	 * Fill the CopyJob detailed_session_info with rps configuration
	 */
	public boolean setRpsDetails(CopyJob job){
		// Always returns true; only the RPS fields change, and only when an RPS setting exists.
		Office365BackupConfig backupConfig = Office365BackupService.getInstance()
				.getOffice365BackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());

		//Set Rps value
		BackupRPSDestSetting rpsSetting = backupConfig.getBackupRpsDestSetting();
		if(rpsSetting!=null){
			job.setRpsHost(rpsSetting.getRpsHost());
			job.setRpsDataStore(rpsSetting.getRPSDataStore());
			job.setRpsPolicy(rpsSetting.getRPSPolicyUUID());
			job.setRpsDataStoreDisplayName(rpsSetting.getRPSDataStoreDisplayName());
		}

		return true;
	}


	/**
	 * Submit adhoc shcedule
	 * @param job
	 * @throws ServiceException
	 */
	public void submitAdhocCrpJob(CopyJob job) throws ServiceException{
		try{
			if(job==null){
				logger.info("Job is null don't need to schedule");
				return;
			}

			// Marking the job ad hoc makes the private submitCopyJob keep this prepared job
			// instead of replacing it.
			job.setAdhoc(true);
			Office365BackupConfig conf = Office365BackupService.getInstance()
					.getOffice365BackupConfig(job.getPlanGlobalUUID(), job.getVmInstanceUUID());

			if(conf!=null){
				// The session path is taken from the first node of the looked-up configuration.
				job.setSessionPath(conf.getOffice365NodeList().get(0).getDestination());
			}
			String destPath = job.getDestinationPath();
			// For a network share, the last segment of the session path is appended: destination
			// "\\srv\copy" with session "\\srv\bk\nodeA" gives "\\srv\copy\nodeA". For cloud
			// copies the destination stays unchanged.
			if(job.getCloudInfo()==null)  {
				//if not copy to the cloud then need destPath = destPath + node Name.
				destPath = destPath + File.separator + new File(job.getSessionPath()).getName();
			}
			job.setDestinationPath(destPath);

			Lock lock = null;
			// The password is captured once so the same value is used for both connect and
			// disconnect.
			String password = job.getPassword();
			try{
				lock = RemoteFolderConnCache
						.getInstance().getLockByPath(
								job.getSessionPath());
				if (lock != null){
					lock.lock();
				}

				getNativeFacade().NetConn(job.getUserName(),
						password, job.getSessionPath());
				// to connect the network path to retrieve
				// the session's encrypt
				// password to avoid the server host can't
				// connect the rps session
				// with correct password
				String encryptPwd = getNativeFacade()
						.getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(),
								job.getSessionPath());
				job.setEncryptPassword(encryptPwd);
			}finally{
				// to disconnection the network path
				try {
					getNativeFacade().disconnectRemotePath(
							job.getSessionPath(), null,
							job.getUserName(), password, false);
				} catch (Exception e) {
					logger.error("Disconnection "
							+ job.getSessionPath() + " failed");
				}
				if(lock != null){
					lock.unlock();
				}
			}

			// The scheduler comes from CIFSBackupService.getOtherScheduler; a null scheduler ends
			// the method without submitting and without an error to the caller.
			Scheduler scheduler = CIFSBackupService.getInstance().getOtherScheduler();
			if(scheduler == null){
				logger.error("cannot get scheduler...");
				return;
			}
			submitCopyJob(job ,scheduler, job.getPlanGlobalUUID(), job.getVmInstanceUUID());
		}catch (ServiceException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw generateInternalErrorAxisFault();
		}
	}

	public long validateScheduledExportConfiguration(
			ScheduledExportConfiguration configuration, String nodeUUID)
			throws ServiceException {
		try {
			// A disabled configuration is accepted without any checks.
			boolean isEnabled = configuration.isEnableScheduledExport();
			if (isEnabled) {
				if (!configuration.isCopyToCloud()) {
					String username = configuration.getDestUserName();
					String password = configuration.getDestPassword();

					if (username == null)
						username = "";
					if (password == null)
						password = "";
					String domain = "";
					int indx = username.indexOf('\\');
					// Splits the user name at its first backslash the same way
					// handleCRPToNetworkShare does: "CORP\alice" gives domain "CORP" and user
					// "alice".
					if (indx > 0 && indx < username.length() - 1) {
						domain = username.substring(0, indx);
						username = username.substring(indx + 1);
					}
					BrowserService.getInstance().getNativeFacade().validateDestUser(configuration
							.getDestination(), domain,
							username, password);

					/*
					 * init the destination path/user/pwd to the default
					 * key-mgmt file
					 */
					getNativeFacade().initCopyDestination(configuration
							.getDestination(),
							domain,
							username,
							password);
				} else{
					CRPUtil.validateBucket(configuration, this);
				}
				// An advanced schedule, when present, is validated as well; a failure surfaces
				// through the catch below.
				if (configuration.getSchedule() != null)
					AdvanceScheduleValidator.validateAdvanceSchedule(
							configuration.getSchedule(), true, false);
			}

			// Success is always 0; every failure is thrown, with non-ServiceException errors
			// turned into a generic internal error.
			return 0;
		} catch (Exception e) {
			logger.error("Office365 ScheduledExportConfiguration Validation Failed:", e);
			if (e instanceof ServiceException) {
				throw (ServiceException) e;
			}
			throw generateInternalErrorAxisFault();
		}
	}
}
