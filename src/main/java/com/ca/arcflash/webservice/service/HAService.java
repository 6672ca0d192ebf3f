package com.ca.arcflash.webservice.service;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

import com.arcserve.cloud.ICloudCompute;
import com.arcserve.cloud.ICloudStorage;
import com.arcserve.cloud.exception.CloudComputeException;
import com.arcserve.cloud.model.compute.CloudBlockDeviceMapping;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.modelmanager.RepositoryUtil;
import com.ca.arcflash.failover.FailoverCommandFactory;
import com.ca.arcflash.failover.PreFailoverCommand;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.ha.model.DiskSize;
import com.ca.arcflash.ha.model.ProductionServerRoot;
import com.ca.arcflash.ha.model.VMSnapshotsInfo;
import com.ca.arcflash.ha.utils.VCMCloudManager;
import com.ca.arcflash.ha.utils.VDDKService;
import com.ca.arcflash.ha.webservice.MonitorWebClientManager;
import com.ca.arcflash.jobscript.alert.AlertJobScript;
import com.ca.arcflash.jobscript.alert.AlertType;
import com.ca.arcflash.jobscript.alert.EmailModel;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;
import com.ca.arcflash.jobscript.failover.VirtualizationType;
import com.ca.arcflash.jobscript.heartbeat.HeartBeatJobScript;
import com.ca.arcflash.jobscript.replication.DiskDestination;
import com.ca.arcflash.jobscript.replication.DiskModel;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.cloud.FlashCloudDisk;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.replication.BackupDestinationInfo;
import com.ca.arcflash.webservice.replication.EC2ReplicationCommand;
import com.ca.arcflash.webservice.scheduler.BaseBackupJob;
import com.ca.arcflash.webservice.util.EmailSender;

/**
 * Virtual standby and the Hyper-V servers it reaches through the native engine.
 */
public class HAService extends BaseService {
	private static final HAService instance = new HAService();

	public static HAService getInstance() {
		return instance;
	}

	/**
	 * Installs the VMware disk driver service; 1 to 4 when it is installed, 3010 when this server
	 * must restart first.
	 */
	public int installVDDKService() {
		return VDDKService.getInstance().install();
	}

	/**
	 * A client of the instant VM service of the agent, logged in with the login uuid.
	 */
	public static WebServiceClientProxy getInstantVMService(String loginUUID, String host, int port, String protocol)
			throws ServiceException {
		// The login runs before the proxy is returned, and whatever it raises reaches the caller.
		WebServiceClientProxy proxy = WebServiceFactory.getFlassService(protocol, host, port, "IInstantVMService", 0, 0);
		proxy.getServiceV2().validateUserByUUID(loginUUID);
		return proxy;
	}

	// virtual standby to the cloud: the job scripts of a node, replication after its
	// backups, failover, and what the monitor server does on the proxy instance
	private static final Logger logger = Logger.getLogger(HAService.class);

	/**
	 * Null when the node has no script of that kind yet; there is one file per node and kind.
	 */
	private <T> T readJobScript(String afGuid, String kind, Class<T> type) {
		File file = new File(ServiceContext.getInstance().getVirtualStandbyJobScriptPath(afGuid, kind));
		return file.isFile() ? JAXB.unmarshal(file, type) : null;
	}

	/**
	 * Synchronized so two saves cannot write a file at once; reads take no lock. Parent folders
	 * are made on the first save.
	 */
	private synchronized void saveJobScript(String afGuid, String kind, Object jobScript) {
		File file = new File(ServiceContext.getInstance().getVirtualStandbyJobScriptPath(afGuid, kind));
		file.getParentFile().mkdirs();
		JAXB.marshal(jobScript, file);
	}

	public ReplicationJobScript getReplicationJobScript(String afGuid) {
		return readJobScript(afGuid, "Replication", ReplicationJobScript.class);
	}

	public void setReplicationJobScript(ReplicationJobScript jobScript) {
		saveJobScript(jobScript.getAFGuid(), "Replication", jobScript);
	}

	public void updateRepJobScript(ReplicationJobScript jobScript) {
		setReplicationJobScript(jobScript);
	}

