/*
 * Manages copy-recovery-point settings and copy jobs for plans that back up CIFS share nodes.
 * Saving a plan converts its copy settings into one copy destination per backup node. It then
 * checks the share or cloud target, tells the native layer per node whether scheduled export is
 * on, and writes the settings, encrypted, to an XML file named by the plan GUID. Later reads
 * decrypt that file. Copy jobs reach the Quartz scheduler in three ways: from the update callback
 * after a counted backup passes the native interval check, as ad hoc jobs, or through
 * advanced-schedule triggers. The advanced-schedule job names are kept in jobNames4Adv so
 * cleanSchedule can delete an old job before the same key is added again.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.service.schedule.trigger.ArcserveTrigger;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupRPSDestSetting;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.export.extend.CIFSCopyNode;
import com.ca.arcflash.webservice.data.export.extend.CIFSScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSCopyJob;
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

public class CIFSCopyService extends ExtendCopyService {

    private static final Logger logger = Logger.getLogger(CIFSCopyService.class);

    /**
     * Prefix and suffix wrap the plan GUID in the settings file name, e.g. GUID "abc" gives
     * "CIFSCopy_abc.xml" in the CIFS config folder.
     */
    public static final String CONFIG_PREFIX = "CIFSCopy_";

    public static final String CONFIG_SUFFIX = ".xml";
    
    /**
     * Single shared instance; the private constructor runs once, when the class is loaded.
     */
    public static CIFSCopyService INSTANCE = new CIFSCopyService();

    /**
     * Scheduler for advanced-schedule jobs, obtained from CIFSBackupService and started here;
     * createAdvanceSchedule and cleanSchedule use it, while the job submission paths fetch a
     * scheduler again from CIFSBackupService.
     */
    private Scheduler scheduler;

    /**
     * Names of the advanced-schedule jobs added through createAdvanceSchedule; cleanSchedule
     * deletes only jobs whose names are recorded here.
     */
    private Set<String> jobNames4Adv = new HashSet<String>();

    /**
     * A failure to start the scheduler is only logged, so the singleton is still created and later
     * scheduling calls surface their own errors.
     */
    private CIFSCopyService() {
        try {
            scheduler = CIFSBackupService.getInstance().getOtherScheduler();
            scheduler.start();
        } catch (SchedulerException e) {
            logger.error(e.getMessage() == null ? e : e.getMessage());
        }
    }
    
    /**
     * Stops the scheduler only if it exists and was started; a shutdown failure is logged, not
     * thrown.
     */
    public void destory() {
        try
        {
            if ((scheduler != null) && scheduler.isStarted())
            {
                scheduler.shutdown();
            }
        }
        catch (SchedulerException e) {
            logger.warn("destory error, Fail to stop Quartz Scheduler: " + e.getMessage());
        }
    }
    
    public static CIFSCopyService getInstance() {
    	return INSTANCE;
    }
    
    /**
     * Deletion runs in two steps: the per-node export ini files are found by reading the saved
     * settings, so the XML must still exist at that point and is deleted last. A missing file at
     * either step is skipped without error.
     */
    public void removeCopyConfiguration(String planGlobalGuid) throws ServiceException{
        //first,remove file.
        CIFSScheduledExportConfiguration config = getScheduledExportConfiguration(planGlobalGuid);
        if (config!= null && config.getCopyNodes() != null) {

            String cfgPath = ServiceContext.getInstance().getCifsScheduleExportConfigurationFolderPath();
            for (CIFSCopyNode node : config.getCopyNodes()) {
                // Each copy node has its own ini file keyed by node UUID, e.g. node "N1" gives
                // "N1.SHExportCfg.ini" in the scheduled-export config folder.
                String cfgFilePath = cfgPath + File.separator + node.getNodeUUID() + ".SHExportCfg.ini";
                File cfgFile = new File(cfgFilePath);
                if (cfgFile.exists()) {
                    logger.info("deleting scheduled export config file: " + cfgFilePath);
                    cfgFile.delete();
                }
            }
        }
        
        //secondly, remove the conf file path.
        File file = new File(getCopyConfigFileName(planGlobalGuid));
        // The delete result is only logged, so a file that cannot be removed does not make this
        // method throw.
        if (file.exists()) {
            logger.info("deleting scheduled export config file: " + getCopyConfigFileName(planGlobalGuid));
            boolean deleted = file.delete();
            if(deleted){
                logger.info("Success to remove plan: " + getCopyConfigFileName(planGlobalGuid));
            }else{
                logger.info("Fail to remove plan: " + getCopyConfigFileName(planGlobalGuid));
            }
        }
    }
    
    /**
     * No separator is inserted between the folder path and the prefix, so the folder path as
     * returned is used directly before "CIFSCopy_".
     */
    public String getCopyConfigFileName(String planGlobalGuid) {
        return ServiceContext.getInstance().getCIFSConfigFolderPath() + CONFIG_PREFIX + planGlobalGuid + CONFIG_SUFFIX;
    }
    
    /**
     * Copies the generic copy settings field by field, takes the plan GUID from the backup config,
     * and builds one copy node per backup node in the same order.
     */
    private CIFSScheduledExportConfiguration convertToCifsCopyConfig(ScheduledExportConfiguration copyConfig,
    		CIFSBackupConfig backupConfig) {
    	CIFSScheduledExportConfiguration cifsCopyConfig = new CIFSScheduledExportConfiguration();
    	cifsCopyConfig.setCloudInfo(copyConfig.getCloudInfo());
    	cifsCopyConfig.setCompressionLevel(copyConfig.getCompressionLevel());
    	cifsCopyConfig.setCopyToCloud(copyConfig.isCopyToCloud());
    	cifsCopyConfig.setDestination(copyConfig.getDestination());
    	cifsCopyConfig.setDestPassword(copyConfig.getDestPassword());
    	cifsCopyConfig.setDestUserName(copyConfig.getDestUserName());
    	cifsCopyConfig.setEnableScheduledExport(copyConfig.isEnableScheduledExport());
    	cifsCopyConfig.setEncryptionAlgorithm(copyConfig.getEncryptionAlgorithm());
    	cifsCopyConfig.setEncryptionKey(copyConfig.getEncryptionKey());
    	cifsCopyConfig.setExportInterval(copyConfig.getExportInterval());
    	cifsCopyConfig.setKeepRecoveryPoints(copyConfig.getKeepRecoveryPoints());
    	cifsCopyConfig.setPlanUUID(copyConfig.getPlanUUID());
    	cifsCopyConfig.setPlanGlobalUUID(backupConfig.getPlanGlobalGuid());
    	cifsCopyConfig.setSchedule(copyConfig.getSchedule());
    	
    	List<CIFSCopyNode> copyList = new ArrayList<CIFSCopyNode>();
    	// Every node's copy destination is the shared copy destination plus the last segment of
    	// that node's backup destination. With a backslash separator, copy destination
    	// "\\srv\copy" and node destination "\\nas\bk\node1" give "\\srv\copy\node1".
    	String path = copyConfig.getDestination() + File.separator;
    	for(CIFSNode node : backupConfig.getCIFSNodeList()){
    		CIFSCopyNode copyNode = new CIFSCopyNode();
    		copyNode.setNodeUUID(node.getNodeUUID());
    		// If the destination has no separator, lastIndexOf returns -1 and the whole
    		// destination is used as the sub path.
    		int index = node.getDestination().lastIndexOf(File.separator);
    		String subPath = node.getDestination().substring(index+1);
    		copyNode.setDestination(path + subPath);
    		copyList.add(copyNode);
    	}
    	cifsCopyConfig.setCopyNodes(copyList);
    	return cifsCopyConfig;
    }
    
    /**
     * Order matters here. handleCRPToNetworkShare compares the new nodes against the file still on
     * disk, so the XML is written only after the destination is checked. Encryption also happens
     * just before writing. A null backup config aborts silently after logging, and a null copy
     * config means copying was turned off, so the plan's files are removed.
     */
    public void saveCopyConfiguration(ScheduledExportConfiguration copyConfig,CIFSBackupConfig backupConfig)
            throws Exception {
    	
    	
    	if (backupConfig == null) {
    		logger.error("saveCopyConfiguration: CIFSBackupConfig is NULL");
    		return;
    	}
    	
    	if (copyConfig == null) {
    		logger.info("ScheduledExportConfiguration is NULL, remove CIFS Copy Configuration from plan " + backupConfig.getPlanGlobalGuid());
    		removeCopyConfiguration(backupConfig.getPlanGlobalGuid());
    		return;
    	}
        
        logger.info("start to  save CIFS Copy Configuration for plan " + backupConfig.getPlanGlobalGuid());
        
        CIFSScheduledExportConfiguration cifsCopyConfig = convertToCifsCopyConfig(copyConfig, backupConfig);

        // With an advanced schedule, the copy runs from triggers instead of a backup count, so the
        // interval is stored as 0.
        boolean hasAdvanceSchedule = CRPUtil.hasAdvanceSchedule(cifsCopyConfig.getSchedule());
        cifsCopyConfig.setExportInterval(hasAdvanceSchedule ? 0 : cifsCopyConfig.getExportInterval());

        // Cloud targets only need a bucket check, while network shares also need credential checks
        // and destination initialization. Both branches report the enable flag to the native layer
        // for every node.
        if (cifsCopyConfig.isCopyToCloud()) {
            handleCRPToCloud(cifsCopyConfig);
        }
        else {
            handleCRPToNetworkShare(backupConfig, cifsCopyConfig);
        }
        
        ExtendServiceUtil.encrypt(cifsCopyConfig);

        JAXB.marshal(cifsCopyConfig, new File(getCopyConfigFileName(backupConfig.getPlanGlobalGuid())));

        // Triggers are created only for enabled plans. Each node gets its own job, replacing any
        // earlier one with the same key.
        if (hasAdvanceSchedule && !backupConfig.isDisablePlan()) {
            for (CIFSCopyNode node : cifsCopyConfig.getCopyNodes()) {
            	createAdvanceSchedule(cifsCopyConfig, node);
            }
            return;
        }

    }
    
    /**
     * Checks the credentials against the root copy destination once, then decides per node whether
     * its sub folder must be initialized before the enable flag is reported for that node.
     */
    private void handleCRPToNetworkShare(CIFSBackupConfig backupConfig, CIFSScheduledExportConfiguration cifsCopyConfig) throws ServiceException {
        String username = cifsCopyConfig.getDestUserName();
        String password = cifsCopyConfig.getDestPassword();
        if (username == null) {
            username = "";
        }
        if (password == null) {
            password = "";
        }
        String domain = "";
        int indx = username.indexOf('\\');
        if ((indx > 0) && (indx < (username.length() - 1))) {
            domain = username.substring(0, indx);
            username = username.substring(indx + 1);
        }
        BrowserService.getInstance().getNativeFacade()
                .validateDestUser(cifsCopyConfig.getDestination(), domain, username, password);
        
        for (CIFSCopyNode node : cifsCopyConfig.getCopyNodes()) {
            String destination = node.getDestination();

            // The saved settings are re-read from disk for each node. They still hold the previous
            // save, because the new file has not been written yet.
            CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid());
            boolean isNeedInitCopyDestination = false;
            // Initialization is forced when there is no previous save, when the node was not in
            // the previous node list (as judged by CIFSCopyNode.equals), or when export is
            // disabled. Otherwise it is needed only if the matching old node's destination changed
            // or was previously null.
            if (scheduledExportConfiguration == null
                    || !scheduledExportConfiguration.getCopyNodes().contains(node) || !cifsCopyConfig.isEnableScheduledExport()) {
                isNeedInitCopyDestination = true;
            } else {
                for (CIFSCopyNode oldNode: scheduledExportConfiguration.getCopyNodes()) {
                    if (oldNode.equals(node)) {
                        if (oldNode.getDestination() != null && !node.getDestination().equals(oldNode.getDestination())) {
                            isNeedInitCopyDestination = true;
                        } else if (oldNode.getDestination() == null && node.getDestination() != null) {
                            isNeedInitCopyDestination = true;
                        }
                    }
                }
            }

            if (isNeedInitCopyDestination) {
                getNativeFacade().initCopyDestination(destination, domain, username, password);
            }
            // Reported even when no initialization happened, so a save that only toggles the
            // enable flag still reaches the native layer.
            getNativeFacade().enabledScheduledExportExtend(cifsCopyConfig.isEnableScheduledExport(), node.getNodeUUID(), CIFS_NODE_TYPE);
        }
    }

    /**
     * Any failure other than a ServiceException, including one from the bucket check, is logged
     * and turned into the generic internal-error fault.
     */
    private void handleCRPToCloud(CIFSScheduledExportConfiguration cifsCopyConfig) throws ServiceException {
        try {
            CRPUtil.validateBucket(cifsCopyConfig, this);
            for (CIFSCopyNode node : cifsCopyConfig.getCopyNodes()) {
                getNativeFacade().enabledScheduledExportExtend(cifsCopyConfig.isEnableScheduledExport(), node.getNodeUUID(), CIFS_NODE_TYPE);
            }
        }
        catch (Exception e) {
            logger.error("saveScheduledExportConfiguration()", e);
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            } else {
                throw generateInternalErrorAxisFault();
            }
        }
    }
    
    /**
     * Returns null when no settings file exists for the plan. Otherwise the XML is read and its
     * secret fields are decrypted in place. Any read or decrypt failure becomes the internal-error
     * fault, so callers can tell "not configured" (null) from "unreadable" (exception).
     */
    public CIFSScheduledExportConfiguration getScheduledExportConfiguration(String planGlobalGuid)
            throws ServiceException {
        logger.debug("getScheduledExportConfiguration() - start");
        try {
            if(!StringUtil.isExistingPath(getCopyConfigFileName(planGlobalGuid))){
                return null;
            }

            CIFSScheduledExportConfiguration scheduledExportConfiguration = JAXB.unmarshal(new File(getCopyConfigFileName(planGlobalGuid)), CIFSScheduledExportConfiguration.class);

            ExtendServiceUtil.decrypt(scheduledExportConfiguration);

            return scheduledExportConfiguration;
        } catch (Exception e) {
            logger.error("getScheduledExportConfiguration()", e);
            throw generateInternalErrorAxisFault();
        }
    }
    
    /**
     * Copy is needed only when settings exist and scheduled export is enabled. A read failure is
     * logged and treated as not needed.
     */
    @Override
    public boolean needRun(JobDependencySource source) {
        try {
            CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(source.getPlanGlobalGuid());
            if (scheduledExportConfiguration == null) {
                return false;
            }

            boolean isEnabled = scheduledExportConfiguration.isEnableScheduledExport();
            if (!isEnabled) {
                return false;
            }
            return true;
        }
        catch (ServiceException e) {
            logger.error("getScheduledExportConfiguration()", e);
        }

        return false;
    }
    
    /**
     * On top of the enabled check, an advanced schedule blocks submission while the current time
     * is outside its time range. Without an advanced schedule, only the enabled flag counts.
     */
    private boolean needSubmitJob(CIFSScheduledExportConfiguration scheduledExportConfiguration, String d2duuid)
            throws Exception {
        if (scheduledExportConfiguration == null) {
            return false;
        }

        boolean isEnabled = scheduledExportConfiguration.isEnableScheduledExport();
        if (!isEnabled) {
            return false;
        }

        AdvanceSchedule schedule = scheduledExportConfiguration.getSchedule();
        if (schedule != null && CRPUtil.hasAdvanceSchedule(schedule)) {
            if (!CRPUtil.isInScheduleTimeRange(schedule)) {
                logger.info("Schedule not in time range... So skipping to run CRP Job");
                return false;
            }
        }
        return true;
    }
    
    /**
     * Builds a one-shot Quartz job. The name gets the node UUID and the current milliseconds, so
     * repeated submissions for the same node do not collide, e.g. "CIFSCopyJobN11700000000000".
     */
    private void submitCopyJob(CopyJob job, Scheduler scheduler, String planGlobalGuid, String nodeUUID)
            throws ServiceException {
        try {
            String jobName = getJobName() + nodeUUID + System.currentTimeMillis();
            JobDetail jobDetail = JobBuilder.newJob(CIFSCopyJob.class).withIdentity(jobName, getJobGroupName())
                    .storeDurably(true).usingJobData("jobType", Long.valueOf(2L)).build();

            // The backup config is looked up by node UUID. Its first node's path is passed as the
            // server name, so a node with no backup config fails here and ends in the
            // internal-error fault.
            CIFSBackupConfig conf = CIFSBackupService.getInstance().getCIFSBackupConfigByNodeUUID(nodeUUID);
            // Only an ad hoc job passed in by the caller is kept as is; a null or scheduled job is
            // replaced by a fresh CopyJob built from the saved settings.
            if (job == null || !job.isAdhoc()) {
                // it means resume crp job and we should generate the crp job.
                job = new CopyJob();

                setCopyJobDetails(job, nodeUUID);
            }
            jobDetail.getJobDataMap().put("launchByRPS", false);
            jobDetail.getJobDataMap().put("Job", job);
            jobDetail.getJobDataMap().put("NativeFacade", getNativeFacade());
            jobDetail.getJobDataMap().put("planGlobalGuid", conf.getPlanGlobalGuid());
            jobDetail.getJobDataMap().put("nodeUUID", nodeUUID);
            jobDetail.getJobDataMap().put("D2DServerName", conf.getCIFSNodeList().get(0).getPath());
            jobDetail.getJobDataMap().put("onDemandJob", false);

            // The trigger fires immediately once, with the same base name plus "Trigger".
            SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0L);
            trigger.setName(jobName + "Trigger");
            scheduler.scheduleJob(jobDetail, trigger);
            logger.debug("submitCIFSCopyJob - end");
        } catch (Throwable e) {
            logger.error("submitCopyJob()", e);
            throw generateInternalErrorAxisFault();
        }
    }
    
    /**
     * Runs on notifications from a backup job, with its job monitor as arg. It is synchronized so
     * that two notifications cannot both count a backup and submit copies at the same time. Copy
     * is considered only for a finished or sub-finished backup of a scheduled (not manual) job.
     * The native layer counts the successful backup and then says whether the export interval has
     * been reached.
     */
    @Override
    public synchronized void update(Observable o, Object arg) {
        CIFSBackupJob job = null;
        if (o instanceof CIFSBackupJob) {
            job = (CIFSBackupJob) o;
        }
        // A disabled plan or missing copy settings stops here. A ServiceException while reading
        // them is only logged, and processing goes on to the monitor checks.
        try {
	        BackupConfiguration conf = CIFSBackupService.getInstance().getBackupConfiguration(job.getPlanGlobalGuid());
	        if (conf.isDisablePlan()) {
	            logger.info("The plan is disabled, do not run copy recovery ponit job");
	            return;
	        }
	
	        CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(job
	                .getPlanGlobalGuid());
	        if (scheduledExportConfiguration == null) {
	            logger.info("no copy settings, do not run copy recovery ponit job");
	            return;
	        }
        } catch (ServiceException e) {
        	logger.error("Can not get backup configuration");
        }

        // A null arg carries no job monitor, so there is nothing to judge.
        if (arg == null) {
            return;
        }
        try {
            JJobMonitor jobMonitor = null;
            boolean checkSchedule = false;
            // Job type 11 is checked whatever its status, while type 91 is checked only with
            // status 10; any other monitor returns with a warning.
            if (arg instanceof JJobMonitor) {
                jobMonitor = (JJobMonitor) arg;
                // 11: backup job; 91: backup sub job, 10: finished
                if (jobMonitor.getUlJobType() == 11L) {
                    checkSchedule = true;
                    logger.info("Current job is " + jobMonitor.getUlJobType() + " status is "
                            + jobMonitor.getUlJobStatus() + " need to check whether run copy job");
                } else if (jobMonitor.getUlJobType() == 91L
                        && jobMonitor.getUlJobStatus() == 10L) {
                    checkSchedule = true;
                    logger.info("Current job is " + jobMonitor.getUlJobType() + " status is "
                            + jobMonitor.getUlJobStatus() + " need to check whether run copy job");
                }
            } else {
                logger.error("arg is not JJobMonitor instance " + arg);
                return;
            }
            if (!checkSchedule) {
                logger.warn("Current job is " + jobMonitor.getUlJobType() + " status is " + jobMonitor.getUlJobStatus()
                        + " no need to check wehether run copy job");
                return;
            }

            // Counting and submission happen only when the observable is a BaseJob, and manual
            // jobs are skipped before the counter is touched.
            if (o instanceof BaseJob) {
                if (((BaseJob) o).isManual()) {
                    return;
                }
                // The success counter is raised before the interval check, so every scheduled
                // backup that reaches here counts toward the next copy. A nonzero result aborts
                // through the exception, which is logged below.
                long addBackupRet = getNativeFacade().addSucceedBackupNumExtend(job.getNodeUUID(), CIFS_NODE_TYPE);
                if (addBackupRet != 0) {
                    throw new Exception("adding Scucceed backup number error.");
                }
                // With an advanced schedule, saveCopyConfiguration stored 0 here. Whether 0
                // triggers a copy is left to the native check.
                int exportInterval = getScheduledExportConfiguration(job.getPlanGlobalGuid()).getExportInterval();
                boolean ret = getNativeFacade().checkScheduledExportIntervalExtend(exportInterval, job.getNodeUUID(), CIFS_NODE_TYPE);
                if (ret) {
                    submitCopyJob(job.getPlanGlobalGuid(), job.getNodeUUID());
                } else {
                    logger.info("checkScheduledExportInterval - " + exportInterval + " return false. Don't need schedule");
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

    }

    /**
     * Fills the job step by step, in this order: plan and settings checks, schedule window, backup
     * credentials and session path, RPS fields and schedule. It then connects to the session path
     * and asks the native layer whether copying may start. The result is true only if every step
     * passes and the job comes back marked for submission; any Throwable gives false.
     */
    public boolean canCopyJobBeSubmitted(CopyJob job, String nodeUUID) {
        Lock lock = null;
        try {
            BackupConfiguration conf = CIFSBackupService.getInstance().getBackupConfiguration(
                    job.getPlanGlobalUUID());
            if (conf.isDisablePlan()) {
                logger.info("The plan is disabled, do not run copy recovery point job");
                return false;
            }

            CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(job
                    .getPlanGlobalUUID());
            if (scheduledExportConfiguration == null) {
                logger.info("no copy settings, do not run copy recovery point job");
                return false;
            }
            if (!needSubmitJob(scheduledExportConfiguration, nodeUUID)) {
                logger.info("Don't need to start the copy now.");
                return false;
            }
            // need set some fields back for canCopyJobBeSubmitted call
            if (!setBackupDetails(job)) {
                return false;
            }

            // The schedule is copied onto the job before the native check, which receives the
            // whole job.
            setRpsDetails(job);
            job.setSchedule(scheduledExportConfiguration.getSchedule());
            // Connections to one session path are serialized through a shared lock. The lock is
            // held from before the check until after the disconnect in the finally block.
            lock = RemoteFolderConnCache.getInstance().getLockByPath(job.getSessionPath());
            if (lock != null) {
                lock.lock();
            }
            // check if we can start copy
            NativeFacade nativeFacade = getNativeFacade();
            // The native call sets whether the job may be submitted; job.isSubmitCopy() below
            // reads that result.
            nativeFacade.CanCopyJobBeSubmitted(job);
            // check connection for saving encrypt password
            nativeFacade.NetConn(job.getUserName(), job.getPassword(), job.getSessionPath());
            // The session password is fetched while the connection to the session path is open,
            // and stored on the job for the copy.
            String encryptPwd = nativeFacade.getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(),
                    job.getSessionPath());
            job.setEncryptPassword(encryptPwd);
            if (!job.isSubmitCopy()) {
                return false;
            } else {
                logger.info("copy job can be submitted for the session : " + job.getSessionNumber());
            }
        } catch (Throwable e) {
            logger.error("Failed in canCopyJobBeSubmitted()", e);
            return false;
        } finally {
            // The disconnect runs on every exit, including early returns before any connection was
            // made. Its failure is only logged, and the lock is released after it.
            try {
                getNativeFacade().disconnectRemotePath(job.getSessionPath(), null, job.getUserName(),
                        job.getPassword(), false);
            } catch (Exception e) {
                logger.error("Disconnection " + job.getSessionPath() + " failed");
            }
            if (lock != null) {
                lock.unlock();
            }
        }
        return true;
    }

    /**
     * Builds and schedules a fresh copy job for the node. Errors and a missing scheduler are only
     * logged, so callers such as update never see an exception from here.
     */
    public void submitCopyJob(String planGlobalGuid, String nodeUUID) {
        try {
            Scheduler scheduler = CIFSBackupService.getInstance().getOtherScheduler();
            if (scheduler == null) {
                return;
            }
            submitCopyJob(null, scheduler, planGlobalGuid, nodeUUID);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Clean schedule after del the old.
     * 
     * @param deleteName
     */
    public void cleanSchedule(String deleteName) {
        // Only a name recorded in jobNames4Adv is deleted. In Quartz, deleting a job also removes
        // its triggers, which frees the trigger keys for reuse.
        for (String name : jobNames4Adv) {
            if (name.equals(deleteName)) {
                try {
                    scheduler.deleteJob(new JobKey(name, "CIFSCopyJobGroup"));
                } catch (SchedulerException e) {
                    logger.error("Failed to remove job " + name);
                }
            }
        }
        if (jobNames4Adv.contains(deleteName)) {
            jobNames4Adv.remove(deleteName);
        }
        logger.debug("The old copy schedule has been removed");
    }

    /**
     * Add name.
     * 
     * @param name
     */
    public void addJobNames(String name) {
        // Recording the name lets a later cleanSchedule with the same name delete this job.
        jobNames4Adv.add(name);
    }

    public String getJobName() {
        return "CIFSCopyJob";
    }

    public String getJobGroupName() {
        return "CIFSCopyJobGroup";
    }

    public String getTriggerName() {
        return "CIFSCopyJobTrigger";
    }

    public String getTriggerGroupName() {
        return "CIFSCopyJobTriggerGroup";
    }

    public JobDetail createJobDetail(String nodeUUID) {

        // Unlike the timestamped one-shot names, this name is fixed per node, e.g.
        // "Advance.CIFSCopyJobN1". Re-creating a node's advanced schedule therefore always targets
        // the same job key.
        String jobName = "Advance." + getJobName() + nodeUUID;
        return JobBuilder.newJob(CIFSCopyJob.class).withIdentity(jobName, getJobGroupName())
                .storeDurably(true).usingJobData("jobType", Long.valueOf(2L)).build();
    }

    /**
     * The backup config is found by plan GUID, or by node UUID when the job has none. The copy
     * settings supply destination, credentials, compression, encryption, retention and cloud data.
     * The backup config supplies admin credentials, the session path and RPS fields. Any exception
     * gives false.
     */
    public boolean setCopyJobDetails(CopyJob job, String nodeUUID) {
        try {
        	CIFSBackupConfig backupConfig = null;
        	if(StringUtil.isEmptyOrNull(job.getPlanGlobalUUID())){
        		//WS may not interact with cli correctlly yet,so maybe no platGlobalUUID,
        		backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfigByNodeUUID(nodeUUID);
        	}else {
        		backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(job.getPlanGlobalUUID());
			}
        	
            if (backupConfig == null) {
                logger.error("Invalid parameter: can't get CIFSBackupConfig.");
                return false;
            }

            String des = "";
            // If several copy nodes share the UUID, the last match wins. An empty result leaves
            // the job's destination as it was.
            for(CIFSCopyNode node : getScheduledExportConfiguration(backupConfig.getPlanGlobalGuid()).getCopyNodes()){
            	if(node.getNodeUUID().equals(nodeUUID))
            			des = node.getDestination();
            }
            if (!StringUtil.isEmptyOrNull(des)) {
                job.setDestinationPath(des);
            }

            CIFSScheduledExportConfiguration scheduledExportConfiguration = getScheduledExportConfiguration(backupConfig
                    .getPlanGlobalGuid());
            if (scheduledExportConfiguration == null) {
                logger.error("scheduledExportConfiguration is null");
                return false;
            }

            job.setJobLauncher(3L);
            job.setJobType(2);
            job.setSchedule(scheduledExportConfiguration.getSchedule());
            job.setDestinationUserName(scheduledExportConfiguration.getDestUserName());
            job.setDestinationPassword(scheduledExportConfiguration.getDestPassword());
            job.setCompressionLevel(scheduledExportConfiguration.getCompressionLevel());

            job.setEncryptTypeCopySession(scheduledExportConfiguration.getEncryptionAlgorithm());
            job.setEncryptPasswordCopySession(scheduledExportConfiguration
                    .getEncryptionKey());
            job.setRestPoint(scheduledExportConfiguration.getKeepRecoveryPoints());

            job.setCloudInfo(scheduledExportConfiguration.getCloudInfo());

            job.setUserName(backupConfig.getAdminUserName());

            job.setPassword(backupConfig.getAdminPassword());

            // The session path always comes from the plan's first backup node, not from the node
            // passed in.
            job.setSessionPath(backupConfig.getCIFSNodeList().get(0).getDestination());

            BackupRPSDestSetting rpsSetting = backupConfig.getBackupRpsDestSetting();
            if (rpsSetting != null) {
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
    
    /**
     * Sets up one node's recurring copy job. It builds the job from the saved settings, deletes
     * any previous job with the same key, stores the new job durably, then attaches one trigger
     * per schedule entry. Errors inside are logged and swallowed, so callers continue with the
     * next node.
     */
    private void createAdvanceSchedule(CIFSScheduledExportConfiguration config, CIFSCopyNode node) throws SchedulerException {

        logger.info("create advanceSchedule - start");

        if (config.getSchedule() == null) {
            logger.info("No advanced schedule");
            return;
        }

        try {

        	// The node's backup config gives the server name placed in the job data.
        	CIFSBackupConfig conf = 
        			CIFSBackupService.getInstance().getCIFSBackupConfig(config.getPlanGlobalUUID(), node.getNodeUUID());
            // If the job cannot be filled from the settings, no job or trigger is created.
            CopyJob job = CRPUtil.getCopyJob(config, null);
            if(!setCopyJobDetails(job, node.getNodeUUID())){
            	return;
            }
            job.setJobLauncher(3L);
            job.setJobType(2);

            JobDetail jobDetail = createJobDetail(node.getNodeUUID());
            // addJob below is called with replace false and would fail if this key were still
            // stored, so the old job must be deleted first.
            cleanSchedule(jobDetail.getKey().getName());
            jobDetail.getJobDataMap().put("launchByRPS", false);
            jobDetail.getJobDataMap().put("Job", job);
            jobDetail.getJobDataMap().put("NativeFacade", getNativeFacade());
            jobDetail.getJobDataMap().put("planGlobalGuid", config.getPlanGlobalUUID());
            jobDetail.getJobDataMap().put("nodeUUID", node.getNodeUUID());
            jobDetail.getJobDataMap().put("D2DServerName", conf.getCIFSNodeList().get(0).getPath());
            jobDetail.getJobDataMap().put("onDemandJob", false);

            addJobNames(jobDetail.getKey().getName());

            // The job is added durably without a trigger; the triggers that fire it are attached
            // separately below.
            scheduler.addJob(jobDetail, false);
            // schedule job with custom schedule

            List<ArcserveTrigger> triggers = AdvanceScheduleUtils.getArchiveTriggers(config.getSchedule());

            if (!triggers.isEmpty()) {
                int triggerNumber = 1;
                for (ArcserveTrigger trigger : triggers) {
                    trigger.setJobKey(jobDetail.getKey());
                    // Trigger keys are numbered from 1 per node. Two triggers for node "N1" become
                    // "CIFSCopyJobTriggerN11" and "CIFSCopyJobTriggerN12" in
                    // "CIFSCopyJobTriggerGroup".
                    trigger.setTriggerKey(new TriggerKey(getTriggerName() + node.getNodeUUID() + triggerNumber, 
                    		getTriggerGroupName()));
                    triggerNumber++;
                    scheduler.scheduleJob(trigger);
                }
                logger.debug("custom schedule is created");
            }
        } catch (SchedulerException se) {
            logger.error("Failed to schedule copy job for quartz error" + se.getMessage());
        } catch (Exception e) {
            logger.error("Failed to schedule copy job" + e.getMessage());
        }
        logger.info("create advanceSchedule - end");
    }
    
    /**
     * Rebuilds the node's advanced schedule first, then builds a copy job for the node's plan and
     * submits it at once if canCopyJobBeSubmitted allows. Any failure, including a node with no
     * backup config, is logged.
     */
    public void resumeCopyJob(String nodeUUID) {
        try {
            logger.debug("Resume cifs copy job");
            configureAdvanceSchedule(nodeUUID);
            CopyJob job = new CopyJob();
            // The check looks the plan up by the job's plan and node.
            job.setPlanGlobalUUID(CIFSBackupService.getInstance().getCIFSBackupConfigByNodeUUID(nodeUUID).getPlanGlobalGuid());
            job.setVmInstanceUUID(nodeUUID);
            // The check compares the node's newest recovery point with the copy destination, which
            // the plan's copy settings give.
            if (getScheduledExportConfiguration(job.getPlanGlobalUUID()) != null) {
                setCopyJobDetails(job, nodeUUID);
            }
            if (canCopyJobBeSubmitted(job, nodeUUID)) {
                submitCopyJob(job.getPlanGlobalUUID(), nodeUUID);
            }
        } catch (Exception e) {
            logger.error("Failed to resume vm copy job : ", e);
        }
    }
    
    /**
     * Does nothing without saved copy settings or without an advanced schedule; otherwise only the
     * copy node whose UUID matches gets a schedule.
     */
    public void configureAdvanceSchedule(String nodeUUID) {
        try {
            logger.debug("configureAdvanceSchedule cifs ");
            // The file is the node's plan's; the node's own copy job is scheduled.
            CIFSBackupConfig plan = CIFSBackupService.getInstance().getCIFSBackupConfigByNodeUUID(nodeUUID);
            CIFSScheduledExportConfiguration exportConfig = plan == null ? null : getScheduledExportConfiguration(plan.getPlanGlobalGuid());
            if (exportConfig == null) {
                logger.info("No need to configure schedule because ScheduledExportConfiguration is null");
                return;
            }
            if(CRPUtil.hasAdvanceSchedule(exportConfig.getSchedule())){
                for (CIFSCopyNode node : exportConfig.getCopyNodes()) {
                    if (node.getNodeUUID().equals(nodeUUID)) {
                        createAdvanceSchedule(exportConfig, node);
                    }
                }
            }
        } catch (ServiceException | SchedulerException e) {
            logger.error("Failed to schedule copy job : ", e);
        }
    }

    /**
     * Uses the backup config matching both the plan and the node held in vmInstanceUUID. It
     * overwrites the job's user name and password with that config's credentials, unlike the admin
     * credentials set by setCopyJobDetails.
     */
    public boolean setBackupDetails(CopyJob job) {
        try {
            CIFSBackupConfig backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(job.getPlanGlobalUUID(),
                        job.getVmInstanceUUID());
            if (backupConfig == null) {
                logger.error("Failed to check. Please configure the backup settings.");
                return false;
            }

            job.setUserName(backupConfig.getUserName());
            job.setPassword(backupConfig.getPassword());

            job.setSessionPath(backupConfig.getCIFSNodeList().get(0).getDestination());
        } catch (Exception e) {
            logger.error("Failed to get backup configuration", e);
            return false;
        }
        return true;
    }
    
    /**
     * Copies RPS host, data store and policy onto the job when the backup config has RPS settings;
     * it returns true in every case that returns.
     */
    public boolean setRpsDetails(CopyJob job) {
        CIFSBackupConfig backupConfig = CIFSBackupService.getInstance().getCIFSBackupConfig(job.getPlanGlobalUUID(),
            job.getVmInstanceUUID());

        BackupRPSDestSetting rpsSetting = backupConfig.getBackupRpsDestSetting();
        if (rpsSetting != null) {
            job.setRpsHost(rpsSetting.getRpsHost());
            job.setRpsDataStore(rpsSetting.getRPSDataStore());
            job.setRpsPolicy(rpsSetting.getRPSPolicyUUID());
            job.setRpsDataStoreDisplayName(rpsSetting.getRPSDataStoreDisplayName());
        }
        return true;
    }
    
    /**
     * Ad hoc copies keep the caller's job: the adhoc flag makes submitCopyJob use it as given
     * instead of rebuilding it. The session path is taken from the node's backup config. The
     * session password is fetched under the same per-path lock as in canCopyJobBeSubmitted. A
     * ServiceException is passed on, and other errors become the internal-error fault.
     */
    public void submitAdhocCrpJob(CopyJob job) throws ServiceException {
        try {
            if (job == null) {
                logger.info("Job is null don't need to schedule");
                return;
            }

            job.setAdhoc(true);
            CIFSBackupConfig conf = CIFSBackupService.getInstance().getCIFSBackupConfig(job.getPlanGlobalUUID(),
                job.getVmInstanceUUID());
            // If conf is null the session path is left as given.
            if (conf != null) {
                job.setSessionPath(conf.getCIFSNodeList().get(0).getDestination());
            }
            String destPath = job.getDestinationPath();
            // For a share target, the session folder name is appended, matching the per-node
            // layout from convertToCifsCopyConfig. Destination "\\srv\copy" and session
            // "\\nas\bk\node1" give "\\srv\copy\node1"; cloud targets keep the destination as is.
            if (job.getCloudInfo() == null) {
                destPath += (File.separator + new File(job.getSessionPath()).getName());
            }
            job.setDestinationPath(destPath);

            Lock lock = null;
            String password = job.getPassword();
            try {
                lock = RemoteFolderConnCache.getInstance().getLockByPath(job.getSessionPath());
                if (lock != null) {
                    lock.lock();
                }
                getNativeFacade().NetConn(job.getUserName(), password, job.getSessionPath());
                String encryptPwd = getNativeFacade().getSessPwdFromKeyMgmtBySessNum(job.getSessionNumber(),
                        job.getSessionPath());
                job.setEncryptPassword(encryptPwd);
            } finally {
                // The disconnect and unlock run even when connecting or fetching the password
                // failed; that failure still propagates after the cleanup.
                try {
                    getNativeFacade().disconnectRemotePath(job.getSessionPath(), null, job.getUserName(), password, false);
                } catch (Exception e) {
                    logger.error("Disconnection " + job.getSessionPath() + " failed");
                }
                if (lock != null) {
                    lock.unlock();
                }
            }

             Scheduler scheduler = CIFSBackupService.getInstance().getOtherScheduler();
            if (scheduler == null) {
                logger.error("cannot get scheduler...");
                return;
            }
            // The node UUID is taken from the job's vmInstanceUUID.
            submitCopyJob(job, scheduler, job.getPlanGlobalUUID(), job.getVmInstanceUUID());
        } catch (ServiceException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw generateInternalErrorAxisFault();
        }
    }
    
    /**
     * Nothing is checked when scheduled export is disabled. When it is enabled, a share target has
     * its credentials checked and its root destination initialized, and a cloud target has its
     * bucket checked. Any advanced schedule is validated too. On success it returns 0; every
     * failure is thrown, never returned as a code.
     */
    public long validateScheduledExportConfiguration(ScheduledExportConfiguration configuration, String nodeUUID) throws ServiceException {
        try {
            boolean isEnabled = configuration.isEnableScheduledExport();
            if (isEnabled) {
                if (!configuration.isCopyToCloud()) {
                    String username = configuration.getDestUserName();
                    String password = configuration.getDestPassword();
                    if (username == null) {
                        username = "";
                    }
                    if (password == null) {
                        password = "";
                    }
                    String domain = "";
                    // Same domain split as in handleCRPToNetworkShare, e.g. "CORP\bob" gives
                    // domain "CORP" and user "bob".
                    int indx = username.indexOf('\\');
                    if ((indx > 0) && (indx < (username.length() - 1))) {
                        domain = username.substring(0, indx);
                        username = username.substring(indx + 1);
                    }
                    BrowserService.getInstance().getNativeFacade()
                            .validateDestUser(configuration.getDestination(), domain, username, password);

                    getNativeFacade().initCopyDestination(configuration.getDestination(), domain, username, password);
                } else {
                    CRPUtil.validateBucket(configuration, this);
                }
                if (configuration.getSchedule() != null) {
                    AdvanceScheduleValidator.validateAdvanceSchedule(configuration.getSchedule(), true, false);
                }
            }
            //success == 0
            return 0;
        } catch (Exception e) {
            logger.error("CIFS ScheduledExportConfiguration Validation Failed:", e);
            // ServiceExceptions keep their own error; anything else becomes the generic
            // internal-error fault.
            if (e instanceof ServiceException) {
                throw (ServiceException) e;
            } else {
                throw generateInternalErrorAxisFault();
            }
        }
    }
    
}
