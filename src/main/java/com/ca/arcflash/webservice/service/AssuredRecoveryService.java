/*
 * Runs assured-recovery (AR) test jobs on this proxy: it stores per-node task scripts when a plan
 * is deployed, launches jobs after backups, on schedules or on request, picks the backup sessions
 * to test and starts an instant VM per session through NativeFacade. A launch runs launchArJob, a
 * new thread, runARJob, startARJob and checkOneSession, which writes "<jobUUID>.xml" and calls
 * startInstantVM; SetARJobStatus then records, alerts and cleans up. Static maps share configs,
 * monitors, running-job keys, cached manual scripts, cancel marks and file locks, and a loop polls
 * them every three seconds. Scripts are written and read under one lock per file name, with
 * secrets encrypted on write and decrypted on read.
 */
package com.ca.arcflash.webservice.service;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.ha.utils.VDDKService;
import com.ca.arcflash.ha.utils.VirtualConversionEmailAlertUtil;
import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.ha.vmwaremanager.CAVMwareVirtualInfrastructureManager;
import com.ca.arcflash.ha.vmwaremanager.ESXNode;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;
import com.ca.arcflash.instantvm.AdvancedIPConfig;
import com.ca.arcflash.instantvm.AssuredRecoveryNetworkInfo;
import com.ca.arcflash.instantvm.CheckPoint;
import com.ca.arcflash.instantvm.CustomerScripts;
import com.ca.arcflash.instantvm.DNSUpdaterParameter;
import com.ca.arcflash.instantvm.HyperVInfo;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.NetworkInfo;
import com.ca.arcflash.instantvm.PrecheckCriteria;
import com.ca.arcflash.instantvm.PrecheckResult;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNodeJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResult;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResultCollection;
import com.ca.arcflash.instantvm.SARJobScript.SessionFilter;
import com.ca.arcflash.instantvm.SARJobScript.TestMethodResult;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.instantvm.VMInfo;
import com.ca.arcflash.instantvm.VMWareInfo;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.jobqueue.ARJobQueue;
import com.ca.arcflash.jobscript.alert.EmailModel;
import com.ca.arcflash.jobscript.failover.Gateway;
import com.ca.arcflash.jobscript.failover.IPAddressInfo;
import com.ca.arcflash.jobscript.failover.IPSetting;
import com.ca.arcflash.jobscript.failover.NetworkAdapter;
import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.repository.RepositoryManager;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.service.common.FlashSwitch;
import com.ca.arcflash.service.common.FlashSwitchDefine;
import com.ca.arcflash.service.internal.RemoteFolderConnCache;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.assuredrecovery.AssuredRecoveryMessage;
import com.ca.arcflash.webservice.common.LicenseCheckException;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.PeriodSchedule;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.data.VersionInfo;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;
import com.ca.arcflash.webservice.data.ar.ArProxyConfiguration;
import com.ca.arcflash.webservice.data.ar.ArProxyInfo;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.ArJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.data.listener.EventType;
import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.edge.data.policy.PolicyDeploymentError;
import com.ca.arcflash.webservice.edge.email.CommonEmailInformation;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.hypervisor.HyperVOperation;
import com.ca.arcflash.webservice.hypervisor.IHypervisor;
import com.ca.arcflash.webservice.hypervisor.VMWareOperation;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.PreCheckInstantVMProxyModel;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.jni.model.JIVMJobStatus;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JRWLong;
import com.ca.arcflash.webservice.jni.model.JVMJobMonitorDetail;
import com.ca.arcflash.webservice.linux.LinuxWebServiceDelegate;
import com.ca.arcflash.webservice.replication.BackupDestinationInfo;
import com.ca.arcflash.webservice.scheduler.ArSchedulerManager;
import com.ca.arcflash.webservice.scheduler.BaseBackupJob;
import com.ca.arcflash.webservice.scheduler.D2DJobMonitorSyncher;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.SettingsService;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcflash.webservice.util.EmailContentTemplate;
import com.ca.arcflash.webservice.util.EmailSender;
import com.ca.arcflash.webservice.util.WebServiceMessages;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import com.ca.ha.webservice.jni.HyperVException;
import com.ca.ha.webservice.jni.HyperVJNI;
import java.io.File;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Singleton service: getInstance returns the one instance created when the class loads. As an
 * Observer it is fed backup job monitors through update, and as an IJobDependency it declares
 * itself never needed, since needRun returns false. Instance state (the job queue, the proxy
 * tables, the execute queue and the restart flags) lives in the singleton, while the job tables
 * shared with worker threads are static.
 */