	/**
	 * Records the size of each disk of the session in the job script's destination and saves it.
	 */
	public void updateReplicationJobScript(ReplicationJobScript jobScript, ADRConfigure adrConfigure) {
		// Only the first replication destination is updated; the script needs at least one, else
		// get(0) throws.
		List<DiskDestination> destinations = jobScript.getReplicationDestination().get(0).getDiskDestinations();
		for (Disk disk : adrConfigure.getDisks()) {
			DiskDestination destination = null;
			// Signatures match ignoring case, and with several matches the last one wins.
			// Destinations with no disk are passed over.
			for (DiskDestination old : destinations) {
				if (old.getDisk() != null && disk.getSignature().equalsIgnoreCase(old.getDisk().getSignature())) {
					destination = old;
				}
			}
			// A disk new to the script gets a destination holding only its signature and size.
			if (destination == null) {
				destination = new DiskDestination();
				destination.setDisk(new DiskModel());
				destination.getDisk().setSignature(disk.getSignature());
				destinations.add(destination);
			}
			destination.getDisk().setSize(disk.getSize());
		}
		setReplicationJobScript(jobScript);
	}

	public FailoverJobScript getFailoverJobScript(String afGuid) {
		return readJobScript(afGuid, "Failover", FailoverJobScript.class);
	}

	public void setFailoverJobScript(FailoverJobScript jobScript) {
		saveJobScript(jobScript.getAFGuid(), "Failover", jobScript);
	}

	public HeartBeatJobScript getHeartBeatJobScript(String afGuid) {
		return readJobScript(afGuid, "HeartBeat", HeartBeatJobScript.class);
	}

	public void setHeartBeatJobScript(HeartBeatJobScript jobScript) {
		saveJobScript(jobScript.getAFGuid(), "HeartBeat", jobScript);
	}

	public void setAlertJobScript(AlertJobScript jobScript) {
		saveJobScript(jobScript.getAFGuid(), "Alert", jobScript);
	}

	/**
	 * Only EC2 and Azure count as cloud; other types never take the replication path after a
	 * backup.
	 */
	public boolean isHypervisorCloud(VirtualizationType virtualType) {
		return virtualType == VirtualizationType.AmazonEC2 || virtualType == VirtualizationType.MSAzure;
	}

