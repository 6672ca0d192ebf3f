package com.ca.arcflash.webservice.service;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResult;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.jobqueue.ARJobQueue;
import com.ca.arcflash.jobscript.alert.EmailModel;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.assuredrecovery.AssuredRecoveryMessage;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.ar.ArProxyConfiguration;
import com.ca.arcflash.webservice.data.ar.ArProxyInfo;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.edge.email.CommonEmailInformation;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.PreCheckInstantVMProxyModel;
import com.ca.arcflash.webservice.jni.model.JIVMJobStatus;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JVMJobMonitorDetail;
import com.ca.arcflash.webservice.linux.LinuxWebServiceDelegate;
import com.ca.arcflash.webservice.util.EmailSender;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency {
    class ARJobExecuteState {
        public String getJobUUID() {
            return jobUUID;
        }

        public void setJobUUID(String uuid) {
            this.jobUUID = uuid;
        }

        public boolean getJobExecuted() {
            return IsJobExecuted;
        }

        public void setJobExecuted(boolean Executed) {
            this.IsJobExecuted = Executed;
        }

        private String jobUUID;
        private boolean IsJobExecuted = false;
    }

    private static final Logger logger = Logger.getLogger(AssuredRecoveryService.class);
    private static AssuredRecoveryService instance = new AssuredRecoveryService();

    // <Job UUID, Instant VM Configuration>
    private static final ConcurrentHashMap<String, InstantVMConfig> arJobMap = new ConcurrentHashMap<String, InstantVMConfig>();

    public static final String AR_JOB_FILENAME_EXTENSION = ".xml";
    private static Lock arMonitorThreadLock = new ReentrantLock();
    private static boolean monitorThreadStop = false;
    private static List<AssuredRecoveryJobMonitor> toBeCleanJobList = new ArrayList<AssuredRecoveryJobMonitor>();
    private static Thread arMonitorThread = null;
    private static final ConcurrentHashMap<String, ReentrantLock> fileLocks = new ConcurrentHashMap<String, ReentrantLock>();

    private ARJobQueue jobQueue;
    private List<ARJobExecuteState> arJobList = new ArrayList<ARJobExecuteState>();
    private ArProxyConfiguration arProxyConfiguration;
    private ArProxyConfiguration arLinuxProxyConfiguration;
    private static final ConcurrentHashMap<String, Long> runningARJobs = new ConcurrentHashMap<String, Long>();
    private boolean needCheckNodeControlByEdge = true;
    private boolean isRestartAgentService = false;
    List<InstantVMConfig> arJobScripts = new ArrayList<InstantVMConfig>();
    private static final ConcurrentHashMap<String, AssuredRecoveryJobScript> manualARScripts =
            new ConcurrentHashMap<String, AssuredRecoveryJobScript>();
    private static final ConcurrentHashMap<String, Boolean> cancelledARJobs =
            new ConcurrentHashMap<String, Boolean>();

    public static final String AR_LOG_PATH = CommonUtil.D2DHAInstallPath + "Logs\\";

    public static final String AR_CONFIG_PATH = CommonUtil.D2DHAInstallPath
            + "Configuration\\AssuredRecovery\\";

    public static final String SCHEDULER_AR_CONFIG_PATH =
            CommonUtil.D2DHAInstallPath + "Configuration\\AssuredRecovery\\Scheduled\\";

    private static final Map<String, AssuredRecoveryJobMonitor> arJobMonitors =
            new TreeMap<String, AssuredRecoveryJobMonitor>();

    private static final String AR_TEST_RESULT_FILE = "AssuredRecoveryResult.xml";
    public static final String SCHEDULER_JOB_FILENAME_EXTENSION = "}-AssuredRecovery-Job.xml";
    private static final String SCHEDULER_JOB_PREFIX = "{";
    private static final double UDP_V6_5 = 6.5;

    public static final int GET_SESSION_OK = 0;
    public static final int GET_SESSION_FROM_DESTINATION_FAILED = 1;
    public static final int SESSION_INFO_CONFIGURED_BY_USER_ERROR = 2;
    public static final int SESSION_FILTER_NOT_COFIGURED_BY_USER = 3;
    public static final int GET_SESSION_EXCEPTION = 4;

    private static final long MillisecondsOfOneSecond = 1000L;
    private static final long MillisecondsOfOneMinute = 60000L;
    private static final long MillisecondsOfOneHour = 3600000L;
    private static final long MillisecondsOfOneDay = 86400000L;

    private AssuredRecoveryService() {
        String xml_cfg_file = CommonUtil.D2DHAInstallPath + "Configuration\\AssuredRecovery\\";

        jobQueue = new ARJobQueue(xml_cfg_file);

        arProxyConfiguration = ArProxyConfiguration.load(CommonUtil.D2DHAInstallPath
                + "Configuration\\ArProxyConfiguration.xml");

        arLinuxProxyConfiguration = ArProxyConfiguration.load(CommonUtil.D2DHAInstallPath
                + "Configuration\\ArLinuxProxyConfiguration.xml");
    }

    public static AssuredRecoveryService getInstance() {
        return instance;
    }

    /**
     * Returns null for a null job UUID; otherwise returns the lock shared by every caller asking
     * for that UUID. The caller is expected to lock it and later hand it to releaseFileLock.
     */
    public ReentrantLock getFileLock(String jobuuid) {
        if (jobuuid == null) {
            return null;
        }

        ReentrantLock flock = new ReentrantLock();

        // putIfAbsent keeps the first lock registered for a job UUID, so concurrent callers for
        // the same job get the same lock object back from the map; the fresh lock is simply
        // discarded when one already exists.
        fileLocks.putIfAbsent(jobuuid, flock);

        return fileLocks.get(jobuuid);
    }

    /**
     * Drops the map entry before unlocking, so a caller arriving afterwards gets a new lock rather
     * than the one being released. The lock must be held by the current thread, since
     * ReentrantLock.unlock throws IllegalMonitorStateException otherwise.
     */
    public void releaseFileLock(ReentrantLock flock, String jobuuid) {
        if (jobuuid != null) {
            fileLocks.remove(jobuuid);
        }

        if (flock != null) {
            flock.unlock();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        String afGuid = null;

        // If backup job is done, schedule a AR job.
        if (arg instanceof JJobMonitor) {
            JJobMonitor jobMonitor = (JJobMonitor) arg;

            // Only job type 0 with status 10 from a plain JJobMonitor triggers scheduling; every
            // other type or status returns without doing anything.
            if (jobMonitor.getUlJobType() != 0L) {
                return;
            }

            if (jobMonitor.getUlJobStatus() != 10L) {
                return;
            }

            afGuid = this.retrieveCurrentNodeID(); // local node

        } else if (arg instanceof JVMJobMonitorDetail) {
            JVMJobMonitorDetail jobMonitor = (JVMJobMonitorDetail) arg;

            // Accepted VM job types are 3, 4 and 25; the second test for 4 repeats the first and
            // changes nothing.
            if ((jobMonitor.getjJobMonitor().getUlJobType() != 3L)
                    && (jobMonitor.getjJobMonitor().getUlJobType() != 4L)
                    && (jobMonitor.getjJobMonitor().getUlJobType() != 25L)
                    && (jobMonitor.getjJobMonitor().getUlJobType() != 4L)) {
                return;
            }

            if (jobMonitor.getjJobMonitor().getUlJobStatus() != 10L) {
                return;
            }

            // For VM jobs the node is taken from the executing instance rather than the local
            // node.
            afGuid = jobMonitor.getJobContext().getExecuterInstanceUUID();

        } else {
            return;
        }

        // Nodes that back up to an RPS are skipped here, so no AR job is started for them from
        // this path.
        if (HACommon.isBackupToRPS(afGuid)) {
            return;
        }

        logger.info(String.format("Backup job for node %s is done; Try to schedule AR job.", afGuid));

        try {
            BackupConfiguration configuration = HACommon.getBackupConfigurationViaAFGuid(afGuid);

            String backupPath = configuration.getDestination();

            // Each Windows proxy entry is keyed by its task UUID, and that key is passed on so the
            // proxy knows which task the job belongs to.
            Hashtable<String, ArProxyInfo> arproxies = arProxyConfiguration.getArProxies(afGuid);
            if (arproxies != null) {
                for (String taskUUID : arproxies.keySet()) {
                    ArProxyInfo arProxy = arproxies.get(taskUUID);
                    if (arProxy != null) {
                        startArJob(arProxy, afGuid, taskUUID);
                    }
                }
            }

            // Linux proxies get only the backup destination path, not the node or task UUID.
            Hashtable<String, ArProxyInfo> linuxArproxies = arLinuxProxyConfiguration.getArProxies(afGuid);
            if (linuxArproxies != null) {
                for (ArProxyInfo arProxy : linuxArproxies.values()) {
                    startLinuxArJob(arProxy, backupPath);
                }
            }
        } catch (ServiceException e) {
            logger.error(e);
        }
    }

    private void startLinuxArJob(ArProxyInfo arProxy, String backupPath) {
        try {
            LinuxWebServiceDelegate ws = LinuxWebServiceDelegate.getNewDelegate(arProxy.getProtocol(),
                    arProxy.getNodeName(), arProxy.getPort());

            ws.validateByKey(arProxy.getLoginUUID());

            ws.launchHbbuArArJob(backupPath);

            logger.info(String.format("Linux launchhbbuArJob  on Ar Proxy %s. Job UUID is %s.", arProxy.getNodeName(),
                    backupPath));
        } catch (Exception e) {
            logger.error("Fail to call Linux  launchHBBUArJob on Ar Proxy. ", e);
        }
    }

    /**
     * Connection or validation failure ends the attempt quietly; nothing is retried and no
     * exception reaches update.
     */
    private void startArJob(ArProxyInfo arProxy, String afGuid, String taskUUID) {
        IAssuredRecoveryService ws = null;
        try {
            WebServiceClientProxy wsClient = WebServiceFactory.getAssuredRecoveryService(arProxy.getProtocol(),
                    arProxy.getNodeName(), arProxy.getPort(), IAssuredRecoveryService.class.getSimpleName(), 0, 0);

            ws = wsClient.getAssuredRecoveryService();

            ws.validateUserByUUID(arProxy.getLoginUUID());
        } catch (WebServiceException e) {
            logger.error("Fail to connect AR Proxy.", e);
            return;
        }

        logger.info("Launch AR job now!");
        logger.info(String.format("TaskUUID is: %s", taskUUID));

        ArJobArg jobArg = new ArJobArg();
        // Job ID -1 and launch type 1 go to the proxy together with a newly generated upper-case
        // job UUID.
        jobArg.setJobID(-1L);
        jobArg.setD2dServerUUID(afGuid);
        jobArg.setTaskUUID(taskUUID);

        String jobUUID = UUID.randomUUID().toString().toUpperCase();
        jobArg.setJobUUID(jobUUID);
        jobArg.setArLaunchType(1);

        logger.info(String.format("jobUUID is: %s", jobUUID));

        try {
            // The proxy decides whether now falls inside its advanced schedule; outside that
            // window the job is skipped rather than queued.
            if (!ws.isArJobInTimeRange(jobArg)) {
                logger.info("The current time is not in AR advanced scheduler. skip it.");
                return;
            }
        } catch (WebServiceException e) {
            logger.error("Fail to check if the current time is in the range of AR advanced acheduler.", e);
            return;
        }

        try {
            ws.launchArJob(jobArg);

            logger.info(String.format("launchArJob on Ar Proxy %s. job uuid is %s.", arProxy.getNodeName(), jobUUID));
        } catch (WebServiceException e) {
            logger.error("Fail to call launchArJob on Ar Proxy. ", e);
        }
    }

    /**
     * The addOrRemove flag is passed through unchanged; the node type picks which of the two proxy
     * configurations is updated. Errors are only logged as warnings.
     */
    public void updateArProxy(ArProxyInfo arProxy, String d2dNodeUUID, String taskUUID, boolean addOrRemove) {
        try {
            if (arProxy.isLinuxNode()) {
                arLinuxProxyConfiguration.updateArProxy(d2dNodeUUID, taskUUID, arProxy, addOrRemove);
            } else {
                arProxyConfiguration.updateArProxy(d2dNodeUUID, taskUUID, arProxy, addOrRemove);
            }
        } catch (Exception e) {
            logger.warn(e);
        }
    }

    /**
     * Diagnostic logging only. Every exception is swallowed so a status lookup can never interrupt
     * job start.
     */
    private void dumpJobStatus(String jobUUID) {
        try {
            JIVMJobStatus jobStatus = this.getARJobStatus(jobUUID);

            logger.info(String.format("JobStatus, JobUUID=%s, JobPhase=%s, AgentExist=%s.",
                    jobUUID, jobStatus.getARJobPhase(), jobStatus.isAgentExist() + ""));

            AssuredRecoveryJobMonitor jobMonitor = this.getAssuredRecoveryJobMonitor(jobUUID);
            if (jobMonitor != null) {
                logger.info(String.format("JobMonitor, JobUUID=%s, JobPhase=%s, JobStatus=%s, isFinished=%s.",
                        jobUUID, jobMonitor.getJobPhase(), jobMonitor.getJobStatus(), jobMonitor.isFinished() + ""));
            }

        } catch (Exception e) {
        }
    }

    @Override
    public NativeFacade getNativeFacade() {
        return BackupService.getInstance().getNativeFacade();
    }

    /**
     * Returns the live shared map itself, not a copy, so callers see later changes.
     */
    private synchronized Map<String, InstantVMConfig> getAllARJobs() {
        return arJobMap;
    }

    private InstantVMConfig getARJob(String jobUUID) {
        InstantVMConfig arJob = null;
        synchronized (arJobMap) {
            arJob = arJobMap.get(jobUUID);
        }

        return arJob;
    }

    /**
     * Jobs without a UUID are ignored, because the UUID is the map key.
     */
    private void setARJob(InstantVMConfig arJob) {
        if (StringUtil.isEmptyOrNull(arJob.getIVMJobUUID())) {
            return;
        }

        synchronized (arJobMap) {
            arJobMap.put(arJob.getIVMJobUUID(), arJob);

        }
    }

    private void removeARJob(String jobUUID) {
        synchronized (arJobMap) {
            arJobMap.remove(jobUUID);
            logger.info(String.format("ARJob %s was removed from the Joblist.", jobUUID));
        }
    }

    /**
     * Assumes the config has at least one Instant VM node; only the first node is used. Runs the
     * proxy pre-check, gives the job a new UUID and job ID, saves the job info and registers the
     * job in the job map.
     */
    public String startOneAssuredRecovery(final InstantVMConfig para) throws ServiceException {

        InstantVMNode node = (InstantVMNode) para.getInstantVMNodes().get(0);
        logger.info(new StringBuilder("Start Assured Recovery for node ").append(node.getNodeName()).toString());

        /* run pre-check */
        logger.info("Generate UUID and jobID");
        NativeFacade nativeFacade = this.getNativeFacade();

        // The native pre-check takes 0 for Hyper-V and 1 for every other hypervisor type.
        long hypervisor_type = para.getHypervisorType() == HypervisorType.HYPERV
                ? 0L
                : 1L;

        PreCheckInstantVMProxyModel precheckProxyStruct =
                new PreCheckInstantVMProxyModel(para.getVmConfigPath(), node.getNodeUUID(),
                        para.getJobType(), -1L, hypervisor_type);

        // When the NFS feature still has to be installed, the pre-check is told to skip the NFS
        // check.
        if (para.getNeedInstallNFSFeature()) {
            precheckProxyStruct.precheckCriteria.setAllBitMaskWithoutNFSCheck();
        }

        StringBuilder errMsg = new StringBuilder();
        ArrayList warningList = new ArrayList();
        // Any non-zero result from the pre-check fails the start, and the native error text
        // becomes the exception message.
        if (0L != nativeFacade.isInstantVMProxyMeetRequirement(precheckProxyStruct,
                warningList, errMsg)) {
            logger.error(errMsg);
            throw new ServiceException(errMsg.toString(), FlashServiceErrorCode.INSTANT_VM_PROXY_NOT_64BIT);
        }

        long jobID = -1L;
        try {
            // If the job ID cannot be obtained, the error is logged and the job goes on with -1.
            jobID = nativeFacade.getJobID();
        } catch (Exception e) {
            logger.error("Error retreiving new job ID.", e);
        }

        String arJobUUID = UUID.randomUUID().toString().toUpperCase();

        logger.info(new StringBuilder("Start AR UUID: ").append(arJobUUID).toString());
        logger.info(new StringBuilder("Start AR job ID: ").append(jobID).toString());

        // The UUID and job ID must be set on the config before UpdateJobInfo and setARJob, which
        // read them.
        para.setIVMJobUUID(arJobUUID);
        para.setStartJobId(jobID);

        if (para.getHypervisorType() == HypervisorType.VMWARE) {
            logger.info("Install VDDK driver.");
            installVDDKService();
        }

        dumpJobStatus(arJobUUID);
        SessionInfo sessInfo = new SessionInfo(((InstantVMNode) para.getInstantVMNodes().get(0)).getSessionInfo());

        // On VMware the VM version read from the backup session is stored on the first node before
        // the job info is written.
        if (para.getHypervisorType() == HypervisorType.VMWARE) {
            String version =
                    this.GetVirtualMachineVersion(sessInfo.getBackupDestination(), sessInfo.getSessionNum(),
                            sessInfo.getUserName(), sessInfo.getPassword());
            ((InstantVMNode) para.getInstantVMNodes().get(0)).getVmInfo().setVmVersion(version);
        }

        para.setARJobPhase(0L);

        // A null path is only logged; the job is still registered and its UUID is still returned.
        String path = this.UpdateJobInfo(para, jobID, para.getJobType(), true);

        if (path == null) {
            logger.error("Failed to update job info");
        }

        setARJob(para);

        dumpJobStatus(arJobUUID);
        return arJobUUID;
    }

    /**
     * assuredRecoveryAlertType is a bit mask: 1: send alert after recovery
     * job completed 2: send alert after recovery job
     * fails or is canceled 4: send alert when the recovery time objective is exceeded
     *
     * @param result
     * @param email
     * @param assuredRecoveryAlertType
     * @param jobStatus
     * @return
     */
    public boolean sendAssuredRecoveryAlert(AssuredRecoveryTestResult result,
            EmailModel email, long assuredRecoveryAlertType, long jobStatus) {
        // A null email model means no alert is sent and false is returned. Otherwise true is
        // returned even when no alert bit matches.
        if (email == null) {
            return false;
        }

        EmailSender senders = new EmailSender();
        senders.setUseSsl(email.isUseSsl());
        senders.setSmptPort(email.getSmptPort());
        senders.setMailPassword(email.getMailPassword());
        senders.setMailUser(email.getMailUser());
        senders.setUseTls(email.isUseTls());
        senders.setProxyAuth(email.isProxyAuth());
        senders.setMailAuth(email.isMailAuth());
        senders.setFromAddress(email.getFromAddress());
        senders.setRecipients(email.getRecipients());
        senders.setSMTP(email.getSMTP());
        senders.setEnableProxy(email.isEnableProxy());
        senders.setProxyAddress(email.getProxyAddress());
        senders.setProxyPort(email.getProxyPort());
        senders.setProxyUsername(email.getProxyUsername());
        senders.setProxyPassword(email.getProxyPassword());
        // Job type 62 is what the email sender records for these assured recovery alerts.
        senders.setJobType(62L);
        senders.setProtectedNode(result.getNodeName());
        senders.setJobStatus(jobStatus);
        senders.setProductType(CommonEmailInformation.PRODUCT_TYPE.ASSURED_RECOVERY.getValue());

        // Each alert bit is checked on its own, so one call can send up to three separate emails
        // through the same sender. This one needs bit 0x1 and job status 1.
        if (((assuredRecoveryAlertType & 0x1) != 0) && (jobStatus == 1L)) {
            senders.setSubject(getEmailSubject(email, result.getNodeName(), 0x1));
            senders.setContent(getEmailContent(result, email, 0x1));
            senders.sendEmail(email.isHtmlFormat());
        }
        // Bit 0x2 needs job status 3 or 7.
        if (((assuredRecoveryAlertType & 0x2) != 0)
                && ((jobStatus == 3L)
                || (jobStatus == 7L))) {
            senders.setSubject(getEmailSubject(email, result.getNodeName(), 0x2));
            senders.setContent(getEmailContent(result, email, 0x2));
            senders.sendEmail(email.isHtmlFormat());
        }
        // Bit 0x4 depends only on the test result exceeding the RTO, whatever the job status.
        if (((assuredRecoveryAlertType & 0x4) != 0) && result.isExceedRTO()) {
            senders.setSubject(getEmailSubject(email, result.getNodeName(), 0x4));
            senders.setContent(getEmailContent(result, email, 0x4));
            senders.sendEmail(email.isHtmlFormat());
        }

        return true;
    }

    /**
     * Expects exactly one alert bit. Any other value, including combined bits, gives an empty
     * subject.
     */
    public String getEmailSubject(EmailModel email, String nodeName, long assuredRecoveryAlertType) {
        StringBuilder subject = new StringBuilder();

        if (assuredRecoveryAlertType == 0x1) {
            subject.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_EMAIL_SUBJECT_JOB_FINISH_SUCCESS",
                    email.getSubject(),
                    nodeName));

        } else if (assuredRecoveryAlertType == 0x2) {
            subject.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_EMAIL_SUBJECT_JOB_FINISH_FAILURE",
                    email.getSubject(),
                    nodeName));
        } else if (assuredRecoveryAlertType == 0x4) {
            subject.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_EMAIL_SUBJECT_JOB_FINISH_EXCEED_RTO",
                    email.getSubject(),
                    nodeName));
        }

        return subject.toString();
    }

}
