/*
 * Runs one replication pass that turns backup sessions into a standby instance in a cloud and
 * keeps a history of disk snapshots for it. doReplication opens a compute client and a storage
 * client. It makes sure a standby instance exists, creating or recreating it as needed, then hands
 * the pending sessions to replicateSessions. For each session, replicateSessions uploads metadata
 * files and builds cloud disks, either by reusing volumes or from earlier snapshots. It attaches
 * those disks to a proxy instance through the monitor service for conversion, snapshots them, and
 * records the result in a snapshot model persisted in cloud storage. The fields cloudOBJ,
 * cloudStorageOBJ, vmInfo and cloudSnapshotMgr are shared state: the two synchronized entry points
 * fill them and clear the connections in their finally blocks, and the private helpers read them.
 * Subclasses supply cloud details, repository access and script updates through the abstract
 * methods.
 */
package com.ca.arcflash.webservice.replication;

import com.arcserve.cloud.ICloudCompute;
import com.arcserve.cloud.ICloudStorage;
import com.arcserve.cloud.model.compute.CloudDisk;
import com.arcserve.cloud.model.compute.CloudSnapshot;
import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.common.modelmanager.RepositoryUtil;
import com.ca.arcflash.failover.FailoverMessage;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.failover.model.ADRConfigureUtil;
import com.ca.arcflash.failover.model.BackupInfo;
import com.ca.arcflash.failover.model.Disk;
import com.ca.arcflash.ha.model.CloudDiskSnapshotInfo;
import com.ca.arcflash.ha.model.CloudSnapshotInfo;
import com.ca.arcflash.ha.model.CloudSnapshotSessionInfo;
import com.ca.arcflash.ha.model.ConvertedVolume;
import com.ca.arcflash.ha.model.ProductionServerRoot;
import com.ca.arcflash.ha.model.ReplicaRoot;
import com.ca.arcflash.ha.model.VMSnapshotsInfo;
import com.ca.arcflash.ha.model.VirtualMachineInfo;
import com.ca.arcflash.ha.model.manager.CloudSnapshotModelManager;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.ha.utils.VCMCloudManager;
import com.ca.arcflash.ha.utils.VCMCloudManager.CloudInfo;
import com.ca.arcflash.ha.utils.VCMPolicyCloudUtils;
import com.ca.arcflash.ha.webservice.MonitorWebClientManager;
import com.ca.arcflash.jobscript.alert.AlertType;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;
import com.ca.arcflash.jobscript.heartbeat.HeartBeatJobScript;
import com.ca.arcflash.jobscript.replication.DiskDestination;
import com.ca.arcflash.jobscript.replication.RepJobMonitor;
import com.ca.arcflash.jobscript.replication.ReplicationDestination;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.service.common.WebServiceErrorMessages;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.data.cloud.FlashCloudDisk;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.jni.model.JRWLong;
import com.ca.arcflash.webservice.replication.CloudConversionManager.CloudDiskConversion;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.HAService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSPhereFailoverService;
import com.ca.arcflash.webservice.service.internal.BackupConverterUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Base for cloud replication commands. Both synchronized entry points lock the same instance, so
 * only one of them can use the shared client fields at a time.
 */
public abstract class CloudBaseReplicationCommand extends BaseReplicationCommand {
	private static final long serialVersionUID = 594213216659L;
	private static final Logger log = Logger.getLogger(CloudBaseReplicationCommand.class);

	/**
	 * Compute client for instances, disks and snapshots. It is null outside an active entry-point
	 * call and is reset to null after a successful disconnect.
	 */
	ICloudCompute cloudOBJ = null;
	/**
	 * Storage client used for metadata uploads, repository.xml and the snapshot model. Its
	 * lifetime matches cloudOBJ.
	 */
	ICloudStorage cloudStorageOBJ = null;
	/**
	 * Identity of the standby instance. doReplication sets it before any session is processed, and
	 * saveVMuuid, detachAllDisksFromInstance and the conversion steps read it.
	 */
	VirtualMachineInfo vmInfo = null;
	/**
	 * Holds the in-memory CloudSnapshotInfo, built over the storage client and snapshot prefix.
	 * Every change to that model reaches cloud storage only through saveVMSnapshotToStorage.
	 */
	CloudSnapshotModelManager cloudSnapshotMgr = null;