	/**
	 * Fails the node over to its standby VM from the session (the last one when null), as its
	 * saved failover job script says; 0 when the VM is on, else the failure alert is sent.
	 */
	public int failover(String afGuid, String sessionGuid) throws Exception {
		FailoverJobScript jobScript = getFailoverJobScript(afGuid);
		// A node with no failover script fails here, before a job id is taken.
		if (jobScript == null) {
			throw new ServiceException("No failover job script of node " + afGuid,
					com.ca.arcflash.webservice.FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		PreFailoverCommand command = FailoverCommandFactory.getFailoverCommand(jobScript.getVirtualType());
		// The new job id names this failover both in the command and in the alert subject.
		long jobID = getNativeFacade().getJobID();
		int result = command.executeFailover(String.valueOf(jobID), jobScript, sessionGuid, false);
		if (result != 0) {
			sendAlertMail(afGuid, jobID, AlertType.FailoverFailure, "The failover of " + jobScript.getProductionServerName()
					+ " to its standby VM failed; see the activity log.");
		}
		return result;
	}

	/**
	 * Registered with the backups at start: after a finished backup of this agent whose node has
	 * a cloud virtual standby replication job script, replicates the new sessions.
	 */
	public final Observer replicationAfterBackup = new Observer() {
		public void update(Observable source, Object finished) {
			JJobMonitor jobMonitor = (JJobMonitor) finished;
			// The node is always this agent's own uuid, whichever backup finished.
			String afGuid = CommonService.getInstance().getNodeUUID();
			ReplicationJobScript jobScript = getReplicationJobScript(afGuid);
			// Anything but a finished status, a missing script or a non-cloud type ends quietly.
			if (jobMonitor.getUlJobStatus() != BaseBackupJob.JOB_STATUS_FINISHED || jobScript == null || !isHypervisorCloud(jobScript.getVirtualType())) {
				return;
			}
			try {
				BackupConfiguration config = BackupService.getInstance().getBackupConfiguration();
				BackupDestinationInfo destination = new BackupDestinationInfo();
				destination.setBackupDestination(config.getDestination());
				new EC2ReplicationCommand().executeReplication(jobScript, destination);
			} catch (Exception e) {
				logger.error("Failed to replicate the backup of node " + afGuid, e);
			}
		}
	};

	/**
	 * Sends the node's alert mail of the type, when its alert job script asks for it.
	 */
	public void sendAlertMail(String afGuid, long jobID, AlertType alertType, String message) {
		AlertJobScript alert = readJobScript(afGuid, "Alert", AlertJobScript.class);
		// No mail goes out without an alert script, without mail settings, or when the type is not
		// among its alerts; the message is then only logged.
		if (alert == null || alert.getEmailModel() == null || !alert.getAlerts().contains(alertType)) {
			logger.info("No alert mail of " + alertType + " for node " + afGuid + ": " + message);
			return;
		}
		EmailModel email = alert.getEmailModel();
		EmailSender sender = new EmailSender();
		sender.setSMTP(email.getSMTP());
		sender.setSmptPort(email.getSmptPort());
		sender.setMailAuth(email.isMailAuth());
		sender.setMailUser(email.getMailUser());
		sender.setMailPassword(email.getMailPassword());
		sender.setFromAddress(email.getFromAddress());
		sender.setRecipients(email.getRecipients());
		sender.setSubject(alertType + " (job " + jobID + ", node " + afGuid + ")");
		sender.setContent(message);
		try {
			// A failed send is only logged.
			sender.sendEmail(false);
		} catch (Exception e) {
			logger.error("Failed to send the " + alertType + " alert mail of node " + afGuid, e);
		}
	}

	private static String repositoryPath() {
		// Plain concatenation, so the install path must end with a separator.
		return CommonUtil.D2DInstallPath + "Configuration\\repository.xml";
	}

	/**
	 * The node's entry of the repository.xml in the bucket under the prefix; null when there is
	 * none.
	 */
	public ProductionServerRoot ifVmOwnedByAgent(ICloudStorage storage, String afGuid, String prefix) throws Exception {
		InputStream in;
		try {
			in = VCMCloudManager.getFileFromStorage(storage, prefix, "repository.xml");
		} catch (CloudComputeException e) {
			// A missing repository.xml means no entry for the node; other storage errors go to the
			// caller.
			if ("NoSuchKey".equalsIgnoreCase(e.getErrorCode())) {
				return null;
			}
			throw e;
		}
		RepositoryUtil.Repository repository;
		// Closes the stream from storage once the repository is read.
		try (InputStream stream = in) {
			repository = JAXB.unmarshal(stream, RepositoryUtil.Repository.class);
		}
		for (ProductionServerRoot root : repository.getProductionServerRoots()) {
			// Node uuids compare ignoring case.
			if (root.getProductionServerAFUID().equalsIgnoreCase(afGuid)) {
				return root;
			}
		}
		return null;
	}

	public void updateLocalRepository(ProductionServerRoot root) {
		RepositoryUtil.getInstance(repositoryPath()).saveProductionServerRoot(root);
	}

	/**
	 * Reports the node's repository entry to its monitor server, which reads the same
	 * repository; fails when the monitor cannot be reached.
	 */
	public void reportProductionServerRoot(ReplicationJobScript jobScript, String unused) throws Exception {
		MonitorWebClientManager.getMonitorWebClientProxy(getHeartBeatJobScript(jobScript.getAFGuid()));
		logger.info("Reported the repository entry of node " + jobScript.getAFGuid() + " to its monitor.");
	}

	/**
	 * No caller in this build asks the next replication to merge all sessions.
	 */
	public boolean isNextReplicationForcedToMergeAllSessions(String afGuid) {
		return false;
	}

	/**
	 * No caller in this build marks an incremental backup complete for virtual standby.
	 */
	public boolean isIncrmentalBackupComplete(ReplicationJobScript jobScript) {
		return false;
	}

	public void clearIncrementalBackupComplete(ReplicationJobScript jobScript) {
	}

	/**
	 * True when a disk the standby VM was made for has another size now.
	 */
	public boolean isDiskSizeChanged(ProductionServerRoot root, ADRConfigure adrConfigure) {
		// No repository entry means there is no standby VM to compare with.
		if (root == null) {
			return false;
		}
		for (DiskSize recorded : root.getDiskSizes()) {
			for (Disk disk : adrConfigure.getDisks()) {
				// A recorded size of zero or less counts as unknown and never as a change.
				// Example: recorded 100, now 120, gives true.
				if (recorded.getSize() > 0 && disk.getSignature().equalsIgnoreCase(recorded.getDiskSignature())
						&& disk.getSize() != recorded.getSize()) {
					return true;
				}
			}
		}
		return false;
	}

	public long HALockD2DSessions(String sessionRoot, long start, long end, boolean isForRemoteVCM,
			List<Integer> resultCodes) {
		return getNativeFacade().HALockD2DSessions(sessionRoot, start, end, isForRemoteVCM, resultCodes);
	}

	public void HAUnlockD2DSessions(long handle) {
		// Handle 0 is never passed to the native unlock.
		if (handle != 0) {
			getNativeFacade().HAUnlockD2DSessions(handle);
		}
	}

	/**
	 * The backup proxy of a VM node, reached like a monitor: by the production server name and
	 * the port of the node's heart beat.
	 */
	public WebServiceClientProxy getD2DService(FailoverJobScript failoverScript) throws Exception {
		// A transient heart beat script only carries host and port to the client manager. The node
		// must have a saved heart beat script, whose port is reused.
		HeartBeatJobScript proxy = new HeartBeatJobScript();
		proxy.setHeartBeatMonitorHostName(failoverScript.getProductionServerName());
		proxy.setHeartBeatMonitorPort(getHeartBeatJobScript(failoverScript.getAFGuid()).getHeartBeatMonitorPort());
		return MonitorWebClientManager.getMonitorWebClientProxy(proxy);
	}

	/**
	 * On the monitor: makes the replicated session bootable with the node's failover command;
	 * -2 when the monitor has no failover job script of the node.
	 */
	public int configBootableSessionByMonitor(String afGuid, VMSnapshotsInfo session, long jobID) {
		FailoverJobScript jobScript = getFailoverJobScript(afGuid);
		if (jobScript == null) {
			// -2 means no script, 1 means an exception; otherwise the command's own result is
			// returned.
			return -2;
		}
		try {
			return FailoverCommandFactory.getFailoverCommand(jobScript.getVirtualType())
					.configureBootableSession(afGuid, jobScript, session, jobID);
		} catch (Exception e) {
			logger.error("Failed to configure the bootable session " + session.getSessionName(), e);
			return 1;
		}
	}

	/**
	 * On the monitor (the proxy instance): 0 when none of the signatures is on a disk here.
	 */
	public int CheckDiskSignatureConflict(List<String> diskSignatures) {
		return getNativeFacade().CheckDiskSignatureConflict(diskSignatures);
	}

	/**
	 * On the monitor (the proxy instance): attaches the cloud volume to the proxy instance with
	 * the node's cloud account and returns the device it got there.
	 */
	public String getDiskPathforCloudDisk(FlashCloudDisk cloudDisk) throws Exception {
		// The compute client comes from the node's failover script and is disconnected in finally
		// on every path.
		ICloudCompute cloud = VCMCloudManager.getCloudManger(getFailoverJobScript(cloudDisk.getAfGuid()));
		try {
			VCMCloudManager.attachDisk(cloud, cloudDisk);
			for (CloudBlockDeviceMapping device : VCMCloudManager.getInstanceDevices(cloud, cloudDisk.getProxyInstanceID())) {
				// The volume is looked up by id among the instance's devices. If it is not listed,
				// a ServiceException follows even though attachDisk returned.
				if (device.getVolumeId().equals(cloudDisk.getCloudDiskID())) {
					return device.getDeviceName();
				}
			}
			throw new ServiceException("The volume " + cloudDisk.getCloudDiskID() + " is not attached",
					com.ca.arcflash.webservice.FlashServiceErrorCode.Common_ErrorOccursInService);
		} finally {
			cloud.disconnect();
		}
	}
}