public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency {
    /**
     * Queue entry for jobs prepared by startAssuredRecovery: the UUID of one job and whether Start
     * has been called for it. monitorARJobExecuteState only ever looks at the head of arJobList,
     * so these jobs run one after another; removeExecutedARJob drops the head once Clean has
     * finished it.
     */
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

	/**
	 * @Fields logger : logger object
	 */
    private static final Logger logger = Logger.getLogger(AssuredRecoveryService.class);
    /**
     * Created eagerly, so the constructor runs when the class is first used: it opens the job
     * queue over the AR configuration folder and loads the Windows and Linux proxy tables from
     * their XML files.
     */
    private static AssuredRecoveryService instance = new AssuredRecoveryService();

    // <Job UUID, Instant VM Configuration>
    private static final ConcurrentHashMap<String, InstantVMConfig> arJobMap = new ConcurrentHashMap<String, InstantVMConfig>();

    /**
     * Per-job scripts are named after the upper-case job UUID plus this suffix, so job "AB12"
     * lives in AR_CONFIG_PATH + "AB12.xml"; removeJobScript, monitorARJobExecuteState and
     * loadArJobScriptFromFile rebuild the same name.
     */
    public static final String AR_JOB_FILENAME_EXTENSION = ".xml";
    /**
     * Held only while startMonitorARStatus checks and sets arMonitorThread, so concurrent callers
     * create at most one monitor loop.
     */
    private static Lock arMonitorThreadLock = new ReentrantLock();
    /**
     * Read by the monitor loop before each pass; the loop keeps running while it is false.
     */
    private static boolean monitorThreadStop = false;
    /**
     * Monitors of finished jobs waiting for Clean. monitorARJobExecuteState adds a monitor at most
     * once, since it checks contains first, and Clean removes it under the monitor's lock after
     * tearing the job down; both run on the monitor loop.
     */
    private static List<AssuredRecoveryJobMonitor> toBeCleanJobList = new ArrayList<AssuredRecoveryJobMonitor>();
    /**
     * The Runnable submitted to the utility pool; once it is non-null, startMonitorARStatus
     * returns at once.
     */
    private static Thread arMonitorThread = null;
    /**
     * One ReentrantLock per mutex name such as "Global\UDP_IVM_MUTEX_AB12.XML". Entries are added
     * by getFileLock and this class removes none, so a name keeps mapping to the same lock object
     * and every reader and writer of a file in this JVM serialises on it.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> fileLocks = new ConcurrentHashMap<String, ReentrantLock>();

    /**
     * Receives policies from applyARPolicy; created over the same AR configuration folder as
     * AR_CONFIG_PATH.
     */
    private ARJobQueue jobQueue;
    private List<ARJobExecuteState> arJobList = new ArrayList<ARJobExecuteState>();
    /**
     * Registrations of Windows AR proxies, keyed by protected node and task; update launches a
     * remote AR job on each one after a backup of that node.
     */
    private ArProxyConfiguration arProxyConfiguration;
    /**
     * Same table for Linux proxies; updateArProxy routes a proxy here when isLinuxNode is true,
     * and update calls launchHbbuArArJob on each with the backup destination.
     */
    private ArProxyConfiguration arLinuxProxyConfiguration;
    /**
     * Key "nodeUUID_taskUUID" mapped to the job ID holding that node and task. runARJob adds the
     * key before picking sessions and removes it in its finally; while it is present, a
     * backup-triggered launch (type 1) of the same node and task ends as skipped with status 11.
     */
    private static final ConcurrentHashMap<String, Long> runningARJobs = new ConcurrentHashMap<String, Long>();
    // flag to enable or disable control edge
    private boolean needCheckNodeControlByEdge = true;
    /**
     * Set by checkIfRestartAgentService when AR job scripts were found on disk with no jobs in
     * memory; once set, later calls return true without scanning the disk again.
     */
    private boolean isRestartAgentService = false;
    /**
     * Configs loaded from leftover per-job scripts when the monitor loop starts;
     * monitorRestartAgentARStatus drives each one to its end and removes it from this list.
     */
    List<InstantVMConfig> arJobScripts = new ArrayList<InstantVMConfig>();
    /**
     * Manual (plan-started) job scripts keyed by a manualARUUID, cached by
     * startAssuredRecoveryFromPlan before launching or submitting to RPS. launchArJob looks the
     * script up when a jobArg carries that key, and SetARJobStatus removes it when the job ends.
     */
    private static final ConcurrentHashMap<String, AssuredRecoveryJobScript> manualARScripts =
            new ConcurrentHashMap<String, AssuredRecoveryJobScript>();
    /**
     * Upper-case job UUIDs already cancelled; a repeated cancelArJob returns 0 without stopping
     * again. SetARJobStatus removes the mark when the job ends.
     */
    private static final ConcurrentHashMap<String, Boolean> cancelledARJobs =
            new ConcurrentHashMap<String, Boolean>();

    /**
     * Target folder for job scripts when the DebugFlag registry value is set; the folder name is
     * appended straight to the install path.
     */
    public static final String AR_LOG_PATH = CommonUtil.D2DHAInstallPath + "Logs\\";

	/**
	 * AR temporary configuration xml file path
	 */
    public static final String AR_CONFIG_PATH = CommonUtil.D2DHAInstallPath
            + "Configuration\\AssuredRecovery\\";

    /**
     * Folder of per-node task scripts written at deploy time, named SCHEDULER_JOB_PREFIX +
     * nodeUUID + SCHEDULER_JOB_FILENAME_EXTENSION; node "N1" gives "{N1}-AssuredRecovery-Job.xml",
     * and its lock name is "Global\UDP_IVM_MUTEX_" plus that name in upper case.
     */
    public static final String SCHEDULER_AR_CONFIG_PATH =
            CommonUtil.D2DHAInstallPath + "Configuration\\AssuredRecovery\\Scheduled\\";

    /**
     * Live job monitors keyed by job UUID. A TreeMap is not thread-safe, so every put and remove
     * in this class happens inside synchronized (arJobMonitors); getAllARJobMonitors hands out the
     * map itself, so iteration elsewhere must take the same lock.
     */
    private static final Map<String, AssuredRecoveryJobMonitor> arJobMonitors =
            new TreeMap<String, AssuredRecoveryJobMonitor>();

    /**
     * File name read from the tested session's folder by getAssuredRecoveryTestResult.
     */
    private static final String AR_TEST_RESULT_FILE = "AssuredRecoveryResult.xml";
    public static final String SCHEDULER_JOB_FILENAME_EXTENSION = "}-AssuredRecovery-Job.xml";
    private static final String SCHEDULER_JOB_PREFIX = "{";
    /**
     * Lowest major.minor version accepted for an RPS server or an agent at deploy time; versions
     * are built as "major.minor" and compared as BigDecimal, so "6.5" and "7.0" pass and "6.0"
     * fails.
     */
    private static final double UDP_V6_5 = 6.5;

    /**
     * Result codes of the session pickers. runARJob and startARJob turn every code except
     * GET_SESSION_OK into an activity log entry and job status 3.
     */
    public static final int GET_SESSION_OK = 0;
    public static final int GET_SESSION_FROM_DESTINATION_FAILED = 1;
    public static final int SESSION_INFO_CONFIGURED_BY_USER_ERROR = 2;
    public static final int SESSION_FILTER_NOT_COFIGURED_BY_USER = 3;
    public static final int GET_SESSION_EXCEPTION = 4;

    /**
     * Unit sizes for date arithmetic. addDays multiplies an int day count by the long
     * MillisecondsOfOneDay, so the product is computed in long: -29 days is -2,505,600,000 ms,
     * which is outside the int range.
     */
    private static final long MillisecondsOfOneSecond = 1000L;
    private static final long MillisecondsOfOneMinute = 60000L;
    private static final long MillisecondsOfOneHour = 3600000L;
    private static final long MillisecondsOfOneDay = 86400000L;

    /**
     * Private, so the static instance is the only one.
     */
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
     * Returns the shared lock for a name, creating it on first use; a null name gives null.
     * putIfAbsent keeps whichever lock got there first and the get then returns that winner, so
     * two threads racing on a new name still lock the same object. Callers build names from
     * upper-cased file names, so "ab.xml" and "AB.xml" share one lock.
     */
    public ReentrantLock getFileLock(String jobuuid) {
        if (jobuuid == null) {
            return null;
        }

        ReentrantLock flock = new ReentrantLock();

        fileLocks.putIfAbsent(jobuuid, flock);

        return fileLocks.get(jobuuid);
    }

    /**
     * Unlocks the lock and keeps its map entry, so a caller arriving afterwards gets the same lock
     * as the threads still waiting on it. The lock must be held by the current thread, since
     * ReentrantLock.unlock throws IllegalMonitorStateException otherwise.
     */
    public void releaseFileLock(ReentrantLock flock, String jobuuid) {
        if (flock != null) {
            flock.unlock();
        }
    }

    /**
     * Starts AR jobs after a finished backup. Only a finished JJobMonitor of job type 0 (this
     * node, from retrieveCurrentNodeID) or a finished JVMJobMonitorDetail of type 3, 4 or 25 (the
     * VM from its job context) passes; anything else returns at once. Nodes backing up to RPS are
     * skipped here; then every Windows proxy registered for the node gets startArJob per task, and
     * every Linux proxy gets startLinuxArJob.
     */
    @Override
    public void update(Observable o, Object arg) {
        String afGuid = null;

        // If backup job is done, schedule a AR job.
        if (arg instanceof JJobMonitor) {
            JJobMonitor jobMonitor = (JJobMonitor) arg;

            if (jobMonitor.getUlJobType() != 0L) {
                return;
            }

            if (jobMonitor.getUlJobStatus() != BaseBackupJob.JOB_STATUS_FINISHED) {
                return;
            }

            // The local backup protects this machine, so its own node ID selects the registered
            // proxies.
            afGuid = this.retrieveCurrentNodeID(); // local node

        } else if (arg instanceof JVMJobMonitorDetail) {
            JVMJobMonitorDetail jobMonitor = (JVMJobMonitorDetail) arg;

            if ((jobMonitor.getjJobMonitor().getUlJobType() != 3L)
                    && (jobMonitor.getjJobMonitor().getUlJobType() != 4L)
                    && (jobMonitor.getjJobMonitor().getUlJobType() != 25L)
                    && (jobMonitor.getjJobMonitor().getUlJobType() != 4L)) {
                return;
            }

            if (jobMonitor.getjJobMonitor().getUlJobStatus() != BaseBackupJob.JOB_STATUS_FINISHED) {
                return;
            }

            // For VM backups the proxies are registered under the VM instance UUID carried in the
            // job context.
            afGuid = jobMonitor.getJobContext().getExecuterInstanceUUID();

        } else {
            return;
        }

        // RPS backups end here, so this observer launches no AR job for them.
        if (HACommon.isBackupToRPS(afGuid)) {
            return;
        }

        logger.info(String.format("Backup job for node %s is done; Try to schedule AR job.", afGuid));

        try {
            // The destination is passed only to Linux proxies. Only ServiceException is caught in
            // this block, so other runtime failures propagate to the code that notified this
            // observer.
            BackupConfiguration configuration = HACommon.getBackupConfigurationViaAFGuid(afGuid);

            String backupPath = configuration.getDestination();

            Hashtable<String, ArProxyInfo> arproxies = arProxyConfiguration.getArProxies(afGuid);
            if (arproxies != null) {
                // Each task UUID registered for the node starts its own job; startArJob logs and
                // returns on web-service failures, so one unreachable proxy does not stop the
                // others.
                for (String taskUUID : arproxies.keySet()) {
                    ArProxyInfo arProxy = arproxies.get(taskUUID);
                    if (arProxy != null) {
                        startArJob(arProxy, afGuid, taskUUID);
                    }
                }
            }

            Hashtable<String, ArProxyInfo> linuxArproxies = arLinuxProxyConfiguration.getArProxies(afGuid);
            if (linuxArproxies != null) {
                // Linux proxies get no task UUID; each receives only the backup path.
                for (ArProxyInfo arProxy : linuxArproxies.values()) {
                    startLinuxArJob(arProxy, backupPath);
                }
            }
        } catch (ServiceException e) {
            logger.error(e);
        }
    }

    /**
     * Authenticates to the Linux proxy with the stored login UUID, then asks it to run its AR job
     * over the given backup path. Any failure is logged and swallowed, so the caller carries on
     * with the next proxy.
     */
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
     * Asks a remote AR proxy to run one backup-triggered job for the node and task. It connects
     * and validates with the stored login UUID, builds an ArJobArg with job ID -1, a new
     * upper-case job UUID and launch type 1, checks the proxy's own advanced-schedule window
     * through isArJobInTimeRange, and only then calls launchArJob there. Each WebServiceException
     * is logged and ends the call.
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
        jobArg.setJobID(-1L);
        jobArg.setD2dServerUUID(afGuid);
        jobArg.setTaskUUID(taskUUID);

        String jobUUID = UUID.randomUUID().toString().toUpperCase();
        jobArg.setJobUUID(jobUUID);
        // Launch type 1 makes the remote runARJob use getSessionsForBackupTriggerAR and skip the
        // job while another one for the same node and task is running.
        jobArg.setArLaunchType(1);

        logger.info(String.format("jobUUID is: %s", jobUUID));

        try {
            // Outside the window the job is not launched at all; the remote side also answers
            // false when it has no script or task for the node.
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
     * Adds (addOrRemove true) or removes a proxy registration for a node and task in the Windows
     * or Linux table, chosen by isLinuxNode. Errors are only logged at warn level, so the caller
     * gets no failure signal.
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
     * Logs the native job status and the monitor for diagnostics and swallows every exception. Not
     * read-only: when no monitor is in memory, getAssuredRecoveryJobMonitor rebuilds one from the
     * job script and puts the config into arJobMap, or logs an error when no script exists yet.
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

    /**
     * Shares BackupService's NativeFacade, so native calls here go through the same facade as
     * backups.
     */
    @Override
    public NativeFacade getNativeFacade() {
        return BackupService.getInstance().getNativeFacade();
    }

    /**
     * Returns the live map, not a copy. The method locks this instance, while setARJob and
     * removeARJob lock arJobMap itself, so the two locks do not exclude each other.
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

    private void setARJob(InstantVMConfig arJob) {
        // A config without a job UUID is ignored and gets no map entry.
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
     * Prepares one job from a config holding one session: precheck the proxy, take a new job ID
     * and UUID, install VDDK and read the VM version for VMWARE, write the job script and register
     * the config in arJobMap. It does not start the VM; monitorARJobExecuteState later calls Start
     * for the head of arJobList. Only node 0 is used, and the new job UUID is returned.
     */
    public String startOneAssuredRecovery(final InstantVMConfig para) throws ServiceException {

        InstantVMNode node = para.getInstantVMNodes().get(0);
        logger.info(new StringBuilder("Start Assured Recovery for node ").append(node.getNodeName()).toString());

        /* run pre-check */
        logger.info("Generate UUID and jobID");
        NativeFacade nativeFacade = this.getNativeFacade();

        // Native hypervisor code: 0 for HYPERV and 1 for every other type.
        long hypervisor_type = para.getHypervisorType() == HypervisorType.HYPERV
                ? 0L
                : 1L;

        PreCheckInstantVMProxyModel precheckProxyStruct =
                new PreCheckInstantVMProxyModel(para.getVmConfigPath(), node.getNodeUUID(),
                        para.getJobType(), -1L, hypervisor_type);

        // When the job is to install the NFS feature, the precheck leaves out the NFS test so a
        // missing NFS feature does not fail it.
        if (para.getNeedInstallNFSFeature()) {
            precheckProxyStruct.precheckCriteria.setAllBitMaskWithoutNFSCheck();
        }

        StringBuilder errMsg = new StringBuilder();
        ArrayList warningList = new ArrayList();
        // Any nonzero native result aborts with INSTANT_VM_PROXY_NOT_64BIT, whichever criterion
        // failed; the message text comes from errMsg.
        if (0L != nativeFacade.isInstantVMProxyMeetRequirement(precheckProxyStruct,
                warningList, errMsg)) {
            logger.error(errMsg);
            throw new ServiceException(errMsg.toString(), FlashServiceErrorCode.INSTANT_VM_PROXY_NOT_64BIT);
        }

        long jobID = -1L;
        try {
            // On failure the ID stays -1 and preparation goes on with it.
            jobID = nativeFacade.getJobID();
        } catch (Exception e) {
            logger.error("Error retreiving new job ID.", e);
        }

        String arJobUUID = UUID.randomUUID().toString().toUpperCase();

        logger.info(new StringBuilder("Start AR UUID: ").append(arJobUUID).toString());
        logger.info(new StringBuilder("Start AR job ID: ").append(jobID).toString());

        para.setIVMJobUUID(arJobUUID);
        para.setStartJobId(jobID);

        if (para.getHypervisorType() == HypervisorType.VMWARE) {
            logger.info("Install VDDK driver.");
            installVDDKService();
        }

        dumpJobStatus(arJobUUID);
        // Built from node 0's session so the VM version is read from the session about to be
        // tested.
        SessionInfo sessInfo = new SessionInfo(para.getInstantVMNodes().get(0).getSessionInfo());

        if (para.getHypervisorType() == HypervisorType.VMWARE) {
            String version =
                    this.GetVirtualMachineVersion(sessInfo.getBackupDestination(), sessInfo.getSessionNum(),
                            sessInfo.getUserName(), sessInfo.getPassword());
            para.getInstantVMNodes().get(0).getVmInfo().setVmVersion(version);
        }

        // Phase 0 is saved with the script, so getARJobStatus falls back to phase 0 while native
        // shared memory has no entry for the job yet.
        para.setARJobPhase(0L);

        // UpdateJobInfo stamps job ID, type and start time on para itself and saves a clone; a
        // null path is only logged, and the config is still registered below.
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
        // Without email settings nothing is sent and false comes back. Otherwise each alert bit
        // whose condition holds sends its own email with the same sender, so one call can send up
        // to three: type 5 (bits 1 and 4) with status 1 and an exceeded RTO sends two. True is
        // returned even when no bit fires.
        if (email == null) {
            return false;
        }

        // Built once; only subject and content change between the emails below.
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
        senders.setJobType(62L);
        senders.setProtectedNode(result.getNodeName());
        senders.setJobStatus(jobStatus);
        senders.setProductType(CommonEmailInformation.PRODUCT_TYPE.ASSURED_RECOVERY.getValue());

        // Bit 1 needs status 1, bit 2 needs status 3 or 7, and bit 4 fires whenever the result
        // reports the RTO exceeded, whatever the status.
        if (((assuredRecoveryAlertType & 0x1) != 0) && (jobStatus == 1L)) {
            senders.setSubject(getEmailSubject(email, result.getNodeName(), 0x1));
            senders.setContent(getEmailContent(result, email, 0x1));
            senders.sendEmail(email.isHtmlFormat());
        }
        if (((assuredRecoveryAlertType & 0x2) != 0)
                && ((jobStatus == 3L)
                || (jobStatus == 7L))) {
            senders.setSubject(getEmailSubject(email, result.getNodeName(), 0x2));
            senders.setContent(getEmailContent(result, email, 0x2));
            senders.sendEmail(email.isHtmlFormat());
        }
        if (((assuredRecoveryAlertType & 0x4) != 0) && result.isExceedRTO()) {
            senders.setSubject(getEmailSubject(email, result.getNodeName(), 0x4));
            senders.setContent(getEmailContent(result, email, 0x4));
            senders.sendEmail(email.isHtmlFormat());
        }

        return true;
    }

    /**
     * Picks the subject template by the exact alert value 1, 2 or 4, filling in the configured
     * subject and the node name; any other value, such as a combined 3, yields an empty subject.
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
	
	/**
	 * Renders the alert body as an HTML table or as plain text lines, following
	 * emailModel.isHtmlFormat, and appends the job's activity log when it has entries. The test
	 * type label comes from the first test method name ("IVM" or "IVHD", ignoring case), otherwise
	 * empty; the status label comes from the single alert value, otherwise empty. Both forms list
	 * machine, test type, recovery server, session, status, optional RTO and RTA, and execution
	 * time.
	 */
	public String getEmailContent(AssuredRecoveryTestResult testResult, EmailModel emailModel, long assuredRecoveryAlertType) {
	    StringBuilder strBuilder = new StringBuilder();
	    String testType = "";
	    if (testResult.getTestMethod().get(0).getMethodName().equalsIgnoreCase("IVM")) {
	        testType = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_TYPE_IVM");
	    } else if (testResult.getTestMethod().get(0).getMethodName().equalsIgnoreCase("IVHD")) {
	        testType = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_TYPE_IVHD");
	    }
	 
	    // alert type: 1 = success, 2 = failure, 4 = RTO exceeded
	    String arJobStatus = "";
	    if (assuredRecoveryAlertType == 1L) {
	        arJobStatus = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS_SUCCESS");
	    } else if (assuredRecoveryAlertType == 2L) {
	        arJobStatus = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS_FAILURE");
	    } else if (assuredRecoveryAlertType == 4L) {
	        arJobStatus = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS_EXCEED_RTO");
	    }
	    // Fetched by job ID and node UUID before either format is built; null or a zero count
	    // leaves the activity log section out.
	    ActivityLogResult logResult = VirtualConversionEmailAlertUtil.getActivityLog(testResult.getJobID(), testResult.getNodeUUID());
	    if (emailModel.isHtmlFormat()) {
	        strBuilder.append("<HTML>")
	        .append(EmailContentTemplate.getHTMLHeaderSection())
	        .append("<BODY>").append("<P/><P/>\n");

	        strBuilder.append("<TABLE border=\"1\" class=\"data_table\" cellspacing=\"0\" cellpadding=\"4\">")
	        .append("\n");
	        strBuilder.append("<TR>")
	            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_SOURCE_MACHINE")).append("</B></TD>")
	            .append("<TD>").append(testResult.getNodeName()).append("</TD>")
	                          .append("</TR>").append("\n");
	        strBuilder.append("<TR>")
                .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_TYPE")).append("</B></TD>")
                .append("<TD>").append(testType).append("</TD>")
                              .append("</TR>").append("\n");
	        strBuilder.append("<TR>")
            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_RECOVERY_SERVER")).append("</B></TD>")
            .append("<TD>").append(testResult.getArTestServer()).append("</TD>")
                             .append("</TR>").append("\n");
	        strBuilder.append("<TR>")
            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_SESSION_NUMBER")).append("</B></TD>")
            .append("<TD>").append(testResult.getSessionNumber()).append("</TD>")
                              .append("</TR>").append("\n");
	        strBuilder.append("<TR>")
            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS")).append("</B></TD>")
            .append("<TD>").append(arJobStatus).append("</TD>")
                          .append("</TR>").append("\n");
	        // RTO and RTA rows appear only when the RTO string is not exactly "0": "300" shows 300
	        // seconds plus the actual seconds, while "0" hides both rows.
	        if (!testResult.getRecoveryTimeObjectiveInSecond().equals("0")) {
	            strBuilder.append("<TR>")
	            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_RTO")).append("</B></TD>")
	            .append("<TD>").append(testResult.getRecoveryTimeObjectiveInSecond()).append(" ").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TIME_SECOND")).append("</TD>")
	                          .append("</TR>").append("\n");
	            strBuilder.append("<TR>")
	            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_RTA")).append("</B></TD>")
	            .append("<TD>").append(testResult.getRecoveryTimeActualInSecond()).append(" ").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TIME_SECOND")).append("</TD>")
	                          .append("</TR>").append("\n");
            }
	        strBuilder.append("<TR>")
            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_EXECUTION_TIME")).append("</B></TD>")
            .append("<TD>").append(testResult.getVerifyTime()).append("</TD>")
                              .append("</TR>").append("\n");
	        strBuilder.append("</TABLE>").append("<P/><P/>\n\n");
	        
	        if (logResult != null && logResult.getTotalCount() > 0) {
	            String activityLogTitle = WebServiceMessages.getResource("ActivityLog");
	            String activityLog = EmailContentTemplate.convertLogToHtml(logResult, testResult.getJobID());
	            strBuilder.append("<h1>").append(activityLogTitle).append("</h1>")
	                .append(activityLog).append("<P/><P/>\n");
	        }
	        
	        strBuilder.append("</BODY>");
	        strBuilder.append("</HTML>");
	    } else {
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_SOURCE_MACHINE")).append(": ").append(testResult.getNodeName()).append("\n");
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_TYPE")).append(": ").append(testType).append("\n");
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_RECOVERY_SERVER")).append(": ").append(testResult.getArTestServer()).append("\n");
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_SESSION_NUMBER")).append(": ").append(testResult.getSessionNumber()).append("\n");
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS")).append(": ").append(arJobStatus).append("\n");
	        if (!testResult.getRecoveryTimeObjectiveInSecond().equals("0")) {
	            strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_RTO")).append(": ")
                    .append(testResult.getRecoveryTimeObjectiveInSecond()).append(" ").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TIME_SECOND")).append("\n");
	            strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_RTA")).append(": ")
	            .append(testResult.getRecoveryTimeActualInSecond()).append(" ").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TIME_SECOND")).append("\n");
            }
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_EXECUTION_TIME")).append(": ").append(testResult.getVerifyTime()).append("\n");
	        
	        if (logResult != null && logResult.getTotalCount() > 0) {
	            String activityLogTitle = WebServiceMessages.getResource("ActivityLog");
	            String activityLog = EmailContentTemplate.convertLogToPlainText(logResult, testResult.getJobID());
	            strBuilder.append(activityLogTitle).append("\n").append(activityLog).append("\n\n");
	        }
	    }
	    return strBuilder.toString();
	}
	
	/**
	 * Reads this job's entry from the AR result file in the tested session's folder. It connects
	 * to "<destination>\VStore\<session>\" with the session credentials, locates the session
	 * folder by number, unmarshals the result collection and returns the entry whose job ID equals
	 * the config's; no match, no file or any exception gives null. The connection is dropped in
	 * finally in every case.
	 */
	public AssuredRecoveryTestResult getAssuredRecoveryTestResult(InstantVMConfig internalScript) {
	    InstantVMNode node = internalScript.getInstantVMNodes().get(0);
	    String backupDestination = node.getSessionInfo().getBackupDestination();
	    // Normalises the trailing separator: "\\srv\share" becomes "\\srv\share\", so the folder
	    // below is "\\srv\share\VStore\" plus the session name plus "\".
	    if (!backupDestination.endsWith("\\")) {
	        backupDestination += "\\";
	    }
	    String serverFolder = backupDestination + "VStore\\" + node.getSessionInfo().getSessionNum() + "\\";
	    try {
	        getNativeFacade().NetConn(
                    node.getSessionInfo().getUserName(), node.getSessionInfo().getPassword(),
                    serverFolder);
	        // The session name drops its first character before parsing, so a value such as
	        // "S0000000012" yields 12. A non-numeric remainder throws NumberFormatException, which
	        // the catch below reports as a connect failure.
	        File resultFile = new File(WSJNI.getSessPathByNo(node.getSessionInfo().getBackupDestination(),
	                Integer.parseInt(node.getSessionInfo().getSessionNum().substring(1))), AR_TEST_RESULT_FILE);
	        if (resultFile.exists()) {
	            AssuredRecoveryTestResult testResult = null;
	            AssuredRecoveryTestResultCollection testResultCollection = null;
	            JAXBContext jc = JAXBContext.newInstance(AssuredRecoveryTestResultCollection.class);
	            Unmarshaller um = jc.createUnmarshaller();
	            testResultCollection = (AssuredRecoveryTestResultCollection)um.unmarshal(resultFile);
	            for (AssuredRecoveryTestResult result : testResultCollection.getAssuredRecoveryTestResultCollection()) {
	                if (result.getJobID() != internalScript.getJobID()) {
	                    continue;
	                }
	                
	                testResult = result;
	                break;
	            }
	            return testResult;
	        } else {
	            logger.error("The AR test result file does not exist. Job uuid = " + internalScript.getIVMJobUUID());
	        }
	    } catch (Exception e) {
	        logger.error("Failed to connect to the remote path " + serverFolder);
	    } finally {
	        try {
                getNativeFacade().disconnectRemotePath(serverFolder, "",
                        node.getSessionInfo().getUserName(), node.getSessionInfo().getPassword(), false);
            } catch (ServiceException e) {
                logger.error("Failed to disconnect from the remote path.");
            }
	    }
	    return null;
	}

    /**
     * Get Source VM Version
     * 
     * @param serverFolder
     * @return VM Version
     */
    public String GetVirtualMachineVersion(String serverFolder,
            String sessionNum, String userName, String password) {
        // Returns the source VM version recorded in a session, or "" on any failure. It holds the
        // per-path lock from RemoteFolderConnCache while connecting, strips the leading zeros
        // after the first character of the session name, resolves the session folder by number and
        // asks the CAVMwareVirtualInfrastructureManager for the version. The manager is closed,
        // the lock released and the session folder disconnected in finally.
        CAVirtualInfrastructureManager vmwareOBJ = new CAVMwareVirtualInfrastructureManager();
        Lock lock = null;
        String sessionFolder = null;
        try {
            lock = RemoteFolderConnCache.getInstance().getLockByPath(
                    serverFolder);
            if (lock != null) {
                lock.lock();
            }

            // Finds the first non-'0' character from index 1: for "S0000000012" the loop stops at
            // index 9 and strLast is "12". If everything after index 0 is '0', index stays 0 and
            // the whole name goes to parseInt, which throws, so the method returns "".
            int index = 0;
            int len = sessionNum.length();
            char[] strs = sessionNum.toCharArray();
            for (int i = 1; i < len; i++) {
                if ('0' != strs[i]) {
                    index = i;
                    break;
                }
            }
            String strLast = sessionNum.substring(index);
            getNativeFacade().NetConn(userName, password, serverFolder);
            sessionFolder = WSJNI.getSessPathByNo(serverFolder,
                    Integer.parseInt(strLast));
            return vmwareOBJ
                    .getSourceVMVersionFromSession(sessionFolder);

        } catch (Exception ex) {
            logger.error("Get source vm version failed", ex);
            return "";
        } finally {
            if (vmwareOBJ != null) {
                try {
                    vmwareOBJ.close();
                } catch (Exception e) {
                    logger.debug("Close esxserver failed");
                }
            }
            if (lock != null)
                lock.unlock();

            try {
                getNativeFacade().disconnectRemotePath(sessionFolder, "",
                        userName, password, false);
            } catch (Exception e) {
                logger.error("Disconnect " + sessionFolder + " failed");
            }
        }
    }
    
    /**
     * Adds (doRegister true) or removes an RPS listener bound to a job UUID. The listener points
     * at the RPS web service of the session's backup operator host and carries that server's UUID
     * from SettingsService; Clean calls this with false for RPS sessions.
     */
    public void Register4RPS(SessionInfo session, String strJobUUID, boolean doRegister) {
        FlashListenerInfo flashListenerInfo = new FlashListenerInfo();
        flashListenerInfo.setWsdlURL(RPSServiceProxyManager.makeRPSServiceURL(session
                .getBackupOperatorHostname(), session.getBackupOperatorProtocol(),
                (int)session.getBackupOperatorPort(),
                "/RPSWebServiceImpl/services/RPSService4D2DImpl?wsdl"));
        flashListenerInfo.setType(FlashListenerInfo.ListenerType.RPS);
        flashListenerInfo.setUuid(SettingsService.instance().getRpsServerUUID(
                session.getBackupOperatorHostname(), session.getBackupOperatorUserName(),
                session.getBackupOperatorPassword(), session.getBackupOperatorProtocol(),
                (int)session.getBackupOperatorPort()));
        if (doRegister) {
            ListenerManager.getInstance().addFlashListenerInstUUID(flashListenerInfo, strJobUUID);
        } else {
            ListenerManager.getInstance().removeFlashListenerInstUUID(flashListenerInfo, strJobUUID);
        }
    }
    
    /**
     * Asks native code whether an agent process exists for the job; a missing agent is logged at
     * debug level and reported as false.
     */
    public boolean isAgentExist(String arJobUUID) {
        boolean bret = false;
        NativeFacade nativeFacade = this.getNativeFacade();
        if(!nativeFacade.isIVMAgentExist(arJobUUID)) {
            logger.debug(String.format("No corresponding AR agent for %s", arJobUUID));
            bret = false;
        } else {
            bret = true;
        }
        
        return bret;
    }
    
    /**
     * Starts the instant VM for a job prepared by startOneAssuredRecovery, reading the script at
     * strXMLFile. When startInstantVM returns without throwing, job history and the monitor are
     * set up; any nonzero result or exception then completes the job with status 3, which marks
     * the monitor finished and removes it. Returns the native result, or -1 for an exception.
     */
    public long Start(InstantVMConfig para, String strXMLFile) {
        logger.info("Start Assured Recovery, JobUUID=" + para.getIVMJobUUID());

        long ret = 0;
        try{
            ret = this.getNativeFacade().startInstantVM(strXMLFile, para.getRestartFlag(), para.getInstantVMNodes().get(0).getNodeUUID(), para.getInstantVMNodes().get(0).getNodeName(), para.getInstantVMNodes().get(0).getSessionInfo().getSessionNum(),
                    para.getJobType(), para.getJobID(), para.getProcessPID());
            addJobHistory(this.getNativeFacade(), para);
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            ret = -1;
        }finally{            
            // if start job failed, write completed status back to job script file
            int jobStatus = 1;
            if(ret != 0){
                logger.error("Failed to start Assured Recovery");
                jobStatus = 3;
                this.completeARJob(para.getIVMJobUUID(), jobStatus);
            }else{
                logger.info("Success to start Assured Recovery, JobUUID=" + para.getIVMJobUUID());
            }            
        }
        
        return ret;
    }
    
    /**
     * Saves a job's config as AR_CONFIG_PATH + "<jobUUID>.xml" under the file's lock and returns
     * that full path, or null on any failure. Job ID, type and start time are stamped on ivmConfig
     * itself so callers see them. With bNeedClone, node UUID, name and host name are cleared and
     * secrets encrypted on a deep clone only; without it those changes land on the caller's
     * object. Every caller here passes true.
     */
    private String UpdateJobInfo(InstantVMConfig ivmConfig, long nRunningJobID, int nJobType, boolean bNeedClone)
    {
        String xmlFileName = ivmConfig.getIVMJobUUID() + AR_JOB_FILENAME_EXTENSION;
        String mutexName = "Global\\UDP_IVM_MUTEX_" + xmlFileName.toUpperCase();
        ReentrantLock lock = null;
        try
        {
            // The lock name is derived from the file name, so getARJobScript reading the same job
            // takes the same lock.
            lock = getFileLock(mutexName);
            lock.lock();

            File xmlLocation = new File(AR_CONFIG_PATH);
            if (!xmlLocation.exists())
            {
                xmlLocation.mkdirs();
            }
            
            //update the job id and job type
            ivmConfig.setJobID(nRunningJobID);
            ivmConfig.setJobType(nJobType);
            ivmConfig.setStartTime(java.lang.System.currentTimeMillis());

            InstantVMConfig ivmConfigNew = (bNeedClone)?(InstantVMConfig)ivmConfig.deepClone() : ivmConfig;
            ivmConfigNew.setNodeUUID(null);
            ivmConfigNew.setNodeName(null);
            ivmConfigNew.setNodeHostname(null);
            // Encryption has to follow the clone: enOrDecrypt rewrites fields in place, so running
            // it on the original would leave the running config holding encrypted secrets.
            enOrDecrypt(ivmConfigNew, true);
            
            StringWriter strWriter = new StringWriter();
            JAXB.marshal(ivmConfigNew, strWriter);

            xmlFileName = AR_CONFIG_PATH + xmlFileName;
            logger.info("Save to xml file: " + xmlFileName);
            NativeFacade nativeFacade = this.getNativeFacade();
            nativeFacade.writeScriptByLock(mutexName, xmlFileName, strWriter.toString());
            logger.info("Save to xml file successfully, file name is " + xmlFileName);
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            xmlFileName = null;
        }
        finally
        {
            releaseFileLock(lock, mutexName);
        }

        return xmlFileName;
    }

    /**
     * Stops a running job through native stopInstantVM with job type 62, passing status through. A
     * missing script, or one whose job resources are already being cleared, returns 0 without a
     * stop, the same value as a successful stop; an exception returns -1.
     */
    public long stopAssuredRecovery(String arJobUUID, boolean status) throws ServiceException {
        logger.info("Stop Assured Recovery job " + arJobUUID);
         // get ivm config
        InstantVMConfig arConfig = getARJobScript(arJobUUID);
        if (arConfig == null) {
            logger.error("stopAssuredRecovery: arConfig == null.");
            return 0;
        }
        // check if it's also in stopping job resource status.
        if (arConfig.getJobResCleared()) {
            logger.info("stopAssuredRecovery: the resource is being cleared.");
            return 0;
        }
        long ret = 0;
        try{
            long jobID = arConfig.getJobID();
            ret = this.getNativeFacade().stopInstantVM(arJobUUID, arConfig.getInstantVMNodes().get(0).getNodeUUID(), arConfig.getInstantVMNodes().get(0).getNodeName(), arConfig.getInstantVMNodes().get(0).getSessionInfo().getSessionNum(), jobID,
                    62, status, true);      
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            ret = -1;
        }
        
        return ret;
    }

	/**
	 * Writes one detailed activity log entry; failures are only logged. Job ID and level are
	 * narrowed to int with intValue, so an ID above Integer.MAX_VALUE wraps: 2147483648 becomes
	 * -2147483648. Server, RPS and datastore fields are set to empty strings, and product type,
	 * method and the VM-instance flag are fixed.
	 */
	private void addActivityLogDetails(long level, long jobID, int jobType,
			String nodeUUID, long resourceID, String[] msg) {
		try {
			NativeFacade nativeFacade = BackupService.getInstance().getNativeFacade();
			logger.info("Adding AR activity log [" + msg[0] + "], jobID = " + jobID);
			JActLogDetails logDetails = new JActLogDetails();
			logDetails.setProductType(1);
			logDetails.setJobID(new Long(jobID).intValue());
			logDetails.setJobType(jobType);
			logDetails.setJobMethod(0);
			logDetails.setLogLevel(new Long(level).intValue());
			logDetails.setIsVMInstance(true);
			logDetails.setAgentNodeID(nodeUUID);
			logDetails.setSvrNodeName("");
			logDetails.setSvrNodeID("");
			logDetails.setAgentNodeName("");
			logDetails.setSourceRPSID("");
			logDetails.setTargetRPSID("");
			logDetails.setDSUUID("");
			logDetails.setTargetDSUUID("");
			nativeFacade.addLogActivityWithDetailsEx(logDetails, resourceID, msg);
		} catch (Exception e) {
			logger.error("Failed to add activity log:" + e.getMessage(), e);
		}
	}

	/**
	 * Looks up the localized text for resID with pars, then logs it as the first of five message
	 * strings with the other four empty, always under the same resource ID.
	 */
	private void AddActivityLog(long level, long jobID, int jobType, String nodeUUID, String resID, String... pars) {
		String msg = AssuredRecoveryMessage.getResource(resID, pars);
		addActivityLogDetails(level, jobID, jobType, nodeUUID,
				1075445765L, new String[]{msg, "","","",""});
	}

	/**
	 * Records job history for a job started from an InstantVMConfig, then makes sure a monitor
	 * exists and resets it to running. Dispose-node fields are set only when the node is not a
	 * physical machine. A history failure is logged and the monitor is still set up;
	 * getAssuredRecoveryJobMonitor may rebuild the monitor from the script before addARJobMonitor
	 * is needed. Finally the node is registered with ActivityLogSyncher.
	 */
	protected void addJobHistory(NativeFacade nativeFacade, InstantVMConfig para) {
		logger.info(String.format("Adding a new Assured Recovery job history. Job Id = %s, JobUUID = %s",
				para.getJobID() + "", para.getIVMJobUUID()));
		InstantVMNode node = para.getInstantVMNodes().get(0);
		boolean isPhysicalMachine = HACommon.isTargetPhysicalMachine(node.getNodeUUID());
		try {
			JJobHistory jobHistory = new JJobHistory();
			jobHistory.setJobId(para.getJobID());
			jobHistory.setJobType(para.getJobType());
			jobHistory.setTargetDatastoreUUID(para.getInstantVMNodes().get(0).getSessionInfo()
					.getRpsDatastoreUUID());
			jobHistory.setTargetUUID(para.getInstantVMNodes().get(0).getSessionInfo().getBackupOperatorUUID());
			if (!isPhysicalMachine) {
				jobHistory.setJobDisposeNodeUUID(node.getNodeUUID());
				jobHistory.setJobDisposeNode(node.getNodeName());
			}
			nativeFacade.updateJobHistory(jobHistory);
		} catch (Exception e) {
			logger.error("Fail to add new Assured Recovery job history." , e);
		}
		AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(para.getIVMJobUUID());
		if (jobMonitor == null) {
			jobMonitor = addARJobMonitor(para.getIVMJobUUID());
			logger.info(String.format("New Assured Recovery job Monitor %s has been created.", para.getIVMJobUUID()));
		}

		// Filled under the monitor's lock because the monitor loop reads and updates the same
		// object.
		synchronized (jobMonitor) {
			constructARJobMonitor(para, jobMonitor);
			jobMonitor.setJobId(para.getJobID());
			jobMonitor.setFinished(false);
			jobMonitor.setJobStatus(0L);
		}
		ActivityLogSyncher.getInstance().addVM(node.getNodeUUID());
	}

	/**
	 * Variant used by AssuredRecoveryRunnable before runARJob: job type 62, plan UUID and
	 * datastore come from the first node and first test info, and the monitor is filled straight
	 * from them with the current time as start time, so updateArJobMonitor counts elapsed time
	 * from here.
	 */
	protected void addJobHistory(NativeFacade nativeFacade, AssuredRecoveryJobScript jobScript, long jobID, String jobUUID) {
		logger.info(String.format("Adding AR job history, Job Id=%s, JobUUID=%s", jobID + "", jobUUID));
		AssuredRecoveryNode node = jobScript.getArNodes().get(0);
		AssuredRecoveryTestInfo taskInfo = jobScript.getArTestInfos().get(0);
		boolean isPhysicalMachine = HACommon.isTargetPhysicalMachine(node.getNodeUUID());
		try {
			JJobHistory jobHistory = new JJobHistory();
			jobHistory.setJobId(jobID);
			jobHistory.setJobType(62);
			jobHistory.setTargetDatastoreUUID(taskInfo.getSessionInfo().getRpsDatastoreUUID());
			jobHistory.setTargetUUID(taskInfo.getSessionInfo().getBackupOperatorUUID());
			jobHistory.setPlanUUID(taskInfo.getPlanUUID());
			if (!isPhysicalMachine) {
				jobHistory.setJobDisposeNodeUUID(node.getNodeUUID());
				jobHistory.setJobDisposeNode(node.getNodeName());
			}
			nativeFacade.updateJobHistory(jobHistory);
		} catch (Exception e) {
			logger.error("Fail to add AR job history." , e);
		}
		AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(jobUUID);
		if (jobMonitor == null) {
			jobMonitor = addARJobMonitor(jobUUID);
			logger.info(String.format("Job Monitor %s has been created.", jobUUID));
		}
		synchronized (jobMonitor) {
			jobMonitor.setJobType(62L);
			jobMonitor.setJobId(jobID);
			jobMonitor.setStartTime(System.currentTimeMillis());
			jobMonitor.setD2dUuid(node.getNodeUUID());
			jobMonitor.setDataStoreUUID(taskInfo.getSessionInfo().getRpsDatastoreUUID());
			jobMonitor.setTargetRpsUUID(taskInfo.getSessionInfo().getBackupOperatorUUID());
			jobMonitor.setVmInstanceUUID(node.getNodeUUID());
			jobMonitor.setFinished(false);
			jobMonitor.setJobStatus(0L);
			jobMonitor.setJobPhase(0L);
			jobMonitor.setNodeUUID(node.getNodeUUID());
			jobMonitor.setD2dServerName(node.getNodeName());
			jobMonitor.setVmHostName(node.getNodeName());
			jobMonitor.setCurrentSessionName(taskInfo.getSessionInfo().getSessionNum());
			jobMonitor.setRecoveryPointServer(taskInfo.getSessionInfo().getRecoveryPointServer());
			jobMonitor.setServerNodeName(CommonService.getInstance().getLocalHostAsTrust().getName());
			jobMonitor.setDataStoreName(taskInfo.getSessionInfo().getDataStoreName());
			jobMonitor.setNetworkSharefolder(taskInfo.getSessionInfo().getNetworkSharefolder());
			jobMonitor.setVMConfigPath(taskInfo.getVmConfigPath());
			if (taskInfo.getHypervisorInfo() != null) {
				jobMonitor.setHypervisorName(taskInfo.getHypervisorInfo().getHostname());
			}
			if (taskInfo.getTestMethods() != null)
			{
				jobMonitor.setTestType(taskInfo.getTestMethods().get(0).getTestMethod());
			}
		}
		ActivityLogSyncher.getInstance().addVM(node.getNodeUUID());
	}

	/**
	 * Ends the job history entry from the monitor's phase or status. Branches are tried in order,
	 * so phase 14 or status 2 wins over the rest, and phase 12 with status 3 ends as 1, not 3.
	 * Statuses 7 and 11 are matched by status alone; phase 0 with status 0 marks nothing. Failures
	 * are logged.
	 */
	private void markJobHistory(AssuredRecoveryJobMonitor jobMonitor) {
		try {
			if (jobMonitor.getJobPhase() == 14L
					|| jobMonitor.getJobStatus() == 2L) {
				getNativeFacade().markD2DJobEnd(jobMonitor.getJobId(), 2L, null);
				logger.info(String.format("Mark AR Job: JobUUID=%s 'Cancelled'!", jobMonitor.getJobUUID()));
			} else if (jobMonitor.getJobPhase() == 12L
					|| jobMonitor.getJobStatus() == 1L) {
				getNativeFacade().markD2DJobEnd(jobMonitor.getJobId(), 1L, null);
				logger.info(String.format("Mark AR Job: JobUUID=%s, JobId=%s 'Finished'!",
						jobMonitor.getJobUUID(), jobMonitor.getJobId() + ""));
			} else if (jobMonitor.getJobPhase() == 15L
					|| jobMonitor.getJobStatus() == 3L) {
				getNativeFacade().markD2DJobEnd(jobMonitor.getJobId(), 3L, null);
				logger.info(String.format("Mark AR Job: JobUUID=%s, JobId=%s 'Failed'!",
						jobMonitor.getJobUUID(), jobMonitor.getJobId() + ""));
			} else if (jobMonitor.getJobStatus() == 7L) {
				getNativeFacade().markD2DJobEnd(jobMonitor.getJobId(), 7L, null);
				logger.info(String.format("Mark AR Job: JobUUID=%s, JobId=%s 'Failed(Crashed)'!",
						jobMonitor.getJobUUID(), jobMonitor.getJobId() + ""));
			} else if (jobMonitor.getJobStatus() == 11L) {
				getNativeFacade().markD2DJobEnd(jobMonitor.getJobId(), 11L, null);
				logger.info(String.format("Mark AR Job: JobUUID=%s, JobId=%s 'Skipped'!",
						jobMonitor.getJobUUID(), jobMonitor.getJobId() + ""));
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	/**
	 * Marks the monitor finished with the status and removes it, which reports it through
	 * D2DJobMonitorSyncher. The config in arJobMap and the script file stay in place. When
	 * getAssuredRecoveryJobMonitor finds no monitor and cannot rebuild one from the script,
	 * nothing happens.
	 */
	protected void completeARJob(String arJobUUID, int jobStatus) {
		logger.info("Complete Assured Recovery job " + arJobUUID);
		AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(arJobUUID);
		if (jobMonitor != null) {
			synchronized (jobMonitor) {
				jobMonitor.setFinished(true);
				jobMonitor.setJobStatus(jobStatus);
			}
			removeARJobMonitor(arJobUUID);
		}
	}

	/**
	 * Returns the install result code from VDDKService; startOneAssuredRecovery ignores it.
	 */
	protected int installVDDKService() {
		return VDDKService.getInstance().install();
	}

	/**
	 * Starts the monitor loop once. The Thread object is submitted to the utility pool as a plain
	 * Runnable, so its run executes on a pool worker and Thread.start is not called. Each pass
	 * updates job monitors, advances jobs found on disk after a restart, starts or finishes the
	 * head of arJobList, cleans finished jobs and sleeps 3 s. An InterruptedException ends the
	 * loop; other exceptions are logged and the loop goes on.
	 */
	public void startMonitorARStatus() {
		try {
			arMonitorThreadLock.lock();
			if (arMonitorThread != null) { // only one monitor thread.
				return;
			}
			/* start monitor ar status thread */
			arMonitorThread = new Thread(new Runnable() {
				@Override
				public void run() {
					logger.info("ARStatus Monitor Thread has been started.");
					// Runs once before the loop, so leftover job scripts from an earlier run are
					// loaded before the first pass.
					checkIfRestartAgentService();
					while (!monitorThreadStop) {
						try {
							monitorARJobStatus();
							monitorRestartAgentARStatus();
							monitorARJobExecuteState();
							Clean();
							Thread.sleep(3000);
						} catch (InterruptedException ie) {
							logger.error("Interrupted in ar job monitor");
							break;
						} catch (Exception e) {
							logger.error("Fail to getARJobStatus." , e);
						}
					}
				}
			});
			CommonService.getInstance().getUtilTheadPool().submit(arMonitorThread);
		} finally {
			arMonitorThreadLock.unlock();
		}
	}

	/* clean job from memory and share memory */
	protected void Clean() {
		// An empty list returns at once. The loop walks a copy, so removing entries from
		// toBeCleanJobList inside it is allowed; an exception ends the pass, and jobs not yet
		// handled stay listed and are retried on the next pass.
		try {
			if (toBeCleanJobList.size() == 0)
				return;
			for (AssuredRecoveryJobMonitor jobMonitor : new ArrayList<AssuredRecoveryJobMonitor>(toBeCleanJobList)) {
				String arJobUUID = jobMonitor.getJobUUID();
				InstantVMConfig ivmConfig = getARJobScript(jobMonitor.getJobUUID());
				// getARJobScript returns null when the script file is missing or unreadable; the
				// job is then cleaned without its alert and RPS unregister step.
				if (ivmConfig != null && ivmConfig.getEmailAlertType() != 0L) {
					AssuredRecoveryTestResult result = getAssuredRecoveryTestResult(ivmConfig);
					if (result != null) {
						sendAssuredRecoveryAlert(result, ivmConfig.getEmailModel(), ivmConfig.getEmailAlertType(),
								jobMonitor.getJobStatus());
					}
				}
				// Taken before removeJobScript deletes the file, because the RPS unregister step
				// below needs this session.
				SessionInfo sessInfo = ivmConfig == null ? null : ivmConfig.getInstantVMNodes().get(0).getSessionInfo();
				// Teardown runs under the monitor's lock so no other user of the monitor sees a
				// half-removed job; the monitor leaves the clean list last.
				synchronized(jobMonitor) {
					logger.info(String.format("Cleaning JobMonitor with JobUUID %s.", arJobUUID));
					removeARJob(arJobUUID);
					removeARJobMonitor(arJobUUID);
					removeJobScript(arJobUUID);
					removeExecutedARJob(arJobUUID);
					toBeCleanJobList.remove(jobMonitor);
				}
				if (sessInfo != null && sessInfo.isRPSSession()) {
					Register4RPS(sessInfo, arJobUUID, false);
				}
				/* Call JNI method to clean share memory. */
				getNativeFacade().CleanShareMemory(arJobUUID);

				logger.info("Delete IVMJob " + arJobUUID + " successfull!");
			}

		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	public void removeJobScript(String arJobUUID) {
		File jobScript = new File(AR_CONFIG_PATH + arJobUUID + AR_JOB_FILENAME_EXTENSION);
		removeJobScript(jobScript);
	}

	/**
	 * With DebugFlag set the file is renamed into AR_LOG_PATH under its own name; otherwise it is
	 * deleted and only the delete result is logged.
	 */
	public void removeJobScript(File jobScript) {
		if (getRegFlag("DebugFlag")) {
			// debug flag set: move the job script to the log folder instead of deleting it
			jobScript.renameTo(new File(AR_LOG_PATH + jobScript.getName()));
		} else {
			boolean isDeleteSuc = jobScript.delete();
			logger.info("Delete job script " + jobScript.getName()
					+ ", return=" + isDeleteSuc + ".");
		}
	}

	/**
	 * Reads a job's script under the file's lock and returns it with secrets decrypted, or null
	 * when the file is missing or anything fails. Since the result holds plain secrets, it has to
	 * go through enOrDecrypt(..., true) before being saved again, as UpdateJobInfo does on its
	 * clone.
	 */
	public InstantVMConfig getARJobScript(String arJobUUID) {
		InstantVMConfig para = null;
		String jobScriptFileName = arJobUUID + AR_JOB_FILENAME_EXTENSION;
		String mutexName = "Global\\UDP_IVM_MUTEX_" + jobScriptFileName.toUpperCase();

		ReentrantLock lock = null;
		try {
			lock = getFileLock(mutexName);
			lock.lock();
			jobScriptFileName = AR_CONFIG_PATH + jobScriptFileName;
			File xmlLocation = new File(jobScriptFileName);
			if (!xmlLocation.exists()) {
				logger.error("The job script " + jobScriptFileName + " does not exist.");
				return null;
			}
			para = readScript(mutexName, jobScriptFileName, InstantVMConfig.class);
			if (para != null) {
				enOrDecrypt(para, false);
			}
			return para;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			releaseFileLock(lock, mutexName);
		}
	}

	/**
	 * Builds the job's status from native shared memory first; if that call fails, from the phase
	 * last saved in the script, which UpdateJobInfo wrote as 0 at start; if the script is also
	 * gone, the fresh object keeps its defaults. Agent existence is checked every time, and a new
	 * object comes back in all cases.
	 */
	private JIVMJobStatus getARJobStatus(String ivmJobUUID) {
		JIVMJobStatus jobStatus = new JIVMJobStatus(ivmJobUUID);
		long ret = getNativeFacade().getInstantVMJobStatus(jobStatus);
		if (ret != 0) {
			// status not available from the shared memory map, read the job phase from the script file.
			logger.debug(String.format("Failed to getARJobStatus from shared memory map, JobUUID=%s.", ivmJobUUID));
			InstantVMConfig ivmConfig = getARJobScript(ivmJobUUID);
			if (ivmConfig != null) {
				jobStatus.setIvmJobUUID(ivmJobUUID);
				jobStatus.setARJobPhase((int)ivmConfig.getARJobPhase());
				logger.debug("getARJobStatus from script AR ID is " + ivmJobUUID + ", arJobPhase=" + ivmConfig.getARJobPhase());
			}
		}
		// check whether the vm/pm still exists in the agent.
		jobStatus.setAgentExist(isAgentExist(ivmJobUUID));
		return jobStatus;
	}

	/**
	 * No dependency source makes this service run.
	 */
	public boolean needRun(JobDependencySource source) {
		return false;
	}

	/**
	 * Encrypts (isEncrypt true) or decrypts in place every non-empty secret in the config:
	 * hypervisor password, email and email-proxy passwords, and per node the session and
	 * session-share passwords, VM domain password, DNS credentials, backup-operator auth ID and
	 * password, node password and auth ID, test-method admin passwords and the passwords of
	 * scripts run before, after and inside the VM. Null or empty values are skipped, so empty
	 * stays empty. Each call transforms the values again, so callers pair one encrypt with one
	 * decrypt.
	 */
	private void enOrDecrypt(InstantVMConfig para, boolean isEncrypt) {
		NativeFacade nativeFacade = this.getNativeFacade();
		String result = null;
		//start HypervisorType
		if (para.getHypervisorInfo()!=null&&para.getHypervisorInfo().getPassword()!=null&&para.getHypervisorInfo().getPassword().length()>0) {
			if (!isEncrypt) {
				result = nativeFacade.DecryptDNSPassword(para.getHypervisorInfo().getPassword());
			} else {
				result = nativeFacade.EncryptDNSPassword(para.getHypervisorInfo().getPassword());
			}
			para.getHypervisorInfo().setPassword(result);
		}
		//end HypervisorType


		if (para.getEmailModel()!=null) {
			if (para.getEmailModel().getMailPassword()!=null&&para.getEmailModel().getMailPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(para.getEmailModel().getMailPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(para.getEmailModel().getMailPassword());
				}
				para.getEmailModel().setMailPassword(result);
			}
			if (para.getEmailModel().getProxyPassword()!=null&&para.getEmailModel().getProxyPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(para.getEmailModel().getProxyPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(para.getEmailModel().getProxyPassword());
				}
				para.getEmailModel().setProxyPassword(result);
			}
		}

		List<InstantVMNode> nodeList = para.getInstantVMNodes();
		for (InstantVMNode node : nodeList) {
			//start SessionInfo.SessionPassword
			if (node.getSessionInfo()!=null&&node.getSessionInfo().getSessionPassword()!=null
					&&node.getSessionInfo().getSessionPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getSessionInfo().getSessionPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getSessionInfo().getSessionPassword());
				}

				node.getSessionInfo().setSessionPassword(result);
			}
			//end SessionInfo.SessionPassword

			//start SessionInfo.Password
			if (node.getSessionInfo()!=null&&node.getSessionInfo().getPassword()!=null
					&&node.getSessionInfo().getPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getSessionInfo().getPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getSessionInfo().getPassword());
				}

				node.getSessionInfo().setPassword(result);
			}
			//end SessionInfo.Password

			//start VMInfo
			if (node.getVmInfo()!=null) {
			  if (node.getVmInfo().getDomainPassword()!=null
					  &&node.getVmInfo().getDomainPassword().length()>0) {
					  if (!isEncrypt) {
					    result = nativeFacade.DecryptDNSPassword(node.getVmInfo().getDomainPassword());
					  } else {
					    result = nativeFacade.EncryptDNSPassword(node.getVmInfo().getDomainPassword());
					  }

					  node.getVmInfo().setDomainPassword(result);
				      }
				//start DNSUpdaterParameter
				if (node.getVmInfo().getDnsParameters()!=null&&node.getVmInfo().getDnsParameters().size()>0) {
					DNSUpdaterParameter dnsUpdaterParameter;
					List<DNSUpdaterParameter> dnsUpdaterParameterList = node.getVmInfo().getDnsParameters();
					Iterator iter = dnsUpdaterParameterList.iterator();
					while (iter.hasNext()) {
						dnsUpdaterParameter = (DNSUpdaterParameter)iter.next();
						if (dnsUpdaterParameter.getCredential()!=null&&dnsUpdaterParameter.getCredential().length()>0) {
							if (!isEncrypt) {
								result = nativeFacade.DecryptDNSPassword(dnsUpdaterParameter.getCredential());
							} else {
								result = nativeFacade.EncryptDNSPassword(dnsUpdaterParameter.getCredential());
							}

							dnsUpdaterParameter.setCredential(result);
						}
					}
				}
				//end DNSUpdaterParameter
			}
			//end VMInfo


			//start SessionInfo.BackupOperatorAuthID
			if (node.getSessionInfo()!=null&&node.getSessionInfo().getBackupOperatorAuthID()!=null
					&&node.getSessionInfo().getBackupOperatorAuthID().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getSessionInfo().getBackupOperatorAuthID());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getSessionInfo().getBackupOperatorAuthID());
				}

				node.getSessionInfo().setBackupOperatorAuthID(result);
			}
			//end SessionInfo.BackupOperatorAuthID

			//start SessionInfo.BackupOperatorPassword
			if (node.getSessionInfo()!=null&&node.getSessionInfo().getBackupOperatorPassword()!=null
					&&node.getSessionInfo().getBackupOperatorPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getSessionInfo().getBackupOperatorPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getSessionInfo().getBackupOperatorPassword());
				}

				node.getSessionInfo().setBackupOperatorPassword(result);
			}
			//end SessionInfo.BackupOperatorPassword

			//start Password
			if (node.getPassword()!=null&&node.getPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getPassword());
				}

				node.setPassword(result);
			}
			//end Password

			//start NodeAuthID
			if (node.getNodeAuthID()!=null&&node.getNodeAuthID().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getNodeAuthID());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getNodeAuthID());
				}

				node.setNodeAuthID(result);
			}
			//end NodeAuthID

			//start AssuredRecoveryTestMethod
			if (node.getTestMethods()!=null) {
				for (TestMethod testMethod : node.getTestMethods()) {
					//start AssuredRecoveryTestMethod.AdminPassword
					if (testMethod.getAdminPassword()!=null&&testMethod.getAdminPassword().length()>0) {
						if (!isEncrypt) {
							result = nativeFacade.DecryptDNSPassword(testMethod.getAdminPassword());
						} else {
							result = nativeFacade.EncryptDNSPassword(testMethod.getAdminPassword());
						}

						testMethod.setAdminPassword(result);
					}
					//end AssuredRecoveryTestMethod.AdminPassword

					//start AssuredRecoveryTestMethod.Checkpoint
					if (testMethod.getCheckPoints()!=null) {
						for (CheckPoint checkPoint : testMethod.getCheckPoints()) {


							//start Checkpoint.ScriptRunBeforeAR
							if (checkPoint.getScriptsRunBeforeAR()!=null) {
								for (CustomerScripts script : checkPoint.getScriptsRunBeforeAR()) {
									if (script.getExecutionPassword()!=null&&script.getExecutionPassword().length()>0) {
										if (!isEncrypt) {
											result = nativeFacade.DecryptDNSPassword(script.getExecutionPassword());
										} else {
											result = nativeFacade.EncryptDNSPassword(script.getExecutionPassword());
										}

										script.setExecutionPassword(result);
									}
								}
							}
							//end Checkpoint.ScriptRunBeforeAR

							//start Checkpoint.ScriptRunAfterAR
							if (checkPoint.getScriptsRunAfterAR()!=null) {
								for (CustomerScripts script : checkPoint.getScriptsRunAfterAR()) {
									if (script.getExecutionPassword()!=null&&script.getExecutionPassword().length()>0) {
										if (!isEncrypt) {
											result = nativeFacade.DecryptDNSPassword(script.getExecutionPassword());
										} else {
											result = nativeFacade.EncryptDNSPassword(script.getExecutionPassword());
										}

										script.setExecutionPassword(result);
									}
								}
							}
							//end Checkpoint.ScriptRunAfterAR

							//start Checkpoint.ScriptRunInsideVM
							if (checkPoint.getScriptsRunInsideVM()!=null) {
								for (CustomerScripts script : checkPoint.getScriptsRunInsideVM()) {
									if (script.getExecutionPassword()!=null&&script.getExecutionPassword().length()>0) {
										if (!isEncrypt) {
											result = nativeFacade.DecryptDNSPassword(script.getExecutionPassword());
										} else {
											result = nativeFacade.EncryptDNSPassword(script.getExecutionPassword());
										}

										script.setExecutionPassword(result);
									}
								}
							}
							//end Checkpoint.ScriptRunInsideVM
						}
					}
					//end AssuredRecoveryTestMethod.Checkpoint
				}
			}
			//end AssuredRecoveryTestMethod
		}
	}

	/**
	 * Copies type, ID, start time, node UUID, job UUID and the first node's RPS datastore and
	 * backup-operator UUIDs from the config into the monitor; the caller holds the monitor's lock.
	 */
	private void constructARJobMonitor(InstantVMConfig para, AssuredRecoveryJobMonitor jobMonitor) {
		InstantVMNode nodeInfo = para.getInstantVMNodes().get(0);

		jobMonitor.setJobType(para.getJobType());
		jobMonitor.setJobId(para.getJobID());
		jobMonitor.setStartTime(para.getStartTime());
		jobMonitor.setD2dUuid(nodeInfo.getNodeUUID());
		jobMonitor.setJobUUID(para.getIVMJobUUID());
		jobMonitor.setDataStoreUUID(para.getInstantVMNodes().get(0)
					 		.getSessionInfo().getRpsDatastoreUUID());
	     jobMonitor.setTargetRpsUUID(para.getInstantVMNodes().get(0)
	     					.getSessionInfo().getBackupOperatorUUID());

		jobMonitor.setVmInstanceUUID(nodeInfo.getNodeUUID());

	}


	/**
	 * Accepts every schedule; no check is made.
	 */
	public void validateAdvanceSchedule(AdvanceSchedule schedule) throws ServiceException {

		return;
	}

	/**
	 * Returns an empty trigger list; no trigger is built from the schedule.
	 */
	protected List<Trigger> setupArPeriodSchedule(
			String arPolicyGuid,
			PeriodSchedule schedule, Date taskStartDate) {
		List<Trigger> retTriggers = new ArrayList<Trigger>();

		return retTriggers;
	}

	/**
	 * Concatenates node GUID, day, start time, end time, interval and unit with no separators:
	 * "N1" and 3 followed by values 1, 5, 2 and 0 give "N131520".
	 */
	public static String generateArJobID(int dayOfWeek, ScheduleDetailItem sd, String afGuid) {
		StringBuilder sb = new StringBuilder();
		sb.append(afGuid);
		sb.append(dayOfWeek);
		sb.append(sd.getStartTime());
		sb.append(sd.getEndTime());
		sb.append(sd.getInterval());
		sb.append(sd.getIntervalUnit());
		return sb.toString();
	}

	/**
	 * Reads a DWORD named szItem under the engine's AssuredRecovery registry key; any nonzero
	 * value is true. removeJobScript uses it for DebugFlag.
	 */
	public boolean getRegFlag(String szItem)
	 {
		 JRWLong jValue = new JRWLong();
		 WSJNI.GetRegIntValue("AssuredRecovery", szItem, "SOFTWARE\\Arcserve\\Unified Data Protection\\Engine\\", jValue);
		 return jValue.getValue() != 0;
	 }

	/**
	 * Reads MaxNumberOfRecoveryPoint from the AR registry root, using defaultValue when unset; the
	 * scheduled picker passes 1 and the periodic picker 9.
	 */
	private int getMaxNumberOfRecoveryPoint(int defaultValue)
	{
		return FlashSwitch.getSwitchIntFromReg("MaxNumberOfRecoveryPoint", defaultValue, FlashSwitchDefine.AR_REG_ROOT);
	}

	/**
	 * Accepts every policy, so applyARPolicy always goes on to queue it.
	 */
	protected void verifyPolicy(AssuredRecoveryJobScript policy) throws ServiceException {

		return;
	}

	/**
	 * Queues the policy on jobQueue after verifyPolicy, which accepts all.
	 */
	public  void  applyARPolicy(AssuredRecoveryJobScript policy) throws ServiceException, SchedulerException {
		verifyPolicy(policy);
		jobQueue.add(policy);
		return;
	}
	/**
	 * Leaves the policy and the job queue untouched.
	 */
	public void  unApplyARPolicy(AssuredRecoveryJobScript policy) throws ServiceException, SchedulerException  {
	}

	/**
	 *  get hypervisor instance by type.
	 *  only support HyperV, VMWare.
	 *  return null for others.
	 */
	public IHypervisor getHypervisor(InstantVMConfig instantVMJobScript) {
		// HYPERV gets a HyperVOperation without connection data; VMWARE gets a VMWareOperation for
		// the configured host, credentials, protocol and port, which needs the hypervisor info to
		// be a VMWareInfo or the cast throws ClassCastException. Any other type returns null.
		if (instantVMJobScript.getHypervisorType() == HypervisorType.HYPERV) {
			return new HyperVOperation();
		} else if (instantVMJobScript.getHypervisorType() == HypervisorType.VMWARE) {
			VMWareInfo vmwareInfo = (VMWareInfo) instantVMJobScript
					.getHypervisorInfo();

			return new VMWareOperation(instantVMJobScript.getHypervisorInfo()
					.getHostname(), instantVMJobScript.getHypervisorInfo()
					.getUserName(), instantVMJobScript.getHypervisorInfo()
					.getPassword(), vmwareInfo.getProtocol(), true,
					vmwareInfo.getPort());
		}
		return null;

	}

	/**
	 * Runs the native proxy precheck with the caller's criteria for the config's first node and
	 * returns the criteria as native code left them. result is set only on failure, to false; on
	 * success it keeps PrecheckResult's initial value. The hypervisor code is 0 for HYPERV and 1
	 * otherwise.
	 */
	public PrecheckResult checkPrerequisites(InstantVMConfig instantVMJobScript,PrecheckCriteria precheckCriteria) {

		InstantVMNode vmNode = instantVMJobScript.getInstantVMNodes().get(0);
		logger.info("check the Prerequisites for Node "+vmNode.getNodeName());
		PrecheckResult checkResult = new PrecheckResult();

		NativeFacade nativeFacade = this.getNativeFacade();
		long hypervisor_type=0;

		if (instantVMJobScript.getHypervisorType()==HypervisorType.HYPERV) {
			hypervisor_type=0;
		}else{
			hypervisor_type=1;
		}

		PreCheckInstantVMProxyModel preCheckProxyStruct = new PreCheckInstantVMProxyModel(instantVMJobScript.getVmConfigPath(),      //virtual Machine Temp Path
                         vmNode.getNodeUUID(),                                                       //UUID of VM at proxyserver
                         instantVMJobScript.getJobType(),
                         0,
                         hypervisor_type                                                                     //0: HyperV, 1: Vsphere
                         );
		preCheckProxyStruct.precheckCriteria=precheckCriteria;
		checkResult.criteria = precheckCriteria;
		StringBuilder errMsg = new StringBuilder();
		ArrayList<String> warningList=new ArrayList<String>();
		if(nativeFacade.isInstantVMProxyMeetRequirement(preCheckProxyStruct, warningList, errMsg) != 0)
		{
			logger.error(errMsg);
			checkResult.result = false;
			checkResult.criteria = preCheckProxyStruct.precheckCriteria;
			return checkResult;
		}
		checkResult.criteria = preCheckProxyStruct.precheckCriteria;
		return checkResult;
	}

	/**
	 * Prepares one job per session for every node of every internal config and returns the job
	 * UUIDs in start order. Each job is also queued on arJobList, where monitorARJobExecuteState
	 * starts them one at a time. A node with an empty session list gets no job, and a
	 * ServiceException from startOneAssuredRecovery stops the remaining sessions and nodes.
	 */
	public List<String> startAssuredRecovery(AssuredRecoveryJobScript jobScript) throws ServiceException {
	    List<String> resultList = new ArrayList<String>();

		// One InstantVMConfig per test info, each holding every AR node.
		List<InstantVMConfig> arList = generateInternalARJobScript(jobScript);
	    for (InstantVMConfig ar :arList) {
	    	for (InstantVMNode node: ar.getInstantVMNodes()) {
	    		String SessionName = node.getSessionInfo().getSessionNum();
	    		String SessionUUID = node.getSessionInfo().getSessionUUID();
	    		String sessionNumArray[] = null;
	    		String sessionUUIDArray[] = null;
	    		if (!isNullorEmpty(SessionName)) {
	    			sessionNumArray = SessionName.split(",");
	    			if (isNullorEmpty(SessionUUID)) {
	    				logger.error("startAssuredRecovery:SessionUUID is null!");
	    			}
	    			sessionUUIDArray = SessionUUID.split(",");
	    			if (sessionNumArray.length != sessionUUIDArray.length) {
	    				logger.error("startAssuredRecovery:SessionUUID number not equal to SessionNum number!");
	    			}
	    		}else {
	    			logger.error("startAssuredRecovery:SessionNum is null!!");
	    		}
	    		if (sessionNumArray != null) {
	    			String arJobUUID  = null;
	        		int i = 0;
	        		for (String sessionNum : sessionNumArray) {
	        			// The shared node's session info is overwritten on each pass, so
	        			// startOneAssuredRecovery sees one session at a time. Afterwards the node
	        			// gets back its comma-separated lists for the nodes after it, which share
	        			// the same session info. For example, "3,5" with "a,b" starts two jobs,
	        			// for (3,a) and then (5,b).
	        			node.getSessionInfo().setSessionNum(sessionNum);
	        			node.getSessionInfo().setSessionUUID(sessionUUIDArray[i]);
	        			arJobUUID = startOneAssuredRecovery(ar);
	            		resultList.add(arJobUUID);
	            		i++;
	            		// arJobList is locked on add and remove, while the monitor loop reads its
	            		// head.
	            		synchronized (arJobList) {
	            			ARJobExecuteState state = new ARJobExecuteState();
	                		state.setJobUUID(arJobUUID);
	                		state.setJobExecuted(false);
	            			arJobList.add(state);
						}
	        		}
	        		node.getSessionInfo().setSessionNum(SessionName);
	        		node.getSessionInfo().setSessionUUID(SessionUUID);
	    		}
	    	}

	    }
	    return resultList;


	}

	public long stopAssuredRecovery(String instantVMJobUUID) throws ServiceException {
		return stopAssuredRecovery(instantVMJobUUID,true);
	}

	/**
	 * Turns a job script into one InstantVMConfig per test info, each with an InstantVMNode for
	 * every AR node and with job type 62, power-on and report enabled, and the test info's email
	 * settings, alert type, recovery server and plan name. Null input returns null. Each node is
	 * handed the test info's SessionInfo, VMInfo and test methods; for test method 0,
	 * GetNetworkInformation fills the VMInfo's network list first.
	 */
	public List<InstantVMConfig> generateInternalARJobScript(AssuredRecoveryJobScript arJobScript) {
		if(arJobScript == null) {
			logger.info("generateInternalARJobScript: jobScript == null");
			return null;
		}
		List<InstantVMConfig> retList = new ArrayList<InstantVMConfig>();

		for (AssuredRecoveryTestInfo arTestInfo : arJobScript.getArTestInfos()) {
			InstantVMConfig ret = new InstantVMConfig();
			ret.setVmConfigPath(arTestInfo.getVmConfigPath());
			ret.setHypervisorType(arTestInfo.getHypervisorType());
			ret.setHypervisorInfo(arTestInfo.getHypervisorInfo());
			ret.setJobType(62);
			ret.setNeedPowerOn(true);
			ret.setGenerateReport(true);
			ret.setEmailModel(arTestInfo.getEmailModel());
			ret.setEmailAlertType(arTestInfo.getAssuredRecoveryAlertType());
			ret.setProxyHostname(arTestInfo.getRecoveryServer());
			ret.setPlanName(arTestInfo.getPlanName());

			for (AssuredRecoveryNode arNode : arJobScript.getArNodes()) {
				InstantVMNode node = new InstantVMNode();
				node.setNodeName(arNode.getNodeName());
				node.setNodeUUID(arNode.getNodeUUID());
				node.setNodeAuthID(arNode.getNodeAuthID());
				node.setUserName(arNode.getUserName());
				node.setPassword(arNode.getPassword());
				VMInfo vmInfo = arTestInfo.getVmInfo();

				if(vmInfo != null){
					// The disk controller type is set to "IDE" on the test info's VMInfo each time
					// a node is added.
					vmInfo.setDiskControllerType("IDE");
				}

				// Only the first test method decides whether network settings are built.
				if (arTestInfo.getTestMethods().get(0).getTestMethod() == 0) {
					//get ip macAddress and other information
					GetNetworkInformation(arNode.getNodeUUID(),arTestInfo);
				}

				node.setSessionInfo(arTestInfo.getSessionInfo());
				node.setVmInfo(vmInfo);

				node.setArTestMethods(arTestInfo.getTestMethods());
				ret.getInstantVMNodes().add(node);
			}

			retList.add(ret);
		}

		return retList;
	}

	/**
	 * One session to test: name, session GUID and whether its recovery point is encrypted. The
	 * flag is set only by pickers that read recovery points; getSessionsForNodeViewAR leaves it
	 * false.
	 */
	private class ARSessionInfo
	{
		String sessionNum;
		String sessionUUID;
		boolean isEncrypted;
	}
	
	/**
	 * Fills the VMInfo's network list for the test VM from the AR network settings. Setting type 0
	 * gives one connected DHCP adapter on the configured virtual network. Type 1 reads the source
	 * machine's ADR configuration from the backup destination and builds one adapter per source
	 * adapter that has IP settings, using the first setting's DHCP flag, DNS, WINS, gateways and
	 * addresses plus the MAC. Other types set an empty list. No AR network info, or an empty
	 * adapter set, returns without touching the list.
	 */
	public void GetNetworkInformation(String nodeUuid, AssuredRecoveryTestInfo testInfo)
	{
		AssuredRecoveryNetworkInfo arNetworkInfo = testInfo.getVmInfo().getArNetworkInfo();
		ArrayList<NetworkInfo> networks = new ArrayList<NetworkInfo>();
		if (arNetworkInfo == null)
		{
			return;
		}
		
		// 0: DHCP on the configured virtual network
		if (arNetworkInfo.getIpSettingType() == 0L)
		{
			NetworkInfo networkInfo = new NetworkInfo();
			
			networkInfo.setConnected(true);
			networkInfo.setVirtualNetwork(arNetworkInfo.getVirtualNetworkName());
			networkInfo.setAdapterType(arNetworkInfo.getAdapterType());
			networkInfo.setUseDHCP(true);
			networkInfo.setIsVDS(false);
			
			networks.add(networkInfo);
		}
		// 1: IP settings taken from the ADR configuration of the backed-up machine
		else if (arNetworkInfo.getIpSettingType() == 1L)
		{
			BackupDestinationInfo backupDestinationInfo = new BackupDestinationInfo();
			
			backupDestinationInfo.setBackupDestination(testInfo.getSessionInfo().getBackupDestination());
			AbstractBackupService.CONN_INFO connInfo = new AbstractBackupService.CONN_INFO();
			connInfo.setDomain(testInfo.getSessionInfo().getDomain());
			connInfo.setUserName(testInfo.getSessionInfo().getUserName());
			connInfo.setPwd(testInfo.getSessionInfo().getPassword());
			backupDestinationInfo.setConnInfo(connInfo);
			
			// An exception after some adapters were built is logged and falls through, so the list
			// set below keeps the adapters built so far.
			try
			{
				ADRConfigure adrConfigInfo = HACommon.getADRConfiguration(nodeUuid, backupDestinationInfo);
				
				SortedSet<NetworkAdapter> adapters = adrConfigInfo.getNetadapters();
				
				if (adapters == null || adapters.size() == 0)
				{
					return;
				}
				
				for (NetworkAdapter net : adapters)
				{
					if (net.getIpSettings() == null || net.getIpSettings().size() == 0)
					{
						continue;
					}
					// use the first ip setting
	        		IPSetting ipSetting = net.getIpSettings().get(0);

	        		NetworkInfo networkInfo = new NetworkInfo();
	            		 
	        		networkInfo.setConnected(true);
	        		networkInfo.setUseDHCP(ipSetting.isDhcp());
	        		networkInfo.setVirtualNetwork(arNetworkInfo.getVirtualNetworkName());
	        		networkInfo.setAdapterType(arNetworkInfo.getAdapterType());
	        		networkInfo.setIsVDS(false);
	        		networkInfo.setDynamicDNS(net.isDynamicDNS());
	        		networkInfo.setMACAddress(net.getMACAddress());
	        		
	        		AdvancedIPConfig advancedIPConfig = new AdvancedIPConfig();
	        		advancedIPConfig.setDnses(ipSetting.getDnses());
		        	advancedIPConfig.setWins(ipSetting.getWins());
		        	List<Gateway> gateways = ipSetting.getGateways();
		        	if (gateways != null)
		        	{
		        		// Gateways and addresses are copied field by field because the failover
		        		// and instant-VM packages define their own Gateway and IPAddressInfo
		        		// types.
		        		List<com.ca.arcflash.instantvm.Gateway> ivmGateways = new ArrayList<com.ca.arcflash.instantvm.Gateway>();
			        	for (Gateway g : gateways)
			        	{
			        		com.ca.arcflash.instantvm.Gateway ig = new com.ca.arcflash.instantvm.Gateway();
			        		ig.setGatewayAddress(g.getGatewayAddress());
			        		ig.setGatewayMetric(g.getGatewayMetric());
			        		ivmGateways.add(ig);
			        	}
			        	advancedIPConfig.setGateways(ivmGateways);
		        	}
		        	
		        	List<IPAddressInfo> ipAddresses = ipSetting.getIpAddresses();
		        	if (ipAddresses != null)
		        	{
		        		List<com.ca.arcflash.instantvm.IPAddressInfo> ivmIPs = new ArrayList<com.ca.arcflash.instantvm.IPAddressInfo>();
			        	for (IPAddressInfo ip : ipAddresses)
			        	{
			        		com.ca.arcflash.instantvm.IPAddressInfo ivmIP = new com.ca.arcflash.instantvm.IPAddressInfo();
			        		ivmIP.setIp(ip.getIp());
			        		ivmIP.setSubnet(ip.getSubnet());
			        		ivmIPs.add(ivmIP);
			        	}
			        	advancedIPConfig.setIpAddresses(ivmIPs);
		        	}
	        		
		        	networkInfo.setAdvancedIPConfig(advancedIPConfig);
		        	
		        	networks.add(networkInfo);
				}				
				
			}
			catch (Exception e)
			{ 
				logger.error("Failed to get the AdrConfigure.xml." , e);
			};
		}

		testInfo.getVmInfo().setNetworkInfo(networks);
	}

	/**
	 * Launch type 3: the session numbers and UUIDs the user picked, as parallel comma lists. "3,5"
	 * with "a,b" gives (3,a) and (5,b). An empty value or a count mismatch, such as "3,5" with
	 * "a", gives SESSION_INFO_CONFIGURED_BY_USER_ERROR.
	 */
	private int getSessionsForNodeViewAR(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getSessionsForNodeViewAR start");
		if (isNullorEmpty(session.getSessionNum()) || isNullorEmpty(session.getSessionUUID()))
		{
			logger.error("getSessionsForNodeViewAR: SessionNum or sessionUUID is null!");
			return SESSION_INFO_CONFIGURED_BY_USER_ERROR;
		}
		else
		{
			String[] sessionNums = session.getSessionNum().split(",");
			String[] sessionUUIDs = session.getSessionUUID().split(",");
			if (sessionNums.length != sessionUUIDs.length)
			{
				logger.error("getSessionsForNodeViewAR: SessionUUID number not equal to SessionNum number!");
				return SESSION_INFO_CONFIGURED_BY_USER_ERROR;
			}

			for (int i = 0; i < sessionNums.length; i++)
			{
				ARSessionInfo sessionItem = new ARSessionInfo();
				sessionItem.sessionNum = sessionNums[i];
				sessionItem.sessionUUID = sessionUUIDs[i];
				arSessionList.add(sessionItem);
			}
			return GET_SESSION_OK;
		}
	}

	/**
	 * Launch type 2: lists recovery points in the filter's time-group range and sorts them oldest
	 * first. Time group 1 keeps only the newest; any other group keeps every point not older than
	 * the filter's LaterThanTime, and keeps none when that time is 0. A missing filter, a failed
	 * listing, an empty listing and an exception each map to their own code; an exception also
	 * clears the list.
	 */
	private int getSessionsForPlanViewAR(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getSessionsForPlanViewAR start");
		try
		{
			if (session.getSessionFilter() == null)
			{
				logger.error("getSessionsForPlanViewAR: SessionFilter is null!!");
				return SESSION_FILTER_NOT_COFIGURED_BY_USER;
			}
			int filterTimeType = session.getSessionFilter().getSessionTimeGroup();
			logger.info("Filter TimeType : " + filterTimeType + ".");
			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);
			RecoveryPoint[] sessionItemsList = null;
			try
			{
				sessionItemsList = RestoreService.getInstance().getRecoveryPoints(session.getBackupDestination(),
						session.getDomain(),
						session.getUserName(),
						session.getPassword(),
						beginDate,
						endDate, true);
			}
			catch (ServiceException e)
			{
				logger.error(e);
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}
			
			// Sorts by time, oldest first, so the newest point ends up last.
			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>() {
				@Override
				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					else if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					else // equal
					{
						return 0;
					}
				}
			});
			// time group 1: only the latest session
			if (filterTimeType == 1)
			{
				RecoveryPoint sessionItem = sessionItemsList[sessionItemsList.length - 1];
                // The session name is the point's path with the leading "VStore\" cut off:
                // "VStore\S0000000007" gives "S0000000007".
                int beginIndex = "VStore\\".length();
                String currentSessionName = sessionItem.getPath().substring(beginIndex);
                String currentSessionUUID = sessionItem.getSessionGuid();
				
				ARSessionInfo item = new ARSessionInfo();
				item.sessionNum = currentSessionName;
				item.sessionUUID = currentSessionUUID;
				// Encrypted means a non-empty password hash and a nonzero encryption type;
				// startARJob uses the flag to fetch an MSP session password.
				item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;
				
				arSessionList.add(item);
			}
			else if(session.getSessionFilter().getLaterThanTime() != 0)
			{
				for (RecoveryPoint sessionItem : sessionItemsList)
				{
					Date time = new Date(session.getSessionFilter().getLaterThanTime());
					if (sessionItem.getTime().compareTo(time) == -1)
					{
						continue;
					}

					int beginIndex = "VStore\\".length();
                    String currentSessionName = sessionItem.getPath().substring(beginIndex);
                    String currentSessionUUID = sessionItem.getSessionGuid();
					
					ARSessionInfo item = new ARSessionInfo();
					item.sessionNum = currentSessionName;
					item.sessionUUID = currentSessionUUID;
					item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;
					
					arSessionList.add(item);
				}
			}
			return GET_SESSION_OK;
		}
		catch(Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return GET_SESSION_EXCEPTION;
		}
	}

	/**
	 * Launch type 1, after a backup. When the filter has a backup period, the time group is forced
	 * to 1 and each point also needs a retention flag sharing a bit with the period. Group 1 looks
	 * only at the newest point, which must have AR overall test result 2; if it fails either test,
	 * GET_SESSION_OK comes back with nothing added. Other groups walk all points oldest first and
	 * require result 2 only for group 8.
	 */
	private int getSessionsForBackupTriggerAR(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getSessionsForBackupTriggerAR start");
		try
		{
			if (session.getSessionFilter() == null)
			{
				logger.error("getSessionsForBackupTriggerAR: SessionFilter is null!!");
				return SESSION_FILTER_NOT_COFIGURED_BY_USER;
			}
			long filterBackupPeriod = session.getSessionFilter().getBackupPeriod();
			long filterBackupType = session.getSessionFilter().getBackupType();
			long filterLaterThanTime = session.getSessionFilter().getLaterThanTime();
			int filterTimeType = session.getSessionFilter().getSessionTimeGroup();

			logger.info("Filter BackupPeriod : " + filterBackupPeriod + ", BackupType : "
					+ filterBackupType + ", LaterThanTime : " + filterLaterThanTime + ", TimeType : "
					+ filterTimeType + ".");

			boolean isPeriodSelected = false;
			// 0xFFFFFFFF marks an invalid (unselected) backup period
			if (filterBackupPeriod != SessionFilter.BACKUP_PERIOD_INVALID)
			{
				filterTimeType = 1;
				isPeriodSelected = true;
				logger.info("Periodic selection is enabled. Change filter TimeType to " + filterTimeType + ".");
            }
			
			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);
			RecoveryPoint[] sessionItemsList = null;
			try
			{
				sessionItemsList = RestoreService.getInstance().getRecoveryPoints(session.getBackupDestination(),
						session.getDomain(),
						session.getUserName(),
						session.getPassword(),
						beginDate,
						endDate, true);
			}
			catch (ServiceException e)
			{
				logger.error(e);
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}

			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>() {
				@Override
				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					else if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					else // equal
					{
						return 0;
					}
				}
			});

			if (filterTimeType == 1)
			{
				RecoveryPoint sessionItem = sessionItemsList[sessionItemsList.length - 1];
				if (sessionItem.getAROverallTestResult() != 2L)
				{
					return GET_SESSION_OK;
				}

				// Period test by bitwise AND: flag 0b0110 with period 0b0010 gives 2 and passes,
				// while flag 0b0100 gives 0 and is left out.
				if (isPeriodSelected && (sessionItem.getPeriodRetentionFlag() & session.getSessionFilter().getBackupPeriod()) == 0)
				{
					logger.info("getSessionsForBackupTriggerAR: the session no need to be checked.");
					return GET_SESSION_OK;
				}

				int beginIndex = "VStore\\".length();
                String currentSessionName = sessionItem.getPath().substring(beginIndex);
                String currentSessionUUID = sessionItem.getSessionGuid();

				ARSessionInfo item = new ARSessionInfo();
				item.sessionNum = currentSessionName;
				item.sessionUUID = currentSessionUUID;
				item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;

				arSessionList.add(item);
			}
			else
			{
				for (RecoveryPoint sessionItem : sessionItemsList)
				{
					if (filterTimeType == 8)
					{
						if (sessionItem.getAROverallTestResult() != 2L)
						{
							continue;
						}
					}

					if (isPeriodSelected && (sessionItem.getPeriodRetentionFlag() & session.getSessionFilter().getBackupPeriod()) == 0)
						continue;

					int beginIndex = "VStore\\".length();
                    String currentSessionName = sessionItem.getPath().substring(beginIndex);
                    String currentSessionUUID = sessionItem.getSessionGuid();

					ARSessionInfo item = new ARSessionInfo();
					item.sessionNum = currentSessionName;
					item.sessionUUID = currentSessionUUID;
					item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;

					arSessionList.add(item);
				}
			}
			return GET_SESSION_OK;
		}
		catch(Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return GET_SESSION_EXCEPTION;
		}
	}

	/**
	 * Launch type 0, scheduled: with a backup period set, getPeriodicARSessions decides. Otherwise
	 * every point in time group 8 whose AR overall result is 2 is taken newest first, up to
	 * MaxNumberOfRecoveryPoint (default 1); a cap of zero or less means no cap. With cap 2 and
	 * points t1 to t4 all at result 2, t4 and t3 are taken.
	 */
	private int getSessionsForSchedulerAR(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getSessionsForSchedulerAR start");
		try
		{
			if (session.getSessionFilter() == null)
			{
				logger.error("getSessionsForSchedulerAR: SessionFilter is null!!");
				return SESSION_FILTER_NOT_COFIGURED_BY_USER;
			}
			long filterBackupPeriod = session.getSessionFilter().getBackupPeriod();
			long filterBackupType = session.getSessionFilter().getBackupType();
			long filterLaterThanTime = session.getSessionFilter().getLaterThanTime();
			int filterTimeType = 8;

			logger.info("Filter BackupPeriod : " + filterBackupPeriod + ", BackupType : "
					+ filterBackupType + ", LaterThanTime : " + filterLaterThanTime + ", TimeType : "
					+ filterTimeType + ".");
			
			// 0xFFFFFFFF marks an invalid (unselected) backup period
			if (filterBackupPeriod != SessionFilter.BACKUP_PERIOD_INVALID)
				return getPeriodicARSessions(session, arSessionList);

			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);
			RecoveryPoint[] sessionItemsList = null;
			try
			{
				sessionItemsList = RestoreService.getInstance().getRecoveryPoints(session.getBackupDestination(),
						session.getDomain(),
						session.getUserName(),
						session.getPassword(),
						beginDate,
						endDate, true);
			}
			catch (ServiceException e)
			{
				logger.error(e);
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}
						
			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>() {
				@Override
				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					else if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					else // equal
					{
						return 0;
					}
				}
			});

			long maxNumberOfRP = getMaxNumberOfRecoveryPoint(1);
			long numberOfARSessions = 0;
			logger.info("Max number of recovery point setting is " + maxNumberOfRP);
			// newest sessions first
			for (int i = sessionItemsList.length - 1; i >= 0; i--)
			{
				if (sessionItemsList[i].getAROverallTestResult() == 2L)
				{
					int beginIndex = "VStore\\".length();
	                String currentSessionName = sessionItemsList[i].getPath().substring(beginIndex);
	                String currentSessionUUID = sessionItemsList[i].getSessionGuid();
	
					ARSessionInfo item = new ARSessionInfo();
					item.sessionNum = currentSessionName;
					item.sessionUUID = currentSessionUUID;
					item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItemsList[i].getEncryptPasswordHash()) && sessionItemsList[i].getEncryptType() != 0;
	
					arSessionList.add(item);
					
					if (maxNumberOfRP > 0)
					{
						numberOfARSessions++;

						if (numberOfARSessions >= maxNumberOfRP)
							break;
					}
				}
			}
			return GET_SESSION_OK;
		}
		catch(Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return GET_SESSION_EXCEPTION;
		}
	}

	/**
	 * Periodic scheduled picks: like the scheduled path, but each point also needs a retention
	 * flag sharing a bit with the filter's period, and the default cap is 9. An invalid period
	 * returns SESSION_INFO_CONFIGURED_BY_USER_ERROR.
	 */
	private int getPeriodicARSessions(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getPeriodicARSessions start");
		try
		{
			if (session.getSessionFilter().getBackupPeriod() == SessionFilter.BACKUP_PERIOD_INVALID)
			{
				logger.error("session.getSessionFilter().getBackupPeriod() == SessionFilter.BACKUP_PERIOD_INVALID");
				return SESSION_INFO_CONFIGURED_BY_USER_ERROR;
			}
			int filterTimeType = 8;
			logger.info("Set filter TimeType to " + filterTimeType + ".");

			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);
			RecoveryPoint[] sessionItemsList = null;
			try
			{
				sessionItemsList = RestoreService.getInstance().getRecoveryPoints(session.getBackupDestination(),
						session.getDomain(),
						session.getUserName(),
						session.getPassword(),
						beginDate,
						endDate, true);
			}
			catch (ServiceException e)
			{
				logger.error(e);
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}

			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>() {
				@Override
				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					else if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					else // equal
					{
						return 0;
					}
				}
			});

			long period = session.getSessionFilter().getBackupPeriod();
			long maxNumberOfRP = getMaxNumberOfRecoveryPoint(9);
			long numberOfARSessions = 0;
			logger.info("Max number of recovery point setting is " + maxNumberOfRP);
			// newest sessions first
			for (int i = sessionItemsList.length - 1; i >= 0; i--)
			{
				if (sessionItemsList[i].getAROverallTestResult() == 2L)
				{
					if ((sessionItemsList[i].getPeriodRetentionFlag() & period) != 0)
					{
						int beginIndex = "VStore\\".length();
		                String currentSessionName = sessionItemsList[i].getPath().substring(beginIndex);
		                String currentSessionUUID = sessionItemsList[i].getSessionGuid();

						ARSessionInfo item = new ARSessionInfo();
						item.sessionNum = currentSessionName;
						item.sessionUUID = currentSessionUUID;
						item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItemsList[i].getEncryptPasswordHash()) && sessionItemsList[i].getEncryptType() != 0;

						arSessionList.add(item);
						
						if (maxNumberOfRP > 0)
						{
							numberOfARSessions++;

							if (numberOfARSessions >= maxNumberOfRP)
								break;
						}
					}
				}
			}
			return GET_SESSION_OK;
		}
		catch(Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return GET_SESSION_EXCEPTION;
		}
	}

	/**
	 * Chooses the picker by launch type: 3 node view, 2 plan view, 1 after a backup, 0 scheduled.
	 * Any other type returns GET_SESSION_OK with an empty list, which runARJob reports as no
	 * sessions to check.
	 */
	private int getARSessions(SessionInfo session, List<ARSessionInfo> arSessionList, int launchType)
	{
		if (launchType == 3)
		{
			return getSessionsForNodeViewAR(session, arSessionList);
		}
		else if (launchType == 2)
		{
			return getSessionsForPlanViewAR(session, arSessionList);
		}
		else if (launchType == 1)
		{
			return getSessionsForBackupTriggerAR(session, arSessionList);
		}
		else if (launchType == 0)
		{
			return getSessionsForSchedulerAR(session, arSessionList);
		}

		return GET_SESSION_OK;
	}

	/**
	 * Picker used by GetNeedToBeCheckedARSessions for later rounds, which always passes group 8.
	 * It lists points in the group's range and walks them newest first; group 8 needs AR overall
	 * result 2, and a set backup period needs a matching retention flag. Group 1 takes only the
	 * newest point. A null filter throws inside and comes back as GET_SESSION_EXCEPTION with the
	 * list cleared.
	 */
	private int getARSessions(SessionInfo session, int filterTimeType,
			List<ARSessionInfo> arSessionList)
	{

		try
		{
			boolean isPeriodSelected = false;

			if (session.getSessionFilter().getBackupPeriod() != SessionFilter.BACKUP_PERIOD_INVALID)
			{
				// set period
				isPeriodSelected = true;
			}

			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);

			RecoveryPoint[] sessionItemsList;
			try
			{
				sessionItemsList = RestoreService.getInstance()
						.getRecoveryPoints(session.getBackupDestination(),
								session.getDomain(), session.getUserName(),
								session.getPassword(), beginDate, endDate, true);
			} catch (ServiceException e)
			{
				logger.error(e);
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return GET_SESSION_FROM_DESTINATION_FAILED;
			}

			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>()
			{

				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					return 0;
				}

			});

			if (filterTimeType == 1)
			{
				// latest session
				RecoveryPoint sessionItem = sessionItemsList[sessionItemsList.length - 1];

				if (!isPeriodSelected
						|| (sessionItem.getPeriodRetentionFlag() & session
								.getSessionFilter().getBackupPeriod()) != 0L)
				{
					int beginIndex = "VStore\\".length();
					String currentSessionName = sessionItem.getPath()
							.substring(beginIndex);
					String currentSessionUUID = sessionItem.getSessionGuid();
					ARSessionInfo item = new ARSessionInfo();
					item.sessionNum = currentSessionName;
					item.sessionUUID = currentSessionUUID;
                    item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;
					arSessionList.add(item);
				} else
				{
					logger.info("GetARSessions: the session no need to be checked.");
					return GET_SESSION_OK;
				}

			} else
			{
				for (int i = sessionItemsList.length - 1; i >= 0; i--)
				{
					if (filterTimeType == 8
							&& sessionItemsList[i].getAROverallTestResult() != 2L)
					{
						continue;
					}

					if (!isPeriodSelected
							|| (sessionItemsList[i].getPeriodRetentionFlag() & session
									.getSessionFilter().getBackupPeriod()) != 0L)
					{
						int beginIndex = "VStore\\".length();
						String currentSessionName = sessionItemsList[i]
								.getPath().substring(beginIndex);
						String currentSessionUUID = sessionItemsList[i]
								.getSessionGuid();
						ARSessionInfo item = new ARSessionInfo();
						item.sessionNum = currentSessionName;
						item.sessionUUID = currentSessionUUID;
                        item.isEncrypted =  !StringUtil.isEmptyOrNull(sessionItemsList[i].getEncryptPasswordHash()) && sessionItemsList[i].getEncryptType() != 0;
						arSessionList.add(item);
					}
				}
			}
			return GET_SESSION_OK;
		} catch (Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return GET_SESSION_EXCEPTION;
		}
	}

	/**
	 * The live map; callers iterating it must synchronize on it, as every change here does.
	 */
	public Map<String, AssuredRecoveryJobMonitor> getAllARJobMonitors()
	{
		return arJobMonitors;
	}

	/**
	 * To add an empty job monitor of AR
	 * 
	 * @param arJobUUID
	 *            AR job UUID
	 * @return job monitor
	 */
	private AssuredRecoveryJobMonitor addARJobMonitor(String arJobUUID)
	{
		// Replaces any monitor already stored under the UUID with a blank one.
		AssuredRecoveryJobMonitor monitor = null;
		synchronized (arJobMonitors)
		{
			monitor = new AssuredRecoveryJobMonitor();
			monitor.setJobUUID(arJobUUID);

			arJobMonitors.put(arJobUUID, monitor);
		}

		return monitor;
	}

	/**
	 * Builds a running monitor for a job found on disk after a restart, from the config's first
	 * node: type 62, session, datastore, hypervisor host and first test method. Start time is not
	 * set here.
	 */
	private AssuredRecoveryJobMonitor addARJobMonitor(InstantVMConfig arJobScript)
	{
		AssuredRecoveryJobMonitor jobMonitor = null;

		synchronized (arJobMonitors)
		{
			jobMonitor = new AssuredRecoveryJobMonitor();
			jobMonitor.setJobUUID(arJobScript.getIVMJobUUID());

			InstantVMNode arNode = arJobScript
					.getInstantVMNodes().get(0);

			jobMonitor.setJobType(62L);
			jobMonitor.setJobId(arJobScript.getJobID());
			jobMonitor.setD2dUuid(arNode.getNodeUUID());
			jobMonitor.setDataStoreUUID(arNode.getSessionInfo()
					.getRpsDatastoreUUID());
			jobMonitor.setTargetRpsUUID(arNode.getSessionInfo()
					.getBackupOperatorUUID());
			jobMonitor.setVmInstanceUUID(arNode.getNodeUUID());
			jobMonitor.setFinished(false);
			jobMonitor.setJobStatus(0L);
			jobMonitor.setJobPhase(0L);
			jobMonitor.setNodeUUID(arNode.getNodeUUID());
			jobMonitor.setD2dServerName(arNode.getNodeName());
			jobMonitor.setVmHostName(arNode.getNodeName());
			jobMonitor.setCurrentSessionName(arNode.getSessionInfo()
					.getSessionNum());
			jobMonitor.setRecoveryPointServer(arNode.getSessionInfo()
					.getRecoveryPointServer());
			jobMonitor.setServerNodeName(CommonService.getInstance()
					.getLocalHostAsTrust().getName());
			jobMonitor.setDataStoreName(arNode.getSessionInfo()
					.getDataStoreName());
			jobMonitor.setNetworkSharefolder(arNode.getSessionInfo()
					.getNetworkSharefolder());
			jobMonitor.setVMConfigPath(arJobScript.getVmConfigPath());
			if (arJobScript.getHypervisorInfo() != null)
			{
				jobMonitor.setHypervisorName(arJobScript.getHypervisorInfo()
						.getHostname());
			}
			if (arNode.getTestMethods() != null)
			{
				jobMonitor.setTestType((arNode.getTestMethods().get(0))
						.getTestMethod());
			}

			arJobMonitors.put(arJobScript.getIVMJobUUID(), jobMonitor);
		}

		return jobMonitor;
	}

	/**
	 * Remove the job monitor of AR by job UUID in the memory NOTE: this method
	 * didn't remove the job monitor file
	 * 
	 * @param arJobUUID
	 *            AR job UUID
	 */
	public void removeARJobMonitor(String arJobUUID)
	{
		// Removes under the map lock and passes whatever remove returned, null when there was no
		// entry, to D2DJobMonitorSyncher.
		synchronized (arJobMonitors)
		{
			AssuredRecoveryJobMonitor monitor = arJobMonitors.remove(arJobUUID);

			D2DJobMonitorSyncher.reportJobMonitor(monitor);
			logger.info(String.format(
					"AR Job monitor %s was removed from the Joblist.",
					arJobUUID));
		}
	}

	/**
	 * Get all the job monitors of AR by Node UUID
	 * 
	 * @param nodeUUID
	 *            the UUID of resource which uses for getting its AR job monitor
	 * @return job monitor list of this resource
	 */
	public List<FlashJobMonitor> getArJobMonitors(String nodeUUID)
	{
		// An empty or null node UUID returns all monitors; otherwise those whose node UUID matches
		// ignoring case. The list is new, but its monitors are the live objects.
		List<FlashJobMonitor> monitors = null;
		if (!StringUtil.isEmptyOrNull(nodeUUID))
		{
			monitors = new ArrayList<FlashJobMonitor>();
			synchronized (arJobMonitors)
			{
				for (AssuredRecoveryJobMonitor monitor : arJobMonitors.values())
				{
					if (nodeUUID.equalsIgnoreCase(monitor.getNodeUUID()))
					{
						monitors.add(monitor);
					}
				}
			}
		} else
		{
			synchronized (arJobMonitors)
			{
				monitors = new ArrayList<FlashJobMonitor>(arJobMonitors.values());
			}
		}
		return monitors;
	}

	/**
	 * Get the job monitor of AR, recreating it from the job script when it is
	 * not in memory
	 * 
	 * @param jobUUID
	 * @return AssuredRecoveryJobMonitor object
	 */
	public AssuredRecoveryJobMonitor getAssuredRecoveryJobMonitor(String jobUUID)
	{
		// Upper-cases the UUID, so null throws NullPointerException, then returns the in-memory
		// monitor, rebuilds one from the job script, or gives null when the script cannot be read.
		// Rebuilding also puts the config back into arJobMap, so monitorARJobStatus tracks the job
		// again. The script is read while the arJobMonitors lock is held, so the order is map
		// lock, then file lock; code holding a file lock must not wait for the map lock.
		AssuredRecoveryJobMonitor monitor = null;

		logger.debug("getAssuredRecoveryJobMonitor: jobUUID =" + jobUUID);
		jobUUID = jobUUID.toUpperCase();

		synchronized (arJobMonitors)
		{
			monitor = arJobMonitors.get(jobUUID);

			if (monitor == null)
			{
				logger.warn(String.format(
						"AR job Monitor with UUID=%s does not exist in memory.",
						jobUUID));

				InstantVMConfig arConfig = getARJobScript(jobUUID);

				if (arConfig == null)
				{
					logger.error(String.format(
							"Failed to read the JobScript File with UUID=%s.",
							jobUUID));
					return null;
				} else
				{
					InstantVMNode node = arConfig
							.getInstantVMNodes().get(0);
					monitor = new AssuredRecoveryJobMonitor();

					monitor.setJobUUID(jobUUID);

					monitor.setJobType(arConfig.getJobType());
					monitor.setJobId(arConfig.getJobID());
					monitor.setJobPhase(arConfig.getARJobPhase());

					monitor.setNodeUUID(node.getNodeUUID());
					monitor.setCurrentSessionName(node.getSessionInfo()
							.getSessionNum());
					monitor.setRecoveryPointServer(node.getSessionInfo()
							.getRecoveryPointServer());
					monitor.setServerNodeName(CommonService.getInstance()
							.getLocalHostAsTrust().getName());
					monitor.setDataStoreName(node.getSessionInfo()
							.getDataStoreName());
					monitor.setNetworkSharefolder(node.getSessionInfo()
							.getNetworkSharefolder());
					monitor.setVMConfigPath(arConfig.getVmConfigPath());
					if (arConfig.getHypervisorInfo() != null)
					{
						monitor.setHypervisorName(arConfig.getHypervisorInfo()
								.getHostname());
					}
					if (node.getTestMethods() != null)
					{
						monitor.setTestType((node.getTestMethods().get(0))
								.getTestMethod());
					}

					setARJob(arConfig);

					arJobMonitors.put(jobUUID, monitor);
					logger.info(String
							.format("Recreated the AR job Monitor with UUID=%s successfully.",
									jobUUID));
				}
			}

			return monitor;
		}
	}

	/**
	 * Advances jobs found on disk after a restart. Each gets a monitor if missing and a fresh
	 * phase; a final phase (12, 14 or 15) ends it through SetARJobStatus with the mapped status,
	 * and a nonzero phase with no agent ends it as crashed (7). Ended jobs leave arJobScripts
	 * through the iterator, so the list shrinks safely while it is walked.
	 */
	private void monitorRestartAgentARStatus()
	{
		Iterator<InstantVMConfig> iterator = arJobScripts.iterator();
		while (iterator.hasNext())
		{
			InstantVMConfig arJobScript = iterator.next();
			String arJobUUID = arJobScript.getIVMJobUUID();
			String nodeUUID = arJobScript.getInstantVMNodes()
					.get(0).getNodeUUID();
			long jobID = arJobScript.getJobID();

			// Plain get; adding goes through addARJobMonitor, which locks the map.
			if (arJobMonitors.get(arJobUUID) == null)// create jobMonitor
			{
				logger.info(String
						.format("monitorARJobStatus: create jobMonitor for arJobUUID[%s]",
								arJobUUID));
				addARJobMonitor(arJobScript);
			}

			updateArJobMonitor(arJobUUID);

			AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(arJobUUID);
			if (jobMonitor == null)
			{
				continue;
			}
			// the job has reached one of the final test phases
			if (jobMonitor.getJobPhase() == 14L
					|| jobMonitor.getJobPhase() == 12L
					|| jobMonitor.getJobPhase() == 15L)
			{
				logger.info(String
						.format("monitorARJobStatus: arJobUUID[%s] jobPhase = %d.",
								arJobUUID, jobMonitor.getJobPhase()));

				long jobStatus = getJobStatus(jobMonitor.getJobPhase());

				SetARJobStatus(arJobUUID, nodeUUID, jobID, jobStatus, null);
				iterator.remove();

			} else if (!isAgentExist(arJobUUID)
					&& jobMonitor.getJobPhase() != 0)// job is not finished,and
														// agent not exist
			{
				logger.info(String
						.format("monitorARJobStatus: arJobUUID[%s] is crashed.",
								arJobUUID));
				SetARJobStatus(arJobUUID, nodeUUID, jobID,
						7L, null);
				iterator.remove();
			}
		}

	}

	// only update status for AR jobs
	protected void monitorARJobStatus()
	{
		// Refreshes the monitor of every job in arJobMap from its native status; the map is
		// iterated live, which ConcurrentHashMap permits while jobs are added or removed.
		Map<String, InstantVMConfig> arJobs = getAllARJobs();

		for (Map.Entry<String, InstantVMConfig> entry : arJobs.entrySet())
		{
			String arJobUUID = entry.getKey();

			if (StringUtil.isEmptyOrNull(arJobUUID))
			{
				continue;
			}
			updateArJobMonitor(arJobUUID);
		}
	}

	/**
	 * Returns midnight of the given day in the default time zone by subtracting hours, minutes and
	 * seconds; milliseconds stay, so 14:30:15.250 gives 00:00:00.250. If a daylight-saving shift
	 * makes the result land at 01:00 or 23:00, one hour is taken off or added: on a spring-forward
	 * day, 10:00 minus 10 hours lands at 23:00 the day before and becomes 00:00.
	 */
	public static Date getBeginOfDate(Date origianlDate)
	{
		Date start = null;
		int nRollBackHours = 0;
		int nRollBackMinutes = 0;
		int nRollBackSeconds = 0;

		nRollBackHours = getHour(origianlDate);
		nRollBackMinutes = getMinute(origianlDate);
		nRollBackSeconds = getSecond(origianlDate);
		// correct by one hour when a daylight saving shift lands next to midnight
		start = new Date(origianlDate.getTime() - nRollBackHours * MillisecondsOfOneHour
				- nRollBackMinutes * MillisecondsOfOneMinute - nRollBackSeconds * MillisecondsOfOneSecond);
		if (getHour(start) == 1)
		{
			return new Date(start.getTime() - MillisecondsOfOneHour);
		}
		if (getHour(start) == 23)
		{
			return new Date(start.getTime() + MillisecondsOfOneHour);
		}

		return start;
	}

	/**
	 * Shifts by whole 24-hour days, not calendar days, so across a daylight-saving change the
	 * wall-clock time moves by an hour.
	 */
	public static Date addDays(Date d, int days)
	{
		long time = d.getTime();
		time += days * MillisecondsOfOneDay;
		return new Date(time);
	}

	/**
	 * Hour from 0 to 23 in the default time zone.
	 */
	public static int getHour(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.MINUTE);
	}

	public static int getSecond(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.SECOND);
	}

	/*
	 * Get the begin time according to the backupTimePeriod
	 */
	public static java.util.Date getBeginTime(int type)
	{
		// Start of the range for a time group, from today's midnight D: 2 is D, 3 is D-1, 4 is
		// D-6, 5 is D-29; -1, 1, 6, 7 and 8 start in 1970. Calendar.set(1970, 0, 1) changes only
		// the date, so the current time of day is kept. Any other value returns null.
		Date begin = null;
		Date beginTime = getBeginOfDate(new Date());
		switch (type)
		{
		case 2:
			begin = beginTime;
			break;
		case 4:
			begin = addDays(beginTime, -6);
			break;
		case 5:
			begin = addDays(beginTime, -29);
			break;
		case 3:
			begin = addDays(beginTime, -1);
			break;
		case -1:
		case 1:
		case 6:
		case 7:
		case 8:
			Calendar date = Calendar.getInstance();
			date.set(1970, 0, 1);
			begin = date.getTime();
			break;
		}
		return begin;
	}

	/*
	 * Get the end time according to the backupTimePeriod
	 */
	public static java.util.Date getEndTime(int type, Date beginTime)
	{
		// End of the range, one second before the boundary: 2 and 3 end at 23:59:59 of the begin
		// day, 4 at begin plus 7 days (end of today, seven days in all), 5 at begin plus 30 days
		// (end of today). -1, 1, 7 and 8 return a 2999 date without the one-second cut. 6 ends one
		// second before D-29, so it covers only older points. Other values end one second before
		// beginTime.
		Date end = beginTime;
		switch (type)

		{
		case 2:
		case 3:
			end = addDays(beginTime, 1);
			break;
		case 4:
			end = addDays(beginTime, 7);
			break;
		case 5:
			end = addDays(beginTime, 30);
			break;
		case -1:
		case 1:
		case 7:
		case 8:
			Calendar date1 = Calendar.getInstance();
			date1.set(2999, 0, 1);
			return date1.getTime();
		case 6:
			end = addDays(getBeginOfDate(new Date()), -29);
			break;
		}
		return new Date(end.getTime() - MillisecondsOfOneSecond);
	}

	/**
	 * Treats null and "" as empty; a string of spaces is not empty.
	 */
	private static boolean isNullorEmpty(String input)
	{
		if (input == null || input.equals(""))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Drives the arJobList queue on the monitor loop, one head entry per pass. An unstarted head
	 * whose config is in arJobMap is started through Start with its script path and marked
	 * executed whatever Start returned; an unstarted head without a config waits for a later pass.
	 */
	protected void monitorARJobExecuteState()
	{
		if (arJobList.size() == 0)
		{
			return;
		}

		ARJobExecuteState arJob = arJobList.get(0);
		InstantVMConfig arConfig = getARJob(arJob.getJobUUID());

		if (!arJob.getJobExecuted() && arConfig != null)
		{
			String path = AR_CONFIG_PATH + arConfig.getIVMJobUUID() + AR_JOB_FILENAME_EXTENSION;
			long ret = Start(getARJob(arJob.getJobUUID()), path);

			if (ret != 0)
			{
				logger.error("arjob " + arJob.getJobUUID()
						+ "start failed=" + ret);
			}

			arJobList.get(0).setJobExecuted(true);
		}
		else if (arJob.getJobExecuted())
		{
			// Once its instant VM has ended, the job ends with the status of its phase and goes
			// on toBeCleanJobList once, for Clean to finish it and drop it from the head.
			AssuredRecoveryJobMonitor jobMonitor = arJobMonitors.get(arJob.getJobUUID());
			long phase = jobMonitor == null ? 0L : jobMonitor.getJobPhase();
			if ((phase == 12L || phase == 14L || phase == 15L) && !toBeCleanJobList.contains(jobMonitor))
			{
				synchronized (jobMonitor)
				{
					jobMonitor.setFinished(true);
					jobMonitor.setJobStatus(getJobStatus(phase));
					markJobHistory(jobMonitor);
				}
				toBeCleanJobList.add(jobMonitor);
			}
		}
	}

	/**
	 * Drops the queue head only when it is this job, so a job not at the head stays queued.
	 */
	private void removeExecutedARJob(String arJobUUID)
	{
		if (arJobList.size() == 0)
		{
			return;
		}

		synchronized (arJobList)
		{
			if (arJobList.get(0).getJobUUID().equals(arJobUUID))
			{
				arJobList.remove(0);
			}
			logger.info(String.format("ARJob %s was Executed.", arJobUUID));
		}
	}

	    /**
	     * Validates a plan's AR settings, then stores them on each node and registers this proxy.
	     * Checks run in order: null config, console registration, test method 0 or 1, session info
	     * present, hypervisor reachable for method 0, proxy precheck without NFS, VDDK install;
	     * the first blocking failure returns its errors. The deploy path is then chosen once, from
	     * the first test info's session and the first node: RPS, agentless to share folder, or
	     * agent to share folder. An empty list means success.
	     */
	    public List<PolicyDeploymentError> saveAssuredRecoveryConfiguration(AssuredRecoveryJobScript config, String EdgeUUID)
	    {
	        logger.info("saveAssuredRecoveryConfiguration Start:");
	        List<PolicyDeploymentError> deployErrors = new ArrayList<PolicyDeploymentError>();
	        try
	        {	            
	            if (config == null)
	            {
	                logger.warn("Invalid parameter is null.");
	                addGeneralError(deployErrors, "-2");
	                return deployErrors;
	            }
	            deployErrors = isManagedByConsolePrecheck(EdgeUUID, config.getArNodes());
	            if (!deployErrors.isEmpty())
	            {
	                return deployErrors;
	            }
	            for(AssuredRecoveryTestInfo arTestInfo: config.getArTestInfos())
	            {
	                for(TestMethod method : arTestInfo.getTestMethods())
	                {
	                    // Method 0 is the instant VM test and 1 the virtual disk test;
	                    // SetARJobStatus names them "IVM" and "IVHD".
	                    if (method.getTestMethod() != 1L
	                            &&method.getTestMethod() != 0L)
	                    {
	                    	logger.error("Test method error!" + method.getTestMethod());
	                        addError(deployErrors, config.getArNodes(), 
	                                1, FlashServiceErrorCode.ASSURED_RECOVERY_TEST_METHOD_ERROR);
	                        return deployErrors;
	                    }
	                    
	                    if (arTestInfo.getSessionInfo() == null)
	                    {
	                        logger.error("Sessin info is null");
	                        addError(deployErrors, config.getArNodes(), 
	                                1, FlashServiceErrorCode.ASSURED_RECOVERY_TEST_INFO_INVALID);
	                        return deployErrors;
	                    }
	                    
	                    if (method.getTestMethod() == 0L)
	                    {
	                        if (arTestInfo.getHypervisorType() == HypervisorType.VMWARE)
	                        {      	                        	
	                            validateESX(arTestInfo, config.getArNodes(), deployErrors);
	                        }
	                        else if (arTestInfo.getHypervisorType() == HypervisorType.HYPERV)
	                        {
	                               validateHyperV(arTestInfo,config.getArNodes(), deployErrors);
	                        }
	                        if (!deployErrors.isEmpty())
	                        {
	                            return deployErrors;
	                        }
	                    }

	                    // check the prerequisites of the proxy
	                    final PrecheckCriteria criteria = new PrecheckCriteria();
	                    criteria.setAllBitMaskWithoutNFSCheck();
	                    // Native hypervisor code: 0 HYPERV, 1 VMWARE, 2 anything else.
	                    long hypervisor_type = 2L;
	                    if (arTestInfo.getHypervisorType() == HypervisorType.HYPERV)
	                    {
	                        hypervisor_type = 0L;
	                    }
	                    else if (arTestInfo.getHypervisorType() == HypervisorType.VMWARE)
	                    {
	                        hypervisor_type = 1L;
	                    }
	                    final PrecheckResult checkResult = checkPrerequisites(hypervisor_type, arTestInfo.getVmConfigPath(), "", criteria);
	                    // Blocks only when the precheck fails and one of these four capability or
	                    // path checks is among the failures; other failed criteria let the deploy
	                    // go on.
	                    if (!checkResult.result &&
	                            ( 
	                                    !checkResult.criteria.isWindowsServerCapable() || !checkResult.criteria.isWindowsClientOrServerCapable() ||
	                                      !checkResult.criteria.isPathValid() || !checkResult.criteria.isFileSystemValid()
	                            )
	                       )
	                    {
	                        logger.error(checkResult.errorMsg);
	                        addError(deployErrors, config.getArNodes(),
	                                1, FlashServiceErrorCode.ASSURED_RECOVERY_PROXY_NO_VALID, new String[] {checkResult.errorMsg});
	                        return deployErrors;
	                    }
 
	                    // VDDK problems add errors of type 2 to the list, and the loop still goes
	                    // on to deploy.
	                    installVDDKDriver(arTestInfo, config.getArNodes(), deployErrors);
	                }
	            }            

	        }
	        catch (Exception e)
	        {
	            // Any exception adds a deploy error for every node and skips deploying.
	            logger.info(String.format("saveAssuredRecoveryConfiguration Exception." + e));
	            addError(deployErrors, config.getArNodes(),
	                    1, FlashServiceErrorCode.ASSURED_RECOVERY_DEPLOY_EXCEPTION, new String[] {e.toString()});
	            return deployErrors;
	        }
	        // Routed by the first test info and the first node only; all nodes follow that path.
	        if (config.getArTestInfos().get(0).getSessionInfo().isRPSSession())
	        {
	            backupToRpsARDeploy(config, deployErrors);
	        }
	        else if(config.getArNodes().get(0).getIsAgentlessBackup())
	        {
	            agentlessBackupToShareFolderARDeploy(config, deployErrors);
	        }
	        else
	        {
	            agentBackupToShareFolderARDeploy(config, deployErrors);
	        }
	        return deployErrors;      
	    }

    /**
     * Remove the AR configuration of a task from the given nodes
     * 
     * @param planGlobalUUID
     * @param taskUUID
     * @param arNodes
     * @param EdgeUUID
     * @return the errors encountered, empty on success
     */
    public List<PolicyDeploymentError> removeAssuredRecoveryConfiguration(String planGlobalUUID, String taskUUID,
            List<AssuredRecoveryNode> arNodes, String EdgeUUID) {
        // Removes one task from each node's stored AR script and unregisters this proxy for it.
        // Nodes without a script are skipped. RPS or agentless nodes are handled here: the task is
        // removed from the file, then unregistered from RPS or from the agentless proxy. The first
        // agent-backed share-folder node instead hands the whole arNodes list to the parallel
        // undeploy and returns at once.
        List<PolicyDeploymentError> deployErrors = new ArrayList<PolicyDeploymentError>();

        logger.info("removeAssuredRecoveryConfiguration Start:");
        if (needCheckNodeControlByEdge) {
            deployErrors = isManagedByConsolePrecheck(EdgeUUID, arNodes);
            if (!deployErrors.isEmpty()) {
                return deployErrors;
            }
        }

        for (AssuredRecoveryNode arNode : arNodes) {
            try {
                AssuredRecoveryNodeJobScript nodeJobScript = null;
                try {
                    nodeJobScript = getARTaskScript(arNode.getNodeUUID());
                    if (nodeJobScript == null) {
                        continue;
                    }
                } catch (Exception e) {
                    addError(
                            deployErrors,
                            arNode,
                            1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_READ_XML_EXCEPTION,
                            new String[] { e.getMessage() });
                    continue;
                }

                if (nodeJobScript.getArTestInfos().get(0).getSessionInfo().isRPSSession()
                        || arNode.getIsAgentlessBackup()) {
                    if (!removeFromXML(planGlobalUUID, taskUUID, arNode, nodeJobScript, deployErrors)) {
                        continue;
                    }
                } else {
                    agentBackupToShareFolderARUnDeploy(planGlobalUUID, taskUUID, arNodes, deployErrors);
                    return deployErrors;
                }

                // The task is looked up in nodeJobScript, which removeFromXML copied before
                // changing, so it is still found after its removal from the file.
                AssuredRecoveryTestInfo taskInfo = null;
                for (AssuredRecoveryTestInfo testInfo : nodeJobScript.getArTestInfos()) {
                    if (testInfo.getTaskUUID().equalsIgnoreCase(taskUUID)) {
                        taskInfo = testInfo;
                        break;
                    }
                }

                if (taskInfo == null) {
                    logger.error("task info is null.");
                    // The error is added for the current node only.
                    addError(deployErrors, arNode, 1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_TEST_INFO_INVALID);
                    continue;
                }

                SessionInfo session = taskInfo.getSessionInfo();
                if (session == null) {
                    logger.error("Session info is null.");
                    addError(deployErrors, arNode, 1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_TEST_INFO_INVALID);
                    continue;
                }

                // need unregister agent info from RPS
                if (session.isRPSSession()) {
                    logger.info("Unregistering Agent information from RPS.");
                    boolean ret = registerToRPS(taskInfo, arNode.getNodeUUID(), false);
                    if (!ret) {
                        logger.error("Failed unregister from RPS.");
                        addError(deployErrors, arNode, 1,
                                FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_UNREGISTER_PROXY_INFO_TO_RPS, new Object[] { session.getBackupOperatorHostname() });
                    }
                } else {
                    logger.info("Unregistering proxy server information from  agentless node proxy.");
                    boolean ret = registerToAgent(taskInfo, arNode, false);
                    if (!ret) {
                        String nodeName = arNode.getAgentlessNodeProxy().getNodeName();
                        logger.error("Failed register to node:" + nodeName);
                        addError(deployErrors, arNode, 1,
                                FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_UNREGISTER_PROXY_INFO_TO_AGENT, new String[] { nodeName });
                    }
                }
            } catch (Exception e) {
                logger.error("removeAssuredRecoveryConfiguration Exception: " + e.getMessage());
                addError(
                        deployErrors,
                        arNode,
                        1,
                        FlashServiceErrorCode.ASSURED_RECOVERY_UNDEPLOY_EXCEPTION,
                        new String[] { e.getMessage() });
            }
        }

        return deployErrors;
    }

    /**
     * Registration status 2 adds EDGE_MANAGED_BY_ANOTHER_EDGE with the other host name and 0 adds
     * EDGE_NOT_MANAGED_BY_ANY_EDGE, both for every node; any other status passes with an empty
     * list.
     */
    private List<PolicyDeploymentError> isManagedByConsolePrecheck(String edgeID, List<AssuredRecoveryNode> arNodes) {
        List<PolicyDeploymentError> errorList = new ArrayList<PolicyDeploymentError>();
        D2DEdgeRegistration _register = new D2DEdgeRegistration();
        int regStatus = _register.getRegStatus(edgeID, ApplicationType.CentralManagement);
        if (regStatus == 2) {
            logger.warn("This D2D has been managed by another Edge App");
            addError(errorList, arNodes, 1,
                    FlashServiceErrorCode.EDGE_MANAGED_BY_ANOTHER_EDGE, new String[] { _register.getEdgeRegInfo(ApplicationType.CentralManagement).getEdgeHostName() });
        } else if (regStatus == 0) {
            logger.warn("This D2D has not been managed by any Edge App");
            addError(errorList, arNodes, 1,
                    FlashServiceErrorCode.EDGE_NOT_MANAGED_BY_ANY_EDGE);
        }
        return errorList;
    }

    /**
     * A node-less error of type 1 and settings type 9, used for a null config.
     */
    private void addGeneralError(List<PolicyDeploymentError> errorList, String errorCode,
            Object... errorParameters) {
        PolicyDeploymentError error = new PolicyDeploymentError();
        error.setErrorType(1);
        error.setErrorCode(errorCode);
        error.setErrorParameters(errorParameters);
        error.setSettingsType(9);
        errorList.add(error);
    }

    /**
     * Appends one error per node with the given type, code and parameters, settings type 9.
     */
    private void addError(List<PolicyDeploymentError> errorList, List<AssuredRecoveryNode> arNodes,
            int errorType, String errorCode, Object[] errorParameters) {
        for (AssuredRecoveryNode arNode : arNodes) {
            // existing errors are only inspected; the new error is added regardless
            for (PolicyDeploymentError pde : errorList) {
                if (isErrorForNode(pde, arNode.getNodeUUID()) && pde.getErrorCode().equalsIgnoreCase(errorCode)) {
                }
            }

            PolicyDeploymentError error = new PolicyDeploymentError();
            error.setNodeName(arNode.getNodeName());
            error.setNodeUUID(arNode.getNodeUUID());
            error.setErrorType(errorType);
            error.setErrorCode(errorCode);
            error.setErrorParameters(errorParameters);
            error.setSettingsType(9);
            errorList.add(error);
        }
    }

    /**
     * Same as above without error parameters.
     */
    private void addError(List<PolicyDeploymentError> errorList, List<AssuredRecoveryNode> arNodes,
            int errorType, String errorCode) {
        for (AssuredRecoveryNode arNode : arNodes) {
            // existing errors are only inspected; the new error is added regardless
            for (PolicyDeploymentError pde : errorList) {
                if (isErrorForNode(pde, arNode.getNodeUUID()) && pde.getErrorCode().equalsIgnoreCase(errorCode)) {
                }
            }

            PolicyDeploymentError error = new PolicyDeploymentError();
            error.setNodeName(arNode.getNodeName());
            error.setNodeUUID(arNode.getNodeUUID());
            error.setErrorType(errorType);
            error.setErrorCode(errorCode);
            error.setSettingsType(9);
            errorList.add(error);
        }
    }

    /**
     * Single-node form with error parameters.
     */
    private void addError(List<PolicyDeploymentError> errorList, AssuredRecoveryNode arNode, int errorType,
                    String errorCode, Object[] errorParameters) {
        // existing errors are only inspected; the new error is added regardless
        for (PolicyDeploymentError pde : errorList) {
            if (isErrorForNode(pde, arNode.getNodeUUID()) && pde.getErrorCode().equalsIgnoreCase(errorCode)) {
            }
        }

        PolicyDeploymentError error = new PolicyDeploymentError();
        error.setNodeName(arNode.getNodeName());
        error.setNodeUUID(arNode.getNodeUUID());
        error.setErrorType(errorType);
        error.setErrorCode(errorCode);
        error.setErrorParameters(errorParameters);
        error.setSettingsType(9);
        errorList.add(error);
    }

    /**
     * Single-node form without error parameters.
     */
    private void addError(List<PolicyDeploymentError> errorList, AssuredRecoveryNode arNode, int errorType,
            String errorCode) {
        // existing errors are only inspected; the new error is added regardless
        for (PolicyDeploymentError pde : errorList) {
            if (isErrorForNode(pde, arNode.getNodeUUID()) && pde.getErrorCode().equalsIgnoreCase(errorCode)) {
            }
        }

        PolicyDeploymentError error = new PolicyDeploymentError();
        error.setNodeName(arNode.getNodeName());
        error.setNodeUUID(arNode.getNodeUUID());
        error.setErrorType(errorType);
        error.setErrorCode(errorCode);
        error.setSettingsType(9);
        errorList.add(error);
    }

    /**
     * Compares node UUIDs ignoring case; the error's node UUID must be non-null.
     */
    private boolean isErrorForNode(PolicyDeploymentError error, String nodeUUID) {
        return error.getNodeUUID().equalsIgnoreCase(nodeUUID);
    }

    /**
     * Merges the first test info of nodeJobScript into the node's task file under its lock,
     * creating folder and file when needed. An existing file is read and decrypted, its task with
     * the same UUID replaced or the new task appended, node info and MSP flag replaced, then
     * everything encrypted and saved. Tasks [A, B] with a new A' become [A', B]; a new C gives [A,
     * B, C]. Read or save failures add an error and return false.
     */
    private boolean storeToXML(AssuredRecoveryNodeJobScript nodeJobScript, List<PolicyDeploymentError> errorList) {
        // Copy job script to avoid modifying the caller's job script.
        logger.info("start store AR job script for node." + nodeJobScript.getNodeInfo().getNodeName());
        AssuredRecoveryNodeJobScript script = null;
        try {
            script = (AssuredRecoveryNodeJobScript) nodeJobScript.deepCopy();
        } catch (Exception e) {
            logger.warn("storeToXML exception: " + e.getMessage());
        }

        if (script == null) {
            logger.error("nodeJobScript == null");
            return false;
        }

        ReentrantLock lock = null;
        String mutexName = null;
        String nodeUUID = script.getNodeInfo().getNodeUUID();
        String FileName = SCHEDULER_JOB_PREFIX + nodeUUID + SCHEDULER_JOB_FILENAME_EXTENSION;
        mutexName = "Global\\UDP_IVM_MUTEX_" + FileName.toUpperCase();
        try {
            lock = getFileLock(mutexName);
            lock.lock();

            File dir = new File(SCHEDULER_AR_CONFIG_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String xmlLocation = SCHEDULER_AR_CONFIG_PATH + FileName;

            // see if the file exists or not
            AssuredRecoveryNodeJobScript para = null;
            if (IsFileExist(SCHEDULER_AR_CONFIG_PATH + FileName)) {
                logger.info("xml file:" + SCHEDULER_AR_CONFIG_PATH + FileName + " is existed");
                para = readScript(mutexName,
                        xmlLocation,
                        AssuredRecoveryNodeJobScript.class);
                if (para == null) {
                    logger.error("storeToXML: para == null.");
                    addError(errorList, script.getNodeInfo(), 1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_READ_XML_FILE_FAILED, new String[] { xmlLocation });
                    return false;
                }

                // Decrypted first because the whole file is encrypted again below; merging the
                // plain task into still-encrypted entries would encrypt those twice.
                enOrDecrypt(para, false);

                boolean isTaskExisted = false;
                int i = 0;
                for (AssuredRecoveryTestInfo testInfo : para.getArTestInfos()) {
                    if (testInfo.getTaskUUID().equalsIgnoreCase(
                            script.getArTestInfos().get(0).getTaskUUID())) {
                        isTaskExisted = true;
                        break;
                    }
                    i++;
                }

                if (!isTaskExisted) {
                    para.getArTestInfos().add(script.getArTestInfos().get(0));
                } else {
                    para.getArTestInfos().set(i, script.getArTestInfos().get(0));
                }

                para.setNodeInfo(script.getNodeInfo());

                para.setMspPlan(nodeJobScript.isMspPlan());
                // save the job script
                enOrDecrypt(para, true);
                SaveScript(mutexName, xmlLocation, para);
            } else {
                // create a new file
                enOrDecrypt(script, true);
                SaveScript(mutexName, xmlLocation, script);
            }
            // Registers the node with ActivityLogSyncher once the save succeeded.
            ActivityLogSyncher.getInstance().addVM(nodeUUID);
        } catch (Exception e) {
            addError(errorList, script.getNodeInfo(), 1,
                    FlashServiceErrorCode.ASSURED_RECOVERY_SAVE_XML_EXCEPTION, new String[] { e.toString() });
            logger.error("Fail to store AR job script." + e);
            return false;
        } finally {
            releaseFileLock(lock, mutexName);
        }

        return true;
    }

    /**
     * Overwrites the node's task file with an encrypted copy of nodeJobScript, without merging.
     * launchArJob uses it to persist a filled-in backup destination; nodeJobScript must hold plain
     * secrets, as getARTaskScript returns them.
     */
    private boolean updateXML(AssuredRecoveryNodeJobScript nodeJobScript) {
        // Copy job script to avoid modifying the caller's job script.
        logger.info("start update AR job script for node." + nodeJobScript.getNodeInfo().getNodeName());
        AssuredRecoveryNodeJobScript script = null;
        try {
            script = (AssuredRecoveryNodeJobScript) nodeJobScript.deepCopy();
        } catch (Exception e) {
            logger.warn("updateXML exception: " + e.getMessage());
        }

        if (script == null) {
            logger.error("nodeJobScript == null");
            return false;
        }

        ReentrantLock lock = null;
        String mutexName = null;

        String FileName = SCHEDULER_JOB_PREFIX + script.getNodeInfo().getNodeUUID() + SCHEDULER_JOB_FILENAME_EXTENSION;
        mutexName = "Global\\UDP_IVM_MUTEX_" + FileName.toUpperCase();
        try {
            lock = getFileLock(mutexName);
            lock.lock();

            String xmlLocation = SCHEDULER_AR_CONFIG_PATH + FileName;

            enOrDecrypt(script, true);

            SaveScript(mutexName, xmlLocation, script);
        } catch (Exception e) {
            logger.error("Fail to update AR job script." + e);
            return false;
        } finally {
            releaseFileLock(lock, mutexName);
        }

        return true;
    }

    /**
     * Removes the first task matching both task UUID and plan global UUID from a copy of the
     * node's script, then deletes the file when no task is left or saves the rest encrypted. A
     * missing task is only warned about and the file is still rewritten. Failures add a REMOVE_XML
     * error and return false.
     */
    private boolean removeFromXML(String planGlobalUUID, String taskUUID, AssuredRecoveryNode arNode,
            AssuredRecoveryNodeJobScript nodeJobScript, List<PolicyDeploymentError> errorList) {
        // Copy job script to avoid modifying the caller's job script.
        logger.info("start remove AR job script for node: " + arNode.getNodeName());
        logger.info("removeFromXML: taskUUID=" + taskUUID + ", planGlobalUUID=" + planGlobalUUID);
        AssuredRecoveryNodeJobScript script = null;
        try {
            script = (AssuredRecoveryNodeJobScript) nodeJobScript.deepCopy();
        } catch (Exception e) {
            logger.warn("removeFromXML exception: " + e.getMessage());
        }

        if (script == null) {
            logger.error("nodeJobScript == null");
            return false;
        }

        ReentrantLock lock = null;
        String mutexName = null;

        try {
            String xmlLocation = SCHEDULER_AR_CONFIG_PATH + SCHEDULER_JOB_PREFIX + arNode.getNodeUUID()
                    + SCHEDULER_JOB_FILENAME_EXTENSION;
            mutexName = "Global\\UDP_IVM_MUTEX_"
                    + (SCHEDULER_JOB_PREFIX + arNode.getNodeUUID() + SCHEDULER_JOB_FILENAME_EXTENSION).toUpperCase();
            lock = getFileLock(mutexName);
            lock.lock();

            File removeFile = new File(xmlLocation);
            if (removeFile.exists()) {
                logger.info("xml file:" + xmlLocation + " exists.");
            }

            boolean isTaskExisted = false;
            for (AssuredRecoveryTestInfo testInfo : script.getArTestInfos()) {
                if (testInfo.getTaskUUID().equalsIgnoreCase(taskUUID) && testInfo.getPlanGlobalUUID().equalsIgnoreCase(planGlobalUUID)) {
                    isTaskExisted = true;
                    // Removing inside the for-each works only because break follows at once;
                    // continuing the loop would throw ConcurrentModificationException.
                    script.getArTestInfos().remove(testInfo);
                    break;
                }
            }
            if (!isTaskExisted) {
                logger.warn("task not existed.");
            }

            if (script.getArTestInfos().size() == 0) {
                logger.warn("delete the xml.");
                removeFile.delete();
                return true;
            }

            enOrDecrypt(script, true);
            SaveScript(mutexName, xmlLocation, script);
        } catch (Exception e) {
            addError(errorList, arNode, 1,
                    FlashServiceErrorCode.ASSURED_RECOVERY_REMOVE_XML_EXCEPTION, new String[] { e.toString() });
            logger.error("Fail to remove AR job script." + e);
            return false;
        } finally {
            releaseFileLock(lock, mutexName);
        }

        return true;
    }

    /**
     * True when the path exists; a SecurityException is logged and counts as missing.
     */
    public boolean IsFileExist(String name) {
        try {
            File file = new File(name);
            if (file.exists())
                return true;
            return false;
        } catch (SecurityException ex) {
            logger.warn("IsFileExist - SecurityException");
            return false;
        }
    }

    /**
     * Node-script form of enOrDecrypt: node password and auth ID, the agentless proxy's password
     * and auth ID, and per test info the hypervisor, email and email-proxy passwords, session and
     * session-share passwords, VM domain password, DNS credentials, backup-operator auth ID and
     * password, test-method admin passwords and checkpoint script passwords. Null or empty values
     * are skipped, and values change in place.
     */
    private void enOrDecrypt(AssuredRecoveryNodeJobScript para, boolean isEncrypt)
    {
        NativeFacade nativeFacade = getNativeFacade();
        String enOrDecryptStr = null;
        if (para.getNodeInfo().getPassword() != null && para.getNodeInfo().getPassword().length() > 0)
        {
            if (isEncrypt)
            {
                enOrDecryptStr = nativeFacade.EncryptDNSPassword(para.getNodeInfo().getPassword());
            }
            else
            {
                enOrDecryptStr = nativeFacade.DecryptDNSPassword(para.getNodeInfo().getPassword());
            }
            para.getNodeInfo().setPassword(enOrDecryptStr);
        }
        if (para.getNodeInfo().getNodeAuthID() != null && para.getNodeInfo().getNodeAuthID().length() > 0)
        {
            if (isEncrypt)
            {
                enOrDecryptStr = nativeFacade.EncryptDNSPassword(para.getNodeInfo().getNodeAuthID());
            }
            else
            {
                enOrDecryptStr = nativeFacade.DecryptDNSPassword(para.getNodeInfo().getNodeAuthID());
            }
            para.getNodeInfo().setNodeAuthID(enOrDecryptStr);
        }
        if(para.getNodeInfo().getAgentlessNodeProxy() != null && para.getNodeInfo().getAgentlessNodeProxy().getPassword() != null && para.getNodeInfo().getAgentlessNodeProxy().getPassword().length() > 0 )
        {
            if(isEncrypt)
            {
                enOrDecryptStr = nativeFacade.EncryptDNSPassword(para.getNodeInfo().getAgentlessNodeProxy().getPassword());
            }
            else
            {
                enOrDecryptStr = nativeFacade.DecryptDNSPassword(para.getNodeInfo().getAgentlessNodeProxy().getPassword());
            }
            para.getNodeInfo().getAgentlessNodeProxy().setPassword(enOrDecryptStr);
        }
        if(para.getNodeInfo().getAgentlessNodeProxy() != null && para.getNodeInfo().getAgentlessNodeProxy().getNodeAuthID() != null && para.getNodeInfo().getAgentlessNodeProxy().getNodeAuthID().length() > 0 )
        {
            if(isEncrypt)
            {
                enOrDecryptStr = nativeFacade.EncryptDNSPassword(para.getNodeInfo().getAgentlessNodeProxy().getNodeAuthID());
            }
            else
            {
                enOrDecryptStr = nativeFacade.DecryptDNSPassword(para.getNodeInfo().getAgentlessNodeProxy().getNodeAuthID());
            }
            para.getNodeInfo().getAgentlessNodeProxy().setNodeAuthID(enOrDecryptStr);
        }
        for(AssuredRecoveryTestInfo testInfo : para.getArTestInfos())
        {
            if(testInfo.getHypervisorInfo() != null && testInfo.getHypervisorInfo().getPassword() != null
                   && testInfo.getHypervisorInfo().getPassword().length() > 0)
            {
                if(isEncrypt)
                {
                    enOrDecryptStr = nativeFacade.EncryptDNSPassword(testInfo.getHypervisorInfo().getPassword());
                }
                else
                {
                	enOrDecryptStr = nativeFacade.DecryptDNSPassword(testInfo.getHypervisorInfo().getPassword());
                }       
                testInfo.getHypervisorInfo().setPassword(enOrDecryptStr);
             }
             if(testInfo.getEmailModel() != null)
             {
                  if(testInfo.getEmailModel().getMailPassword() != null
                       && testInfo.getEmailModel().getMailPassword().length() > 0)
                  {
                       if(isEncrypt)
                       {
                           enOrDecryptStr = nativeFacade.EncryptDNSPassword(
                           testInfo.getEmailModel().getMailPassword());
                       }
                      else
                      {
                           enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                           testInfo.getEmailModel().getMailPassword());
                      }
                      testInfo.getEmailModel().setMailPassword(enOrDecryptStr);
                  } 
                  if(testInfo.getEmailModel().getProxyPassword() != null
                         && testInfo.getEmailModel().getProxyPassword().length() > 0)
                  {
                       if(isEncrypt)
                       {
                           enOrDecryptStr = nativeFacade.EncryptDNSPassword(
                     	  testInfo.getEmailModel().getProxyPassword());
                       }
                      else
                      {
                          enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    	  testInfo.getEmailModel().getProxyPassword());
                      }
                      testInfo.getEmailModel().setProxyPassword(enOrDecryptStr);
                  }                     
             }
             if(testInfo.getSessionInfo() != null && testInfo.getSessionInfo().getSessionPassword() != null
                     && testInfo.getSessionInfo().getSessionPassword().length() > 0)
             {
            	 if(isEncrypt)
            	 {
            		 enOrDecryptStr  = nativeFacade.EncryptDNSPassword(
            				 testInfo.getSessionInfo().getSessionPassword());
            	 }
                 else
                 {
                     enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    		 testInfo.getSessionInfo().getSessionPassword());                     
                 }
            	 testInfo.getSessionInfo().setSessionPassword(enOrDecryptStr);
             }
             if(testInfo.getSessionInfo() != null && testInfo.getSessionInfo().getPassword() != null
                     && testInfo.getSessionInfo().getPassword().length() > 0)
             {
            	 if(isEncrypt)
            	 {
            		 enOrDecryptStr  = nativeFacade.EncryptDNSPassword(
            				 testInfo.getSessionInfo().getPassword());
            	 }
                 else
                 {
                     enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    		 testInfo.getSessionInfo().getPassword());                     
                 }
            	 testInfo.getSessionInfo().setPassword(enOrDecryptStr);
             }
             if(testInfo.getVmInfo() != null)
             {
                  if(testInfo.getVmInfo().getDomainPassword() != null
                     && testInfo.getVmInfo().getDomainPassword().length() > 0)
                  {
                     if(isEncrypt)
                     {
                        enOrDecryptStr = nativeFacade.EncryptDNSPassword(
                        testInfo.getVmInfo().getDomainPassword());
                     }
                     else
                     {
                       enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                       testInfo.getVmInfo().getDomainPassword());
                     }
                     testInfo.getVmInfo().setDomainPassword(enOrDecryptStr);
                  } 
                  if(testInfo.getVmInfo().getDnsParameters() != null && testInfo.getVmInfo().getDnsParameters().size() > 0)
                  {
                       List<DNSUpdaterParameter> dnsUpdaterParameter = testInfo.getVmInfo().getDnsParameters();
                       for(DNSUpdaterParameter dnsParameter : dnsUpdaterParameter)
                       {
                           if(dnsParameter.getCredential() != null && dnsParameter.getCredential().length() > 0)
                           {
                               if(isEncrypt)
                               {
                                    enOrDecryptStr = nativeFacade.EncryptDNSPassword(dnsParameter.getCredential());
                               }
                               else
                               {
                                    enOrDecryptStr = nativeFacade.DecryptDNSPassword(dnsParameter.getCredential());
                               }                                                          
                               dnsParameter.setCredential(enOrDecryptStr);
                           }
                       }
                  } 
             }
            if(testInfo.getSessionInfo() != null && testInfo.getSessionInfo().getBackupOperatorAuthID() != null
                    && testInfo.getSessionInfo().getBackupOperatorAuthID().length() > 0)
            {
            	if(isEncrypt)
            	{
            		enOrDecryptStr = nativeFacade.EncryptDNSPassword(
            				testInfo.getSessionInfo().getBackupOperatorAuthID());
            	}
                else
                {
                    enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    		testInfo.getSessionInfo().getBackupOperatorAuthID());
                }
                testInfo.getSessionInfo().setBackupOperatorAuthID(enOrDecryptStr);
            }
            if(testInfo.getSessionInfo() != null && testInfo.getSessionInfo().getBackupOperatorPassword() != null
                    && testInfo.getSessionInfo().getBackupOperatorPassword().length() > 0)
            {
            	if(isEncrypt)
            	{
            		enOrDecryptStr = nativeFacade.EncryptDNSPassword(
            				testInfo.getSessionInfo().getBackupOperatorPassword());
            	}
                else
                {
                    enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    		testInfo.getSessionInfo().getBackupOperatorPassword());
                }
                testInfo.getSessionInfo().setBackupOperatorPassword(enOrDecryptStr);
            }
			if (testInfo.getTestMethods() != null) {
				for (TestMethod testMethod : testInfo.getTestMethods()) {
					if (testMethod.getAdminPassword() != null && testMethod.getAdminPassword().length() > 0) {
						if (isEncrypt) {
							enOrDecryptStr = nativeFacade.EncryptDNSPassword(testMethod.getAdminPassword());
						} else {
							enOrDecryptStr = nativeFacade.DecryptDNSPassword(testMethod.getAdminPassword());
						}
						testMethod.setAdminPassword(enOrDecryptStr);
					}
					if (testMethod.getCheckPoints() != null) {
						for (CheckPoint checkPoint : testMethod.getCheckPoints()) {
							if (checkPoint.getScriptsRunBeforeAR() != null) {
								for (CustomerScripts scriptBeforeAR : checkPoint.getScriptsRunBeforeAR()) {
                                    if (scriptBeforeAR.getExecutionPassword() != null
                                            && scriptBeforeAR.getExecutionPassword().length() > 0) {
                                        if (isEncrypt) {
                                            enOrDecryptStr = nativeFacade.EncryptDNSPassword(scriptBeforeAR
                                                    .getExecutionPassword());
                                        } else {
                                            enOrDecryptStr = nativeFacade.DecryptDNSPassword(scriptBeforeAR
                                                    .getExecutionPassword());
                                        }
                                        scriptBeforeAR.setExecutionPassword(enOrDecryptStr);
									}
								}
							}
							if (checkPoint.getScriptsRunAfterAR () != null) {
								for (CustomerScripts scriptAfterAR : checkPoint.getScriptsRunAfterAR ()) {
                                    if (scriptAfterAR.getExecutionPassword() != null
                                            && scriptAfterAR.getExecutionPassword().length() > 0) {
                                        if (isEncrypt) {
                                            enOrDecryptStr = nativeFacade.EncryptDNSPassword(scriptAfterAR
                                                    .getExecutionPassword());
                                        } else {
                                            enOrDecryptStr = nativeFacade.DecryptDNSPassword(scriptAfterAR
                                                    .getExecutionPassword());
                                        }
                                        scriptAfterAR.setExecutionPassword(enOrDecryptStr);
									}
								}
							}
                             if (checkPoint.getScriptsRunInsideVM() != null) {
                                 for (CustomerScripts scriptInVM : checkPoint.getScriptsRunInsideVM()) {
                                     if (scriptInVM.getExecutionPassword() != null
                                            && scriptInVM.getExecutionPassword().length() > 0) {
                                         if (isEncrypt) {
                                             enOrDecryptStr = nativeFacade.EncryptDNSPassword(scriptInVM
                                                     .getExecutionPassword());
                                         } else {
                                             enOrDecryptStr = nativeFacade.DecryptDNSPassword(scriptInVM
                                                     .getExecutionPassword());
                                         }
                                        scriptInVM.setExecutionPassword(enOrDecryptStr);
                                     }
                                 }
                             }
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the native proxy precheck for job type 62 with the given criteria. On failure result
	 * becomes false and errMsg is kept; on success result is left as PrecheckResult initialises
	 * it. criteria comes back as native code left it either way.
	 */
	public PrecheckResult checkPrerequisites(long hypervisor_type,String vmConfigPath,String nodeUUID, PrecheckCriteria criteria) {
		PrecheckResult checkResult = new PrecheckResult();
		NativeFacade nativeFacade = getNativeFacade();
		PreCheckInstantVMProxyModel preCheckProxyStruct = new PreCheckInstantVMProxyModel(vmConfigPath,nodeUUID,62L,0L,hypervisor_type);
		preCheckProxyStruct.precheckCriteria = criteria;
		checkResult.criteria = criteria;
		
		StringBuilder errMsg = new StringBuilder();
		ArrayList warningList = new ArrayList();
		long rval = nativeFacade.isInstantVMProxyMeetRequirement(preCheckProxyStruct,warningList,errMsg);
		
		if(rval!=0){
			checkResult.result = false;
			checkResult.criteria = preCheckProxyStruct.precheckCriteria;
			checkResult.errorMsg = errMsg.toString();
			return checkResult;
		}
		
		checkResult.criteria = preCheckProxyStruct.precheckCriteria;
		return checkResult;
	}
	/**
	 * Connects to the VMWARE host from the test info; a null manager or an exception adds
	 * ASSURED_RECOVERY_FAILED_CONNECT_TO_ESX for every node with host, recovery server and
	 * message. On success the open manager is returned to the caller.
	 */
	private CAVirtualInfrastructureManager validateESX(AssuredRecoveryTestInfo arTestInfo,List<AssuredRecoveryNode> arNodes, List<PolicyDeploymentError> errorList)
	{
		logger.debug("validateESX begin:");
		CAVirtualInfrastructureManager vmwareOBJ=null;
		VMWareInfo hypervisorInfo = (VMWareInfo)arTestInfo.getHypervisorInfo();
		String esxName =  hypervisorInfo.getHostname();
		String esxHost = hypervisorInfo.getEsxHost();
		String userName = hypervisorInfo.getUserName();
		String password = hypervisorInfo.getPassword();
		String protocol = hypervisorInfo.getProtocol();
		long port = hypervisorInfo.getPort();
		try
		{
			vmwareOBJ=CAVMwareInfrastructureManagerFactory.getCAVMwareVirtualInfrastructureManager(esxName, userName, password, protocol, true, 
					port);
			if (vmwareOBJ == null)
			{
				addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_CONNECT_TO_ESX, new String[] { esxName, arTestInfo.getRecoveryServer(),  ""});
			}
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Failed to create the vmwareOBJ for esxHost:%s").append(esxHost).toString());
			logger.error(e.getMessage(), e);
			if(vmwareOBJ != null)
			{
				try
				{
					vmwareOBJ.close();
				}
				catch(Exception ex){}
			}
			addError(errorList, arNodes,1,FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_CONNECT_TO_ESX, new String[] { esxName, arTestInfo.getRecoveryServer(), e.getMessage()});
		}
		return vmwareOBJ;
	}
	/**
	 * Queries hypervisor information on this machine with empty host and credentials and maps the
	 * code: 0 passes, 1 credential failure, 2 role not installed, 3 firewall, any other value
	 * another issue, each as an error for every node. An exception adds a connect error while ret
	 * stays 0, so no second error follows.
	 */
	private void validateHyperV(AssuredRecoveryTestInfo arTestInfo, List<AssuredRecoveryNode> arNodes,List<PolicyDeploymentError> errorList)
	{
		HyperVInfo hypervisorInfo = (HyperVInfo)arTestInfo.getHypervisorInfo();
		int ret = 0;
		logger.debug("validateHyperV begin:");
		ArrayList result = new ArrayList();
		try
		{
		    ret = WSJNI.GetHypervInfoList("", "", "", result);
		}
		catch(Exception e)
		{
			logger.error("Failed to GetHypervList ["+hypervisorInfo.getHostname()+"]"+e.getMessage());
			addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_CONNECT_TO_ESX, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), e.getMessage()});
		}
		logger.info(new StringBuilder("GetHypervList() return: ").append(ret).toString());
	    if(ret == 0)
	    {
	    	
	    }else
	    {
		    if(ret == 1)
			    //credential fail
			    addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_HYPERV_CREDENTIAL_FAIL, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), hypervisorInfo.getHostname(), hypervisorInfo.getHostname()});
		    else
		    if(ret == 2)
			    //HyperV role isn't installed
			    addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_HYPERV_ROLE_NOT_INSTALLED, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), hypervisorInfo.getHostname()});
		    else
		    if(ret == 3)
			    //HyperV firewall issue
			    addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_HYPERV_HOST_FIREWALL, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), hypervisorInfo.getHostname()});
		    else
			    //other issue
			    addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_HYPERV_OTHER_ISSUE, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), hypervisorInfo.getHostname()});
	    }
	}

	/**
	 * Checks that the target hypervisor can run the source machine, using the source's ADR
	 * configuration (OS version, UEFI, x86, largest disk). Missing configuration or OS version, an
	 * unreachable VMWARE host and any exception pass with true. A Linux source (OS "0.0"), a disk
	 * over 2 TB on an unsuitable host and UEFI on a host without UEFI support fail with an
	 * activity log entry. An OS the host cannot run is only logged and still passes.
	 */
	private boolean validatePlatformDestination(AssuredRecoveryNode arNode,
			AssuredRecoveryTestInfo arTestInfo, long jobID) {

		boolean result = true;

		String targetPlatform = "";

		boolean isUEFI = false;
		boolean isX86 = false;

		long maxDiskSize = 0;

		StringBuilder hypervisorVersion = new StringBuilder();
		StringBuilder hypervisorBuildNum = new StringBuilder();

		CAVirtualInfrastructureManager vmwareOBJ = null;
		try {

			BackupDestinationInfo backupDestinationInfo = new BackupDestinationInfo();
			backupDestinationInfo.setBackupDestination(arTestInfo
					.getSessionInfo().getBackupDestination());

			AbstractBackupService.CONN_INFO connInfo = new AbstractBackupService.CONN_INFO();
			connInfo.setDomain(arTestInfo.getSessionInfo().getDomain());
			connInfo.setUserName(arTestInfo.getSessionInfo().getUserName());
			connInfo.setPwd(arTestInfo.getSessionInfo().getPassword());
			backupDestinationInfo.setConnInfo(connInfo);

			ADRConfigure adrConfigInfo = HACommon.getADRConfiguration(
					arNode.getNodeUUID(), backupDestinationInfo);
			if (adrConfigInfo == null) {
				logger.warn("adrConfigInfo is null, skip check! node = "
						+ arNode.getNodeName());
				return true;
			}

			String osVersion = adrConfigInfo.getOSVersion();

			isUEFI = adrConfigInfo.isUEFI();
			isX86 = adrConfigInfo.isX86();

			if (adrConfigInfo != null) {
				// Largest disk size in bytes, compared below with 2199023255552 (2 TB).
				Iterator disksIter = adrConfigInfo.getDisks().iterator();
				{
					while (disksIter.hasNext()) {
						Disk disk = (Disk) disksIter.next();
						if (disk.getSize() > maxDiskSize) {
							maxDiskSize = disk.getSize();
						}
					}
				}
			}

			if (osVersion == null) {
				logger.warn("OS version is null, skip OS check! node = "
						+ arNode.getNodeName());
				return true;
			}

			boolean targetPlatformSupportUEFI = false;
			// Parsed as a decimal so "6.2" compares numerically; a non-numeric version throws and
			// ends in the catch, which passes the node.
			BigDecimal osVer = new BigDecimal(osVersion);

			if (osVer.compareTo(new BigDecimal("0.0")) == 0) {
				logger.error("The source node is a Linux node, does not support windows AR job.");
				AddActivityLog(2, jobID, 62, arNode.getNodeUUID(),
						"ASSURED_RECOVERY_SOURCE_NODE_OS_IS_LINUX",
						new String[] { arNode.getNodeName() });
				return false;
			}

			if (arTestInfo.getHypervisorType() == HypervisorType.VMWARE) {
				VMWareInfo hypervisorInfo = (VMWareInfo) arTestInfo
						.getHypervisorInfo();
				String esxName = hypervisorInfo.getHostname();
				String userName = hypervisorInfo.getUserName();
				String password = hypervisorInfo.getPassword();
				String protocol = hypervisorInfo.getProtocol();
				long port = hypervisorInfo.getPort();

				vmwareOBJ = CAVMwareInfrastructureManagerFactory
						.getCAVMwareVirtualInfrastructureManager(esxName,
								userName, password, protocol, true, port);

				if (vmwareOBJ == null) {
					logger.warn("validatePlatformDestination: vmwareOBJ == null.");
					return true;
				}

				getESXVersion(vmwareOBJ, hypervisorInfo, hypervisorVersion,
						hypervisorBuildNum);
				int build = 0;
				// An empty build string throws NumberFormatException here, before the emptiness
				// check below, and the catch passes the node.
				build = Integer.parseInt(hypervisorBuildNum.toString());

				// Major and minor come from the version's first and last dots: "6.7.0" gives "6"
				// and "7". A version with one dot, such as "6.7", calls substring(2, 1), which
				// throws and passes the node through the catch.
				String strMajor = hypervisorVersion.substring(0,
						hypervisorVersion.toString().indexOf("."));
				String strMinor = hypervisorVersion.substring(
						hypervisorVersion.toString().indexOf(".") + 1,
						hypervisorVersion.toString().lastIndexOf("."));

				if ((StringUtil.isEmptyOrNull(strMajor))
						|| (StringUtil.isEmptyOrNull(strMinor))
						|| (StringUtil.isEmptyOrNull(hypervisorBuildNum
								.toString()))) {
					logger.warn("ESX platform verions or build number is empty, skip the OS check.");
					return true;
				}

				int major = Integer.parseInt(strMajor);
				int minor = Integer.parseInt(strMinor);

				targetPlatform = "ESX/ESXi " + hypervisorVersion + ", "
						+ build;
				// Host rules: before 4 nothing is supported; 4 rejects OS 6.2 or newer and lacks
				// UEFI; 5 supports UEFI and rejects OS 6.2 or newer only on 5.0 below build
				// 623860; later majors support everything. For example, 5.0 build 600000 with OS
				// 6.3 is unsupported.
				if (major < 4) {
					result = false;
					targetPlatformSupportUEFI = false;
				} else if (major == 4) {
					if (osVer.compareTo(new BigDecimal("6.2")) >= 0) {
						result = false;
					}
					targetPlatformSupportUEFI = false;
				} else {
					if (major == 5) {
						targetPlatformSupportUEFI = true;
						if ((minor == 0)
								&& (build < 623860)
								&& (osVer.compareTo(new BigDecimal("6.2")) >= 0)) {

							result = false;
						}
					} else {
						result = true;
						targetPlatformSupportUEFI = true;
					}
				}

				// Hosts older than 5.5 cannot handle disks larger than 2 TB
				if (((major < 5) || ((major == 5) && (minor < 5)))
						&& (maxDiskSize > 2199023255552L)) {

					AddActivityLog(
							2,
							jobID,
							62,
							arNode.getNodeUUID(),
							"ASSURED_RECOVERY_NOT_SUPPORTED_VSPHERE_DISK_SIZE",
							new String[] { targetPlatform,
									arNode.getNodeName() });

					logger.error("The target platform "
							+ targetPlatform
							+ " does not support source machine's disk size.");

					return false;
				}
			} else if (arTestInfo.getHypervisorType() == HypervisorType.HYPERV) {

				getHyperVVersion(arTestInfo, hypervisorVersion);

				switch (hypervisorVersion.toString()) {
				case "6.0":
					targetPlatform = "2008";
					break;
				case "6.1":
					targetPlatform = "2008 R2";
					break;
				case "6.2":
					targetPlatform = "2012";
					break;
				case "6.3":
					targetPlatform = "2012 R2";
					break;
				default:
					targetPlatform = "";
				}

				targetPlatform = "Hyper-V " + targetPlatform;
				// An OS newer than the host version is unsupported: OS 6.3 on host 6.2 compares as
				// 1.
				if (osVer.compareTo(new BigDecimal(hypervisorVersion.toString())) == 1) {
					result = false;
				}

				if (maxDiskSize > 2199023255552L) {
					// Disks over 2 TB need host version 6.2 or later.
					boolean targetPlatformSupport2TDisk = new BigDecimal(
							hypervisorVersion.toString())
							.compareTo(new BigDecimal("6.2")) >= 0;

					if (!targetPlatformSupport2TDisk) {
						logger.error("The target hyper-V not support 2T disk");
						AddActivityLog(2, jobID, 62, arNode.getNodeUUID(),
								"ASSURED_RECOVERY_DISK_LARGER_THAN2TB_HYPERV");
						return false;
					}

				}
				// UEFI support comes from RepositoryManager for the OS version, the 64-bit flag
				// (!isX86) and the host version.
				targetPlatformSupportUEFI = RepositoryManager
						.IsTargetPlatformSupportVMGeneretion2(osVersion,
								!isX86, hypervisorVersion.toString());
			}

			// Logged at level 1 and not returned, so an unsupported OS alone does not fail the
			// job.
			if (!result) {

				AddActivityLog(1, jobID, 62, arNode.getNodeUUID(),
						"ASSURED_RECOVERY_NOT_SUPPORTED_PLATFORM",
						new String[] { targetPlatform, arNode.getNodeName() });
				logger.warn("The target platform " + targetPlatform
						+ " does not support source machine's OS version "
						+ osVersion + ".");

			}

			if ((isUEFI) && (!targetPlatformSupportUEFI)) {
				logger.error("The target platform does not support UEFI of the source machine.");
				AddActivityLog(2, jobID, 62, arNode.getNodeUUID(),
						"ASSURED_RECOVERY_NOT_SUPPORT_UEFI", new String[] {
								targetPlatform, arNode.getNodeName() });
				return false;
			}

			return true;
		} catch (Exception e) {
			logger.error(e);
			return true;
		} finally {
			if (vmwareOBJ != null) {
				try {
					vmwareOBJ.close();
				} catch (Exception e1) {
					logger.error(e1);
				}

			}
		}
	}

	/**
	 * True when the source's backup configuration names an OS containing "windows" in any case. A
	 * missing configuration, a null OS and any exception also give true, so only a readable
	 * non-Windows OS returns false.
	 */
	private boolean isWindowsNode(SessionInfo session,
			AssuredRecoveryNode arNode) {
		try {
			BackupDestinationInfo backupDestinationInfo = new BackupDestinationInfo();
			backupDestinationInfo.setBackupDestination(session
					.getBackupDestination());

			AbstractBackupService.CONN_INFO connInfo = new AbstractBackupService.CONN_INFO();
			connInfo.setDomain(session.getDomain());
			connInfo.setUserName(session.getUserName());
			connInfo.setPwd(session.getPassword());
			backupDestinationInfo.setConnInfo(connInfo);

			BackupInfo backupInfo = HACommon.getBackupConfiguration(
					arNode.getNodeUUID(), backupDestinationInfo);
			if (backupInfo == null) {
				logger.warn("BackupInfo is null, skip check! node = "
						+ arNode.getNodeName());
				return true;
			}

			String osVersion = backupInfo.getServerInfo().getOs();
			if (osVersion == null) {
				logger.warn("OS version is null, skip OS check! node = "
						+ arNode.getNodeName());
				return true;
			}

			osVersion = osVersion.toLowerCase();
			if (osVersion.contains("windows")) {
				return true;
			}
			logger.warn("Node " + arNode.getNodeName()
					+ ". OS version is [" + osVersion + "].");
			return false;
		} catch (Exception e) {
			logger.warn("Check OS version exception : " + e.getMessage());
			return true;
		}
	}

	/**
	 * Appends the host version and build to the builders. Without a datacenter the host is found
	 * in the ESX node list by its managed object ID, first match; with one, an ESXNode is built
	 * from the stored references. Failures are logged and the builders keep whatever was appended.
	 */
	private void getESXVersion(
			CAVirtualInfrastructureManager vmwareOBJ,
			VMWareInfo hypervisorInfo, StringBuilder version,
			StringBuilder build) {

		try {
			if (isNullorEmpty(hypervisorInfo.getDatacenter())) {

				ArrayList nodeList = vmwareOBJ.getESXNodeList();

				for (int i = 0; i < nodeList.size(); i++) {
					if (((ESXNode) nodeList.get(i)).getEsxMoID().equals(
							hypervisorInfo.getEsxHostRefID())) {
						version.append(vmwareOBJ
								.getESXHostVersion((ESXNode) nodeList.get(i)));
						build.append(vmwareOBJ
								.getESXHostBuild((ESXNode) nodeList.get(i)));
						break;

					}
				}

			} else {
				ESXNode node = new ESXNode();
				node.setDataCenter(hypervisorInfo.getDatacenterRefID());
				node.setDcDisplayName(hypervisorInfo.getDatacenter());
				node.setEsxName(hypervisorInfo.getEsxHost());
				node.setEsxMoID(hypervisorInfo.getEsxHostRefID());

				version.append(vmwareOBJ.getESXHostVersion(node));
				build.append(vmwareOBJ.getESXHostBuild(node));
			}

		} catch (Exception ex) {
			logger.error(ex);
			return;
		}
	}

	/**
	 * Opens a handle with the stored credentials, reads the host OS version and appends its first
	 * two dot parts: "6.3.9600" gives "6.3". Fewer than two parts append nothing. The handle is
	 * closed whenever it was opened.
	 */
	private void getHyperVVersion(AssuredRecoveryTestInfo arTestInfo,
			StringBuilder version) {

		HyperVInfo hypervisorInfo = (HyperVInfo) arTestInfo
				.getHypervisorInfo();
		long handle = 0L;
		try {
			handle = HyperVJNI.OpenHypervHandle(
					hypervisorInfo.getHostname(),
					hypervisorInfo.getUserName(),
					hypervisorInfo.getPassword());

			String osVersion = WSJNI.getHyperVServerOsVersion(handle);
			String[] versions = null;
			if (!isNullorEmpty(osVersion)) {
				versions = osVersion.split("\\.");
				if (versions.length >= 2) {
					version.append(versions[0]).append(".")
							.append(versions[1]);
				}
			}
		} catch (HyperVException e) {
			logger.error(e);
		} finally {
			if (handle != 0L)
				try {
					HyperVJNI.CloseHypervHandle(handle);
				} catch (HyperVException e1) {
					logger.error(e1);
				}

		}
	}

	/**
	 * Registers (true) or unregisters this proxy with the session's RPS for a node, datastore and
	 * task, then mirrors that in the local advanced scheduler and listener list. The scheduler
	 * change happens whatever RPS answered; the listener change only when RPS returned true. A
	 * missing client or an exception gives false. The login UUID is sent as stored, while
	 * registerToAgent decrypts it.
	 */
	private boolean registerToRPS(AssuredRecoveryTestInfo testInfo,
			String nodeUUID, boolean addOrRemove) {

		if (testInfo == null) {
			logger.error("registerToRPS: testInfo == null");
			return false;
		}

		SessionInfo session = testInfo.getSessionInfo();

		RegisterNodeInfo nodeInfo = new RegisterNodeInfo();
		nodeInfo.setNodeName(testInfo.getRecoveryServer());
		nodeInfo.setPort(new Long(CommonService.getInstance()
				.getServerPort()));
		nodeInfo.setProtocol(CommonService.getInstance().getServerProtocol());
		nodeInfo.setLoginUUID(retrieveCurrentAuthUUID(false));
		nodeInfo.setClientUUID(retrieveCurrentNodeID());
		nodeInfo.setVmInstanceUUID(null);

		logger.info("registerToRPS: proxyserver name =" + nodeInfo.getNodeName());
		logger.info("registerToRPS: linuxNode =" + nodeInfo.isLinuxNode());

		boolean hasAdvancedScheduler = testInfo.hasAdvancedScheduler();

		boolean ret = false;
		try {
			IRPSService4D2D client = RPSServiceProxyManager
					.getRPSServiceClient(session
							.getBackupOperatorHostname(), session
							.getBackupOperatorUserName(),
							session
							.getBackupOperatorPassword(),
							(int) session
							.getBackupOperatorPort(), session
							.getBackupOperatorProtocol()
							.toLowerCase(),
							"");
			if (client != null) {

				ArRroxyRegArg arProxyRegArg = new ArRroxyRegArg();
				arProxyRegArg.setD2dNodeUUID(nodeUUID);
				arProxyRegArg.setDataStoreUUID(session
						.getRpsDatastoreUUID());
				arProxyRegArg.setAddOrRemove(addOrRemove);
				arProxyRegArg.setHasAdvancedScheduler(hasAdvancedScheduler);
				arProxyRegArg.setTaskUUID(testInfo.getTaskUUID());
				ret = client.addArProxyToRPS(nodeInfo, arProxyRegArg);
			} else {
				logger.error(String
						.format("fail to get rps client on server %s, port %d, protocol %s, user %s.",
								new Object[] {
										session.getBackupOperatorHostname(),
										Long.valueOf(session
												.getBackupOperatorPort()),
										session.getBackupOperatorProtocol()
												.toLowerCase(),
										session.getBackupOperatorUserName() }));
			}
		} catch (Exception e) {
			logger.error(String.format("fail to add AR to RPS. d2d:%s; RPS %s. %s", new Object[] {
					nodeUUID, nodeInfo.getNodeName(), e.getMessage() }));
		}

		if (hasAdvancedScheduler)
			if (addOrRemove) {
				ArSchedulerManager.getInstance().addScheduler(
						testInfo.getTaskUUID(),
						testInfo.getAdvanceSchedule(), nodeUUID,
						session.getRpsDatastoreUUID());
			} else
				ArSchedulerManager.getInstance().removeScheduler(
						testInfo.getTaskUUID(), nodeUUID);
		if (!ret) {
			return ret;
		}
		FlashListenerInfo listener = new FlashListenerInfo();

		listener
		.setWsdlURL(RPSServiceProxyManager
				.makeRPSServiceURL(session
						.getBackupOperatorHostname(), session
						.getBackupOperatorProtocol()
						.toLowerCase(), (int) session
						.getBackupOperatorPort(),
						"/RPSWebServiceImpl/services/RPSService4D2DImpl?wsdl"));

		listener.setType(FlashListenerInfo.ListenerType.RPS);
		listener
		.setUuid(SettingsService
				.instance()
				.getRpsServerUUID(
						session
						.getBackupOperatorHostname(),
						session
						.getBackupOperatorUserName(),
						session
						.getBackupOperatorPassword(),
						session
						.getBackupOperatorProtocol()
						.toLowerCase(),
						(int) session
						.getBackupOperatorPort()));

		listener.setEventType(EventType.Default);

		if (addOrRemove)
			ListenerManager.getInstance().addFlashListenerInstUUID(
					listener, nodeUUID);
		else {
			ListenerManager.getInstance()
			.removeFlashListenerInstUUID(listener,
					nodeUUID);
		}

		return ret;
	}

	/**
	 * Registers (true) or unregisters this proxy on the node's agent, or its agentless proxy,
	 * through addArProxyToNode, then adds or removes the task's advanced schedule with no
	 * datastore. A null test info or client, or any exception, gives false and leaves the
	 * scheduler untouched.
	 */
	private boolean registerToAgent(AssuredRecoveryTestInfo testInfo,
			AssuredRecoveryNode arNode, boolean addOrRemove) {

		if (testInfo == null) {
			return false;
		}

		ArProxyInfo arProxyNodeInfo = new ArProxyInfo();
		arProxyNodeInfo.setNodeName(CommonService.getInstance()
				.getLocalHostAsTrust().getName());
		arProxyNodeInfo.setPort(CommonService.getInstance().getServerPort());
		arProxyNodeInfo.setProtocol(CommonService.getInstance()
				.getServerProtocol());
		arProxyNodeInfo.setLoginUUID(retrieveCurrentAuthUUID(true));

		String taskUUID = testInfo.getTaskUUID();
		try {

			IAssuredRecoveryService client = null;
			client = GetAssuredRecoveryService(arNode);

			if (client == null) {
				logger.error("Fail to get AR proxy client. register to Agent fail.");
				return false;

			}

			client.addArProxyToNode(arProxyNodeInfo, arNode.getNodeUUID(),
					taskUUID, addOrRemove);

			if (testInfo.hasAdvancedScheduler()) {
				if (addOrRemove)
					ArSchedulerManager.getInstance().addScheduler(
							testInfo.getTaskUUID(),
							testInfo.getAdvanceSchedule(),
							arNode.getNodeUUID(), "");
				else
					ArSchedulerManager.getInstance().removeScheduler(
							testInfo.getTaskUUID(), arNode.getNodeUUID());
			}

		} catch (Exception e) {
			logger.error("fail to add AR to agent."
					+ "error:" + e.getMessage());
			return false;
		}

		return true;
	}
    
    /**
     * Connects to the AR service of the agentless proxy or of the source node. It validates with
     * user name and password first; if that throws, it validates with the auth UUID when one is
     * set, and a failure there returns null. Any other failure also returns null.
     */
    public static IAssuredRecoveryService GetAssuredRecoveryService(AssuredRecoveryNode arNode) {
        try {
            String protocol = "";
            String host = "";
            String userName = "";
            String password = "";
            int port;
            String authUuid;
            if (arNode.getIsAgentlessBackup()) {
                logger.info("Get Hbbu proxy AssuredRecoveryService client.");
                protocol = arNode.getAgentlessNodeProxy().getProtocol();
                host = arNode.getAgentlessNodeProxy().getNodeName();
                port = arNode.getAgentlessNodeProxy().getPort();
                authUuid = arNode.getAgentlessNodeProxy().getNodeAuthID();
                userName = arNode.getAgentlessNodeProxy().getUserName();
                password = arNode.getAgentlessNodeProxy().getPassword();
            } else {
                logger.info("Get Source node AssuredRecoveryService client.");
                protocol = arNode.getProtocol();
                host = arNode.getNodeName();
                port = arNode.getPort();
                authUuid = arNode.getNodeAuthID();
                userName = arNode.getUserName();
                password = arNode.getPassword();
            }
            WebServiceClientProxy proxy = null;
            proxy = WebServiceFactory.getAssuredRecoveryService(protocol, host, port, "IAssuredRecoveryService", 0, 0);
            if(proxy == null){
                logger.error("GetAssuredRecoveryService: proxy == null.");
                return null;
            }
            try{
                proxy.getAssuredRecoveryService().validateUser(userName, password, "");
            }catch (Exception ex) {
                // Fall back to validating by the stored auth UUID
                try {
                    if (!isNullorEmpty(authUuid)) {
                        proxy.getAssuredRecoveryService().validateUserByUUID(authUuid);
                    }
                } catch (Exception e) {
                    logger.error("GetAssuredRecoveryService: validateUser Exception: " + e.getMessage());
                    return null;
                }
            }
            return proxy.getAssuredRecoveryService();
        } catch (Exception e) {
            logger.error("GetAssuredRecoveryService: Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * This agent's login UUID, decrypted through native code when needDecrypt is true.
     */
    private String retrieveCurrentAuthUUID(boolean needDecrypt) {
        String authUUID = CommonService.getInstance().getLoginUUID();
        if (needDecrypt) {
            authUUID = getNativeFacade().decrypt(authUUID);
        }
        return authUUID;
    }

    private String retrieveCurrentNodeID() {
        return CommonService.getInstance().getNodeUUID();
    }

    /**
     * Marshals para to XML text and writes it through native code under lockName; callers already
     * hold the matching file lock.
     */
    private <T> void SaveScript(String lockName, String xmlLocation, T para) throws Exception {
        StringWriter writer = new StringWriter();
        JAXB.marshal(para, writer);
        getNativeFacade().writeScriptByLock(lockName, xmlLocation, writer.toString());
    }

    /**
     * Reads the text through native code under lockName and unmarshals it as obj, with a new
     * JAXBContext on each call. Secrets come back as stored, still encrypted.
     */
    public <T> T readScript(String lockName, String xmlLocation, Class<T> obj) throws Exception {
    	StringReader reader = new StringReader(getNativeFacade().readScriptByLock(lockName, xmlLocation));
		JAXBContext ctx = JAXBContext.newInstance(obj);						
		return  (T)ctx.createUnmarshaller().unmarshal(reader);
    }

    /**
     * Reads a node's task script under its lock and returns it decrypted, or null when the file
     * does not exist. Unlike getARJobScript, read and parse errors are thrown to the caller.
     */
    public AssuredRecoveryNodeJobScript getARTaskScript(String nodeUUID) throws Exception {
        String xmlLocation = SCHEDULER_AR_CONFIG_PATH + SCHEDULER_JOB_PREFIX + nodeUUID + SCHEDULER_JOB_FILENAME_EXTENSION;
        ReentrantLock lock = null; 
        String mutexName = "Global\\UDP_IVM_MUTEX_" + (SCHEDULER_JOB_PREFIX + nodeUUID + SCHEDULER_JOB_FILENAME_EXTENSION).toUpperCase() ;
        try{	
        	lock = getFileLock(mutexName);
        	lock.lock(); 
        	File path = new File(xmlLocation);
        	if (!path.exists()) {
                logger.info("The job script " + xmlLocation + " does not exist.");
                return null;
            }
        	AssuredRecoveryNodeJobScript para = null;
        	para = readScript(mutexName, xmlLocation, AssuredRecoveryNodeJobScript.class);
        	if(para!= null){
        		this.enOrDecrypt(para, false);
        	}     	
            return para;
        }finally{
        	releaseFileLock(lock, mutexName);
        }
    }
    
    /**
     * The node's test info for a task UUID, matched ignoring case, or null when the file or task
     * is missing or the read fails.
     */
    private AssuredRecoveryTestInfo getARTaskInfo(String nodeUUID, String taskUUID) {
        AssuredRecoveryNodeJobScript nodeJobScript = null;
        try {
            nodeJobScript = getARTaskScript(nodeUUID);
            if (nodeJobScript == null) {
                logger.info("getARTaskInfo: nodeJobScript == null.");
                return null;
            }
            for (AssuredRecoveryTestInfo testInfo : nodeJobScript.getArTestInfos()) {
                if (taskUUID.equalsIgnoreCase(testInfo.getTaskUUID())) {
                    return testInfo;
                }
            }
        } catch (Exception e) {
            logger.error("getARTaskInfo exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * A null task UUID gives null; otherwise the first test info whose task UUID matches ignoring
     * case.
     */
    private AssuredRecoveryTestInfo getTestInfo(AssuredRecoveryNodeJobScript nodeJobScript, String taskUUID){
    	AssuredRecoveryTestInfo taskInfo = null;
    	if (taskUUID == null) {
            logger.error("getTestInfo: taskUUID == null");
            return taskInfo;
        }
        for (AssuredRecoveryTestInfo testInfo : nodeJobScript.getArTestInfos()) {
            if (taskUUID.equalsIgnoreCase(testInfo.getTaskUUID())) {
                taskInfo = testInfo;
                break;
            }
        }
        return taskInfo;
    }
    
    /**
     * Checks the task's advanced schedule against the current time; false when the node's script
     * or the task cannot be found or read.
     */
    public boolean isArJobInTimeRange(ArJobArg jobArg){
    	AssuredRecoveryNodeJobScript nodeJobScript = null;
    	try{
    		nodeJobScript = getARTaskScript(jobArg.getD2dServerUUID());
    		if(nodeJobScript == null){
                logger.error("No corresponding AR job script.");
                return false;
            }
    	}catch (Exception e) {
    		logger.error("Fail to read AR job script.", e);
    		return false;
    	}
    	
    	AssuredRecoveryTestInfo testInfo = this.getTestInfo(nodeJobScript, jobArg.getTaskUUID());
    	if(testInfo == null){
            logger.error("No corresponding AR test information in job script.");
            return false;
    	}
        return ArSchedulerManager.getInstance().isInTimeRange(testInfo.getAdvanceSchedule());
    }
    
    /**
     * Entry point for every launch. A jobArg with a manualARUUID uses the script cached by
     * startAssuredRecoveryFromPlan; otherwise the node's task script is read and cut down to that
     * node and task. An empty backup destination is looked up and, for a stored script, saved
     * back. The job then runs on its own thread; 0 means the thread started, -1 that something
     * failed, with an activity log entry.
     */
    public long launchArJob(ArJobArg jobArg) {
        logger.info("launchArJob start:");
        logger.info("launchArJob jobArg: rpsServerUUID=" + jobArg.getRpsServerUUID()
            + ",dataStoreUUID=" + jobArg.getDataStoreUUID()
            + ",d2dServerUUID=" + jobArg.getD2dServerUUID());
        logger.info("launchArJob start:taskUUID=" + jobArg.getTaskUUID());
        logger.info("launchArJob start:jobUUID=" + jobArg.getJobUUID());
        AssuredRecoveryNodeJobScript nodeJobScript = null;
        try {
            // Upper-cased so the job's map and monitor keys match getAssuredRecoveryJobMonitor,
            // which upper-cases its lookups.
            String jobUUID = jobArg.getJobUUID().toUpperCase();

            if (!isNullorEmpty(jobArg.getManualARUUID())) {
                logger.info(String.format("launch Manual Ar Job: manualARUUID =[%s]", jobArg.getManualARUUID()));
                AssuredRecoveryJobScript jobScript = manualARScripts.get(jobArg.getManualARUUID());
                if (jobScript == null) {
                    logger.error("jobScript == null! skip the AR job");
                    return -1L;
                }

                AssuredRecoveryTestInfo taskInfo = jobScript.getArTestInfos().get(0);
                AssuredRecoveryNode nodeInfo = jobScript.getArNodes().get(0);
                
                String backupDestination = taskInfo.getSessionInfo().getBackupDestination();
                if (isNullorEmpty(backupDestination)) {
                    backupDestination = getBackupDestination(taskInfo, nodeInfo);
                    if (isNullorEmpty(backupDestination)) {
                        logger.error("backupDestination == null!");
                        AddActivityLog(2L, -1L, 62,
                            nodeInfo.getNodeUUID(), "ASSURED_RECOVERY_BACKUP_DESTINATION_INVALID");
                        return -1L;
                    }
                    // The filled destination stays only in the cached manual script; nothing is
                    // written to disk on this path.
                    taskInfo.getSessionInfo().setBackupDestination(backupDestination);
                }
                
                // A session number means a single session is tested, otherwise a one-shot test
                int launchARType = 2;
                if (!isNullorEmpty(taskInfo.getSessionInfo().getSessionNum())){
                	launchARType = 3;
                }
                	
                logger.info("launchARType=" + launchARType);
                
                return executeARTask(jobScript, jobUUID, launchARType, jobArg.getManualARUUID());
            }

            nodeJobScript = getARTaskScript(jobArg.getD2dServerUUID());
            String jobScriptFileName = SCHEDULER_AR_CONFIG_PATH + SCHEDULER_JOB_PREFIX + jobArg.getD2dServerUUID() + SCHEDULER_JOB_FILENAME_EXTENSION;
            
            if (nodeJobScript == null) {
                logger.error("XML file:" + jobScriptFileName + " is not existed!");
                AddActivityLog(2L, -1L, 62,
                    jobArg.getD2dServerUUID(), "ASSURED_RECOVERY_READ_XML_FAILED", jobScriptFileName);
                return -1L;
            }

            AssuredRecoveryTestInfo taskInfo = getTestInfo(nodeJobScript, jobArg.getTaskUUID());
            if (taskInfo == null) {
                logger.error("taskInfo == null!");
                AddActivityLog(2L, -1L, 62,
                	nodeJobScript.getNodeInfo().getNodeUUID(), "ASSURED_RECOVERY_TASK_INFO_INVALID");
                return -1L;
            }
            
            String backupDestination = taskInfo.getSessionInfo().getBackupDestination();
            if (isNullorEmpty(backupDestination)) {
                backupDestination = getBackupDestination(taskInfo, nodeJobScript.getNodeInfo());
                if (isNullorEmpty(backupDestination)) {
                    logger.error("backupDestination == null!");
                    AddActivityLog(2L, -1L, 62,
                    	nodeJobScript.getNodeInfo().getNodeUUID(), "ASSURED_RECOVERY_BACKUP_DESTINATION_INVALID");
                    return -1L;
                }
                taskInfo.getSessionInfo().setBackupDestination(backupDestination);
                // Persisted so later launches of the task find the destination without asking
                // again.
                updateXML(nodeJobScript);
            }

            AssuredRecoveryJobScript jobScript = new AssuredRecoveryJobScript();
            jobScript.getArNodes().add(nodeJobScript.getNodeInfo());
            jobScript.getArTestInfos().add(taskInfo);
            jobScript.setMspPlan(nodeJobScript.isMspPlan());

            // The launch type comes from the caller, for example 1 from startArJob after a backup
            // or 0 from the advanced scheduler.
            int launchARType = jobArg.getArLaunchType();
            return executeARTask(jobScript, jobUUID, launchARType, null);
        } catch (Exception e) {
            logger.error("launchArJob Exception: " + e.getMessage());
            AddActivityLog(2L, -1L, 62,
            	nodeJobScript != null ? nodeJobScript.getNodeInfo().getNodeUUID() : jobArg.getD2dServerUUID(),
            	"ASSURED_RECOVERY_LAUNCH_JOB_FAILED", e.getMessage());
            return -1L;
        }
    }

    /**
     * Finds the node's backup destination, or "" on failure. For RPS sessions it is the full
     * destination of the registered client matching the node and the session's datastore.
     * Otherwise it comes from the backup settings on the agentless proxy or on the node itself; a
     * local path is turned into an administrative share on that machine, and the session's user
     * name and password are replaced by that machine's credentials. Proxy "P1" with "D:\Backup"
     * gives "\\P1\D$\Backup".
     */
    private String getBackupDestination(final AssuredRecoveryTestInfo arTestInfo, final AssuredRecoveryNode arNode) {
        String backupDestination = "";
        if (arTestInfo.getSessionInfo().isRPSSession()) {
            try {
            	IRPSService4D2D rpsProxy = null;
            	rpsProxy = RPSServiceProxyManager.getRPSServiceClient(arTestInfo.getSessionInfo().getBackupOperatorHostname(), 
            			arTestInfo.getSessionInfo().getBackupOperatorUserName(), 
            			arTestInfo.getSessionInfo().getBackupOperatorPassword(), 
            			(int)arTestInfo.getSessionInfo().getBackupOperatorPort(), 
            			arTestInfo.getSessionInfo().getBackupOperatorProtocol(), "");
            	
                if (rpsProxy == null) {
                    logger.error("rpsProxy == null");
                    return backupDestination;
                }
                List<BackupD2D> d2ds = rpsProxy.getRegistedClientList();
                if (d2ds == null) {
                    logger.error("d2ds == null");
                    return backupDestination;
                }
                for (BackupD2D d2d : d2ds) {
                    if (StringUtil.isEmptyOrNull(d2d.getClientUUID()) || !d2d.getClientUUID().equalsIgnoreCase(arNode.getNodeUUID())
                        || !d2d.getDatastoreUUID().equalsIgnoreCase(arTestInfo.getSessionInfo().getRpsDatastoreUUID())) {
                        continue;
                    }
                    backupDestination = d2d.getFullBackupDestination();
                    break;
                }
                return backupDestination;
            } catch (Exception e) {
                logger.error("get backupInfo failed!" + e.getMessage());
                return backupDestination;
            }
        } else {
            WebServiceClientProxy client = getD2DClient(arNode);
            if (client == null) {
                logger.error("client == null");
                return backupDestination;
            }
            if (arNode.getIsAgentlessBackup()) {
                VirtualMachine vm = new VirtualMachine();
                vm.setVmInstanceUUID(arNode.getNodeUUID());
                VMBackupConfiguration backupInfo = null;
                try {
                    backupInfo = client.getServiceV2().getVMBackupConfiguration(vm);
                    backupDestination = backupInfo.getBackupVM().getDestination();
                    boolean isRemotePath = CommonUtil.isRemote(backupDestination);
                    if (!isRemotePath) {
                        // Turn a local path into an administrative share on the proxy
                        backupDestination = "\\\\" + arNode.getAgentlessNodeProxy().getNodeName() + "\\" + backupDestination.replace(":", "$");
                        arTestInfo.getSessionInfo().setUserName(arNode.getAgentlessNodeProxy().getUserName());
                        arTestInfo.getSessionInfo().setPassword(arNode.getAgentlessNodeProxy().getPassword());
                    }
                } catch (Exception e) {
                    logger.error("get backupInfo failed!" + e.getMessage());
                    return backupDestination;
                }
            } else {
                BackupConfiguration backupInfo = null;
                try {
                    backupInfo = client.getServiceV2().getBackupConfiguration();
                    backupDestination = backupInfo.getDestination();
                    boolean isRemotePath = CommonUtil.isRemote(backupDestination);
                    if (!isRemotePath) {
                        // Turn a local path into an administrative share on the source node
                        backupDestination = "\\\\" + arNode.getNodeName() + "\\" + backupDestination.replace(":", "$");
                        arTestInfo.getSessionInfo().setUserName(arNode.getUserName());
                        arTestInfo.getSessionInfo().setPassword(arNode.getPassword());
                    }
                    return backupDestination;
                } catch (Exception e) {
                    logger.error("get backupInfo failed!" + e.getMessage());
                    return backupDestination;
                }
            }
        }
        return backupDestination;
    }

    /**
     * Cancels a job once: a job already marked returns 0. The reason is logged as an activity (1
     * means the datastore is stopping, anything else the user), the job is marked, and
     * stopAssuredRecovery runs with its result returned; a ServiceException gives -1.
     */
    public long cancelArJob(String jobUUID, int cancelJobReason) {
        try {
            logger.info("cancelArJob: start. jobUUID =" + jobUUID);
            jobUUID = jobUUID.toUpperCase();
            // The mark is set before stopping, so a second request arriving during the stop also
            // returns 0.
            if(cancelledARJobs.get(jobUUID) != null){
                logger.info("The AR job has been cancelled.");
                return 0;
            }
            AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(jobUUID);
            long jobID = jobMonitor.getJobId();
            String nodeUUID = jobMonitor.getNodeUUID();
            if (cancelJobReason == 1) {
                logger.info("The AR job will be canceled due to data store is stopping.");
                AddActivityLog(1L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_CANCEL_JOB_BY_RPS");
            } else {
                logger.info("The AR job will be canceled due to the action of user.");
                AddActivityLog(1L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_CANCEL_JOB_BY_USER");
            }
            cancelledARJobs.put(jobUUID, true);
            return stopAssuredRecovery(jobUUID);
        } catch (ServiceException e) {
            logger.error("cancelArJob failed!" + e.getMessage());
            return -1;
        }
    }
    
    /**
     * Agent service client for the agentless proxy or the source node, built from stored
     * credentials and auth UUID; any exception gives null.
     */
    private WebServiceClientProxy getD2DClient(AssuredRecoveryNode arNode)
    {
        WebServiceClientProxy proxy = null;
        String protocol = "";
        String host = "";
        String userName = "";
        String password = "";
        int port;
        String authUuid;
        if (arNode.getIsAgentlessBackup())
        {
            logger.info("Get Hbbu proxy client.");
            protocol = arNode.getAgentlessNodeProxy().getProtocol();
            host = arNode.getAgentlessNodeProxy().getNodeName();
            port = arNode.getAgentlessNodeProxy().getPort();
            authUuid = arNode.getAgentlessNodeProxy().getNodeAuthID();
            userName = arNode.getAgentlessNodeProxy().getUserName();
            password = arNode.getAgentlessNodeProxy().getPassword();
        }
        else
        {
            logger.info("Get Source node client.");
            protocol = arNode.getProtocol();
            host = arNode.getNodeName();
            port = arNode.getPort();
            authUuid = arNode.getNodeAuthID();
            userName = arNode.getUserName();
            password = arNode.getPassword();
        }
        try
        {
            proxy = AgentServiceProxyManager.getAgentServiceClient(
                host,
                userName,
                password,
                port,
                protocol,
                authUuid
            );
        }
        catch (Exception ex)
        {
            logger.error("Get D2D client fail." + ex.getMessage());
        }
        return proxy;
    }

	/**
	 * Deploys for nodes backing up to RPS. The RPS version is checked once for all nodes. Per
	 * node, an earlier registration of the same task is undone first: from RPS when it used a
	 * different datastore, from the agent when it was not an RPS session. Then the merged script
	 * is saved and this proxy registered with RPS; failures add errors for that node only, and the
	 * next node goes on.
	 */
	private void backupToRpsARDeploy(AssuredRecoveryJobScript config, List<PolicyDeploymentError> errorList){
		//step1:check the RPS version
		if (!validateRpsVesion(config,errorList)){
			return;
		}
		// step2:get session info from config xml.
		AssuredRecoveryTestInfo cfgTaskInfo = config.getArTestInfos().get(0);
		SessionInfo cfgSession = cfgTaskInfo.getSessionInfo();
		for (AssuredRecoveryNode arNode:config.getArNodes()){
			try {
				//step2:get session from current running node info.
				try {
					AssuredRecoveryTestInfo taskInfo = getARTaskInfo(arNode.getNodeUUID(),cfgTaskInfo.getTaskUUID());;
					if (taskInfo != null) {
						SessionInfo session = taskInfo.getSessionInfo();
						if (session.isRPSSession()) {
							if (!cfgSession.getRpsDatastoreUUID().equalsIgnoreCase(session.getRpsDatastoreUUID())) {
								logger.info(new StringBuilder("unregister old dastore[").append(session.getDataStoreName()).append("] from RPS.").toString());
								boolean ret = registerToRPS(taskInfo, arNode.getNodeUUID(), false);
								if (!ret) {
									logger.warn("Failed unregister from RPS.");
								}
							}
						}
						else {
							logger.info("unregister Agent information from Agent.");
							boolean ret = registerToAgent(taskInfo, arNode, false);
							if (!ret) {
								logger.warn(new StringBuilder("Failed unregister for node:").append(arNode.getNodeName()).toString());
							}
						}
					}
				}
				catch(Exception e) {
					logger.warn(new StringBuilder("unregister old information exception:").append(e).toString());
				}
				if(!saveNodeJobScript(arNode,config, errorList)){
					continue;
				}
				logger.info("Registering Agent information to RPS.");
				boolean ret = registerToRPS(cfgTaskInfo, arNode.getNodeUUID(),true);
				if (!ret) {
					logger.error("Failed register to RPS.");
					addError(errorList,arNode,1,
							FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_REGISTER_PROXY_INFO_TO_RPS
							,new Object[]{cfgSession.getBackupOperatorHostname()});
				}			
			} catch (Exception e) {
				logger.info(String.format(new StringBuilder("backupToRpsARDeploy Exception.").append(e).toString()));
				addError(errorList,arNode,1
						,FlashServiceErrorCode.ASSURED_RECOVERY_DEPLOY_EXCEPTION,new String[]{e.toString()});
			}			
		}
	}
	/**
	 * agentless backup-to-share-folder type
	 */
	private void agentlessBackupToShareFolderARDeploy(AssuredRecoveryJobScript config,List<PolicyDeploymentError> errorList){
		// Agentless nodes backing up to a share folder, per node: check the agentless proxy's
		// version, unregister an earlier RPS registration of the task, save the script and
		// register this proxy on the agentless proxy.
		for (AssuredRecoveryNode arNode:config.getArNodes()){
			try {
				AssuredRecoveryTestInfo cfgTaskInfo = config.getArTestInfos().get(0);
				if(!validateAgentVesion(cfgTaskInfo,arNode,errorList)){
					continue;
				}

				try {
					AssuredRecoveryTestInfo taskInfo = getARTaskInfo(arNode.getNodeUUID(), cfgTaskInfo.getTaskUUID());
					if (taskInfo != null) {
						SessionInfo session = taskInfo.getSessionInfo();
						if (session.isRPSSession()) {
							logger.info(new StringBuilder("unregister old dastore[").append(session.getDataStoreName()).append("] from RPS.").toString());
							boolean ret = registerToRPS(taskInfo, arNode.getNodeUUID(), false);
							if (!ret) {
								logger.warn("Failed unregister from RPS.");
							}
						}
					}
				}
				catch(Exception e){
					logger.warn(new StringBuilder("Unregister from RPS exception:").append(e).toString());
				}

				if(!saveNodeJobScript(arNode,config, errorList)){
					continue;
				}
				logger.info("Registering proxy server information to agentless node proxy.");
				boolean ret = registerToAgent(cfgTaskInfo, arNode , true);
				if(!ret){
					String nodeName =  arNode.getAgentlessNodeProxy().getNodeName();
					logger.error(new StringBuilder("Failed register to node:").append(nodeName).toString());
					addError(errorList,arNode,1,
							FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_REGISTER_PROXY_INFO_TO_AGENT
							,new String[]{nodeName});
				}			
			} catch (Exception e) {
				logger.info(String.format(new StringBuilder("agentlessBackupToShareFolderARDeploy Exception.").append(e).toString()));
				addError(errorList,arNode,1
						,FlashServiceErrorCode.ASSURED_RECOVERY_DEPLOY_EXCEPTION,new String[]{e.toString()});
			}			
		}
	}

	/**
	 * agent backup-to-share-folder type
	 */
	private void agentBackupToShareFolderARDeploy(AssuredRecoveryJobScript config,List<PolicyDeploymentError> errorList){
		// Agent nodes to a share folder run with one thread per node, each executing
		// ARDeployCallable, and errors are collected in node order. A task that throws is logged
		// and cancelled without an error entry. An empty node list makes newFixedThreadPool(0)
		// throw IllegalArgumentException; the catch then adds an error for each of zero nodes, so
		// nothing is reported. The pool is shut down in finally.
		List tList = new ArrayList();
		ExecutorService pool = null;
		try {
			//Use nodeList size as fixed thread pool size
			int threadNum = config.getArNodes().size();
			pool = Executors.newFixedThreadPool(threadNum);
			logger.info(new StringBuilder("Node number:").append(config.getArNodes().size()).toString());
			//Multi thread to deploy AR task.
			int i = 0;
			for (i = 0; i<config.getArNodes().size(); i++)
			{
				Callable c = new ARDeployCallable(config.getArNodes().get(i),  config);
				tList.add(c);
			}

			List futureList = new ArrayList();
			for (i = 0; i < tList.size(); ++i)
			{
				Future f = pool.submit((Callable) tList.get(i));
				futureList.add(f);
			}
			Iterator it = futureList.iterator();
			while (it.hasNext())
			{
				Future f = (Future)it.next();
				try
				{
					// get blocks, so results are gathered in submission order while the tasks run
					// in parallel.
					List result = (List)f.get();
					for(PolicyDeploymentError error:(List<PolicyDeploymentError>)result)
					{
						errorList.add(error);
					}

				} 
				catch (Exception e)
				{
					logger.error(new StringBuilder("The thread exception:").append(e.getMessage()).toString());
					f.cancel(true);
				}
			}

			logger.info("All threads are executed!");

		} 
		catch (Exception e) {
			logger.info(String.format(new StringBuilder("agentBackupToShareFolderARDeploy Exception.").append(e).toString()));
			addError(errorList,config.getArNodes(),1
					,FlashServiceErrorCode.ASSURED_RECOVERY_DEPLOY_EXCEPTION,new String[]{e.toString()});
		}
		finally {
			if(pool!=null) pool.shutdown();
		}
	}

	/**
	 * Builds the node's script from this node and the config's test infos, stamps plan name, UUIDs
	 * and state on the first test info, and clears its backup destination so launchArJob looks it
	 * up at run time through getBackupDestination. Then merges it into the node's file; false when
	 * storing failed.
	 */
	private boolean saveNodeJobScript(AssuredRecoveryNode arNode, AssuredRecoveryJobScript config,List<PolicyDeploymentError> errorList) {

		AssuredRecoveryNodeJobScript nodeJobScript = new AssuredRecoveryNodeJobScript();
		nodeJobScript.setMspPlan(config.isMspPlan());
		nodeJobScript.setNodeInfo(arNode);
		nodeJobScript.setArTestInfos(config.getArTestInfos());
		nodeJobScript.getArTestInfos().get(0).setPlanName(config.getPlanName());
		nodeJobScript.getArTestInfos().get(0).setPlanUUID(config.getPlanUUID());
		nodeJobScript.getArTestInfos().get(0).setPlanGlobalUUID(config.getPlanGlobalUUID());
		nodeJobScript.getArTestInfos().get(0).setPlanState(config.getPlanState());
		logger.info(new StringBuilder("backupDestination is :").append(config.getArTestInfos().get(0).getSessionInfo().getBackupDestination()).toString());
		nodeJobScript.getArTestInfos().get(0).getSessionInfo().setBackupDestination("");
		if(!storeToXML(nodeJobScript, errorList)){
			return false;
		}
		return true;
	}
	/**
	 * Undeploys agent nodes in parallel with ARUnDeployCallable, one thread per node, collecting
	 * errors in node order, with the same failure handling as the deploy counterpart.
	 */
	private void agentBackupToShareFolderARUnDeploy(String planGlobalUUID,String taskUUID, List<AssuredRecoveryNode> arNodes, List<PolicyDeploymentError> errorList){
		List tList = new ArrayList();
		ExecutorService pool = null;
		try
		{
			//Use nodeList size as fixed thread pool size
			int threadNum = arNodes.size();
			pool = Executors.newFixedThreadPool(threadNum);
			logger.info(new StringBuilder("thread number:").append(arNodes.size()).toString());
			//Multi thread to undeploy AR task.
			for (int i = 0; i<arNodes.size(); i++)
			{
				Callable c = new ARUnDeployCallable(arNodes.get(i),  planGlobalUUID, taskUUID);
				tList.add(c);
			}
			List futureList = new ArrayList();
			for (int i = 0; i < tList.size(); ++i)
			{
				Future f = pool.submit((Callable) tList.get(i));
				futureList.add(f);

			}
			Iterator it = futureList.iterator();
			while (it.hasNext())
			{
				Future f = (Future)it.next();
				try
				{
					List result = (List)f.get();
					for(PolicyDeploymentError error:(List<PolicyDeploymentError>)result)
					{
						errorList.add(error);
					}
				} 
				catch (Exception e)
				{
					logger.error(new StringBuilder("The thread exception:").append(e.getMessage()).toString());
					f.cancel(true);
				}
			}
			logger.info("All threads are executed!");
		}
		catch(Exception e){
			logger.error(new StringBuilder("AgentbackupToShareFolderARUnDeploy Exception:").append(e.getMessage()).toString());
			addError(errorList,arNodes,1
					,FlashServiceErrorCode.ASSURED_RECOVERY_UNDEPLOY_EXCEPTION,new String[]{e.toString()});
		}
		finally
		{
			if(pool!=null) pool.shutdown();		
		}
	}
	/**
	 * Accepts an RPS version major.minor of 6.5 or later: 6.5 and 7.0 pass, while 6.0 adds
	 * RPS_VERSION_TOO_OLD. A missing client or version, or any exception, adds
	 * Common_CantConnectNode with the RPS host for every node.
	 */
	private boolean validateRpsVesion(AssuredRecoveryJobScript config,List<PolicyDeploymentError> errorList){
		SessionInfo session = config.getArTestInfos().get(0).getSessionInfo();
		try {
			IRPSService4D2D client = RPSServiceProxyManager.getRPSServiceClient(session.getBackupOperatorHostname(), 
					session.getBackupOperatorUserName(), session.getBackupOperatorPassword(),(int)session.getBackupOperatorPort()
					, session.getBackupOperatorProtocol(),"");
			
			if (client == null){
				logger.error("client == null");
				addError(errorList,config.getArNodes(),1,FlashServiceErrorCode.Common_CantConnectNode,
						new Object[]{session.getBackupOperatorHostname()});
				return false;
			}

			RPSVersionInfo rpsVer = (client.getVersionInfo());
			if (rpsVer == null){
				logger.error("rpsVersionInfo is null");
				this.addError(errorList,config.getArNodes(),1,FlashServiceErrorCode.Common_CantConnectNode,
						new Object[]{session.getBackupOperatorHostname()});
				return false;
			}

			String rpsVersion = new StringBuilder().append(rpsVer.getMajorVersion()).append(".").append(rpsVer.getMinorVersion()).toString();
			logger.info(new StringBuilder("rpsVersionInfo is: ").append(rpsVersion).toString());
			BigDecimal version = new BigDecimal(rpsVersion);
			if (version.compareTo(new BigDecimal(UDP_V6_5)) >= 0){
				return true;
			}
			else{
				logger.error("rps Version is too old.");
				addError(errorList,config.getArNodes(),1, 
						FlashServiceErrorCode.ASSURED_RECOVERY_RPS_VERSION_TOO_OLD, new Object[]{session.getBackupOperatorHostname()});
				return false;
			}
		}
		catch (Exception e) {
			logger.error(new StringBuilder("fail to connect to RPS. Exception: ").append(e.getMessage()).toString());
			addError(errorList,config.getArNodes(),1,FlashServiceErrorCode.Common_CantConnectNode,
					new Object[]{session.getBackupOperatorHostname()});
			return false;
		}
	} 
	/**
	 * Same check for the agent that will receive the registration, the agentless proxy or the node
	 * itself, with errors for this node only.
	 */
	private boolean validateAgentVesion(AssuredRecoveryTestInfo taskInfo,AssuredRecoveryNode arNode,
			List<PolicyDeploymentError> errorList){
		String agentName = "";
		if (arNode.getIsAgentlessBackup()) {
			agentName =  arNode.getAgentlessNodeProxy().getNodeName();
		}
		else {
			agentName =  arNode.getNodeName();
		}
		
		try {
			WebServiceClientProxy client  = getD2DClient(arNode);
			if (client == null){
				logger.error("client == null");
				addError(errorList,arNode,1,FlashServiceErrorCode.Common_CantConnectNode,
					new Object[]{agentName});
				return false;
			}
			VersionInfo agentVer = client.getServiceV2().getVersionInfo();
			if (agentVer == null){
				logger.error("agent VersionInfo is null");
				addError(errorList,arNode,1,FlashServiceErrorCode.Common_CantConnectNode,
					new Object[]{agentName});
				return false;
			}
			String agentVersion = new StringBuilder().append(agentVer.getMajorVersion()).append(".").append(agentVer.getMinorVersion()).toString();
			logger.info(new StringBuilder("rpsVersionInfo is: ").append(agentVersion).toString());
			BigDecimal version = new BigDecimal(agentVersion);
			if (version.compareTo(new BigDecimal(UDP_V6_5)) >= 0){
				return true;
			}
			else{
				logger.error("agent Version is too old.");
				addError(errorList,arNode,1, 
					FlashServiceErrorCode.ASSURED_RECOVERY_AGENT_VERSION_TOO_OLD, new Object[]{agentName});
				return false;
			}
		}
		catch (Exception e) {
			logger.error(new StringBuilder("fail to connect to agent. Exception: ").append(e.getMessage()).toString());
			addError(errorList,arNode,1,FlashServiceErrorCode.Common_CantConnectNode,
					new Object[]{agentName});
			return false;
		}
	}
	/**
	 * HYPERV, VMWARE or null, as in the config form; the VMWARE branch casts the hypervisor info
	 * to VMWareInfo.
	 */
	public IHypervisor getHypervisor(AssuredRecoveryTestInfo para)
	{
		if(para.getHypervisorType() == HypervisorType.HYPERV)
		{
			return new HyperVOperation();
		}
		else if(para.getHypervisorType()==	HypervisorType.VMWARE)
		{
			return new VMWareOperation(
					para.getHypervisorInfo().getHostname(),
					para.getHypervisorInfo().getUserName(),
					para.getHypervisorInfo().getPassword(),
					 ((VMWareInfo) para.getHypervisorInfo()).getProtocol(),
					true,
					((VMWareInfo) para.getHypervisorInfo()).getPort() );

		}
		else return null;
	}
	/**
	 * Runs only for test method 0 on VMWARE. Results 1 to 4 count as installed; 3010 adds a
	 * reboot-needed error, and any other result or an exception a failed-install error, each of
	 * type 2 for every node.
	 */
	private void installVDDKDriver(AssuredRecoveryTestInfo arTestInfo, List<AssuredRecoveryNode> arNodes, List<PolicyDeploymentError> errorList) {
		
		if (arTestInfo.getTestMethods().get(0).getTestMethod() != 0L) {
			return;
		}
		if (arTestInfo.getHypervisorType() == HypervisorType.VMWARE) {
			logger.info(("Installing VMware VDDK Service : vstor2-mntapi20-shared"));
			try {
				int VDDKInstalledResult = HAService.getInstance().installVDDKService();
				if ((VDDKInstalledResult >= 1) && (VDDKInstalledResult <= 4)) {
					logger.info(("Succefully install the vddk service."));
				} else if (VDDKInstalledResult == 3010) {
					logger.warn(new StringBuilder("The VDDK service need to reboot the machine:").append(arTestInfo.getRecoveryServer()).toString());
					addError(errorList, arNodes, 2, 
							FlashServiceErrorCode.ASSURED_RECOVERY_INSTALL_VDDK_SERVICE_NEED_REBOOT, 
							new Object[] { arTestInfo.getRecoveryServer() });
				} else {
					logger.warn(("Failed to install the VDDK Service"));
					addError(errorList, arNodes, 2, 
							FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_INSTALL_VDDK_SERVICE, 
							new Object[] { arTestInfo.getRecoveryServer(),"vstor2-mntapi20-shared" });
				}
			}
			catch (Exception e)
			{
				logger.error(new StringBuilder("installVDDKDriver exception: ").append(e.getMessage()).toString());
				addError(errorList, arNodes, 2, 
						FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_INSTALL_VDDK_SERVICE, 
						new Object[] { arTestInfo.getRecoveryServer(),"vstor2-mntapi20-shared" });
			}
		}
	}
	
    /**
     * Pauses (true) or resumes merges of the node's backups around the test. RPS sessions go to
     * the RPS with the datastore; others to the instant VM service on the agentless proxy or the
     * node. Returns the service's result, or -1 for a missing RPS client or any exception;
     * runARJob treats 0 as success.
     */
    protected int pauseOrResumeMerge(AssuredRecoveryJobScript jobScript, boolean isPause)
    {
      int result = -1;
      try
      {
         SessionInfo session = (jobScript.getArTestInfos().get(0)).getSessionInfo();
         AssuredRecoveryNode arNode = jobScript.getArNodes().get(0);
         if (session.isRPSSession()) {
           IRPSService4D2D client = RPSServiceProxyManager.getRPSServiceClient(session.getBackupOperatorHostname(), 
        		   session.getBackupOperatorUserName(), session.getBackupOperatorPassword(),(int)session.getBackupOperatorPort()
        		   , session.getBackupOperatorProtocol(),"");
         
           if (client == null) {
             logger.error("pauseOrResumeMerge:client == null");
             return result;
           }
           if (isPause) {
             result = client.pauseMergeUsingDataStoreUUID(MergeAPISource.D2D_JOBS, arNode.getNodeUUID(), session.getRpsDatastoreUUID());
           }
           else {
             result = client.resumeMergeUsingDataStoreUUID(MergeAPISource.D2D_JOBS, arNode.getNodeUUID(), session.getRpsDatastoreUUID());
           }
           return result;
         }
         
         String loginUUID = "";
         String hostName = "";
         int port = 0;
         String protocol = "";
		 if(arNode.getIsAgentlessBackup()){
		    loginUUID =  arNode.getAgentlessNodeProxy().getNodeAuthID();
		    hostName =  arNode.getAgentlessNodeProxy().getNodeName();
		    port =  arNode.getAgentlessNodeProxy().getPort();
		    protocol =  arNode.getAgentlessNodeProxy().getProtocol();
		 }
		 else {
			 loginUUID =  arNode.getNodeAuthID();
			 hostName =  arNode.getNodeName();
			 port =  arNode.getPort();
			 protocol =  arNode.getProtocol();
		 }
		 WebServiceClientProxy proxy = HAService.getInstantVMService(loginUUID,
				 hostName,
	        	  port,protocol);
 
         if (isPause) {
           result = proxy.getInstantVMService().pauseMerge(arNode.getNodeUUID());
         }
         else {
           result = proxy.getInstantVMService().resumeMerge(arNode.getNodeUUID());
         }
      } catch (Exception e) {
        logger.error(new StringBuilder("pauseOrResumeMerge exception: ").append(e.getMessage()).toString());
      }
      return result;
    }
    
    /**
     * Key for runningARJobs; String.valueOf turns a null node into "null", and "N1" with "T1"
     * gives "N1_T1".
     */
    private String getARJobKey(String nodeUUID,String taskUUID){
    	return new StringBuilder(String.valueOf(nodeUUID)).append("_").append(taskUUID).toString();
    }
    private boolean isARJobRunning(String nodeUUID,String taskUUID){
    	String jobKey = getARJobKey(nodeUUID,taskUUID);
    	return runningARJobs.containsKey(jobKey);
    }
    private void addRunningARJob(String nodeUUID,String taskUUID,Long jobID){
    	String jobKey = getARJobKey(nodeUUID,taskUUID);
    	runningARJobs.put(jobKey, jobID);
    }
    private void removeRunningARJob(String nodeUUID,String taskUUID,Long jobID){
    	String jobKey = getARJobKey(nodeUUID, taskUUID);
    	runningARJobs.remove(jobKey);
    	logger.info(String.format("Assured Recovery job [%s] was removed from the running queue.", jobID));
    }
    private Long getRunningARJob(String nodeUUID,String taskUUID){
    	String jobKey = getARJobKey(nodeUUID, taskUUID);
    	return runningARJobs.get(jobKey);
    }
    /**
     * Returns 0 when the job thread started and -1 otherwise; the job's own result is recorded
     * later by SetARJobStatus.
     */
    private long executeARTask(AssuredRecoveryJobScript jobScript,String jobUUID,int launchARType,String manualARUUID)
    {
		if(this.startARThread(jobScript, jobUUID,launchARType,manualARUUID))
		{  
			 
			return 0L;
		}
	    return -1L;
    }
	
	
	/**
	 * Set the AssuredRecovery job status.
	 * @param jobUUID     The AssuredRecovery job UUID.
	 * @param nodeUUID    The node UUID.
	 * @param jobID       The job ID.
	 * @param status      The Assured Recovery job status.
	 */
	public void SetARJobStatus(String jobUUID, String nodeUUID, long jobID, long status, String manualARUUID){
		// Final step of every threaded job and of jobs resumed after a restart. Marks the monitor
		// finished and ends job history, then from the script builds or reads the test result,
		// measures RTA from job history, writes RTA to the session and sends alerts. Afterwards a
		// crashed job (7) is stopped, and the config, monitor, script, manual cache entry and
		// cancel mark are removed. The script is still needed by the first part, so
		// removeJobScript comes last.
		try {
			AssuredRecoveryJobMonitor jobMonitor = this.getAssuredRecoveryJobMonitor(jobUUID);
			if(jobMonitor != null){
				synchronized(jobMonitor){
					jobMonitor.setFinished(true);
					jobMonitor.setJobStatus(status);
					
					markJobHistory(jobMonitor);
				}
			}

			try{
				InstantVMConfig ivmConfig = this.getARJobScript(jobUUID);
				if(ivmConfig != null){
					//Save test result for this Assured Recovery.
					AssuredRecoveryTestResult result =  this.getAssuredRecoveryTestResult(ivmConfig);
					// With no result file entry, a minimal result is made with method name "IVM"
					// for test method 0, otherwise "IVHD", and verify status 1.
					if(result == null){
						result = new AssuredRecoveryTestResult();
						result.setArTestServer(ivmConfig.getProxyHostname());
						result.setJobID(ivmConfig.getJobID());
						result.setNodeName(ivmConfig.getInstantVMNodes().get(0).getNodeName());
						result.setNodeUUID(ivmConfig.getInstantVMNodes().get(0).getNodeUUID());
						result.setSessionNumber(ivmConfig.getInstantVMNodes().get(0).getSessionInfo().getSessionNum());
						result.setSessionUUID(ivmConfig.getInstantVMNodes().get(0).getSessionInfo().getSessionUUID());
						TestMethodResult methodResult = new TestMethodResult();
						if(ivmConfig.getInstantVMNodes().get(0).getTestMethods().get(0).getTestMethod() == 0){
							methodResult.setMethodName("IVM");
						}else{
							methodResult.setMethodName("IVHD");
						}
						
						result.getTestMethod().add(methodResult);
						result.setVerifyStatus(1L);
					}
					
					JJobHistory jobHistory = new JJobHistory();
					long jobRTA = 0;
					int ret = this.getNativeFacade().getOneJobHistory(ivmConfig.getJobID(), jobHistory);
					try {

						if (ret == 0) {
							// The history times are on the 24-hour clock.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
							Date startDate = dateFormat.parse(jobHistory.getJobUTCStartTime());
							Date endDate = dateFormat.parse(jobHistory.getJobUTCEndTime());
							// RTA in whole seconds from history start to end: 10:00:00 to 10:12:30
							// gives 750. A failed history read or parse leaves 0, which is still
							// written.
							jobRTA = (endDate.getTime() - startDate.getTime()) / MillisecondsOfOneSecond;
						}else{
							logger.error("Failed to get the job history from DB.");
						}
					} catch (ParseException e) {
						logger.error("Failed to get the job running time, " + e.getMessage());
					}finally{
						//Set the RTA(recovery Time Actual) for the assured recovery result.
						result.setRecoveryTimeActualInSecond("" + jobRTA);
						logger.info("Assured Recovery job RTA is " + jobRTA + ". Job ID is " + jobID);
						this.setRTAValue(ivmConfig, jobRTA);
					}
					
					if(ivmConfig.getEmailAlertType() != 0L && result != null){
						//Send the alert if needed.
						this.sendAssuredRecoveryAlert(result, ivmConfig.getEmailModel(),  ivmConfig.getEmailAlertType(), status);
					}
				}
			}catch(Exception e){
				logger.error(e);
			}
			
			cleanEnvironment(status, jobUUID);
			this.removeARJob(jobUUID);
			this.removeARJobMonitor(jobUUID);
			this.removeJobScript(jobUUID);
			if(!isNullorEmpty(manualARUUID)){
				manualARScripts.remove(manualARUUID);
			}
			
			cancelledARJobs.remove(jobUUID);
			
		} catch (Exception e) {
			logger.error(e);
		}
	}
	/**
	 * Set the RTA(Recover Time Actual) to the session.
	 * @param arConfig
	 * @param rta
	 */
	public void setRTAValue(InstantVMConfig arConfig, long rta){		
		// Writes the RTA for the job into the tested session's folder
		// "<destination>\VStore\<session>\", connecting with the session credentials and
		// disconnecting in finally. Failures are logged only.
		InstantVMNode node = arConfig.getInstantVMNodes().get(0);
		
		String remotePath = node.getSessionInfo().getBackupDestination();
		if(!remotePath.endsWith("\\")){
				remotePath += "\\";
		}			
		remotePath += "VStore\\" + node.getSessionInfo().getSessionNum() + "\\";

		try {
			this.getNativeFacade().NetConn(node.getSessionInfo().getUserName(), node.getSessionInfo().getPassword(), remotePath);
			this.getNativeFacade().writeAssuredRecoveryRTA(remotePath, arConfig.getJobID(), rta);
		} catch (Exception e) {
			logger.error("Failed to connect to the remote path " + remotePath);
			return;
		}finally{
			try {
				this.getNativeFacade().disconnectRemotePath(remotePath, "", node.getSessionInfo().getUserName(), node.getSessionInfo().getPassword(), false);
			} catch (ServiceException e) {
				logger.error("Failed to disconnect from the remote path.");
			}
		}
	}
	
	/**
	 * Clean the environment while job finished.
	 * --Stop the Assured Recovery Server.
	 * @param status
	 */
	public void cleanEnvironment(long status, String jobUUID){
		// Only status 7 (agent crashed) stops the instant VM; other statuses need no cleanup here.
		try{
			if(status == 7L){
				this.stopAssuredRecovery(jobUUID);
			}
		}catch(Exception e){
			logger.error(e);
		}
	}
	
	/**
	 * Run the AssuredRecovery job.
	 * @param jobScript
	 * @param jobUUID
	 * @param jobID
	 * @param launchARType
	 * @return
	 */
	public int runARJob(AssuredRecoveryJobScript jobScript, String jobUUID, long jobID,
			int launchARType) {
		// Runs one job on its thread and returns its status: 1 finished, 2 cancelled, 3 failed, 7
		// crashed, 11 skipped. Steps: license check, skip a backup-triggered job while the node
		// and task are busy, take the node-and-task key, check that sessions exist, check the plan
		// with the console and its pause state, validate the platform for test method 0, pause
		// merges unless RPS, run startARJob, resume merges. The key is released in finally; the
		// first two checks return before it is taken.
		logger.info("Entering run Assured Recovery Job.");
		
		AssuredRecoveryNode arNode = jobScript.getArNodes().get(0);
		AssuredRecoveryTestInfo arTestInfo = jobScript.getArTestInfos().get(0);
		
		String nodeName = arNode.getNodeName();
		String nodeUUID = arNode.getNodeUUID();
		String taskUUID = arTestInfo.getTaskUUID();
		
		logger.info("PlanName is [" + arTestInfo.getPlanName() 
				+ "]. PlanGlobalUUID = " + arTestInfo.getPlanGlobalUUID() + ".");
		logger.info("PlanUUID = " + arTestInfo.getPlanUUID() 
				+ ", TaskUUID = " + taskUUID + ".");
		logger.info("The current node is [" + nodeName 
				+ "]. NodeUUID = " + nodeUUID + ".");

		SessionInfo sessionInfo = arTestInfo.getSessionInfo();

		// Check license
		LICENSEDSTATUS licStatus = null;
		try {
			licStatus = InstantVMService.getInstance().checkLicense(arNode.getNodeName(),
					arNode.getNodeUUID(), sessionInfo, false);

			if (licStatus != LICENSEDSTATUS.TRIAL && licStatus != LICENSEDSTATUS.VALID) {
				logger.error("Failed to check license for node " + arNode.getNodeName());
				this.AddActivityLog(2L, jobID, 62, arNode.getNodeUUID(), "ASSURED_RECOVERY_JOB_LICENSE_CHECK_FAIL", arNode.getNodeName());
				return 3;
			} else {
				logger.info("Check license successfully. The license is valid.");
			}
		} catch (LicenseCheckException e) {
			this.AddActivityLog(2L, jobID, 62, arNode.getNodeUUID(), "ASSURED_RECOVERY_JOB_LICENSE_GET_MACHINEINFO_FAIL", arNode.getNodeName());
			logger.error("Failed to check license for node " + arNode.getNodeName() 
					+ ". Failed to get machine information.");
			return 3;
		}
		
		// Only launch type 1 is skipped; other launch types run even while the key is held.
		if(launchARType == 1 && this.isARJobRunning(nodeUUID, taskUUID)){
			Long runningJobID = this.getRunningARJob(nodeUUID, taskUUID);
			logger.warn("Skip this job as there is Assured Recovery job [" + runningJobID + "] is running.");
			
			this.AddActivityLog(1L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_ANOTHER_AR_JOB_RUNNING", String.valueOf(runningJobID), String.valueOf(runningJobID));
			return 11;
		}
		
		try {
			logger.info("Lock the Assured Recovery Job. NodeUUID = " + nodeUUID + " TaskUUID = " + taskUUID + ".");
			
			// Lock the AR job.
			this.addRunningARJob(nodeUUID, taskUUID, jobID);

			// This list only tells whether anything is to be tested; startARJob picks the sessions
			// again through GetNeedToBeCheckedARSessions.
			List arSessionList = new ArrayList();
			int retCode = this.getARSessions(arTestInfo.getSessionInfo(), arSessionList, launchARType);
			logger.info("getARSessions retCode = " + retCode);

			if (retCode == GET_SESSION_OK && arSessionList.size() == 0) {
				// No sessions with a backup period set is reported as no period sessions,
				// otherwise as nothing to check; both finish with 1.
				if (sessionInfo.getSessionFilter().getBackupPeriod() != SessionFilter.BACKUP_PERIOD_INVALID) {
					logger.info("There are no period sessions that need to be checked.");
					this.AddActivityLog(0L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_THERE_ARE_NO_PERIOD_BACKUP_SESSION", arNode.getNodeName());
					return 1;
				} else {
					logger.info("There are no sessions need to be checked.");
					this.AddActivityLog(0L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_NO_SESSION_NEED_TO_BE_CHECKED", arNode.getNodeName());
					return 1;
				}
			} else if (retCode == GET_SESSION_FROM_DESTINATION_FAILED) {
				this.AddActivityLog(2L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_GET_SESSION_FROM_DESTINATION_FAILED", sessionInfo.getBackupDestination(), sessionInfo.getUserName());
				return 3;
			} else if (retCode == SESSION_INFO_CONFIGURED_BY_USER_ERROR) {
				this.AddActivityLog(2L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_SESSION_INFO_CONFIGURED_BY_USER_NOT_CORRECT");
				return 3;
			} else if (retCode == SESSION_FILTER_NOT_COFIGURED_BY_USER) {
				this.AddActivityLog(2L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_SESSION_FILTER_NOT_CONFIGURED_BY_USER");
				return 3;
			} else if (retCode == GET_SESSION_EXCEPTION) {
				this.AddActivityLog(2L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_GET_SESSION_EXCEPTION", arTestInfo.getRecoveryServer());
				return 3;
			}
			
			// Check the node is protected by current plan
			if (!this.CheckIfNodeProtectedByCurrentPlan(jobScript, jobID)) {
				logger.warn("The node is not protected by current plan [" + arTestInfo.getPlanName() 
						+ "]. Skip this Job. PlanGlobalUUID = " + arTestInfo.getPlanGlobalUUID() 
						+ ", PlanUUID = " + arTestInfo.getPlanUUID() + ".");
				this.AddActivityLog(1L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_NODE_NODE_PROTECTED_BY_PLAN", arNode.getNodeName());
				return 11;
			}
			
			// Skip the job while the plan is paused.
			if (arTestInfo.getPlanState() == 0 ) {
				logger.warn("Plan [" + arTestInfo.getPlanName() + "] is paused and skip this job. "
						+ "PlanGlobalUUID = " + arTestInfo.getPlanGlobalUUID() 
						+ ", PlanUUID = " + arTestInfo.getPlanUUID() + ".");
				this.AddActivityLog(1L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_PLAN_IS_PAUSED", arTestInfo.getPlanName());
				return 11;
			}
			
			// Validate the destination platform for the IVM test method.
			TestMethod testMethod = arTestInfo.getTestMethods().get(0);
			if (testMethod.getTestMethod() == 0L) {
				if (!validatePlatformDestination(arNode, arTestInfo, jobID)) {
					logger.error("Failed to validate the destination platform.");
					return 3;
				}
			}
			
			// Pause merge before run Assured Recovery Job
			if (!arTestInfo.getSessionInfo().isRPSSession()) {
				logger.info("Try to pause merge job before run Assured Recovery job.");
				int ret = this.pauseOrResumeMerge(jobScript, true);
				if ( ret != 0 ) {
					logger.warn("Failed to pause merge job. ret = " + ret);
				} else {
					logger.info("Pause merge job successfully.");
				}
			}
			
			int jobStatus = this.startARJob(jobScript, jobUUID, jobID, launchARType);
			
			// Resume merge after Assured Recovery Job finished
			if (!arTestInfo.getSessionInfo().isRPSSession()) {
				logger.info("Try to resume merge job after Assured Recovery job.");
				int ret = this.pauseOrResumeMerge(jobScript, false);
				if ( ret != 0 ) {
					logger.warn("Failed to resume merge job. ret = " + ret);
				} else {
					logger.info("Resume merge job successfully.");
				}
			}
			
			logger.info("Exiting run Assured Recovery Job.");
			return jobStatus;

		} catch (Exception e) {
			logger.error("Run Assured Recovery Job Exception : " + e.getMessage());
			this.AddActivityLog(2L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_LAUNCH_JOB_FAILED", e.getMessage());
			throw e;
		}finally{
			logger.info("Unlock the Assured Recovery Job. NodeUUID = " + nodeUUID + " TaskUUID = " + taskUUID + ".");
			// Remove the job locker of the node and plan
			this.removeRunningARJob(nodeUUID, taskUUID, jobID);
		}
		
	}
	
	/**
	 * Start a thread to run Assured Recovery Job.
	 * @param jobScript
	 * @param jobUUID
	 * @param launchARType
	 * @param manualARUUID
	 * @return
	 */
	private boolean startARThread(AssuredRecoveryJobScript jobScript, String jobUUID,
			int launchARType, String manualARUUID){		
		// Each job gets its own new Thread, not a pool thread; true means start did not throw.
		try{
			Thread thread = new Thread(new AssuredRecoveryRunnable(jobScript, jobUUID, launchARType, manualARUUID));
			thread.start();
			
			logger.info("Start a new Thread for Assured Recovery job. JobUUID = " + jobUUID + ".");
			
			return true;
		}catch(Exception e){
			logger.error("Failed to start a new Thread for Assured Recovery job. JobUUID = " + jobUUID + ". Error : " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Check the proxy using the Assured Recovery node is protected by current plan.
	 * @param jobScript
	 * @param jobID
	 * @return
	 */
	public boolean CheckIfNodeProtectedByCurrentPlan(AssuredRecoveryJobScript jobScript, long jobID){
		// Asks the console whether the node still belongs to this plan and task. Without console
		// registration the job runs. Status -1 (not reachable), 0 and 4 run; 1 (plan changed) and
		// 3 (deployment failed) skip with an activity entry; 2 (node not protected) also removes
		// the task's AR configuration from the node, skipping the console precheck. Unknown
		// statuses run.
		EdgeRegInfo edgeRegInfo = new D2DEdgeRegistration().getEdgeRegInfo(ApplicationType.CentralManagement);
		if(edgeRegInfo == null){
			return true;
		}
		
		AssuredRecoveryNode arNode = jobScript.getArNodes().get(0);
		AssuredRecoveryTestInfo arTestInfo = jobScript.getArTestInfos().get(0);
		String planUUID = arTestInfo.getPlanUUID();
		String nodeUUID = arNode.getNodeUUID();
		String taskUUID = arTestInfo.getTaskUUID();
		String planGlobalUUID = arTestInfo.getPlanGlobalUUID();
		String mucUUID = retrieveCurrentNodeID();
		
		int status = checkPolicyFromEdge(edgeRegInfo, mucUUID, planUUID, planGlobalUUID, nodeUUID, taskUUID);
		
		switch (status) 
		{
		case -1:
		case 0:
		case 4: 
			return true;
			
		case 1:
			logger.warn("Plan has been changed and will be automatically redeployed. Plan Status is [" + status + "].");
			this.AddActivityLog(1L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_AUTO_REDEPLOY_PLAN");
			return false;
		case 2:
			logger.warn("Node is currently not protected by this plan. Plan Status is [" + status + "].");
			this.AddActivityLog(1L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_AUTO_UNASSIGN_PLAN");
			needCheckNodeControlByEdge = false;
			// Delete the Assured Recovery Configuration
			removeAssuredRecoveryConfiguration(planGlobalUUID, taskUUID, jobScript.getArNodes(), null);
			return false;
		case 3:
			logger.warn("Plan deployment failed, but will be automatically redeployed. Plan Status is [" + status + "].");
			this.AddActivityLog(1L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_AUTO_REDEPLOY_FAILED_PLAN");
			return false;
		default:
			break;
		}
		
		return true;
	}

	/**
	 * Check policy status from Edge server.
	 * @param edgeRegInfo
	 * @param mucUUID
	 * @param planUUID
	 * @param planGlobalUUID
	 * @param nodeUUID
	 * @param taskUUID
	 * @return
	 */
	private int checkPolicyFromEdge(EdgeRegInfo edgeRegInfo, String mucUUID, String planUUID, String planGlobalUUID, String nodeUUID, String taskUUID)
	{
		
			// -1 when no console WSDL is registered, UUID validation fails or any call throws;
			// otherwise the console's status.
			if (edgeRegInfo != null && edgeRegInfo.getEdgeWSDL() != null && !edgeRegInfo.getEdgeWSDL().isEmpty())
			{
				try
				{
					IEdgeCM4D2D edgeService = (IEdgeCM4D2D) com.ca.arcflash.webservice.toedge.WebServiceFactory.getEdgeService(edgeRegInfo.getEdgeWSDL(), IEdgeCM4D2D.class);
					
					// Validate UUID
					try
					{
						edgeService.validateUserByUUID(edgeRegInfo.getEdgeUUID());
					}
					catch (EdgeServiceFault e)
					{
						logger.error("nodeUUID - Failed to establish connection to Edge Server.");
						return -1;
					}
					
					try
					{
						int state = edgeService.checkPolicyStatusWithPlanTaskUUID(mucUUID, nodeUUID, planUUID, planGlobalUUID, taskUUID);
						logger.info("checkPolicyFromEdge state = " + state);
						return state;
					}
					catch (EdgeServiceFault e)
					{
						logger.error("checkPolicyFromEdge exception: " + e.getMessage());
						return -1;
					}
				}
				catch (Exception e)
				{
					logger.error("checkPolicyFromEdge exception: " + e.getMessage());
					return -1;
				}
			}
			return -1;
	}
	
	/**
	 * Tests sessions round after round until nothing new is left. Each round gets the sessions
	 * newer than the last round's mark, starts an instant VM per session through checkOneSession
	 * on the same job UUID, and reads the job phase right after: 12 goes on, 15 gives 3, 14 gives
	 * 2, any other nonzero phase 7. A scheduled job (type 0) outside its time window ends with 1
	 * after a phase 12. Launch type 3 stops after one round; otherwise the loop ends only by
	 * returning.
	 */
	private int startARJob(AssuredRecoveryJobScript jobScript, String jobUUID,
			long jobID, int launchARType)
	{
		String checkedMaxSession = "";

		InstantVMConfig internalARScript = new InstantVMConfig();
		List<InstantVMConfig> internalARScripts = new ArrayList<InstantVMConfig>();
		
		internalARScripts = generateInternalARJobScript(jobScript);
		// Only the first internal config, built from the first test info, is tested.
		internalARScript = internalARScripts.get(0);
		AssuredRecoveryTestInfo taskInfo = jobScript.getArTestInfos().get(0);
		
		try
		{
			while(true)
			{			
				for(InstantVMNode node : internalARScript.getInstantVMNodes())
				{
					List<ARSessionInfo> sessionList = new ArrayList<ARSessionInfo>();
					int retCode = 0;
					
					retCode = this.GetNeedToBeCheckedARSessions(node.getSessionInfo(), checkedMaxSession, sessionList, launchARType);
					if(retCode == GET_SESSION_FROM_DESTINATION_FAILED)
					{
						AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_GET_SESSION_FROM_DESTINATION_FAILED", node.getSessionInfo().getBackupDestination(), node.getSessionInfo().getUserName());
						return 3;//failed
					}
					else if(retCode == SESSION_INFO_CONFIGURED_BY_USER_ERROR)
					{
						AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_SESSION_INFO_CONFIGURED_BY_USER_NOT_CORRECT");
						return 3;//failed
					}
					else if(retCode == SESSION_FILTER_NOT_COFIGURED_BY_USER)
					{
						AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_SESSION_FILTER_NOT_CONFIGURED_BY_USER");
						return 3;//failed
					}
					else if(retCode == GET_SESSION_EXCEPTION)
					{
						AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_GET_SESSION_EXCEPTION",taskInfo.getRecoveryServer());
						return 3;//failed
					}
					
					if(sessionList.size() == 0)
					{
						logger.info("startARJob:there are no sessions need to be checked!");
						return 1;
					}
					
					// log session
					{
						String sessionNum = "";
						for(ARSessionInfo sessionItem:sessionList)
						{
							String currentSessionName = sessionItem.sessionNum;
							// Compares references, which works because sessionNum starts as the
							// literal "" and becomes a new string after the first append; ["S3",
							// "S5"] logs "S3,S5".
							if(sessionNum != "")
							{
								sessionNum += ",";
							}
							sessionNum += currentSessionName;
						}
						logger.info("Need to be checked sessions: " + sessionNum);
					}
					
					for(ARSessionInfo sessionItem:sessionList)
					{
						long requestReturnCode = 0;
						
						AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(jobUUID);
						if(jobMonitor != null)
						{
							synchronized(jobMonitor)
							{	
								jobMonitor.setCurrentSessionName(sessionItem.sessionNum);
							}
						}
						
						SessionInfo session = node.getSessionInfo();
						// The node's SessionInfo is set to the current session, so checkOneSession
						// and the saved script see it.
						session.setSessionNum(sessionItem.sessionNum);
						session.setSessionUUID(sessionItem.sessionUUID);
						// For an encrypted RPS session of an MSP plan with no session password,
						// the password is fetched per session; if none comes back, an error is
						// logged and the test still goes ahead.
						if(session.isRPSSession() && sessionItem.isEncrypted && jobScript.isMspPlan() && StringUtil.isEmptyOrNull(session.getSessionPassword()))
						{
							String nodeUUID = node.getNodeUUID();
							String sessionNumber = sessionItem.sessionNum;
							String password = HACommon.getMspArSessionPassword(nodeUUID, session.getBackupDestination(), sessionNumber);
							if (password != null)
							{
								logger.info(String.format("Replace the pre-defined session password for node %s, session %s. ", nodeUUID, sessionNumber));
								session.setSessionPassword(password);
							}
							else
							{
								AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_MSP_FAIL_TO_VALIDATE_SESSION", sessionNumber);
							}
						}
						
						requestReturnCode = checkOneSession(internalARScript, jobUUID, jobID);
						
						if(requestReturnCode != 0)
						{
							logger.error("startARJob: checkOneSession failed.");
							return 3;//failed
						}
						
						JIVMJobStatus jobStatus = getARJobStatus(jobUUID);
						if(jobStatus == null)
						{
							logger.warn("startARJob:jobStatus == null!");
						}
						else if(jobStatus.getARJobPhase() == 12L)
						{
							if(launchARType != 0)
							{
								continue;
							}
							else
							{
								//check if is time range
								boolean isExecuteTimeRange = ArSchedulerManager.getInstance().isInTimeRange(taskInfo.getAdvanceSchedule());
								if(isExecuteTimeRange)
								{
									continue;
								}
								else
								{
									logger.warn("startARJob: is out of time range, finish the AR job.");
									AddActivityLog(0, jobID, 62, jobScript.getArNodes().get(0).getNodeUUID(), "ASSURED_RECOVERY_OUT_OF_TIME_RANGE");
									return 1;//success
								}
							}
						}
						else if(jobStatus.getARJobPhase() == 15L)
						{
							return 3;//failed
						}
						else if(jobStatus.getARJobPhase() == 14L)
						{
							return 2;//cancelled
						}
						else if(jobStatus.getARJobPhase() != 0L)
						{
							AddActivityLog(2, jobID, 62, jobScript.getArNodes().get(0).getNodeUUID(), "ASSURED_RECOVERY_AGENT_CRASHED");
							return 7;//agent crash
						}
					}
					
					if(launchARType == 3)
					{
						return 1;//success
					}
					
					// The first session of this round becomes the mark; the scheduled pickers and
					// all later rounds list newest first, so there it is the newest one tested.
					checkedMaxSession = sessionList.get(0).sessionNum;
				}
			}
		}
		catch(Exception e)
		{
			logger.error("startARJob: Exception : "+e.getMessage());
			AddActivityLog(2, jobID, 62, jobScript.getArNodes().get(0).getNodeUUID(), "ASSURED_RECOVERY_LAUNCH_JOB_FAILED", e.getMessage());
			return 3;//failed.
		}
	}
	
	/**
	 * Get the sessions that still need to be checked, i.e. those newer than checkedMaxSession.
	 * @param sessionInfo
	 * @param checkedMaxSession the highest session already checked; empty on the first call
	 * @return the result code of getARSessions
	 */
	private int GetNeedToBeCheckedARSessions(SessionInfo sessionInfo, String checkedMaxSession, List<ARSessionInfo> arSessionList, int launchARType)
	{
		// Later rounds take all group 8 sessions newest first and keep those before the first one
		// whose name is not above checkedMaxSession: [S9, S8, S5] with mark S8 keeps [S9]. Names
		// compare as text ignoring case, which matches numeric order only for names of equal
		// length. An exception clears the list and returns the current code.
		int retCode = GET_SESSION_OK;
		logger.info("GetNeedToBeCheckedARSessions:checkedMaxSession="+checkedMaxSession);
		try
		{
			if(isNullorEmpty(checkedMaxSession))
			{
				///first time come here.
				logger.info("GetNeedToBeCheckedARSessions: first time get session.");
				return this.getARSessions(sessionInfo, arSessionList, launchARType);
			} 

			retCode = this.getARSessions(sessionInfo, 8, arSessionList);

			if(arSessionList.size() == 0)
			{
				logger.info("GetNeedToBeCheckedARSessions:there are no sessions need to be checked.");
				return retCode;
			}

			int index = arSessionList.size();
			for(int i=0;i<arSessionList.size();i++)
			{
				if(arSessionList.get(i).sessionNum.compareToIgnoreCase(checkedMaxSession) <= 0)
				{
					index = i;
					break;
				}
			}

			List<ARSessionInfo> newSessionList = new ArrayList<ARSessionInfo>();
			newSessionList.addAll(arSessionList.subList(0,index));
			arSessionList.clear();
			arSessionList.addAll(newSessionList.subList(0, newSessionList.size()));
		}
		catch(Exception e)
		{
			logger.error("GetNeedToBeCheckedARSessions exception: "+e.getMessage());
			arSessionList.clear();//in case of exception happened, arSessionList may contain useless data.
		}
		return retCode;
	}
	
	/**
	 * Tests one session: native proxy precheck, VDDK install and VM version for VMWARE, then job
	 * UUID, start ID and phase 0 on para, the saved script, the registered config and the instant
	 * VM started from that script. Every session of a job reuses the same UUID, so each overwrites
	 * "<jobUUID>.xml" and the arJobMap entry. Any failure is logged as an activity and returns -1
	 * or the native code.
	 */
	public long checkOneSession(InstantVMConfig para, String jobUUID,
			long jobID) throws ServiceException {
		InstantVMNode node = para.getInstantVMNodes().get(0);

		SessionInfo sessInfo = new SessionInfo(para.getInstantVMNodes().get(0).getSessionInfo());
		logger.info("checkOneSession for node " + node.getNodeName());
		logger.info("checkOneSession current session is  "+sessInfo.getSessionNum());
		
		NativeFacade nativeFacade = getNativeFacade();
		
		long hypervisor_type = 2;//0: hyperv, 1: vmware, 2: other
		if(para.getHypervisorType() == HypervisorType.HYPERV)
		{
			hypervisor_type = 0;
		}
		else if(para.getHypervisorType() == HypervisorType.VMWARE)
		{
			hypervisor_type = 1;
		}
		
		long ProxyVersion = -1L;

		PreCheckInstantVMProxyModel precheckProxyStruct = new PreCheckInstantVMProxyModel(
				para.getVmConfigPath(), node.getNodeUUID(), para.getJobType(),
				ProxyVersion, hypervisor_type);
		
		if(para.getNeedInstallNFSFeature())
		{
			precheckProxyStruct.precheckCriteria.setAllBitMaskWithoutNFSCheck();
		}
		
		StringBuilder errMsg = new StringBuilder();
		ArrayList<Long> warningList = new ArrayList<Long>();
		long GetProxyPrecheckResult = nativeFacade.isInstantVMProxyMeetRequirement(precheckProxyStruct, warningList, errMsg);
		if(GetProxyPrecheckResult != 0)
		{
			logger.error(errMsg);
			AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_PROXY_SERVER_CANNOT_BE_USED", errMsg.toString());
			return -1;
		}
		
		
		if(para.getHypervisorType() == HypervisorType.VMWARE)
		{
			logger.info("Install VDDK driver.");
			int VDDKInstalledResult = HAService.getInstance().installVDDKService();
			
			// Results 1 to 4 count as installed; 3010 means a reboot is needed and fails the
			// session, as does any other value.
			if(VDDKInstalledResult < 1 || VDDKInstalledResult > 4)
			{
				if(VDDKInstalledResult == 3010)//ERROR_SUCCESS_REBOOT_REQUIRED
				{
					logger.error("The VDDK service need to reboot the machine:" +para.getProxyHostname());
					AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_INSTALL_VDDK_NEED_REBOOT", para.getProxyHostname());
					return -1;
				}
				
				logger.warn("Failed to install the VDDK Service");
				AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_FAILED_INSTALL_VDDK_SERVICE",para.getProxyHostname(), "vstor2-mntapi20-shared");
				return -1;
			}
			
			logger.info("Succefully install the vddk service.");
		}
		
		if(para.getHypervisorType() == HypervisorType.VMWARE){
			String version = GetVirtualMachineVersion(sessInfo.getBackupDestination(), sessInfo.getSessionNum(), sessInfo.getUserName(), sessInfo.getPassword());
			para.getInstantVMNodes().get(0).getVmInfo().setVmVersion(version);
		}
		
		//need deep clone
		para.setIVMJobUUID(jobUUID);
		para.setStartJobId(jobID);
		para.setARJobPhase(0L);
		String path = UpdateJobInfo(para, jobID, para.getJobType(),true);
		if (path == null) {
			String xmlFileName = AR_CONFIG_PATH + jobUUID + AR_JOB_FILENAME_EXTENSION;
			logger.error("Failed to save XML file : " + xmlFileName);
			AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_STORE_XML_FILE_FAILED", xmlFileName);
			return -1;
		}
		setARJob(para);
		logger.info("Start check session, JobUUID="+jobUUID);
		
		long ret = 0;
		try {
			ret = getNativeFacade().startInstantVM(
					path,
					para.getRestartFlag(),
					para.getInstantVMNodes().get(0).getNodeUUID(),
					para.getInstantVMNodes().get(0).getNodeName(),
					para.getInstantVMNodes().get(0).getSessionInfo()
							.getSessionNum(), para.getJobType(),
					jobID,para.getProcessPID());
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_START_AGENT_FAILED", e.getMessage());
			ret = -1;
		}finally{
			if(ret!=0){
				AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_START_AGENT_FAILED", String.valueOf(ret));
			}else{
				logger.info("Success to start check session, JobUUID="+para.getIVMJobUUID());
			}
		}
		
		dumpJobStatus(jobUUID);
		return ret;		
	}
	
	/**
	 * Run by the advanced scheduler for a node's task. RPS sessions must belong to the scheduler's
	 * datastore and are submitted to that RPS; a session without a datastore returns quietly.
	 * Other sessions are launched here with launch type 0 and a new job UUID when the current time
	 * is inside the schedule.
	 */
	public void startArJobByAdvancedScheduler(String taskUUID, String nodeUUID, String dataStoreUUID) {
		AssuredRecoveryTestInfo taskInfo = getARTaskInfo(nodeUUID, taskUUID);
		if (taskInfo == null) {
			logger.error(String.format("Skip scheduled AR job, node %s; task %s for no corresponding test info.", nodeUUID, taskUUID));
			return;
		}
		SessionInfo session = taskInfo.getSessionInfo();
		if (session == null) {
			// no session to check
			return;
		}
		
		if (session.isRPSSession()) {
			String sessionDataStoreUUID = session.getRpsDatastoreUUID();
			
			// check session data store
			if (sessionDataStoreUUID == null) {
				// AR session doesn't belong to specific data store
				return;
			}
			if (!session.getRpsDatastoreUUID().equals(dataStoreUUID)) {
				logger.error(String.format("Data store UUID %s of session doesn't match data store uuid %s of advanced scheduler.", sessionDataStoreUUID,
						dataStoreUUID));
				return;
			}
			
			// for a RPS session
			try {
				IRPSService4D2D client = RPSServiceProxyManager.getRPSServiceClient(
						session.getBackupOperatorHostname(),
						session.getBackupOperatorUserName(), 
						session.getBackupOperatorPassword(),
						(int)session.getBackupOperatorPort(),
						session.getBackupOperatorProtocol(), "");
				ArJobSubmitArg arJobSubmitArg = new ArJobSubmitArg();
				arJobSubmitArg.setD2dNodeUUID(nodeUUID);
				arJobSubmitArg.setDataStoreUUID(dataStoreUUID);
				arJobSubmitArg.setTaskUUID(taskUUID);
				client.RPSSubmitArJob(arJobSubmitArg);
			} catch (ServiceException e) {
				logger.error(String.format("Fail to submit AR job to RPS server %s. error: %s.", session.getBackupOperatorHostname(), e.getMessage()));
				return;
			}
		} else {
			// for a D2D session
			ArJobArg jobArg = new ArJobArg();
			jobArg.setJobID(-1L);
			jobArg.setD2dServerUUID(nodeUUID);
			jobArg.setTaskUUID(taskUUID);
			String jobUUID = UUID.randomUUID().toString().toUpperCase();
			jobArg.setJobUUID(jobUUID);
			jobArg.setArLaunchType(0);
			
			// make sure the current time is in AR advanced scheduler
			if (! this.isArJobInTimeRange(jobArg))
			{
				// not in the scheduler time range, skip the arg.
				logger.info("The current time is not in AR advanced scheduler. skip it.");
				return;
			}
			
			// launch AR job
			this.launchArJob(jobArg);
			logger.info(String.format("launchArJob by advanced scheduler. job uuid is %s.", jobUUID));
		}
	}
	

	
	/**
	 * Starts plan-requested jobs for each node with the plan's session filter. Per node: read the
	 * script and task (a missing one skips the node), put the filter on the task's session, cache
	 * a one-node script under a new manualARUUID, then submit it to RPS or launch it here with
	 * that UUID. The filter is set only in memory; the file is not rewritten. An exception other
	 * than a failed RPS submit ends the remaining nodes.
	 */
	public void startAssuredRecoveryFromPlan(List<String> nodeUUIDS, String taskUUID, SessionFilter sessionFilter) {
		logger.info("startAssuredRecoveryFromPlan: start.");
		try {
			for (String nodeUUID : nodeUUIDS) {
				AssuredRecoveryNodeJobScript nodeJobScript = null;
				nodeJobScript = this.getARTaskScript(nodeUUID);
				String jobScriptFileName = SCHEDULER_AR_CONFIG_PATH + SCHEDULER_JOB_PREFIX + nodeUUID + SCHEDULER_JOB_FILENAME_EXTENSION;
				if (nodeJobScript == null) {
					logger.error("XML file:" + jobScriptFileName + " is not existed!");
					AddActivityLog(2L, -1L,
							62, nodeUUID,
							"ASSURED_RECOVERY_READ_XML_FAILED",
							jobScriptFileName);
					// A missing job script, like a missing session or datastore, only skips the
					// current node.
					continue;
				}
				
				AssuredRecoveryTestInfo taskInfo = null;
				for(AssuredRecoveryTestInfo testInfo: nodeJobScript.getArTestInfos()){
					if(taskUUID.equalsIgnoreCase(testInfo.getTaskUUID())){
						taskInfo = testInfo;
						break;
					}
				}
				if (taskInfo == null){
					logger.error("taskInfo == null!");
					AddActivityLog(2L, -1L,
							62, nodeJobScript
									.getNodeInfo().getNodeUUID(),
							"ASSURED_RECOVERY_TASK_INFO_INVALID");
					// An unknown task UUID also only skips the current node.
					continue;
				}
				
				SessionInfo session = taskInfo.getSessionInfo();
				if (session == null) {
					logger.error(String.format("Skip start AR job, node[%s], task[%s] for no session info." ,nodeUUID, taskUUID));
					continue;
				}
				if (session.isRPSSession()) { //RPS
					String sessionDataStoreUUID = session.getRpsDatastoreUUID();
					if (sessionDataStoreUUID == null) {
						logger.error(String.format("Skip start AR job, node[%s], task[%s] for no dataStoreUUID." ,nodeUUID, taskUUID));
						continue;
					}
					logger.info(String.format("submit AR job to rps for node[%s], task[%s]." ,nodeUUID, taskUUID));	
					try {
						IRPSService4D2D client = RPSServiceProxyManager
								.getRPSServiceClient(
										session.getBackupOperatorHostname(),
										session.getBackupOperatorUserName(),
										session.getBackupOperatorPassword(),
										(int) session.getBackupOperatorPort(),
										session.getBackupOperatorProtocol(),
										"");
						ArJobSubmitArg arJobSubmitArg = new ArJobSubmitArg();
						arJobSubmitArg.setD2dNodeUUID(nodeUUID);
						arJobSubmitArg.setDataStoreUUID(session.getRpsDatastoreUUID());
						arJobSubmitArg.setTaskUUID(taskUUID);
						String manualARUUID = UUID.randomUUID().toString().toUpperCase();;
						arJobSubmitArg.setManualARUUID(manualARUUID);
						logger.info(String.format("submit AR job:manualARUUID =[%s]." ,manualARUUID));
						session.setSessionFilter(sessionFilter);
						
						// Cache the session info to memory and query the info later.
						AssuredRecoveryJobScript jobScript = new AssuredRecoveryJobScript();
						jobScript.getArNodes().add(nodeJobScript.getNodeInfo());
						jobScript.getArTestInfos().add(taskInfo);
						manualARScripts.put(manualARUUID, jobScript);
						client.RPSSubmitArJob(arJobSubmitArg);
					} catch (ServiceException e) {
						logger.error(String.format("Fail to submit AR job to RPS server %s. error: %s." , session.getBackupOperatorHostname(), e.getMessage()));
					}
				}else{   // internal proxy
					ArJobArg jobArg = new ArJobArg();
					jobArg.setJobID(-1L);
					jobArg.setD2dServerUUID(nodeUUID);
					jobArg.setTaskUUID(taskUUID);
					String manualARUUID = UUID.randomUUID().toString().toUpperCase();;
					jobArg.setManualARUUID(manualARUUID);
					logger.info(String.format("submit AR job:manualARUUID =[%s]." ,manualARUUID));
					String jobUUID = UUID.randomUUID().toString().toUpperCase();
					jobArg.setJobUUID(jobUUID);
					// launchArJob's manual path replaces this type: 3 when the session has a
					// number, else 2.
					jobArg.setArLaunchType(2);
					session.setSessionFilter(sessionFilter);
					
					// Cache the session info to memory and query the info later.
					AssuredRecoveryJobScript jobScript = new AssuredRecoveryJobScript();
					jobScript.getArNodes().add(nodeJobScript.getNodeInfo());
					jobScript.getArTestInfos().add(taskInfo);
					manualARScripts.put(manualARUUID, jobScript);
					launchArJob(jobArg);
					logger.info(String.format("launchArJob. job uuid is %s." , jobUUID));
				}
			}
		} catch (Exception ex) {
			logger.error("startAssuredRecoveryFromPlan Exception : " + ex.getMessage());
		}
		logger.info("startAssuredRecoveryFromPlan: end.");
	}
	
	//generate progress from the AR job phase
    private float calculateARJobProgress(long phase){
    	// Progress in percent from the phase: 0 and 1 give 20, 2 and 4 give 40, 6 gives 60, 7, 11
    	// and 13 give 80, 12, 14 and 15 give 100; any other phase, such as 3, gives 0.
    	float progress = 0;
    	if(phase == 0 || phase == 1) progress = 20;
    	else if(phase == 2 || phase == 4) progress = 40;
    	else if(phase == 6) progress = 60;
    	else if(phase == 7 || phase == 11 || phase == 13) progress = 80;
    	else if(phase == 12 || phase == 14 || phase == 15) progress = 100;
    	return progress;
    }
    
    /**
     * Loads configs from "<UUID>.xml" files lying directly under AR_CONFIG_PATH; listFiles does
     * not descend, so the Scheduled folder's per-node scripts are not read. Unreadable files are
     * logged and skipped, and a JAXB setup failure gives an empty list. The loaded configs are not
     * decrypted here.
     */
    private synchronized List<InstantVMConfig> loadArJobScriptFromFile(){
    	List<InstantVMConfig> arJobScripts = new ArrayList<InstantVMConfig>();
    	// The folder that holds the files AR_CONFIG_PATH + "<uuid>.xml"; where "\\" is no separator,
    	// the one that holds AR_CONFIG_PATH.
    	File location = new File(AR_CONFIG_PATH + "x").getParentFile();
    	if(!location.exists()) location.mkdirs();
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String path = new File(dir, name).getPath();
				// The full path must start with AR_CONFIG_PATH and contain no further backslash,
				// so "<AR_CONFIG_PATH>AB12.xml" passes.
				if (name.endsWith(AR_JOB_FILENAME_EXTENSION) && path.startsWith(AR_CONFIG_PATH) && path.indexOf('\\', AR_CONFIG_PATH.length()) < 0)
					return true;
				return false;
			}
		};
		
		JAXBContext ctx = null;
		try {
			ctx = JAXBContext.newInstance(InstantVMConfig.class);
		} catch (JAXBException e) {
			logger.error(String.format("Fail to create JAXBContext instance: %s." ,e.getMessage()));
		}
		if(ctx == null){
			return arJobScripts;
		}
		for(File file: location.listFiles(filter)){
			InstantVMConfig jobScript = null;
			try {
				jobScript = 
						(InstantVMConfig) ctx.createUnmarshaller().unmarshal(file);
			} catch (JAXBException e) {
				logger.error(String.format("Fail to unmarshaller AR Job file %s. error: %s." ,file.getName(), e.getMessage() ));
			}
			if(jobScript != null){
				logger.info(String.format("loadArJobScriptFromFile: Agent Restart when AR job[%s] was being executed." , jobScript.getIVMJobUUID()));
				arJobScripts.add(jobScript);
			}
		}
		return arJobScripts;
    }
    
    /**
     * Scans the disk only while no job is in memory and only until a scan finds scripts; true once
     * leftover jobs were found.
     */
    private boolean checkIfRestartAgentService(){
    	if(isRestartAgentService){
    		return true;
    	}
    	Map<String,InstantVMConfig> arJobs = getAllARJobs();
		if(arJobs.size() == 0){
			arJobScripts = loadArJobScriptFromFile();
			if(arJobScripts.size() > 0){
				logger.info("checkIfRestartAgentService: set isRestartAgentService to true.");
				isRestartAgentService = true;
				return true;
			}
		}
		return false;
    }
    
    /**
     * Refreshes a monitor's phase, progress and elapsed time from the job's status;
     * getAssuredRecoveryJobMonitor may first rebuild a missing monitor from the script.
     */
    private void updateArJobMonitor(String arJobUUID){
    	//update AR job status from jni.
		JIVMJobStatus jobStatus = getARJobStatus(arJobUUID);
		if(jobStatus == null){
			return;
		}
		AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(arJobUUID);
		if(jobMonitor == null) {
			return;
		}
		// A finished monitor keeps the phase and elapsed time it had when it was marked finished.
		if(jobMonitor.isFinished()) return;
		//update AR job progress and elapsed time
		synchronized (jobMonitor) {
			jobMonitor.setJobPhase(jobStatus.getARJobPhase());
			float progress = calculateARJobProgress(jobStatus.getARJobPhase());
			jobMonitor.setProgress(progress);
			jobMonitor.setElapsedTime(System.currentTimeMillis() - jobMonitor.getStartTime());
		}
    }
    
    /**
     * Phase 12 maps to 1, 15 to 3, 14 to 2, and anything else to 7.
     */
    private long getJobStatus(long phase){
    	long jobStatus = 7L;
    	
    	if (phase == 12L) {
			jobStatus = 1L;
		} else if (phase == 15L) {
			jobStatus = 3L;
		} else if (phase == 14L) {
			jobStatus = 2L;
		}
    	return jobStatus;
    }
	
	/**
	 * Per-node deploy task for agent share-folder nodes: checks the agent version, unregisters an
	 * earlier RPS registration of the task, saves the merged script and registers this proxy on
	 * the node, returning this node's errors.
	 */
	class ARDeployCallable implements Callable<List<PolicyDeploymentError>>
	{
		AssuredRecoveryNode arNode;
		AssuredRecoveryJobScript config;
		String backupDestination="";
		WebServiceClientProxy client = null;
		public ARDeployCallable(AssuredRecoveryNode arNode, AssuredRecoveryJobScript config){
			this.arNode = arNode;
			this.config = config;
		}

		@Override
		public List<PolicyDeploymentError> call() throws Exception {
			List<PolicyDeploymentError> errList = new ArrayList<PolicyDeploymentError>();

			try {
			    AssuredRecoveryTestInfo cfgTaskInfo = config.getArTestInfos().get(0);
			    if(validateAgentVesion(cfgTaskInfo, arNode, errList) == false){
			        return errList;
			    }
                
			    //check if we have registered
			    try {
                    AssuredRecoveryTestInfo taskInfo = getARTaskInfo(arNode.getNodeUUID(), cfgTaskInfo.getTaskUUID());
                    if(taskInfo != null) {
                    	SessionInfo session = taskInfo.getSessionInfo();
                        if (session.isRPSSession()) {
                        	logger.info(new StringBuilder("unregister old dastore[").append(session.getDataStoreName()).append("] from RPS.").toString());
                        	boolean ret = registerToRPS(taskInfo, arNode.getNodeUUID(), false);
                            if (ret == false) {
                                logger.warn("Failed unregister from RPS.");
                                
                            } 
                        }
                    }
                } catch (Exception e) {
                	logger.warn(new StringBuilder("Unregister from RPS exception:").append(e).toString());
                }
				
			    //save node job script which will be deployed to node.
			    if(!saveNodeJobScript(arNode, config, errList)){
			        return errList;
			    }

					logger.info("Registering proxy server information to source node.");
					boolean ret = registerToAgent(cfgTaskInfo, arNode, true);
					if (ret == false) {
						String nodeName = arNode.getNodeName();
						logger.error("Failed register to node:" + nodeName);
						addError(
								errList,
								arNode,
								1,
								FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_REGISTER_PROXY_INFO_TO_AGENT,
								new String[] { nodeName });
					}

			} catch (Exception e) {
				logger.info(String.format("ARDeployCallable Exception." + e));
				addError(errList, arNode, 1,
				        FlashServiceErrorCode.ASSURED_RECOVERY_DEPLOY_EXCEPTION, new String[]{e.toString()});
			}
			return errList;
		}
	}
	
	/**
	 * Per-node undeploy task: reads the node's script (none means nothing to do), removes the task
	 * from the file, finds the task in the copy read before removal, and unregisters this proxy
	 * from the node.
	 */
	class ARUnDeployCallable implements Callable<List<PolicyDeploymentError>>
	{
		String planGlobalUUID;
		String taskUUID;
		AssuredRecoveryNode arNode;
		public ARUnDeployCallable(AssuredRecoveryNode arNode, String planGlobalUUID, String taskUUID){
			this.arNode = arNode;
			this.planGlobalUUID = planGlobalUUID;
			this.taskUUID = taskUUID;
		}

		@Override
		public List<PolicyDeploymentError> call() throws Exception {
			List<PolicyDeploymentError> errList = new ArrayList<PolicyDeploymentError>();
			try{
			    AssuredRecoveryNodeJobScript nodeJobScript = null;
			    try {
                    nodeJobScript = getARTaskScript(arNode.getNodeUUID());
                    if (nodeJobScript == null) {
                        return errList;
                    }
                } catch (Exception e) {
                    logger.error(new StringBuilder("getARTaskScript exception:").append(e.getMessage()).toString());
                    addError(errList, arNode, 1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_READ_XML_EXCEPTION, new String[] { e.getMessage() });
                    return errList;
                }


			    if (!removeFromXML(planGlobalUUID, taskUUID, arNode, nodeJobScript, errList)) {
                    logger.error("removeFromXML failed");
                    return errList;
                }

                logger.info("Unregistering proxy server information to source node.");
                AssuredRecoveryTestInfo taskInfo = null;
                for (AssuredRecoveryTestInfo testInfo : nodeJobScript.getArTestInfos()){
                    if (testInfo.getTaskUUID().equalsIgnoreCase(taskUUID)) {
                        taskInfo = testInfo;
                        break;
                    }
                }
                if (taskInfo == null) {
                    logger.error("taskInfo == null");
                    addError(errList, arNode, 1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_TEST_INFO_INVALID);
                    return errList;
                }

                boolean ret = registerToAgent(taskInfo, arNode, false);
                if (ret == false) {
                    String nodeName = arNode.getNodeName();
                    logger.error(new StringBuilder("Failed register to node:").append(nodeName).toString());
                    addError(
                            errList,
                            arNode,
                            1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_UNREGISTER_PROXY_INFO_TO_AGENT,
                            new String[] { nodeName });
                }
			}catch(Exception e){
				logger.error(new StringBuilder("ARUnDeployCallable Exception: ").append(e.getMessage()).toString());
				addError(errList, arNode, 1,
				        FlashServiceErrorCode.ASSURED_RECOVERY_UNDEPLOY_EXCEPTION, new String[]{e.getMessage()});
			}
			return errList;
		}
	}
	
	/**
	 * Thread body of one job. A node whose OS is known and not Windows is undeployed and reported,
	 * and the thread returns without a job ID or status. Otherwise it takes a job ID, records
	 * history and monitor, runs runARJob and always finishes through SetARJobStatus in finally; an
	 * Exception becomes status 3, while an Error leaves the initial 7.
	 */
	class AssuredRecoveryRunnable implements Runnable {
		AssuredRecoveryJobScript arJobScript;
		String jobUUID;
		int launchARType;
		String manualARUUID;

		public AssuredRecoveryRunnable(AssuredRecoveryJobScript arJobScript, String jobUUID, int launchARType, String manualARUUID) {
			this.arJobScript = arJobScript;
			this.jobUUID = jobUUID;
			this.launchARType = launchARType;
			this.manualARUUID = manualARUUID;
		}

		@Override
		public void run() {
			logger.info("Assured Recovery Job is starting. JobUUID = "
					+ jobUUID + ".");
			int jobStatus = 7;
			NativeFacade nativeFacade = getNativeFacade();
			long jobID = -1L;
			AssuredRecoveryNode arNode = arJobScript.getArNodes().get(0);
			AssuredRecoveryTestInfo taskInfo = arJobScript.getArTestInfos().get(0);
			String nodeUUID = arNode.getNodeUUID();
            String taskUUID = taskInfo.getTaskUUID();

            if(isWindowsNode(taskInfo.getSessionInfo(), arNode) == false){
            	needCheckNodeControlByEdge = false;
            	List<AssuredRecoveryNode> arNodes = new ArrayList<AssuredRecoveryNode>();
            	arNodes.add(arNode);
            	// Removes the task from this node only, without the console precheck.
            	removeAssuredRecoveryConfiguration(taskInfo.getPlanGlobalUUID(), taskUUID, arNodes, null); 
				logger.error("Detected that the node is Non-Windows. Undeploy this node and fail the job.");
				AddActivityLog(
						1L,
						jobID,
						62,
						arNode.getNodeUUID(),
						"ASSURED_RECOVERY_UNDEPLOY_LINUX_NODE", arNode.getNodeName());
            	return;
			}

			try {
				jobID = nativeFacade.getJobID();
			} catch (Exception e) {
				logger.error("Error retreiving new job ID.", e);
				// Logged with job ID -1 and no node UUID; no status is recorded, since
				// addJobHistory has not run for this job.
				AddActivityLog(2L, jobID,
						62, "",
						"ASSURED_RECOVERY_GET_JOB_ID_FAILED", e.getMessage());
				return;
			}
			// InstantVms job history add
			addJobHistory(nativeFacade, arJobScript, jobID, jobUUID);
			
			try {
				jobStatus = AssuredRecoveryService.getInstance().runARJob(arJobScript, jobUUID, jobID, launchARType);
			} catch (Exception e) {
				logger.error("Assured Recovery Job failed. JobUUID = "
						+ jobUUID + ".", e);
				jobStatus = 3;
			} finally{
				SetARJobStatus(jobUUID, nodeUUID, jobID, jobStatus, manualARUUID);
			}
			
			logger.info("Assured Recovery Job ends. JobID = " + jobID
					+ " JobUUID = " + jobUUID + ".");
		}

	}

}
