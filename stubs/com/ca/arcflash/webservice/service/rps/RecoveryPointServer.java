package com.ca.arcflash.webservice.service.rps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ca.arcflash.rps.webservice.data.RPSJobInfo;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.ArJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.scheduler.extend.CIFSCopyJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365CopyJob;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;
import com.ca.arcflash.webservice.service.extend.CIFSCopyService;
import com.ca.arcflash.webservice.service.extend.ExtendBackupService;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.util.ScheduleUtils;

import org.quartz.SchedulerException;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;

/**
 * Stand-in for a recovery point server: its uuid and version, the login it accepts, the nodes that
 * back up to it (filled by a test), the assured recovery proxies registered with it, the merges
 * paused, and the AR jobs it has its proxies launch (through WebServiceFactory, as over the
 * network). For file-share and Office 365 plans it keeps the plans a test adds with their data
 * stores, the nodes registered to each plan, and the backups handed to it: each waits, then runs
 * while the server calls the agent's backup service back with backupNow, as a released job is. A
 * copy handed to it is released at once: the agent's copy job runs again, launched by the server.
 */
public class RecoveryPointServer implements IRPSService4D2D {
	private final String uuid = UUID.randomUUID().toString();
	private final String userName;
	private final String password;
	private final RPSVersionInfo version = new RPSVersionInfo();
	private final List<BackupD2D> clients = new CopyOnWriteArrayList<BackupD2D>();
	private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();
	private final Set<String> pausedMerges = ConcurrentHashMap.newKeySet();

	public RecoveryPointServer(String userName, String password, String majorVersion, String minorVersion) {
		this.userName = userName;
		this.password = password;
		version.setMajorVersion(majorVersion);
		version.setMinorVersion(minorVersion);
	}

	/**
	 * An assured recovery proxy registered for a node's task and data store.
	 */
	public static class Registration {
		public final RegisterNodeInfo proxy;
		public final ArRroxyRegArg arg;

		Registration(RegisterNodeInfo proxy, ArRroxyRegArg arg) {
			this.proxy = proxy;
			this.arg = arg;
		}
	}

	public List<BackupD2D> getClients() {
		return clients;
	}

	public List<Registration> getRegistrations() {
		return new ArrayList<Registration>(registrations);
	}