	@Override
	synchronized String[] getGuidsOfReplicatedSessions(ReplicationJobScript jobScript) throws Exception  {
		String[] EMPTY = new String[0];
		if (jobScript == null) {
			return EMPTY;
		}
		
		// The retention cap must be set before getReplicatedSessGuid runs, because checkSnapshots
		// limits retention by getMaxSnapshotCount.
		setMaxSnapshotCount(HACommon.getMaxSnapshotCountForCloud(jobScript.getAFGuid()));
		
		log.info("Get replicated session guids.");
		boolean needDisconnect = false;
		try {
			if (cloudOBJ == null || cloudStorageOBJ == null) {
				needDisconnect = true;
				try {
					cloudOBJ = VCMCloudManager.getCloudManger(jobScript);
					cloudStorageOBJ = VCMCloudManager.getCloudStorage(jobScript);
				} catch (Exception e) {
					log.error("Failed to connect to cloud." + e.getMessage(), e);
					return EMPTY;
				}
				try {
					String cloudStoragePrefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);
					// A SocketException while loading the snapshot model yields an empty result.
					// The finally block still disconnects both clients.
					cloudSnapshotMgr = new CloudSnapshotModelManager(cloudStorageOBJ, cloudStoragePrefix);
				} catch (SocketException e) {
					log.error(e.getMessage(), e);
					return EMPTY;
				}
			}
			
			return getReplicatedSessGuid(jobScript);
			
		} catch (Exception e) {
			log.error("Failed to get replicated session guids." + e.getMessage(), e);
			throw e;
		} finally {
			// Disconnect errors are swallowed. The field becomes null only when disconnect returns
			// normally.
			if (needDisconnect && cloudOBJ != null) {
				try {
					cloudOBJ.disconnect();
					cloudOBJ = null;
				} catch (Exception e) {
					
				}
			}
			
			if (needDisconnect && cloudStorageOBJ != null) {
				try {
					cloudStorageOBJ.disconnect();
					cloudStorageOBJ = null;
				} catch (Exception e) {
					
				}
			}
		}
	}

	/**
	 * Synchronized like getGuidsOfReplicatedSessions, as both fill and clear the shared
	 * connection fields.
	 */
	@Override
	protected synchronized int doReplication(ReplicationJobScript jobScript, ReplicationDestination replicationDestinaiton, BackupDestinationInfo backupDestinationInfo) 
	{
		// The snapshot retention cap for this node is set before any session work. checkSnapshots,
		// run after each successful session, depends on it.
		setMaxSnapshotCount(HACommon.getMaxSnapshotCountForCloud(jobScript.getAFGuid()));
		
		// Return codes of this method: 0 means done, 1 failure, 2 cancelled, -1 no backup session
		// on the first pass, 6 a merge detected by checkIfSessionMerging. Any code that
		// replicateSessions returns other than 0 and -2 is passed through unchanged.
		if (StringUtil.isEmptyOrNull(jobScript.getAFGuid())) {
			log.error("afGUid is null");
			return 1;
		}
		
		// The job monitor is shared with other threads. Every cancellation check and phase change
		// holds its lock, so a cancel cannot slip in between the check and the phase update.
		RepJobMonitor jobMonitor = CommonService.getInstance().getRepJobMonitorInternal(jobScript.getAFGuid());
		long jobID = jobMonitor.getId();
		String msg = "";

		try {
			setJobMonitorSnapshotCount(jobScript.getAFGuid());
			synchronized(jobMonitor) {
				if (isVirtualStandbyCancelled(jobMonitor)) {
					return 2;
				}
				jobMonitor.setRepPhase(11);
			}
			
			// cloudInfo comes from the subclass. Later steps fill in OS version, bitness and UEFI
			// from ADRConfigure and may replace vmName with the instance's current name.
			CloudInfo cloudInfo = getCloudInfo(jobScript.getAFGuid(), replicationDestinaiton);
			// Connection exceptions are only logged here. The null test below then takes the else
			// branch, which logs, sends an alert and falls through to the final return of 1.
			try {
				cloudOBJ = VCMCloudManager.getCloudManger(jobScript);	
				cloudStorageOBJ = VCMCloudManager.getCloudStorage(jobScript);
			} catch (Exception e) {
				log.error("Failed to get cloud connection.", e);
			}
			
			if (cloudOBJ != null && cloudStorageOBJ != null)
			{
				try {
					String cloudStoragePrefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);
					// The snapshot manager is rebuilt on every run from the storage client and
					// prefix. If it cannot reach storage (SocketException), the run logs a
					// download failure and returns 1 before any instance work.
					cloudSnapshotMgr = new CloudSnapshotModelManager(cloudStorageOBJ, cloudStoragePrefix);
				} catch (SocketException e) {
					log.error(e.getMessage(), e);
					msg = ReplicationMessage.getResource("REPLICATION_DOWNLOAD_FROM_CLOUD_FAIL");
					HACommon.addActivityLogByAFGuid(2L, jobID, 
							1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());	
					return 1;					
				}

				// Destination and proxy-instance validation run before any instance is created or
				// changed, and each one logs its own activity message on failure.
				if (!validatePlatformDestination(jobScript.getAFGuid(), jobID, jobScript, null)) {
					return 1;
				}
				
				if (!validateCloudProxyInstance(jobScript, jobID)) {
					return 1;
				}
				
				ADRConfigure adrConfigure;
				// The node-level ADR configuration from the backup destination describes the
				// protected machine. Its OS version, x86 flag and UEFI flag decide how the standby
				// instance is created.
				adrConfigure = HACommon.getADRConfiguration(jobScript.getAFGuid(), backupDestinationInfo);
				if (adrConfigure == null) {
					log.error("Failed to get any ADRConfigure.xml from "
							+ backupDestinationInfo.getBackupDestination());
					msg = ReplicationMessage.getResource("REPLICATION_FAILTO_PARSE_ADRCONFIGURE", "");
					HACommon.addActivityLogByAFGuid(2L, jobID, 
							1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());	
					return 1;
				}				
				
				String osVersion = adrConfigure.getOSVersion();
				// A non-numeric OS version throws NumberFormatException here. The outer catch
				// turns it into return code 1.
				cloudInfo.vmOSVer = new BigDecimal(osVersion);
				cloudInfo.isOSX86 = adrConfigure.isX86();
				cloudInfo.isUEFI = adrConfigure.isUEFI();

				boolean needUpdateVMInfo = false;
				// The repository is tried first (fromLocal false, so cloud storage may be
				// consulted). If that finds nothing, the instance id and name stored in the
				// snapshot model are used, and needUpdateVMInfo is set so that the repository and
				// monitor get them.
				vmInfo = loadVMFromRepository(jobScript, cloudStorageOBJ, false);
				if (vmInfo == null) {
					CloudSnapshotInfo snapshotInfo = cloudSnapshotMgr.getSnapshotInfo();
					if (!StringUtil.isEmptyOrNull(snapshotInfo.getVmId())) {
						vmInfo = new VirtualMachineInfo();
						vmInfo.setVmName(snapshotInfo.getVmName());
						vmInfo.setVmGUID(snapshotInfo.getVmId());
						needUpdateVMInfo = true;
					}
				}
				
				boolean isExist = false;
				if (vmInfo != null) {
					StringBuilder tmpVmName = new StringBuilder();
					// isCloudVmExist writes the instance's current name into tmpVmName. A name
					// that differs, ignoring case, from the recorded one replaces cloudInfo.vmName
					// and forces the VM info update below.
					isExist = isCloudVmExist(cloudOBJ, cloudInfo, vmInfo, tmpVmName);
					if (isExist) {
						log.info("tmpvmname: " + tmpVmName.toString());
						if (! vmInfo.getVmName().equalsIgnoreCase(tmpVmName.toString())) {
							cloudInfo.vmName = tmpVmName.toString();
							needUpdateVMInfo = true;
						}
						
						try {
							// Reconfiguration errors are ignored, and replication continues with
							// the instance as it is.
							reconfigCloudVmIfNeeded(cloudOBJ, cloudInfo, vmInfo);
						} catch (Exception e) {}
					}
				}
				
				boolean needReCreateVm = false;
				// The loop body normally runs once. When replicateSessions returns -2 (disk size
				// changed), the bottom of the loop deletes the instance and nulls vmInfo, so the
				// next pass recreates it in phase 8 before converting again.
				do {
					if (vmInfo == null || !isExist || needReCreateVm) {
						synchronized(jobMonitor) {
							if (isVirtualStandbyCancelled(jobMonitor)) {
								return 2;
							}
							jobMonitor.setRepPhase(8);
						}

						try {
							// If creation fails, the run logs two error entries, sends a
							// ConversionFailed alert and returns 1 without touching sessions.
							vmInfo = createVM(jobScript, jobID, cloudInfo, backupDestinationInfo);
							needUpdateVMInfo = true;
							needReCreateVm = false;
							
							msg = ReplicationMessage.getResource("REPLICATION_CREATE_VM", cloudInfo.vmName);
							HACommon.addActivityLogByAFGuid(0L, jobID, 
									1075445765L,
									new String[] { msg, 
												   "", "", "", "" }, jobScript.getAFGuid());								
						} catch (Exception e) {
							log.error("Failed to create VM", e);
							msg = ReplicationMessage.getResource("REPLICATION_RET_MSG", e.getMessage());
							HACommon.addActivityLogByAFGuid(
									2L, jobID, 
									1075445765L,
									new String[] { msg, 
												   "", "", "", "" }, jobScript.getAFGuid());	

							msg = ReplicationMessage.getMonitorServiceErrorString("8889900000", cloudInfo.vmName);
							HACommon.addActivityLogByAFGuid(
									2L, jobID, 
									1075445765L,
									new String[] { msg, 
												   "", "", "", "" }, jobScript.getAFGuid());	

							HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, AlertType.ConversionFailed, msg);
							return 1;
						}
					}
					else {
						msg = ReplicationMessage.getResource("REPLICATION_FIND_EXISTING_VM", vmInfo.getVmName());
						HACommon.addActivityLogByAFGuid(
								0L, jobID, 
								1075445765L,
								new String[] { msg, 
											   "", "", "", "" }, jobScript.getAFGuid());	
					}
					
					// After a new, renamed or snapshot-recovered instance, this block updates the
					// scripts and informs the monitor. It zeroes the disk sizes in the script,
					// saves the repository, then copies the VM and node identities into the
					// snapshot model. A failure to save that model is only logged.
					if (needUpdateVMInfo) {
						updateReplicationAndFailoverScript(jobScript.getAFGuid(), vmInfo.getVmName(), vmInfo.getVmGUID());
						sendVMInfoToMonitor(jobScript, vmInfo.getVmGUID(), vmInfo.getVmName());
						
						cleanupDiskSizeJobScript(jobScript);
						updateRepository(vmInfo, jobScript, null);
						try {
							CloudSnapshotInfo snapshotInfo = cloudSnapshotMgr.getSnapshotInfo();
							snapshotInfo.setVmId(vmInfo.getVmGUID());
							snapshotInfo.setVmName(vmInfo.getVmName());
							snapshotInfo.setNodeId(jobScript.getAFGuid());
							snapshotInfo.setNodeName(jobScript.getAgentNodeName());
							cloudSnapshotMgr.saveVMSnapshotToStorage();
						} catch (Exception e) {
							log.error("Failed to save snapshot vm info." + e.getMessage(), e);
						}
					}
					
					// Replication stops with code 1 and an alert while the standby instance is
					// running, before any session is read.
					if (VCMCloudManager.isInstanceRunning(cloudOBJ, vmInfo.getVmGUID())) {
						msg = ReplicationMessage.getMonitorServiceErrorString("8589934604", "");
						HACommon.addActivityLogByAFGuid(
								2L, jobID, 
								1075445765L,
								new String[] { msg, 
											   "", "", "", "" }, jobScript.getAFGuid());				
	
						HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, AlertType.ConversionFailed, msg);
	
						return 1;
					}
	
					SessionInfo[] sessions = null;
					int replicateTime = 0;
					String lastSessionName = null;
					// The job context is handed to getNextReplicatedSessions, which decides which
					// sessions remain to be replicated. A null lastSessionName starts from the
					// first pending session.
					BaseReplicationJobContext jobContext = getJobContext(jobID);
					synchronized(jobMonitor) {
						if (isVirtualStandbyCancelled(jobMonitor)) {
							return 2;
						}
					}
	
					replicateTime ++;
					if (replicateTime > 1) {
						// second loop, let's get an index
						lastSessionName = sessions[sessions.length - 1].getSessionName();
						sessions = null;
					}
	
					try {
						// An empty result after logging no backup session gives -1 on the first
						// pass; otherwise it ends the run as success (0).
						sessions = getNextReplicatedSessions(jobScript, lastSessionName, jobContext, backupDestinationInfo);
						if (sessions == null || sessions.length == 0) { // no session to replicated.
							if (replicateTime == 1) {
								// first run, let's log the message
								addActivityLog(jobScript.getAFGuid(), 0, "REPLICATION_NO_BACKUP_SESSION");
								return -1;
							} else {
								//NEXT time to replication, exit and mark it successful.							
								return 0;
							}
						}
					} catch (Exception e) {
						log.error("Unable to get next sessions.", e);
						// A NotFullMachineBackupSessionException is logged at level 2 with its own
						// message; other errors at level 1. On the first pass both kinds then add
						// a second error entry, send an alert and return 1.
						long logLevel = 1L;
						if (e instanceof NotFullMachineBackupSessionException) {
							logLevel = 2L;
							msg = ReplicationMessage.getResource("AFRES_AFREPC_16387");
						} else {
							msg = ReplicationMessage.getResource("REPLICATION_GET_NEXT_SESSION");
						}
						HACommon.addActivityLogByAFGuid(
								logLevel, 
								jobID, 1075445765L,
								new String[] { msg, 
											   "", "", "", "" }, jobScript.getAFGuid());	
	
						if (replicateTime > 1) {
							return 0;
						}
						
						msg = ReplicationMessage.getResource("REPLICATION_RET_MSG", e.getMessage());
						HACommon.addActivityLogByAFGuid(
								2L, jobID, 
								1075445765L,
								new String[] { msg, 
											   "", "", "", "" }, jobScript.getAFGuid());	

						HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, AlertType.ConversionFailed, msg);
						return 1;
					}
	
					// Merge detection applies only to standby without HA support and to backups
					// not written to RPS. A detected merge ends the run with code 6 before any
					// session is locked.
					if (isVSBWithoutHASupport() && !jobScript.getBackupToRPS()) {
						if (checkIfSessionMerging(jobScript, sessions, jobID)) {
							return 6;
						}
					}
					
					try {
						String mess = "";
						// The activity entry names the single session, or the first and last names
						// when several are pending.
						if (sessions.length == 1) {
							 mess = ReplicationMessage.getResource("REPLICATION_SESSION", sessions[0].getSessionName());
						} else {
							mess = ReplicationMessage.getResource("REPLICATION_SESSIONS", 
									sessions[0].getSessionName(), sessions[sessions.length - 1].getSessionName());
						}
	
						HACommon.addActivityLogByAFGuid(
								0L, 
								jobID, 1075445765L, 
								new String[] { mess, "", "", "", "" }, jobScript.getAFGuid());						
	
						// -2 triggers the delete-and-recreate path. Any other non-zero code (for
						// example 2 on cancel) is returned as is, and 0 continues to the
						// completion message.
						int ret = replicateSessions(sessions, jobScript, cloudInfo,	jobID, backupDestinationInfo, vmInfo);
						if (ret == -2) {
							// detect the disk size is changed, we need workaround.
							// 1. delete the VM, 2. set the recreateVm to true and create VM again. 3. add disks.
							needReCreateVm = true;
						} else if (ret != 0) { // if error happens, don't go to next loop.
							log.error("replicateSessions return error! return code: " + ret);
							return ret;
						}
					} catch (Exception e) {
						log.error("Catch replicateSessions error!", e);
						msg = ReplicationMessage.getResource("REPLICATION_CONVER_CLOUD_FAIL_UNEXPECTED", cloudInfo.vmName);
						HACommon.addActivityLogByAFGuid(2L, jobID,
		                        1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());	
						HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, AlertType.ConversionFailed, msg);
						return 1;
					}
					
					// The instance is deleted and vmInfo is nulled so that the loop condition and
					// the creation branch run again with a fresh instance.
					if (needReCreateVm) {
						String vmName = vmInfo.getVmName();
						log.info(String.format("Delete standby VM %s because its disk size has been changed.", vmName));	
						VCMCloudManager.deleteCloudInstance(cloudOBJ, vmInfo.getVmGUID());
						vmInfo = null;
					}
				} while (needReCreateVm);
				
				msg = ReplicationMessage.getResource("REPLICATION_COMPLETE", "");
				HACommon.addActivityLogByAFGuid(0L, jobID,
	                        1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());				
				return 0;
			} else {
				msg = ReplicationMessage.getResource("REPLICATION_FAIL_GET_CLOUD_CONN", cloudInfo.hostname);
				HACommon.addActivityLogByAFGuid(2L, jobID,
		                        1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());			
				
				HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, 
						AlertType.VMHostNotReachable, cloudInfo.hostname);
			}
		} catch (Exception e) {
			log.error("CloudBaseReplicationCommand failed." + e.getMessage(), e);
			return 1;
		} finally {
			// Both clients are disconnected on every exit path, including the early returns.
			// Helpers that read cloudOBJ or cloudStorageOBJ therefore cannot run after this method
			// until a new call reconnects. Throughput is computed last, from the monitor.
			if (cloudOBJ != null) {
				try {
					cloudOBJ.disconnect();
					cloudOBJ = null;
				} catch (Exception e) {
					
				}
			}
			
			if (cloudStorageOBJ != null) {
				try {
					cloudStorageOBJ.disconnect();
					cloudStorageOBJ = null;
				} catch (Exception e) {
					
				}
			}
			
			calculateThroughput(jobMonitor, jobScript.getAFGuid());
		}
		
		// Reached only when the clients could not be opened and the else branch logged the
		// connection failure.
		return 1;
	}

	/**
	 * Converts the pending sessions into the standby, one session at a time. In smart copy mode
	 * the sessions up to the end session are merged into one conversion of the end session. It
	 * returns 0 when every session completed, -2 on a detected disk size change, 2 on cancel or a
	 * conversion result of 2, and 1 (or the conversion code) on other failures. Between lock and
	 * snapshot it tracks which cloud disks and metadata files the finally block must remove.
	 */
	@SuppressWarnings("unused")
	private int replicateSessions(SessionInfo[] sessions,
			ReplicationJobScript jobScript, CloudInfo cloudInfo,
			long jobID, BackupDestinationInfo backupDestinationInfo,
			VirtualMachineInfo vmInfo) throws Exception {
		// The first destination is kept here so the destination list can be reset to it after
		// conversion has run for a session.
		ReplicationDestination dest = jobScript.getReplicationDestination()
				.get(0);
		String msg = null;
		NativeFacade nativeFacade = BackupService.getInstance().getNativeFacade();
		log.debug("Inside replicateSessions");
		RepJobMonitor jobMonitor = CommonService.getInstance().getRepJobMonitorInternal(jobScript.getAFGuid());
		
		// Smart copy comes either from the inherited flag with explicit start and end names, or is
		// forced by the first true check among: a forced merge on the next replication, a
		// completed incremental backup, or the subclass's isForceMergeAllSessions.
		boolean isSmartCopy = getSmartCopyFlag();
		boolean forceSmartCopy = HAService.getInstance().isNextReplicationForcedToMergeAllSessions(jobScript.getAFGuid());
		if (!forceSmartCopy) {
			forceSmartCopy = HAService.getInstance().isIncrmentalBackupComplete(jobScript);
		}
		if (!forceSmartCopy) {
			forceSmartCopy = isForceMergeAllSessions(jobScript); 
		}
		log.info("Force SmartCopy flag: " + Boolean.toString(forceSmartCopy));
		
		SessionInfo startSession = null;
		SessionInfo endSession = null;
		StringBuilder smartCopySessions = new StringBuilder();
		List<SessionInfo> copiedSessions = new ArrayList<SessionInfo>();
		if (isSmartCopy || forceSmartCopy) {
			int from = 0;
			
			// do smart copy
			if (isSmartCopy) {
				String startSessionName = getSmartCopySynthetizeStart();
				String endSessionName = getSmartCopySynthetizeSession();
				
				// The scan records the start session if present and stops at the end session,
				// leaving from at its index. If the end name is absent, endSession stays null and
				// from equals sessions.length.
				for (; from < sessions.length; from ++) {
					if (sessions[from].getSessionName().equals(startSessionName)) {
						startSession = sessions[from];
					}
					
					if (sessions[from].getSessionName().equals(endSessionName)) {
						endSession = sessions[from];
						break;
					}
				}
				
				// When the start session is not among the candidates, a SessionInfo is built with
				// only a name and a folder. The end session's name is stripped from the tail of
				// its folder path and replaced. For example, folder X:\dest\VStore\S0000000005
				// with end S0000000005 and start S0000000002 gives X:\dest\VStore\S0000000002.
				if (startSession == null) {
					// no any session to replicate, create a session
					startSession = new SessionInfo();
					startSession.setSessionName(startSessionName);
					int len = endSession.getSessionFolder().length();
					String sessionFolder =  endSession.getSessionFolder().substring(0, len - endSessionName.length());
					if (!sessionFolder.endsWith("\\")) {
						sessionFolder += "\\";
					}
					sessionFolder += startSessionName;
					startSession.setSessionFolder(sessionFolder);
				}
				log.info("smart copy begin session: " + startSession.getSessionName());
				log.info("smart copy end session: " + endSession.getSessionName());
			}
			
			// Forced merging always extends the end to the last session. It uses the first session
			// as start only when smart copy was not already set.
			if (forceSmartCopy) {
				if (!isSmartCopy) {
					startSession = sessions[0];
					isSmartCopy = true;
				}
				from = sessions.length - 1;
				endSession = sessions[from];
				log.info("merge begin session: " + startSession.getSessionName());
				log.info("merge end session: " + endSession.getSessionName());
			}

			// Sessions 0 through from are listed for the monitor and added to copiedSessions. The
			// array is then cut to from..end, so the end session is the first one converted. For
			// example, four sessions with from = 3 leave one loop iteration, for sessions[3].
			for (int i = 0; i <= from; i++) {
				smartCopySessions.append(sessions[i].getSessionName() + " ");
				copiedSessions.add(sessions[i]);
			}
			
			log.info("smart copy sessions: " + smartCopySessions.toString());

			sessions = Arrays.copyOfRange(sessions, from, sessions.length);
		}

		List<String> sessionNames = new LinkedList<String>();
		// Sums the data size of every remaining session and lists their names minus the first,
		// which is the one about to be converted.
		long toTransferBackupSize = getToTransferBackupSize(sessions, jobID, sessionNames);
		for (SessionInfo session : sessions) {
			// Outside smart copy, copiedSessions receives the current session, because the list is
			// cleared after each successful session. saveSnapshotUrl needs it non-empty.
			if (copiedSessions.isEmpty()) {
				copiedSessions.add(session);
			}
			
			if (isSmartCopy) {
                if (startSession.getSessionName().compareToIgnoreCase(endSession.getSessionName()) == 0) {
                    msg = ReplicationMessage.getResource("REPLICATION_SESSION_BEGIN", startSession.getSessionName());
                    HACommon.addActivityLogByAFGuid(0L, jobID, 1075445765L,
                            new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());
                }
                else {
                    msg = ReplicationMessage.getResource("REPLICATION_SESSION_BEGIN_SC", 
                            startSession.getSessionName(), endSession.getSessionName());
                    HACommon.addActivityLogByAFGuid(0L, jobID, 1075445765L,
                            new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());
                }
            }
            else {
                msg = ReplicationMessage.getResource("REPLICATION_SESSION_BEGIN", session.getSessionName());
                HACommon.addActivityLogByAFGuid(0L, jobID, 1075445765L,
                        new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());
            }

			synchronized (jobMonitor) {
				// The monitor's job id joins the session GUID and the job ID, for example G_42. In
				// smart copy the displayed name is the space-separated list of merged sessions.
				jobMonitor.setRepJobID(session.getSessionGuid() + "_" + jobID);
				if (isSmartCopy) {
				    jobMonitor.setRepSessionName(smartCopySessions.toString().trim());
				}
				else {
				    jobMonitor.setRepSessionName(session.getSessionName());
				}
				jobMonitor.setRepSessionBackupTime(session.getBackupTime());
			}

			try {
				log.info("Connect to backup destination"
						+ backupDestinationInfo.getBackupDestination());
				// A connection failure is only logged. If the destination is unreachable, reading
				// the session configuration below fails and returns 1.
				connectToRemote(backupDestinationInfo, jobScript.getAFGuid(),
						jobID);
			} catch (Exception e2) {
				log.warn("Failed to connect to backup destination"
						+ backupDestinationInfo.getBackupDestination(), e2);
			}

			ADRConfigure adrConfigure = null;
			try {
				log.info("Parse the configuration file for the backup session "
						+ session.getSessionName());
				// FileNotFoundException logs a session access failure. adrConfigure then stays
				// null, so the next check also logs a parse failure and returns 1.
				adrConfigure = HACommon.getAdrConfigure(session);
			} catch (FileNotFoundException e1) {
				msg = ReplicationMessage.getResource("REPLICATION_FAILTO_ACCESS_SESSION");
				HACommon.addActivityLogByAFGuid(2L, jobID, 
						1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());				
			}

			if (adrConfigure == null) {
				log.error("adrconfigure is null");
				msg = ReplicationMessage.getResource("REPLICATION_FAILTO_PARSE_ADRCONFIGURE", 
						session.getSessionName());
				HACommon.addActivityLogByAFGuid(2L, jobID, 
						1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());				
				return 1;
			}
			
			try {
				log.info("Check if disk size is changed for the backup session "
						+ session.getSessionName());
				
				String cloudStoragePrefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);
				// The sizes in the repository owned by this agent in cloud storage are compared
				// with this session's disks. A detected change returns -2 before any lock is
				// taken. A NullPointerException is swallowed, so absent data counts as no change.
				if (HAService.getInstance().isDiskSizeChanged(HAService.getInstance().ifVmOwnedByAgent(cloudStorageOBJ, 
						jobScript.getAFGuid(), cloudStoragePrefix), adrConfigure)) {
					log.warn("Detect disk size is changed!");
					return -2;
				}				
			} catch (NullPointerException e) {}
			
			// Log once when the boot and system volumes are on different disks.
			if (HACommon.isTargetPhysicalMachine(jobScript.getAFGuid())
					&& !ADRConfigureUtil.isBootAndSystemVolumeOnOneDisk(adrConfigure) &&
					!LogSysBootOnDiffDisk && !adrConfigure.isPartialAdrconfigure()) {
				msg = ReplicationMessage.getResource("REPLICATION_SYSTEM_BOOT_VOLUME_ON_DIFF_DISK");
                HACommon.addActivityLogByAFGuid(0L, jobID, 1075445765L,
                        new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());	
                // Setting the flag stops later sessions in this run from repeating the message.
                LogSysBootOnDiffDisk = true;
			}
			
			// Without smart copy the lock range and conversion cover only the current session.
			if (!isSmartCopy) {
				startSession = session;
				endSession = session;
			}

			long lockHandle = 0;
			SortedSet<CloudDiskConversion> diskMappings = null;
			boolean needDeleteCloudDisks = true;
			boolean needDeleteBackupMetaDataFilesFromCloud = false;
			try {
				String startSessionName = startSession.getSessionName();
				String endSessionName = endSession.getSessionName();

				boolean isForRemoteVCM = ManualConversionUtility.isVSBWithoutHASupport(jobScript);
				
				List<Integer> resultCodeList = new ArrayList<Integer>();
				// Locks the sessions from the start number to the end number under the root that
				// contains VStore. The native result code goes into resultCodeList, and this code
				// only logs the value it reports as sessions being merged. A zero handle means the
				// lock failed.
				lockHandle = HAService.getInstance().HALockD2DSessions(
						getSessionRootPath(session.getSessionFolder()),
						convertSessionNameToSessionNumber(startSessionName),
						convertSessionNameToSessionNumber(endSessionName), isForRemoteVCM, resultCodeList);
				
				if (resultCodeList.size() >= 1) {
					int resultCode = resultCodeList.get(0);
					if (resultCode == -268435455) {
	                    String message = "Some sessions of node " + jobScript.getAFGuid() + " are being merged.";
	                    log.info(message);
					}
				}

				if (lockHandle == 0) {
					log.error("Failed to lock.");
					msg = ReplicationMessage.getResource("REPLICATION_FAILED_LOCK_SESSIONS", startSessionName, endSessionName);
					String errorMsg = String.format("Failed to lock the sessions: from session [%s] to session [%s]", startSessionName,
							endSessionName);
					
					HACommon.addActivityLogByAFGuid(2L, jobID, 1075445765L,
							new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());
					
					HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID,
							AlertType.ConversionFailed, msg);
					
					log.error(errorMsg);
					return 1;
				}

				File sessonFolder = new File(session.getSessionFolder());
				synchronized (jobMonitor) {
					if (isVirtualStandbyCancelled(jobMonitor)) {
						return 2;
					}
					jobMonitor.setRepPhase(10);
				}
				
				msg = ReplicationMessage.getResource("REPLICATION_UPLOAD_META_DATA", 
						(cloudInfo.vmName + "(" + vmInfo.getVmGUID() + ")"));
				HACommon.addActivityLogByAFGuid(0L, jobID, 1075445765L, 
						new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());				
				log.info("Upload meta data files to VM.");
				// Metadata is uploaded before any disk is created. A cancel during upload returns
				// 2. Other failures log the upload message as an error, alert and return 1.
				boolean isUploaded = putBackupMetaDataToCloud(cloudInfo, sessonFolder, session.getSessionGuid(), jobID, jobScript);

				if (!isUploaded) {
					synchronized(jobMonitor) {
						if (isVirtualStandbyCancelled(jobMonitor)) {
							return 2;
						}
					}
					
					log.error("Failed to upload adrconfigure to cloud!!!");
					HACommon.addActivityLogByAFGuid(2L, jobID,
							1075445765L, new String[] { msg,
									"", "", "", "" }, jobScript.getAFGuid());

					HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID,
							AlertType.ConversionFailed, msg);					
					
					return 1;
				}
				log.info("Finish uploading meta data files to VM.");
				// From here until the snapshot model is saved, a failure makes the finally block
				// delete the uploaded metadata files.
				needDeleteBackupMetaDataFilesFromCloud = true;
				
				// The session lock in lockHandle is kept. It is released after the snapshot is
				// taken or in the finally block.
				nativeFacade.HAUnlockCTF2(lockHandle);
				synchronized (jobMonitor) {
					// Progress update. For example, sessions sized 10, 20 and 30 give a total of
					// 60 and remaining names [S2, S3]. After the first session the remaining size
					// is 50, and S2 is removed when it is processed.
					sessionNames.remove(session.getSessionName());
					jobMonitor.setToRepSessions(sessionNames.toArray(new String[0]));
					if (toTransferBackupSize > 0) {
						toTransferBackupSize -= session.getSessionDataSize();
					}
					jobMonitor.setToRepSessionsSize(toTransferBackupSize);
					jobMonitor.setTotalSessionNumbers(sessions.length);	
				}
				setJobMonitorSnapshotCount(jobScript.getAFGuid());
				

				int conversionResult = 1;
				warnIncompleteSession(nativeFacade, jobID,
						adrConfigure, session.getSessionName(), jobScript.getAFGuid());
				// Only disks with a disk<signature>.D2D file in the session folder stay in the set
				// returned by getDisks, so no cloud disk is created for a disk without data.
				SortedSet<Disk> disks = adrConfigure.getDisks();
				removeDiskWihoutFile(disks, sessonFolder);

				HAService.getInstance().updateReplicationJobScript(jobScript, adrConfigure);
				// When the end session sorts after the last converted session, ignoring case,
				// obsolete bitmaps between the two are cleared natively before conversion.
				String lastConvertedSession = ConversionHistoryUtil.getDefaultConversionHistory().getLastConvertedSession(jobScript.getAFGuid(),
						vmInfo.getVmGUID(), backupDestinationInfo.getBackupDestination());
				
				if (lastConvertedSession != null) {
					if (endSession.getSessionName().compareToIgnoreCase(lastConvertedSession) > 0) {
						nativeFacade.DetectAndRemoveObsolteBitmap(backupDestinationInfo.getBackupDestination(), lastConvertedSession,
								endSession.getSessionName());
					}
				}

				SortedSet<CloudSnapshotSessionInfo> vmSnapshots = cloudSnapshotMgr.getSnapshotInfo().getVmSnapshots();
				// With no snapshot history for the instance, HART files are deleted across all
				// sessions. Files that cannot be deleted are only logged.
				if (vmSnapshots == null || vmSnapshots.isEmpty()) {
					// delete all hart files
					String[] undeleteHartFiles = HACommon.deleteHartFilesRecursiveAllSession(
							jobScript, session);
					if (undeleteHartFiles.length > 0) {
						for (String hartFileName: undeleteHartFiles) {
							log.warn("undeleted hart file: " + hartFileName);
						}
					}
				}
				
				BackupInfo backupInfo = getBackupInfo(session);
				
				log.info("Add virtual disks based on adrconfig");
				try {
					// An empty model gives null or empty vmSnapshots, so addVirtualDisks creates
					// fresh disks unless converted volumes can be reused.
					diskMappings = addVirtualDisks(jobScript, disks, vmSnapshots, 
							cloudInfo, session, backupInfo, jobID);
				} catch (Exception e2) {
					msg = ReplicationMessage.getResource("REPLICATION_RET_MSG", e2.getMessage());
					HACommon.addActivityLogByAFGuid(2L, jobID,
							1075445765L, new String[] { msg, "", "", "" , ""}, jobScript.getAFGuid());		
					
					msg = ReplicationMessage.getResource("REPLICATION_FAILED_ADD_DISK", cloudInfo.vmName);
					HACommon.addActivityLogByAFGuid(2L, jobID,
								1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());

					HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID,
								AlertType.ConversionFailed, msg);

					log.error("Failed in adding disks.", e2);
					return 1;
				}

				if (isVirtualStandbyCancelled(jobMonitor)) {
					return 2;
				}
				
				// The debug flag is read from the registry path below and defaults to 0 when the
				// read fails. Values 0 and 1 attach and convert the disks. Any other value skips
				// conversion and treats it as success. Only 0 makes createBootableSnapshot
				// configure the monitor.
				int debugFlag = 0;
				int result = 0;
				String rootPath = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\CASAD2DWebSvc\\Parameters";
				String keyName = "CloudVSB";
				String valueName = "DebugFlag";
				JRWLong jValue = new JRWLong();
				result = WSJNI.GetRegIntValue(keyName, valueName, rootPath, jValue);
				
				if (result != 0) {
					log.info("Failed to get the Cloud VSB Launch flag, will run all flows");
					log.info("KeyName: " + keyName + "; valueName: " + valueName);
					log.info("keyValue: 0--Run all flows; 1--Not run driver injection; or else not run data transfer and driver injection.");					
				} else { 
					debugFlag = (int)jValue.getValue();
					log.info("Cloud VSB debugFlag is " + debugFlag);
				}
			
				// Disks are detached from the standby instance before new disks go to the proxy.
				// Detach errors are only logged.
				detachAllDisksFromInstance();
				
				if (debugFlag == 0 || debugFlag == 1) {
					log.info("Attach new added virtual disks to cloud instance");				
					conversionResult = attachAndMountAllDisksToInstance(jobScript.getAFGuid(), cloudInfo, jobID, diskMappings);
					
					if (conversionResult != 0) {
						log.error("Failed to attach and mount disks.");
						msg = ReplicationMessage.getResource("REPLICATION_FAILED_ADD_DISK", cloudInfo.vmName);
						HACommon.addActivityLogByAFGuid(
								2L, jobID, 
								1075445765L,
								new String[] { msg, 
											   "", "", "", "" }, jobScript.getAFGuid());				

						HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, AlertType.ConversionFailed, msg);
						return 1;
					}
					// Each converted disk's volume id is recorded under its signature and
					// persisted, and needDeleteCloudDisks becomes false. If conversion fails,
					// those volumes stay in the cloud and addVirtualDisks reuses them on the next
					// run.
					ArrayList<ConvertedVolume> convertedVolumes = cloudSnapshotMgr.getSnapshotInfo().getConvertedVolumes();
					for (CloudDiskConversion cdc: diskMappings) {
						ConvertedVolume cv = null;
						String diskSig = HACommon.handleGTPDiskSignature(cdc.disk);
						for (ConvertedVolume volume: convertedVolumes) {
							if (diskSig.equalsIgnoreCase(volume.getDiskSignature())) {
								cv = volume;
								break;
							}
						}
		                		
						if (cv ==null) {
							cv = new ConvertedVolume();
							cv.setDiskSignature(diskSig);
							cv.setVolumeID(cdc.cloudDisk.getVolumeId());
							convertedVolumes.add(cv);
							log.info("The disk is cached in convertedVolumes, diskSig: " + diskSig + " volumeID: " + cdc.cloudDisk.getVolumeId());
						}
					}
	
					cloudSnapshotMgr.saveVMSnapshotToStorage();
					needDeleteCloudDisks = false;

					CloudConversionManager conversionMgr = new CloudConversionManager(cloudOBJ, cloudInfo, vmInfo, jobScript,
							session, jobID, isSmartCopy, startSession, endSession, adrConfigure);
	
					conversionResult = conversionMgr
							.doVirtualConversion(diskMappings);
				} else {
					conversionResult = 0;
				}

				if(conversionResult != 0)
				{
					log.error("return code = "+conversionResult+ " No Disk is replicated!!!!");
					
					// A conversion result of 2 is returned without an activity entry or alert.
					// Other non-zero results are reported and alerted first.
					if (conversionResult != 2) {
						msg = ReplicationMessage.getResource("REPLICATION_FAILED_REPLICATION_SESSION", session.getSessionName(),
								cloudInfo.vmName);
						HACommon.addActivityLogByAFGuid(2L, jobID,
								1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());
						
						HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID,
								AlertType.ConversionFailed, msg);
					}
					
					return conversionResult;
				} 
				
				try {
					connectToRemote(backupDestinationInfo, jobScript.getAFGuid(),
							jobID);
				} catch (Exception e2) {
					log.warn("Failed to connect to backup destination"
							+ backupDestinationInfo.getBackupDestination(), e2);
				}
				// The destination list is reset to the single destination saved at the start of
				// this method.
				jobScript.getReplicationDestination().clear();
				jobScript.getReplicationDestination().add(dest);
				
				Date backupTime = new Date();
				if (backupInfo != null) {
					// The replicate time saved in the script is the backup's own date and time
					// from BackupInfo, not the current time.
					backupTime = BackupConverterUtil.string2Date(backupInfo.getDate() + " " + backupInfo.getTime());
					jobScript.setReplicateTime(backupTime.getTime());
					HAService.getInstance().updateRepJobScript(jobScript);
				} else {
					log.error("BackupInfo.xml is missing!");
				}
				
				log.debug("Take snapshot");
				synchronized (jobMonitor) {
					if (isVirtualStandbyCancelled(jobMonitor)) {
						return 2;
					}
					jobMonitor.setRepPhase(9);
				}
				
				// Disk snapshots are recorded in the model before the bootable snapshot, because
				// createBootableSnapshot updates entries of the session node added here.
				if (!detectAndTakeSnapshot(jobScript, session, diskMappings,
						cloudInfo, backupInfo)) {
					log.error("Failed to take snapshot!!!!");
					msg = ReplicationMessage.getResource("REPLICATION_FAILED_TAKE_SNAPSHOT",
							cloudInfo.vmName, session.getSessionName());
					HACommon.addActivityLogByAFGuid(2L, jobID,
							1075445765L, new String[] { msg,
									"", "", "", "" }, jobScript.getAFGuid());

					HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID,
							AlertType.ConversionFailed, msg);
					return 1;
				}
				
				msg = ReplicationMessage.getResource("REPLICATION_TAKE_SHAPSHOT",
						session.getSessionName());
				HACommon.addActivityLogByAFGuid(0L, jobID,
						1075445765L, new String[] { msg, "",
								"", "", "" }, jobScript.getAFGuid());
				saveVMuuid(jobScript, sessonFolder, session);
				
				// The lock is released once the disk snapshots exist. lockHandle is zeroed before
				// the finally block passes it to HAUnlockD2DSessions again.
				HAService.getInstance().HAUnlockD2DSessions(lockHandle);
				lockHandle = 0;
				
				synchronized (jobMonitor) {
					if (isVirtualStandbyCancelled(jobMonitor)) {
						return 2;
					}
					jobMonitor.setRepPhase(12);
				}
				
				// Remove converted volumes after replication 
				log.info("Remove converted volumes after replicated.");
				// Once snapshotted, the volumes are no longer kept for reuse. Clearing
				// convertedVolumes and every useConvertedVolume flag, with needDeleteCloudDisks
				// true, makes the finally block delete all mapped volumes if a later step fails.
				ArrayList<ConvertedVolume> convertedVolumes = cloudSnapshotMgr.getSnapshotInfo().getConvertedVolumes();
				convertedVolumes.clear();
				cloudSnapshotMgr.saveVMSnapshotToStorage();
				for (CloudDiskConversion disk: diskMappings) {
					disk.useConvertedVolume = false;
				}
				
				needDeleteCloudDisks = true;
				String bootableSnapshotName = session.getSessionName() + "_bootable";
				// Returns null or empty on failure. The caller then logs, alerts and returns 1,
				// and the finally block deletes the disks and metadata.
				String bootableSnapshotGuid = createBootableSnapshot(jobScript, bootableSnapshotName, session, "", jobID, diskMappings, cloudInfo, backupInfo, debugFlag);
				if (StringUtil.isEmptyOrNull(bootableSnapshotGuid)) {
					log.error("Failed to create the bootable snapshot");
					msg = ReplicationMessage.getResource("REPLICATION_CREATE_BOOTABLESHAPSHOT_FAIL", bootableSnapshotName);
					HACommon.addActivityLogByAFGuid(2L, jobID,
							1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());
					
					HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID,
							AlertType.ConversionFailed, msg);
					return 1;					
				} else {
					msg = ReplicationMessage.getResource("REPLICATION_CREATE_BOOTABLESHAPSHOT_SUCCESS", bootableSnapshotName);
					HACommon.addActivityLogByAFGuid(0L, jobID,
							1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());
				}
                                log.info("Delete cloud disks in previous session snapshot");
				// Cloud volumes recorded in other session entries of the model are deleted, and
				// their ids are cleared to empty so later passes skip them. A failed delete leaves
				// the id in place and is only logged.
				CloudSnapshotInfo snapshotInfo = cloudSnapshotMgr.getSnapshotInfo();
                		for (CloudSnapshotSessionInfo sessNode : snapshotInfo.getVmSnapshots())
                		{
                			if (sessNode.getSessionGUID() != session.getSessionGuid()) {
                				for (CloudDiskSnapshotInfo diskSnapshot : sessNode.getDiskSnapshots()) {
                					if (!StringUtil.isEmptyOrNull(diskSnapshot.getVolumeId())) {
                					    try {
                					        log.info(String.format("Delete cloud disk %s in session %s",
										diskSnapshot.getVolumeId(), sessNode.getSessionName()));
                					        VCMCloudManager.deleteDisk(cloudOBJ, diskSnapshot.getVolumeId());
                					        diskSnapshot.setVolumeId("");
                						} catch (Exception e) {
                						    log.error("Failed to delete disk " + diskSnapshot.getVolumeId(), e);
                						}						
                					}
                				}
                			}
                		}
                		
                log.info("Clean up HART files for session " + session.getSessionName());
				// HART files of this session are deleted after the snapshots exist. Files that
				// cannot be deleted are only logged.
				String[] undeletedFiles = HACommon.deleteHartFiles(jobScript, session);
				for (String fileName: undeletedFiles) {
					log.warn("undelete hart file: " + fileName);
				}

				log.debug("Upload snapshot to VM.");
				// Persists the snapshot model. The session list is only checked for being
				// non-empty.
				boolean snapshotSaved = saveSnapshotUrl(copiedSessions);
				if (!snapshotSaved) {
					log.error("Failed to save snapshot to storage");
					msg = ReplicationMessage.getResource("REPLICATION_FAILED_SAVE_SNAPSHOT_INFO", 
							cloudInfo.vmName);
					HACommon.addActivityLogByAFGuid(2L, jobID, 
							1075445765L,
							new String[] { msg, 
										   "", "", "", "" }, jobScript.getAFGuid());					
					HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, AlertType.ConversionFailed, msg);
					return 1;
				}
				
				// From here on the session is committed. The finally block only detaches the disks
				// from the proxy and keeps the uploaded metadata.
				needDeleteCloudDisks = false;
				needDeleteBackupMetaDataFilesFromCloud = false;
				// The session bitmap is removed and the conversion history is advanced to the end
				// session. A failure to update the history is only logged.
				nativeFacade.DeleteSessionBitmap(backupDestinationInfo.getBackupDestination(), session.getSessionName());
				saveConversionHistoryToDatastore(backupDestinationInfo.getBackupDestination(), session);
				
				try {
					ConversionHistoryUtil.getDefaultConversionHistory().updateLastConversion(jobScript.getAFGuid(),
							vmInfo.getVmGUID(), backupDestinationInfo.getBackupDestination(), endSession.getSessionName());
				} catch (Exception e4) {
					log.error("Update conversion history error. ", e4);
				}
				
				// Smart copy state is reset so that any sessions left in the array are converted
				// one at a time.
				HAService.getInstance().clearIncrementalBackupComplete(jobScript);
				isSmartCopy = false;
				setSmartCopyFlag(false);
				smartCopySessions.delete(0, smartCopySessions.length());
				copiedSessions.clear();
				
				try {
					// Drops lost snapshots and trims to the retention count. Any Throwable is
					// logged so a pruning problem does not fail a session that is already
					// replicated.
					checkSnapshots(jobScript);
				} catch (Throwable e3) {
					//catch all exceptions, includes the NullPointException.
					log.error("Failed to check session snapshots, " + e3.getMessage());
				}

				// VM monitoring is started only with HA support and a vSphere backup: directly, or
				// through the HBBU proxy's service when backups go to RPS. Errors are only logged.
				if (!isVSBWithoutHASupport() && jobScript.isVSphereBackup()) {
					log.info("Monitor the status of VM " + jobScript.getAFGuid());
					try {
						if (!jobScript.getBackupToRPS()) {
							VSPhereFailoverService.getInstance().monitorVM(jobScript.getAFGuid());
						} else {
							// RPS2RPS v2v vcm.
							log.info("BackupToRPS: Monitor VM on the HBBU backup proxy.");
							FailoverJobScript failoverScript = HAService.getInstance().getFailoverJobScript(jobScript.getAFGuid());
							HAService.getInstance().getD2DService(failoverScript)
								.getServiceV2().monitorVMForHA(jobScript.getAFGuid());
						}
					} catch (Exception e) {
						log.error("monitor thread does not start up." + e.getMessage(), e);
					}
				}

			} catch (SocketException e) {
				// A socket failure logs its localized message, then the session failure, and
				// returns 1. The finally block below still cleans up.
				log.error("Failed to replication the session:" + session.getSessionName(), e);
				HACommon.addActivityLogByAFGuid(
						2L, jobID, 
						1075445765L,
						new String[] { e.getLocalizedMessage(),
									"", "", "", ""}, jobScript.getAFGuid());				
				
				msg = ReplicationMessage.getResource("REPLICATION_FAILED_REPLICATION_SESSION", session.getSessionName(),
						cloudInfo.vmName);
				HACommon.addActivityLogByAFGuid(
						2L, jobID, 
						1075445765L,
						new String[] { msg, 
									   "", "", "", "" }, jobScript.getAFGuid());	
				
				HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, AlertType.ConversionFailed, msg);				
				return 1;
			} catch (Throwable e) {
				log.error("Failed to replication the session:" + session.getSessionName(), e);
				msg = ReplicationMessage.getResource("REPLICATION_RET_MSG", e.getMessage());
				HACommon.addActivityLogByAFGuid(
						2L, jobID, 
						1075445765L,
						new String[] { msg, 
									   "", "", "", "" }, jobScript.getAFGuid());	
				
				msg = ReplicationMessage.getResource("REPLICATION_FAILED_REPLICATION_SESSION", session.getSessionName(),
						cloudInfo.vmName);
				HACommon.addActivityLogByAFGuid(
						2L, jobID, 
						1075445765L,
						new String[] { msg, 
									   "", "", "", "" }, jobScript.getAFGuid());	
				
				HAService.getInstance().sendAlertMail(jobScript.getAFGuid(), jobID, AlertType.ConversionFailed, msg);				
				return 1;
			} finally {
				// Cleanup follows the flags. Uncommitted volumes are deleted except reused
				// converted ones. Kept volumes are only detached from the proxy. Uploaded metadata
				// is removed when the session did not commit.
				if (needDeleteCloudDisks) {
					cleanupCloudDisks(diskMappings);
				}
				else {
					detachDisksFromProxy(jobScript.getAFGuid(), cloudInfo.proxyInstanceID, jobID, diskMappings);
				}
				
				if (needDeleteBackupMetaDataFilesFromCloud) {
					DeleteBackupMetaDataFilesFromCloud(jobScript, cloudInfo, session.getSessionName(), session.getSessionGuid());
				}
				HAService.getInstance().HAUnlockD2DSessions(lockHandle);
			}
		}

		return 0;
	}
	
	/**
	 * Records the instance in the repository with this session's GUID as the latest and reports it
	 * to the monitor. Errors propagate to replicateSessions' catch blocks.
	 */
	private void saveVMuuid(ReplicationJobScript jobScript, File sessonFolder, SessionInfo session) throws Exception {
		updateRepository(vmInfo, jobScript, session.getSessionGuid());
		sendVMInfoToMonitor(jobScript, vmInfo.getVmGUID(), vmInfo.getVmName());
	}

	/**
	 * The three XML files are always listed. AdrInfoC.drz is added for UEFI or when cloudInfo is
	 * null, so deleteSnapshotsOfSession, which passes null, tries all four names.
	 */
	private List<String> getBackupMetaDataFiles(CloudInfo cloudInfo) {
		List<String> backupMetaDataFiles = new ArrayList<String>();
		backupMetaDataFiles.add("AdrConfigure.xml");
		backupMetaDataFiles.add("VMDiskInfo.xml");
		backupMetaDataFiles.add("BackupInfo.XML");
		
		if (cloudInfo == null || cloudInfo.isUEFI) {
			backupMetaDataFiles.add("AdrInfoC.drz");
		}
		
		return backupMetaDataFiles;
	}

	private boolean putBackupMetaDataToCloud(CloudInfo cloudInfo, File session,
			String sessGuid, long jobID, ReplicationJobScript jobScript) {
		String cloudStoragePrefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);
		List<String> backupMetaDataFiles = getBackupMetaDataFiles(cloudInfo);
		for (String backupMetaDataFile : backupMetaDataFiles) {
			String localFilePath = session.getAbsolutePath() + File.separator + backupMetaDataFile;
			File localFile = new File(localFilePath);
			if (!localFile.exists()) {
				continue;
			}

			boolean uploaded = false;			
			try {
				String remoteFileName = session.getName() + "-" + sessGuid
						+ "-" + backupMetaDataFile;
				uploaded = VCMCloudManager.uploadToCloud(cloudStorageOBJ, cloudStoragePrefix, 
						localFilePath, remoteFileName);
				
				if (uploaded) {
					log.info (String.format("Upload %s to cloud successfully. ", localFilePath));
				}					
			} catch (Throwable e1) {
				log.warn("Exception during uploading metadata files.", e1);
			}
			
			if (!uploaded) {
				return false;
			}
			
			RepJobMonitor jobMonitor = CommonService.getInstance().getRepJobMonitorInternal(jobScript.getAFGuid());
			synchronized(jobMonitor) {
				if (isVirtualStandbyCancelled(jobMonitor)) {
					return false;
				}
			}			
		}
		
		return true;
	}

	/**
	 * Builds the same remote names from the session name that the upload builds from the folder
	 * name. Each delete error is logged, and the loop moves on to the next file.
	 */
	private void DeleteBackupMetaDataFilesFromCloud(ReplicationJobScript jobScript, CloudInfo cloudInfo,
			String sessName, String sessGuid)
	{
		String cloudStoragePrefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);
		List<String> backupMetaDataFiles = getBackupMetaDataFiles(cloudInfo);
		for (String backupMetaDataFile : backupMetaDataFiles) {
			String remoteFileName = sessName + "-" + sessGuid + "-" + backupMetaDataFile;
			try {
				VCMCloudManager.deleteFileFromCloud(cloudStorageOBJ, cloudStoragePrefix, remoteFileName);
			} catch (Throwable e1) {
				//catch all the exceptions, don't block the process.
				log.warn("Exception during deleting metadata files." + e1.getMessage());
			}
		}	
	}
	
	/**
	 * Cuts the path before the last "VStore" and the character just before it. For example,
	 * X:\dest\VStore\S0000000005 gives X:\dest. Without the marker, or with it at index 0, the
	 * whole folder is returned.
	 */
	private String getSessionRootPath(String sessionFolder) 
	{
		int index = sessionFolder.lastIndexOf("VStore");
		if (index > 0)
		{
			return sessionFolder.substring(0, index - 1);
		}
		else
		{
			log.warn("Failed to get session root");
			return sessionFolder;
		}
	}
	
	/**
	 * Persists the snapshot model. A null or empty list returns false without saving, and save
	 * exceptions also give false.
	 */
	private boolean saveSnapshotUrl(List<SessionInfo> sessions)
	{
		if (sessions == null || sessions.isEmpty())
		{
			log.error("sessions is null or empty.");
			return false;
		}

		try {
			cloudSnapshotMgr.saveVMSnapshotToStorage();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getLocalizedMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Disks are collected first and removed afterwards, because removing from the set while
	 * iterating it would throw ConcurrentModificationException.
	 */
	private void removeDiskWihoutFile(SortedSet<Disk> disks, File session) 
	{
		ArrayList<Disk> unexistedDisks = new ArrayList<Disk>();
		for(Disk d: disks)
		{
			String sig = d.getSignature();
			String fileName = session.getAbsolutePath() + File.separator + "disk" + sig + ".D2D";
			File d2d = new File(fileName);
			if (!d2d.exists())
			{
				unexistedDisks.add(d);
			}
		}
		
		disks.removeAll(unexistedDisks);
	}
		
	/**
	 * Sums every session's size but lists names without the first. For example, S1, S2 and S3
	 * sized 10, 20 and 30 return 60 with names [S2, S3].
	 */
	private long getToTransferBackupSize(SessionInfo[] sessions, long jobID,
			List<String> sessionNames)
	{
		long toTransferBackupSize = 0;

		for (SessionInfo session : sessions) {
			sessionNames.add(session.getSessionName());
			toTransferBackupSize += session.getSessionDataSize();
		}
		
		if (sessionNames != null && sessionNames.size() > 0)
		{
			sessionNames.remove(0);
		}
		
		return toTransferBackupSize;
	}
	
	/**
	 * A null or empty result from getNextSessionsToReplicate is normalized to an empty array, so
	 * callers only test the length.
	 */
	private SessionInfo[] getNextReplicatedSessions(ReplicationJobScript jobScript, String lastSessionName,
			BaseReplicationJobContext jobContext, BackupDestinationInfo backupDestinationInfo) throws Exception
	{
		SessionInfo sessions[] = null;

		sessions = getNextSessionsToReplicate(
				jobScript, true, lastSessionName, true, jobContext, backupDestinationInfo);
		
        if( sessions == null || sessions.length == 0) {
            log.info("Empty session array return from getNextSessionsToReplicate. No session to replicate. Replication job quit.");
        	return new SessionInfo[0];
        } else {
        	return sessions;
        }
	}
	
	abstract boolean saveVMUUIDToRepository(VirtualMachineInfo vmInfo, String afGuid, ReplicationJobScript jobScript, String latestSessGuid) throws Exception;
	
	/**
	 * Sets the send-to-monitor flag on the replica root in the installed repository.xml. A missing
	 * production root is skipped, and any exception is only logged.
	 */
	void setSendVMInfoToMonitorFlag(String afguid, boolean flag) 
	{
		try
		{
			String xml = CommonUtil.D2DInstallPath + "Configuration\\repository.xml"; 
			ProductionServerRoot prodRoot = RepositoryUtil.getInstance(xml).getProductionServerRoot(afguid);
			if(prodRoot != null)
			{
				prodRoot.getReplicaRoot().setSendToMonitor(flag);
				RepositoryUtil.getInstance(xml).saveProductionServerRoot(prodRoot);
			}
		}
		catch(Exception e)
		{
			log.error("Failed to save send-to-monitor flag to repository.xml!!!");
		}	
	}
	
	/**
	 * Uploads the local repository.xml as repository.xml under the snapshot prefix. Exceptions
	 * give false.
	 */
	private boolean putRepositoryToCloud(ReplicationJobScript jobScript)
	{
		String localFile = CommonUtil.D2DInstallPath + "Configuration\\repository.xml";
		String remoteFile = "repository.xml";
		boolean uploaded = false;
		
		try {
			String cloudStoragePrefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);
			uploaded = VCMCloudManager.uploadToCloud(cloudStorageOBJ, cloudStoragePrefix, localFile, remoteFile);
			log.info(String.format("Upload %s to cloud successfully. ", localFile));
		} catch (Exception e) {
			log.warn(String.format("Fail to upload file %s to cloud. ", remoteFile), e);
		}
		
		return uploaded;
	}	
	
	/**
	 * Reads the node's backup configuration, logging a parse failure and rethrowing if it cannot,
	 * then creates the instance from it and cloudInfo. Every failure reaches the caller as an
	 * exception.
	 */
	private VirtualMachineInfo createVM(ReplicationJobScript jobScript, long jobID, 
			CloudInfo cloudInfo, BackupDestinationInfo backupDestinationInfo) throws Exception
	{
		BackupInfo backupInfo = null;
		try {
			backupInfo = HACommon.getBackupConfiguration(jobScript.getAFGuid(), backupDestinationInfo);
		} catch (Exception e1) {
			log.error(e1);
			String msg = ReplicationMessage.getResource("REPLICATION_FAILTO_PARSE_ADRCONFIGURE", "");
			HACommon.addActivityLogByAFGuid(2L, jobID, 
					1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());
			throw e1;
		}

		VirtualMachineInfo vmInfo = null;
		try {
			log.info("Attempting to create VM " + cloudInfo.vmName);
			vmInfo = VCMCloudManager.createCloudInstance(jobScript.getAFGuid(), 
					cloudOBJ, cloudInfo, backupInfo);
		} catch (Exception e) {
			log.error("Failed to create VM." + e.getMessage(), e);
			throw e;
		}
		
		return vmInfo;
	}	
	
	/**
	 * Detaches every disk from the standby instance in vmInfo. Errors are only logged.
	 */
	private void detachAllDisksFromInstance() {
		try {
			VCMCloudManager.DetachAllDisksFromInstance(cloudOBJ, vmInfo.getVmGUID(), false);
		} catch (Exception e) {
			log.error("Failed to detach all disks from VM." + e.getMessage(), e);
		}				
	}
	
	/**
	 * Volumes marked as reused converted volumes are kept, so the next run can pick them up. Each
	 * other delete failure is logged, and the loop continues.
	 */
	private void cleanupCloudDisks(SortedSet<CloudDiskConversion> diskMappings) {
		if (diskMappings == null) {
			return;
		}

		for (CloudDiskConversion disk: diskMappings) {
			try {
				if (disk.useConvertedVolume) continue;
				VCMCloudManager.deleteDisk(cloudOBJ, disk.cloudDisk.getVolumeId());
			} catch (Exception e) {
				log.error("Failed to delete disk " + disk.cloudDisk.getVolumeId(), e);
			}
		}
	}

	/**
	 * Builds one cloud disk per backup disk. It reuses a recorded converted volume that still
	 * exists, otherwise it creates a volume, seeded from the newest matching snapshot when one
	 * exists. A cancel while waiting returns the mappings built so far. Any other error is logged
	 * and rethrown.
	 */
	private SortedSet<CloudDiskConversion> addVirtualDisks(ReplicationJobScript jobScript,
			SortedSet<Disk> disks, SortedSet<CloudSnapshotSessionInfo> vmSnapshots, CloudInfo cloudInfo,
			SessionInfo session, BackupInfo backupInfo, long jobID) throws Exception 
	{
		
		SortedSet<CloudDiskConversion> diskMappings = new TreeSet<CloudDiskConversion>();
		for (Disk d : disks) {
			String diskSig = HACommon.handleGTPDiskSignature(d);
			CloudDiskConversion cloudDiskMapping = new CloudDiskConversion();
			cloudDiskMapping.disk = d;
			cloudDiskMapping.useConvertedVolume = false;
			
			//Check if there is converted volume exists.
			ConvertedVolume convertedVolume = null;
			// An explicit iterator lets stale entries, whose volume no longer exists, be removed
			// from the model while scanning. A still-existing match stops the scan and is reused.
			for (Iterator<ConvertedVolume> iter = cloudSnapshotMgr.getSnapshotInfo().getConvertedVolumes().iterator(); iter.hasNext(); ) {
				convertedVolume = iter.next();
				if (diskSig.equalsIgnoreCase(convertedVolume.getDiskSignature())) {
					//Check if disk in existence.
					if (VCMCloudManager.existCloudDisk(cloudOBJ, convertedVolume.getVolumeID())) {
						cloudDiskMapping.useConvertedVolume = true;
						break;
					}
					else {
						log.error("The Disk " + convertedVolume.getVolumeID() + " doesn't exist.");
						iter.remove();
					}
				}
			}
			
			try {
				log.info("Adding virtual disk for " + diskSig);
				if (cloudDiskMapping.useConvertedVolume) {
					cloudDiskMapping.useSnapshot = false;
					cloudDiskMapping.cloudDisk = cloudOBJ.getCloudDisk(convertedVolume.getVolumeID());
					log.info("Find volume to reuse. volumeID: " + convertedVolume.getVolumeID());
					
					try {
						//Detach the volume
						VCMCloudManager.detachDisk(cloudOBJ,cloudInfo.proxyInstanceID, convertedVolume.getVolumeID(), false);
						log.info("Detached " + convertedVolume.getVolumeID() + " from " + cloudInfo.proxyInstanceID);
					} catch (Exception e) {
						log.error("Fail to detach disk from proxy: " + cloudInfo.proxyInstanceID, e);
					}
				}
				else {
					CloudSnapshotSessionInfo lastSessSnapshotInfo = null;
					//Check if there is snapshot exists in the last session to use.
					if (vmSnapshots != null && !vmSnapshots.isEmpty()) {
						// last() is the greatest entry in the set's ordering, which this code
						// treats as the latest session.
						lastSessSnapshotInfo = vmSnapshots.last();
					}
					
					CloudDiskSnapshotInfo dssInfo = null;
					
					if (lastSessSnapshotInfo != null) {
						for (CloudDiskSnapshotInfo tmpDssInfo: lastSessSnapshotInfo.getDiskSnapshots()) {
							if (diskSig.equalsIgnoreCase(tmpDssInfo.getDiskSignature())) {
								dssInfo = tmpDssInfo;
								log.info(String.format("Found snapshot for disk %s in snapshots of last session %s.", 
										diskSig, lastSessSnapshotInfo.getSessionName()));
								break;
							}
						}
					}
					
					//Search snapshots of previous session.
					if (dssInfo == null && lastSessSnapshotInfo != null &&
							vmSnapshots.size() > 1) {
						// The fallback runs only when a latest entry exists without this disk and
						// at least two entries exist. The inner loops do not break, so the final
						// match in iteration order wins.
						log.info(String.format("Not found snapshot for disk %s in last snapshots of session %s, try find in previous session snapshots.", 
								diskSig, lastSessSnapshotInfo.getSessionName()));
						
						CloudSnapshotSessionInfo tmpSessSnapshotInfo = null;
						for (CloudSnapshotSessionInfo tmpSessSnapshot: vmSnapshots) {
							for (CloudDiskSnapshotInfo tmpDssInfo: tmpSessSnapshot.getDiskSnapshots()) {
								if (diskSig.equalsIgnoreCase(tmpDssInfo.getDiskSignature())) {
									tmpSessSnapshotInfo = tmpSessSnapshot;
									dssInfo = tmpDssInfo;
								}
							}
						}
						
						if (dssInfo == null) {
							log.info(String.format("Not found snapshot for disk %s in snapshots of all existing sessions.", 
									diskSig));
						}
						else {
							log.info(String.format("Found snapshot (%s) for disk %s in snapshots of session %s.", 
									dssInfo.getSnapshotId(), diskSig, tmpSessSnapshotInfo.getSessionName()));
						}
					}

					if (dssInfo != null) {
						CloudSnapshot snapshot = VCMCloudManager.getSnapshot(cloudOBJ, dssInfo.getSnapshotId());
						log.info(String.format("The state of snapshot %s is %s.", dssInfo.getSnapshotId(), snapshot.getState()));						
						// Waiting on a snapshot that has not completed is logged to the activity
						// log at level 0 before polling starts.
						if (!snapshot.getState().equalsIgnoreCase("completed")) {
							log.info(String.format("The state of snapshot %s is not completed yet, progress %s, need to wait.", dssInfo.getSnapshotId(), snapshot.getProgress()));
							String msg = ReplicationMessage.getResource("REPLICATION_CLOUD_SNAPSHOT_NOT_COMPLETED",
									dssInfo.getSnapshotId(), snapshot.getProgress());
							HACommon.addActivityLogByAFGuid(
									0L, jobID, 
									1075445765L, 
									new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());	
							// Polls every 5 seconds, or every 30 once a progress below 90 has been
							// seen. The interval never returns to 5 seconds. A cancel ends the
							// wait, and more than three failed fetches rethrow the last error.
							int failedNumber = 0;
							int sleepTime = 5 * 1000;
							while (true) {
								RepJobMonitor jobMonitor = CommonService.getInstance().getRepJobMonitorInternal(jobScript.getAFGuid());
								synchronized(jobMonitor) {
									if (isVirtualStandbyCancelled(jobMonitor)) {
										return diskMappings;
									}
								}									
								
								try {
									String snapshotProgress = snapshot.getProgress();
									if (!StringUtil.isEmptyOrNull(snapshotProgress)) {
										// Drops the '%' and the character before it. For example,
										// "45 %" parses as 45. Parse errors are logged and keep
										// the current interval.
										int index = snapshotProgress.lastIndexOf("%");
										snapshotProgress = snapshotProgress.substring(0, index - 1);
										int progress = Integer.parseInt(snapshotProgress);
										if (progress < 90) {
											sleepTime = 30 * 1000;
										}
									}
								} catch (Exception e) {
									log.error("Failed to get progress from " + snapshot.getProgress(), e);
								}

								try
								{
									snapshot = VCMCloudManager.getSnapshot(cloudOBJ, dssInfo.getSnapshotId());
									if (!snapshot.getState().equalsIgnoreCase("completed"))
									{
										log.info(String.format("The state of snapshot %s is not completed yet, progress %s, need to wait.", dssInfo.getSnapshotId(), snapshot.getProgress()));
									}
									else
									{
										break;
									}
								}
								catch (Exception e2)
								{
									log.error("Failed to get snapshot, " + e2.getMessage());
									failedNumber ++;
									if (failedNumber > 3)
									{
										throw e2;
									}
								}
								
								try {
									Thread.sleep(sleepTime);
								} catch (InterruptedException e) {
									
								}
							} 
						}

						cloudDiskMapping.useSnapshot = true;
					} else {
						cloudDiskMapping.useSnapshot = false;
					}
					// The volume is created from dssInfo's snapshot when one was found; otherwise
					// addDisk receives null.
					cloudDiskMapping.cloudDisk = VCMCloudManager.addDisk(cloudOBJ, jobScript, cloudInfo, 
							d, dssInfo, session, backupInfo);
				}

				diskMappings.add(cloudDiskMapping);
			} catch (Exception e) {
				log.error("Failed to add virtual disk " + diskSig);
				log.error(CommonUtil.getExceptionStackMessage(e.getStackTrace()));
				log.error(e.getMessage());
				throw e;
			}
		}

		return diskMappings;		
	}
	
	/**
	 * Asks the monitor service to attach each disk to the proxy and return its local path, which
	 * conversion uses. A monitor connection failure, a signature conflict or any attach error
	 * returns 1. A failure to start the transfer server is only logged.
	 */
	private int attachAndMountAllDisksToInstance(String afGuid, CloudInfo cloudInfo, long jobID, SortedSet<CloudDiskConversion> diskMappings) throws Exception  
	{
		WebServiceClientProxy client = null;
		HeartBeatJobScript heartBeatScript = HAService.getInstance().getHeartBeatJobScript(afGuid);
		try {
			client = MonitorWebClientManager.getMonitorWebClientProxy(heartBeatScript);
			MonitorWebClientManager.setRequestTimeout(client, 0);
		} catch (Exception e) {
			log.error("Failed to connect to monitor server: " + heartBeatScript.getHeartBeatMonitorHostName(), e);
			String msg = ReplicationMessage.getResource("REPLICATION_CONVERSION_FAIL_TO_CONNECT_HOST", heartBeatScript.getHeartBeatMonitorHostName(), e.getMessage());
			HACommon.addActivityLogByAFGuid(2L, jobID, 
					1075445765L, new String[] { msg, "", "", "", "" }, afGuid);
			return 1;
		}	
		
		try {
			client.getFlashServiceR16_5().startHATransCloudServer();
		} catch (Exception e) {
			log.error("Fails to start HATransCloudServer.exe process", e);
		}	
		
		// Check for disk signature conflicts on the proxy instance.
		List<String> diskSignatureList = new ArrayList<String>();
		for (CloudDiskConversion disk: diskMappings) {
			diskSignatureList.add(HACommon.handleGTPDiskSignature(disk.disk));
		}
		try {
			log.info("Check if disks with signature " + diskSignatureList.toString() + " exist on the proxy instance.");
			int checkResult = client.getFlashServiceR16_5().CheckDiskSignatureConflict(diskSignatureList);
			if (checkResult != 0) {
				log.error("There exists disk signature confliction, ");
				String msg = FailoverMessage.getResource("FAILOVER_Error_HYPERV_Mount_Same_Disk");
				HACommon.addActivityLogByAFGuid(2L, jobID,
						1075445765L, new String[] { msg, "", "", "", "" }, afGuid);
				return 1;
			}
		} catch (Exception e) {
			log.error("Fails to check disk signature conflict.", e);
			String msg = FailoverMessage.getResource("FAILOVER_Error_HYPERV_Mount_Same_Disk");
			HACommon.addActivityLogByAFGuid(2L, jobID,
					1075445765L, new String[] { msg, "", "", "", "" }, afGuid);
			return 1;
		}

		for (CloudDiskConversion disk: diskMappings) {
			FlashCloudDisk cloudDisk = new FlashCloudDisk();
			cloudDisk.setAfGuid(afGuid);
			cloudDisk.setProxyInstanceID(cloudInfo.proxyInstanceID);
			cloudDisk.setCloudDiskID(disk.cloudDisk.getVolumeId());
			// The size is in GB and is converted to bytes. For example, 50 GB gives
			// 53,687,091,200. A non-numeric partition type throws NumberFormatException to the
			// caller.
			long diskSize = disk.cloudDisk.getSize().longValue() * 1024 * 1024 *1024;
			cloudDisk.setCloudDiskSize(diskSize);
			int partitionType = Integer.parseInt(disk.disk.getPartitionType());
			cloudDisk.setPartitionType(partitionType);
			cloudDisk.setDiskSignature(HACommon.handleGTPDiskSignature(disk.disk));
			// Search method 1 is used for disks that already hold data (from a snapshot or a
			// reused volume) and 0 for new disks.
			if (disk.useSnapshot || disk.useConvertedVolume) {
				cloudDisk.setDiskSearchMethod(1);
			} else {
				cloudDisk.setDiskSearchMethod(0);
			}
			
			String msg = String.format("Attaching disk (%s, size %s GB, type %d, search method %d) to the proxy instance", cloudDisk.getCloudDiskID(), disk.cloudDisk.getSize().toString(),
					partitionType, cloudDisk.getDiskSearchMethod());
			log.info(msg);

			try {
				disk.diskPath = client.getFlashServiceR16_5().getDiskPathforCloudDisk(cloudDisk);
				log.info("Disk path on the proxy instance is " + disk.diskPath);				
			} catch (Exception e) {
				log.error("Fails to mount disk and get disk path " + disk.cloudDisk.getVolumeId(), e);
				msg = ReplicationMessage.getResource("REPLICATION_RET_MSG", e.getMessage());
				HACommon.addActivityLogByAFGuid(2L, jobID, 
						1075445765L, new String[] { msg, "", "", "", "" }, afGuid);
				
				return 1;
			}
		}
		
		return 0;
	}
	
	/**
	 * Detaches every mapped volume from the proxy, logging each failure to the activity log. It
	 * returns true in every case, including null mappings.
	 */
	private boolean detachDisksFromProxy(String afGuid, String proxyInstanceID, long jobID, SortedSet<CloudDiskConversion> diskMappings) throws Exception {
		if (diskMappings == null) {
			return true;
		}
		
		for (CloudDiskConversion disk: diskMappings) {
			try {
				VCMCloudManager.detachDisk(cloudOBJ, proxyInstanceID, disk.cloudDisk.getVolumeId(), false);
				log.info("Detached " + disk.cloudDisk.getVolumeId() + " from " + proxyInstanceID);
			} catch (Exception e) {
				log.error("Fail to detach disk from proxy: " + proxyInstanceID, e);
				String msg = ReplicationMessage.getResource("REPLICATION_RET_MSG", e.getMessage());
				HACommon.addActivityLogByAFGuid(2L, jobID, 
						1075445765L, new String[] { msg, "", "", "", "" }, afGuid);				
			}
		}
		
		return true;
	}
	
	/**
	 * saveVMUUIDToRepository runs first. A false result skips the upload of repository.xml to the
	 * cloud.
	 */
	private final boolean updateRepository(VirtualMachineInfo vmInfo, ReplicationJobScript jobScript, String latestSessGuid) throws Exception
	{
		if (!saveVMUUIDToRepository(vmInfo, jobScript.getAFGuid(), jobScript, latestSessGuid) ||
				!putRepositoryToCloud(jobScript)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets every disk size in the first destination to 0. Null destinations or disks are skipped
	 * silently.
	 */
	private void cleanupDiskSizeJobScript(ReplicationJobScript jobScript)
	{
		try
		{
			ReplicationDestination destination = jobScript.getReplicationDestination().get(0);
			for (DiskDestination diskDest: destination.getDiskDestinations())
			{
				try
				{
					diskDest.getDisk().setSize(0);
				}
				catch (NullPointerException e)
				{
					
				}
			}
		}
		catch (NullPointerException e)
		{
		}
	}
	
	/**
	 * Reports the production server root to the monitor, then sets the send-to-monitor flag. A
	 * report failure is logged and rethrown without setting the flag.
	 */
	private void sendVMInfoToMonitor(ReplicationJobScript replicationJobScript, String vmuuid, String vmname) throws Exception 
	{		
		String afGuid = replicationJobScript.getAFGuid();

		try
		{
	        	log.info("Send the VM repository info to the monitor.");
			HAService.getInstance().reportProductionServerRoot(replicationJobScript, "");
			setSendVMInfoToMonitorFlag(afGuid, true);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			throw e;
		}
	}	
	
	private boolean isCloudVmExist(ICloudCompute cloudOBJ, CloudInfo cloudInfo, 
			VirtualMachineInfo vmInfo, StringBuilder vmName) {
		return VCMCloudManager.isCloudVmExist(cloudOBJ, cloudInfo, vmInfo, vmName);
	}
	
	private void reconfigCloudVmIfNeeded(ICloudCompute cloudOBJ, CloudInfo cloudInfo, 
			VirtualMachineInfo vmInfo) {
		VCMCloudManager.reconfigCloudVm(cloudOBJ, cloudInfo, vmInfo);
	}
	
	abstract void updateReplicationAndFailoverScript(String afGuid, String vmName, String vmGuid);
	abstract CloudInfo getCloudInfo(String afGuid, ReplicationDestination replicationDestination);
	/**
	 * fromLocal selects whether only the local repository is consulted, as
	 * loadProductionServerRoot shows.
	 */
	protected abstract VirtualMachineInfo loadVMFromRepository(ReplicationJobScript jobScript, ICloudStorage cloudStorage, boolean fromLocal) throws Exception;
	protected abstract ReplicaRoot loadProductionServerRootFromRepository(ReplicationJobScript jobScript) throws Exception;
	protected abstract boolean isForceMergeAllSessions(ReplicationJobScript jobScript);
	
	/**
	 * Reads the local repository first. If that has nothing and fromLocal is false, and the
	 * destination has a VM UUID, the agent's root is fetched from cloud storage, written into the
	 * local repository and read back. Otherwise null is returned.
	 */
	protected ReplicaRoot loadProductionServerRoot(ReplicationJobScript jobScript, ICloudStorage cloudStorageOBJ, boolean fromLocal) throws Exception {
		ReplicaRoot repRoot = loadProductionServerRootFromRepository(jobScript);
		
		if (repRoot == null && fromLocal) {
			return null;
		}
		
		if (repRoot == null && !fromLocal) {
			ReplicationDestination repDest = jobScript.getReplicationDestination().get(0);
			if (repDest.getVmUUID() == null) {
				return null;
			}

			String cloudStoragePrefix = VCMCloudManager.getCloudSnapshotStoragePrefix(jobScript);
			ProductionServerRoot prodRoot = HAService.getInstance().ifVmOwnedByAgent(cloudStorageOBJ, jobScript.getAFGuid(), cloudStoragePrefix);
			if (prodRoot == null) {
				log.warn("Production server root from repository is empty.");
				return null;
			}
			if (prodRoot.getReplicaRoot() == null) {
				log.warn("Replica root of production server root from repository is empty.");
				return null;
			}
			
			HAService.getInstance().updateLocalRepository(prodRoot);
			repRoot = loadProductionServerRootFromRepository(jobScript);
		}
		
		return repRoot;
	}
	
	/**
	 * For each disk this deletes the snapshot, the bootable snapshot when it is non-empty and
	 * distinct, and the volume, then the session's metadata files. Every failure is only logged,
	 * so cleanup continues.
	 */
	private void deleteSnapshotsOfSession(CloudSnapshotSessionInfo session, ReplicationJobScript jobScript) {
		log.debug("Delete the snapshots and disks fo session " + session.getSessionGUID());
		for (CloudDiskSnapshotInfo snapshot : session.getDiskSnapshots()) {
			try {
				VCMCloudManager.deleteSnapshot(cloudOBJ, snapshot.getSnapshotId());
			} catch (Exception e) {
				log.error("Failed to delete snapshot, " + e.getLocalizedMessage());
			}
			if (!StringUtil.isEmptyOrNull(snapshot.getbootableSnapshotId()) 
					&& !snapshot.getbootableSnapshotId().equalsIgnoreCase(snapshot.getSnapshotId()))
			{
				try {
					VCMCloudManager.deleteSnapshot(cloudOBJ, snapshot.getbootableSnapshotId());
				} catch (Exception e) {
					log.error("Failed to delete bootable snapshot, "
							+ e.getLocalizedMessage());
				}
			} else {
				log.debug("No need to delete bootable snapshot, " + snapshot.getbootableSnapshotId());
			}
			try {
				VCMCloudManager.deleteDisk(cloudOBJ, snapshot.getVolumeId());
			} catch (Exception e) {
				log.error("Failed to delete disk, " + e.getLocalizedMessage());
			}					
		}
		
		try {
			DeleteBackupMetaDataFilesFromCloud(jobScript, null, session.getSessionName(),
					session.getSessionGUID());
		} catch (Exception e) {
			log.error("Failed to delete backup meta data files, " + e.getLocalizedMessage());
		}			
	}
	
	/**
	 * Retention is the script's standby snapshot count capped by getMaxSnapshotCount. A session
	 * entry is dropped when any of its snapshots is gone, or when none of its disks has a distinct
	 * bootable snapshot. The oldest entries are then trimmed until the count fits; for example, 5
	 * entries with retention 3 lose the first two. Returns false on any exception.
	 */
	private synchronized boolean checkSnapshots(ReplicationJobScript jobScript) {
		try {
			int minRetentionCount = jobScript.getStandbySnapshots();
			if (minRetentionCount > getMaxSnapshotCount()) {
				minRetentionCount = getMaxSnapshotCount();
			}
			CloudSnapshotInfo snapshotInfo = cloudSnapshotMgr.getSnapshotInfo();
			List<CloudSnapshotSessionInfo> needToBeRemovedSessions = new ArrayList<CloudSnapshotSessionInfo>();
			Boolean snapshotChanged = false;
			for (CloudSnapshotSessionInfo session : snapshotInfo.getVmSnapshots()) {
				Boolean snapshotLost = false;
				Boolean bootableSnapshotExist = false;
				for (CloudDiskSnapshotInfo snapshot : session.getDiskSnapshots()) {
					if (VCMCloudManager.existSnapshot(cloudOBJ, snapshot.getSnapshotId()) == null) {
						snapshotLost = true;
						log.error("The snapshot " + snapshot.getSnapshotId() + " doesn't exist.");
						break;
					}
					// Check bootable snapshots.
					if (!snapshot.getSnapshotId().equals(snapshot.getbootableSnapshotId())) {
						if (VCMCloudManager.existSnapshot(cloudOBJ, snapshot.getbootableSnapshotId()) ==null) {
							snapshotLost = true;
							log.error("The bootable snapshot " + snapshot.getSnapshotId() + " doesn't exist.");
							break;
						}
						else {
							bootableSnapshotExist = true;
						}
					}
				}
				// Deletion runs during the scan, but the entries are collected and removed after
				// it, so the sorted set is not modified while it is being iterated.
				if (snapshotLost || !bootableSnapshotExist) {
					// Remove all the snapshots and disks of the session.
					log.error("Remove all the snapshots and disks of the session("+session.getSessionGUID()+") due to the snapshot lost("
						+ snapshotLost.toString() + ") or the bootbale snapshot doesn't exist("
						+ bootableSnapshotExist.toString() + ")");
					deleteSnapshotsOfSession(session, jobScript);
					needToBeRemovedSessions.add(session);
					snapshotChanged = true;
				}
			}
			
			// Remove the snapshots that the snapshot count exceeds out limit.
			snapshotInfo.getVmSnapshots().removeAll(needToBeRemovedSessions);
			while (snapshotInfo.getVmSnapshots().size() > minRetentionCount) {
				CloudSnapshotSessionInfo session = snapshotInfo.getVmSnapshots().first();
				log.info(String.format("Remove all the snapshots and disks of the session (%s) due to the snapshot count limit", session.getSessionName()));
				deleteSnapshotsOfSession(session, jobScript);
				snapshotInfo.getVmSnapshots().remove(session);
				snapshotChanged = true;
			}
			
			// After any removal the parent sids are recomposed before saving, so each remaining
			// entry links to an existing predecessor.
			if (snapshotChanged) {
				cloudSnapshotMgr.recomposeVMSnapshotParentSid();
				cloudSnapshotMgr.saveVMSnapshotToStorage();
			}
			return true;
		} catch (Exception e) {
			log.error("Failed to check VM snapshots", e);
			return false;
		}
	}	
		
	/**
	 * One session entry may carry several GUIDs joined by '|', for example "A|B" gives A and B.
	 * The separator is wrapped in a character class because a bare | is regex alternation.
	 */
	private String[] getReplicatedSessGuid(ReplicationJobScript jobScript) throws Exception {
		String[] EMPTY = new String[0];
		if (!checkSnapshots(jobScript)) {
			return EMPTY;
		}
		
		SortedSet<CloudSnapshotSessionInfo> vmSnapshots = cloudSnapshotMgr.getSnapshotInfo().getVmSnapshots();
		if (vmSnapshots == null || vmSnapshots.isEmpty()) {
			return EMPTY;
		}
		
		List<String> sessGuid = new LinkedList<String>();
		for (CloudSnapshotSessionInfo sessInfo: vmSnapshots) {
			String sessionGuids = sessInfo.getSessionGUID();
			String[] tokens = sessionGuids.split("[|]");
			sessGuid.addAll(Arrays.asList(tokens));
		}
		
		return sessGuid.toArray(EMPTY);
	}
	
	/**
	 * Appends a session entry to the model with one snapshot per disk and saves it. The sid
	 * numbering starts at "0". Otherwise the parent is the last entry's sid and the new sid is one
	 * more; for example, last "4" gives parent "4" and sid "5". Any exception returns false.
	 */
	private boolean detectAndTakeSnapshot(ReplicationJobScript jobScript, SessionInfo session,
			SortedSet<CloudDiskConversion> diskMappings, CloudInfo cloudInfo, BackupInfo backupInfo ) throws Exception
	{
		try {
			String snapdesc = session.getSessionName();
			if (backupInfo != null) {
				MessageFormat form = new MessageFormat(
						"Backup name: {0} \n\tDate: {1}\n\tTime: {2}\n\tBackup Type: {3}\n{4}");
				Object[] args = { snapdesc, backupInfo.getDate(),
						backupInfo.getTime(), backupInfo.getBackupType(), backupInfo.getServerInfo().toFomattedString() };
				snapdesc = form.format(args);
			}
			
			snapdesc = session.getSessionGuid() + "\n\t" + snapdesc;
			
			log.info("Begin to take the snapshot for session " + session.getSessionName());
			
			CloudSnapshotInfo snapshotInfo = cloudSnapshotMgr.getSnapshotInfo();
			SortedSet<CloudSnapshotSessionInfo> sessions = snapshotInfo.getVmSnapshots();
			if (sessions == null) {
				sessions = new TreeSet<CloudSnapshotSessionInfo>();
			}
			
			CloudSnapshotSessionInfo sessNode = new CloudSnapshotSessionInfo();
			sessNode.setSessionGUID(session.getSessionGuid());
			sessNode.setSessionName(session.getSessionName());
			sessNode.setSnapshotDesc(snapdesc);
			sessNode.setTimeStamp(System.currentTimeMillis());
			if (sessions.isEmpty()) {
				sessNode.setVmSid("0");
			}
			else {
				int lastVmSid = Integer.parseInt(sessions.last().getVmSid());
				sessNode.setParentVmSid(Integer.toString(lastVmSid));
				
				lastVmSid ++;
				sessNode.setVmSid(Integer.toString(lastVmSid));
			}
			
			SortedSet<CloudDiskSnapshotInfo> diskSnapshots = new TreeSet<CloudDiskSnapshotInfo>();
			for (CloudDiskConversion disk: diskMappings) {
				CloudSnapshot newSnapshot = VCMCloudManager.createSnapshot(
						cloudOBJ, jobScript,
						disk, cloudInfo, session, backupInfo, false);
				log.info("Created snapshot " + newSnapshot.getId() + " for disk " 
						+ disk.disk.getSignature() + " with " + disk.cloudDisk.getVolumeId() );
				CloudDiskSnapshotInfo diskInfo = new CloudDiskSnapshotInfo();
				diskInfo.setDiskSignature(HACommon.handleGTPDiskSignature(disk.disk));
				diskInfo.setSnapshotId(newSnapshot.getId());
				// Boot or system disks get an empty bootable id here, which createBootableSnapshot
				// replaces. Other disks use their own snapshot as the bootable one.
				if (disk.disk.isBootVolume() || disk.disk.isSystemVolume()) {
					diskInfo.setbootableSnapshotId("");
				}
				else {
					diskInfo.setbootableSnapshotId(newSnapshot.getId());
				}
				diskInfo.setTimeStamp(System.currentTimeMillis());
				diskInfo.setVolumeId(newSnapshot.getVolumeId());
				diskInfo.setDiskNumber(disk.disk.getDiskNumber());
				diskSnapshots.add(diskInfo);
				disk.cloudDisk.setSnapshotId(newSnapshot.getId());
			}
			sessNode.setDiskSnapshots(diskSnapshots);
			
			sessions.add(sessNode);
			snapshotInfo.setVmSnapshots(sessions);

			cloudSnapshotMgr.saveVMSnapshotToStorage();
			
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * With debug flag 0 the monitor first configures the bootable session, and a non-zero result
	 * returns null (with an extra message for -2). Each boot or system disk then gets a bootable
	 * snapshot, whose id is written into the matching disk entry of this session's node. Returns
	 * the last such id, null when no disk qualifies, or on error whatever id was obtained before
	 * the failure.
	 */
	private String createBootableSnapshot(ReplicationJobScript jobScript, String bootableSnapshotName, SessionInfo session, String currentSnapshot, 
			long jobID, SortedSet<CloudDiskConversion> diskMappings, CloudInfo cloudInfo, BackupInfo backupInfo, int debugFlag) 
	{
		String bootableSnapshotGuid = null;
		CloudSnapshot bootableSnapshot = null;
		int result = 0;
		long backupTime = System.currentTimeMillis();

		VMSnapshotsInfo vmSnapshotInfo = new VMSnapshotsInfo(session.getSessionName(), session.getSessionGuid(), currentSnapshot, backupTime);
		vmSnapshotInfo.setLocalTime(HACommon.date2String(backupTime));
		if (debugFlag == 0) {
			log.info("Configure the bootable session on the monitor");
			result = HAService.getInstance().configBootableSessionByMonitor(jobScript.getAFGuid(), vmSnapshotInfo, jobID);
		}
		if (result != 0)
		{
			log.error("Failed to configure the bootable session");				
			if (result == -2) {
				String msg = ReplicationMessage.getResource("REPLICATION_CREATE_BOOTABLESHAPSHOT_FAIL_JOB_SCRIPT_NOT_FOUND",
					jobScript.getAgentNodeName());
				HACommon.addActivityLogByAFGuid(2L, jobID,
						1075445765L, new String[] { msg, "", "", "", "" }, jobScript.getAFGuid());					
			}				
			return bootableSnapshotGuid;
		}
		
		try {
			for (CloudDiskConversion disk: diskMappings) {
				if (disk.disk.isBootVolume() || disk.disk.isSystemVolume()) {
					log.info("Begin to take the bootable snapshot for Disk " + disk.disk.getSignature());
					bootableSnapshot = VCMCloudManager.createSnapshot(
							cloudOBJ, jobScript,
							disk, cloudInfo, session, backupInfo, true);
					bootableSnapshotGuid = bootableSnapshot.getId();
					log.info(String.format("Created the bootable snaphot %s(%s).", bootableSnapshot.getName(), bootableSnapshot.getId()));
					CloudSnapshotInfo snapshotInfo = cloudSnapshotMgr.getSnapshotInfo();
	                		for (CloudSnapshotSessionInfo sessNode : snapshotInfo.getVmSnapshots())
	                		{
	                    		if (sessNode.getSessionGUID() == session.getSessionGuid())
	                    		{
	                    			for (CloudDiskSnapshotInfo diskInfo : sessNode.getDiskSnapshots())
	                    			{
	                    				// Disk entries are matched by disk number, and the
	                    				// volume's snapshot id is switched to the bootable one.
	                    				if (diskInfo.getDiskNumber() == disk.disk.getDiskNumber())
	                    				{
	                    					diskInfo.setbootableSnapshotId(bootableSnapshotGuid);
	                    					disk.cloudDisk.setSnapshotId(bootableSnapshotGuid);
	                    					break;
	                    				}
	                    			}
	                    			break;
	                    		}
	                		}
				}
			}
			return bootableSnapshotGuid;
		} catch(Exception e) {
			log.error("Failed to take bootable snaphot:" + e.getMessage(), e);
			String msg = ReplicationMessage.getResource("REPLICATION_RET_MSG", e.getMessage());
			HACommon.addActivityLogByAFGuid(2L, jobID, 
					1075445765L,
					new String[] { msg, 
								   "", "", "", "" }, jobScript.getAFGuid());				
			return bootableSnapshotGuid;
		}
	}	
	
	/**
	 * Connects to the monitor and validates the cloud proxy instance through it. A connection
	 * failure or a ServiceException logs an activity message and returns false. Other exceptions
	 * return false after a log entry only.
	 */
	private boolean validateCloudProxyInstance(ReplicationJobScript replicationJobScript, long jobID) {
		WebServiceClientProxy client = null;
		HeartBeatJobScript heartBeatScript = HAService.getInstance().getHeartBeatJobScript(replicationJobScript.getAFGuid());
		try {
			client = MonitorWebClientManager.getMonitorWebClientProxy(heartBeatScript);
		} catch (Exception e) {
			log.error("Failed to connect to monitor server: " + heartBeatScript.getHeartBeatMonitorHostName(), e);
			String msg = ReplicationMessage.getResource("REPLICATION_CONVERSION_FAIL_TO_CONNECT_HOST", heartBeatScript.getHeartBeatMonitorHostName(), e.getMessage());
			HACommon.addActivityLogByAFGuid(2L, jobID, 
					1075445765L, new String[] { msg, "", "", "", "" }, replicationJobScript.getAFGuid());
			return false;
		}	
		
		try {
			VCMPolicyCloudUtils.validateCloudInstance(replicationJobScript, null, client);
		} catch (ServiceException e1) {
			log.error("Failed to validate monitor server.");
			log.error(e1.getMessage());
			String errMsg = WebServiceErrorMessages.getServiceError(e1.getErrorCode(), e1.getMultipleArguments());
			HACommon.addActivityLogByAFGuid(2L, jobID,
					1075445765L, new String[] { errMsg, "", "", "", "" }, replicationJobScript.getAFGuid());
			
			return false;
		} catch (Exception e2) {
			log.error(e2);
			return false;
		}
		
		return true;
	}	
}