	void checkUser(String user, String pwd) throws ServiceException {
		if (!userName.equals(user) || !password.equals(pwd)) {
			throw new ServiceException("Invalid user name or password: " + user, FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	public String getRPSServerUUID() {
		return uuid;
	}

	public RPSVersionInfo getVersionInfo() {
		return version;
	}

	public List<BackupD2D> getRegistedClientList() {
		return new ArrayList<BackupD2D>(clients);
	}

	public boolean addArProxyToRPS(RegisterNodeInfo proxy, ArRroxyRegArg arg) {
		registrations.removeIf(r -> r.arg.getD2dNodeUUID().equalsIgnoreCase(arg.getD2dNodeUUID())
				&& r.arg.getTaskUUID().equalsIgnoreCase(arg.getTaskUUID()));
		if (arg.isAddOrRemove()) {
			registrations.add(new Registration(proxy, arg));
		}
		return true;
	}

	public int pauseMergeUsingDataStoreUUID(MergeAPISource source, String nodeUUID, String dataStoreUUID) {
		pausedMerges.add(nodeUUID + "@" + dataStoreUUID);
		return 0;
	}

	public int resumeMergeUsingDataStoreUUID(MergeAPISource source, String nodeUUID, String dataStoreUUID) {
		pausedMerges.remove(nodeUUID + "@" + dataStoreUUID);
		return 0;
	}

	public long RPSSubmitArJob(ArJobSubmitArg submit) throws ServiceException {
		for (Registration r : registrations) {
			if (r.arg.getD2dNodeUUID().equalsIgnoreCase(submit.getD2dNodeUUID())
					&& r.arg.getTaskUUID().equalsIgnoreCase(submit.getTaskUUID())
					&& r.arg.getDataStoreUUID().equalsIgnoreCase(submit.getDataStoreUUID())) {
				IAssuredRecoveryService proxy = WebServiceFactory.getAssuredRecoveryService(r.proxy.getProtocol(),
						r.proxy.getNodeName(), r.proxy.getPort().intValue(), "IAssuredRecoveryService", 0, 0)
						.getAssuredRecoveryService();
				// the proxy registered its login uuid encrypted; the server decrypts it to log in
				proxy.validateUserByUUID(new NativeFacadeImpl().decrypt(r.proxy.getLoginUUID()));
				ArJobArg jobArg = new ArJobArg();
				jobArg.setJobID(-1L);
				jobArg.setJobUUID(UUID.randomUUID().toString().toUpperCase());
				jobArg.setD2dServerUUID(submit.getD2dNodeUUID());
				jobArg.setTaskUUID(submit.getTaskUUID());
				jobArg.setRpsServerUUID(uuid);
				jobArg.setDataStoreUUID(submit.getDataStoreUUID());
				jobArg.setManualARUUID(submit.getManualARUUID());
				jobArg.setArLaunchType(0);
				return proxy.launchArJob(jobArg);
			}
		}
		throw new ServiceException("No AR proxy is registered for node " + submit.getD2dNodeUUID() + ", task "
				+ submit.getTaskUUID(), FlashServiceErrorCode.Common_ErrorOccursInService);
	}

	private final Map<String, RpsPolicy4D2D> policies = new ConcurrentHashMap<String, RpsPolicy4D2D>();
	private final Map<String, List<RegisterNodeInfo>> policyNodes = new ConcurrentHashMap<String, List<RegisterNodeInfo>>();
	private final List<RPSJobInfo> waitingJobs = new CopyOnWriteArrayList<RPSJobInfo>();
	private final List<RPSJobInfo> runningJobs = new CopyOnWriteArrayList<RPSJobInfo>();
	private final List<BackupJobArg> backupJobs = new CopyOnWriteArrayList<BackupJobArg>();
	private final List<CopyJobArg> copyJobs = new CopyOnWriteArrayList<CopyJobArg>();

	/**
	 * Adds a plan of the server, with its data store.
	 */
	public void addPolicy(RpsPolicy4D2D policy) {
		policies.put(policy.getPolicyUUID(), policy);
	}

	/**
	 * The nodes registered to the plan.
	 */
	public List<RegisterNodeInfo> getPolicyNodes(String policyUUID) {
		List<RegisterNodeInfo> nodes = policyNodes.get(policyUUID);
		return nodes == null ? new ArrayList<RegisterNodeInfo>() : new ArrayList<RegisterNodeInfo>(nodes);
	}

	/**
	 * The backups handed to the server, in order.
	 */
	public List<BackupJobArg> getBackupJobs() {
		return new ArrayList<BackupJobArg>(backupJobs);
	}

	/**
	 * The copies handed to the server, in order.
	 */
	public List<CopyJobArg> getCopyJobs() {
		return new ArrayList<CopyJobArg>(copyJobs);
	}

	public void RegisterD2DListToPolicy(List<RegisterNodeInfo> nodes, String policyUUID) {
		policyNodes.computeIfAbsent(policyUUID, k -> new CopyOnWriteArrayList<RegisterNodeInfo>()).addAll(nodes);
	}

	public void UnRegisterD2DFromRPS(RegisterNodeInfo node) {
		for (List<RegisterNodeInfo> nodes : policyNodes.values()) {
			nodes.removeIf(n -> n.getClientUUID().equals(node.getClientUUID()));
		}
	}

	private RpsPolicy4D2D policyOfDataStore(String dataStoreUUID) {
		for (RpsPolicy4D2D policy : policies.values()) {
			if (policy.getDataStoreName().equals(dataStoreUUID)) {
				return policy;
			}
		}
		return null;
	}

	/**
	 * Green for the data store of a plan of the server, unknown for any other.
	 */
	public DataStoreHealthStatus getDataStoreHealthStatus(String dataStoreUUID) {
		return policyOfDataStore(dataStoreUUID) == null ? DataStoreHealthStatus.UNKNOWN : DataStoreHealthStatus.GREEN;
	}

	/**
	 * Running (1) for the data store of a plan of the server; no status for any other.
	 */
	public DataStoreStatusListElem[] getDataStoreStatus(String dataStoreUUID) {
		if (policyOfDataStore(dataStoreUUID) == null) {
			return new DataStoreStatusListElem[0];
		}
		DataStoreStatus status = new DataStoreStatus();
		status.setOverallStatus(1);
		DataStoreStatusListElem elem = new DataStoreStatusListElem();
		elem.setDataStoreStatus(status);
		return new DataStoreStatusListElem[] { elem };
	}

	public RPSJobInfo[] getRPSWaitingJobs(String dataStoreUUID) {
		return waitingJobs.toArray(new RPSJobInfo[0]);
	}

	public RPSJobInfo[] getRPSRunningJobs(String dataStoreUUID) {
		return runningJobs.toArray(new RPSJobInfo[0]);
	}

	/**
	 * The plan of the uuid, or the plan whose data store has the uuid.
	 */
	public RpsPolicy4D2D getRPSPolicy4D2D(String uuid) {
		RpsPolicy4D2D policy = policies.get(uuid);
		return policy != null ? policy : policyOfDataStore(uuid);
	}

	/**
	 * The backup waits, then runs while the agent's service of its job type (91 file share,
	 * 90 Office 365) is called back with backupNow.
	 */
	public long submitBackupJob(final BackupJobArg arg) {
		backupJobs.add(arg);
		final RPSJobInfo job = new RPSJobInfo();
		job.setJobId(arg.getJobId());
		job.setD2duuid(arg.getD2dServerUUID());
		waitingJobs.add(job);
		Thread callBack = new Thread("RPS call back of job " + arg.getJobId()) {
			@Override
			public void run() {
				waitingJobs.remove(job);
				runningJobs.add(job);
				try {
					ExtendBackupService service = arg.getJobType() == 90L ? Office365BackupService.getInstance()
							: CIFSBackupService.getInstance();
					service.backupNow(arg);
				} catch (ServiceException e) {
					// the agent refused the released job; it is dropped as the server drops it
				} finally {
					runningJobs.remove(job);
				}
			}
		};
		callBack.setDaemon(true);
		callBack.start();
		return 0;
	}

	/**
	 * The copy runs at once: the agent's copy job of the plan's kind (launcher 4 Office 365, else
	 * file share) is scheduled again on its service's scheduler, launched by the server, with the
	 * job data the job reads.
	 */
	public long submitCopyJob(CopyJobArg arg) {
		copyJobs.add(arg);
		boolean office365 = arg.getJobScript().getJobLauncher() == 4L;
		JobDetailImpl jobDetail = new JobDetailImpl(arg.getJobDetailName(), "runNow",
				office365 ? Office365CopyJob.class : CIFSCopyJob.class);
		jobDetail.getJobDataMap().put("Job", arg.getJobScript());
		jobDetail.getJobDataMap().put("NativeFacade", CIFSCopyService.getInstance().getNativeFacade());
		jobDetail.getJobDataMap().put("planGlobalGuid", arg.getJobDetailGroup());
		jobDetail.getJobDataMap().put("nodeUUID", arg.getD2dServerUUID());
		jobDetail.getJobDataMap().put("D2DServerName", arg.getD2dServerName());
		jobDetail.getJobDataMap().put("onDemandJob", arg.isOnDemand());
		jobDetail.getJobDataMap().put("launchByRPS", true);
		jobDetail.getJobDataMap().put("jobID", arg.getJobId());
		jobDetail.getJobDataMap().put("jobType", arg.getJobType());
		SimpleTriggerImpl trigger = ScheduleUtils.makeImmediateTrigger(0, 0);
		trigger.setName(jobDetail.getName() + "Trigger");
		trigger.setGroup("runNow");
		try {
			(office365 ? Office365BackupService.getInstance() : CIFSBackupService.getInstance()).getOtherScheduler()
					.scheduleJob(jobDetail, trigger);
			return 0;
		} catch (SchedulerException e) {
			return -1;
		}
	}
}
