package com.ca.arcflash.webservice.service;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.ha.utils.VDDKService;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResult;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.service.jni.model.JActLogDetails;
import com.ca.arcflash.webservice.assuredrecovery.AssuredRecoveryMessage;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JIVMJobStatus;

import java.io.File;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer,
		IJobDependency {

	private static final Logger logger;
	public static final String AR_LOG_PATH;
	private static Lock arMonitorThreadLock;
	private static boolean monitorThreadStop;
	private static List<AssuredRecoveryJobMonitor> toBeCleanJobList;
	private static Thread arMonitorThread;

	public static final String AR_CONFIG_PATH;

	private void addActivityLogDetails(long level, long jobID, int jobType,
			String nodeUUID, long resourceID, String[] msg) {
		try {
			NativeFacade nativeFacade = BackupService.getInstance().getNativeFacade();
			logger.info("Adding AR activity log [" + msg[0] + "], jobID = " + jobID);
			JActLogDetails logDetails = new JActLogDetails();
			logDetails.setProductType(1);
			// jobID and level are narrowed to int; values outside the int range wrap.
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

	private void AddActivityLog(long level, long jobID, int jobType, String nodeUUID, String resID, String... pars) {
		String msg = AssuredRecoveryMessage.getResource(resID, pars);
		// The message goes in the first of five slots, and the other four are left empty.
		addActivityLogDetails(level, jobID, jobType, nodeUUID,
				1075445765L, new String[]{msg, "","","",""});
	}

	protected void addJobHistory(NativeFacade nativeFacade, InstantVMConfig para) {
		logger.info(String.format("Adding a new Assured Recovery job history. Job Id = %s, JobUUID = %s",
				para.getJobID() + "", para.getIVMJobUUID()));
		// Only the first InstantVM node is used, and an empty node list throws before any history
		// is written.
		InstantVMNode node = para.getInstantVMNodes().get(0);
		boolean isPhysicalMachine = HACommon.isTargetPhysicalMachine(node.getNodeUUID());
		try {
			JJobHistory jobHistory = new JJobHistory();
			jobHistory.setJobId(para.getJobID());
			jobHistory.setJobType(para.getJobType());
			jobHistory.setTargetDatastoreUUID(para.getInstantVMNodes().get(0).getSessionInfo()
					.getRpsDatastoreUUID());
			jobHistory.setTargetUUID(para.getInstantVMNodes().get(0).getSessionInfo().getBackupOperatorUUID());
			// For physical-machine targets, no dispose node is set on the history.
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

		// The monitor may already exist, so its fields are reset under its own lock; finished is
		// set to false and status to 0 so a reused monitor is not treated as already ended.
		synchronized (jobMonitor) {
			constructARJobMonitor(para, jobMonitor);
			jobMonitor.setJobId(para.getJobID());
			jobMonitor.setFinished(false);
			jobMonitor.setJobStatus(0L);
		}
		ActivityLogSyncher.getInstance().addVM(node.getNodeUUID());
	}

	protected void addJobHistory(NativeFacade nativeFacade, AssuredRecoveryJobScript jobScript, long jobID, String jobUUID) {
		logger.info(String.format("Adding AR job history, Job Id=%s, JobUUID=%s", jobID + "", jobUUID));
		// Only the first AR node and the first test info are used.
		AssuredRecoveryNode node = jobScript.getArNodes().get(0);
		AssuredRecoveryTestInfo taskInfo = jobScript.getArTestInfos().get(0);
		boolean isPhysicalMachine = HACommon.isTargetPhysicalMachine(node.getNodeUUID());
		try {
			JJobHistory jobHistory = new JJobHistory();
			jobHistory.setJobId(jobID);
			// The job type is fixed at 62 here, and the monitor below gets the same value.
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
				// Only the first test method sets the test type; a non-null but empty list throws
				// here.
				jobMonitor.setTestType(taskInfo.getTestMethods().get(0).getTestMethod());
			}
		}
		ActivityLogSyncher.getInstance().addVM(node.getNodeUUID());
	}

	private void markJobHistory(AssuredRecoveryJobMonitor jobMonitor) {
		try {
			// Branch order matters: cancelled is checked before finished and failed, so a monitor
			// matching several conditions is marked by the first one. Statuses 7 and 11 are passed
			// through only when no phase matched; any other combination marks nothing.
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

	protected void completeARJob(String arJobUUID, int jobStatus) {
		logger.info("Complete Assured Recovery job " + arJobUUID);
		AssuredRecoveryJobMonitor jobMonitor = getAssuredRecoveryJobMonitor(arJobUUID);
		if (jobMonitor != null) {
			synchronized (jobMonitor) {
				jobMonitor.setFinished(true);
				jobMonitor.setJobStatus((long)jobStatus);
			}
			// The finished state and final status are written under the monitor's lock before the
			// monitor leaves the map, so any thread still holding a reference sees them set.
			removeARJobMonitor(arJobUUID);
		}
	}

	protected int installVDDKService() {
		return VDDKService.getInstance().install();
	}

	public void startMonitorARStatus() {
		try {
			arMonitorThreadLock.lock();
			// The check and the assignment below both run under arMonitorThreadLock, so concurrent
			// callers start at most one monitor loop.
			if (arMonitorThread != null) { // only one monitor thread.
				return;
			}
			/* start monitor ar status thread */
			arMonitorThread = new Thread(new Runnable() {
				@Override
				public void run() {
					logger.info("ARStatus Monitor Thread has been started.");
					checkIfRestartAgentService();
					// The loop runs until monitorThreadStop is set or the pool thread is
					// interrupted; other exceptions are logged and the loop continues after the
					// next pass.
					while (!monitorThreadStop) {
						try {
							monitorARJobStatus();
							monitorRestartAgentARStatus();
							monitorARJobExecuteState();
							// Cleanup runs after the status checks in the same pass, and each pass
							// is 3000 ms apart.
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
			// The Thread object is handed to the pool as a Runnable, so its run() executes on a
			// pool thread and the Thread itself is never started.
			CommonService.getInstance().getUtilTheadPool().submit(arMonitorThread);
		} finally {
			arMonitorThreadLock.unlock();
		}
	}

	/* clean job from memory and share memory */
	protected void Clean() {
		try {
			if (toBeCleanJobList.size() == 0)
				return;
			for (AssuredRecoveryJobMonitor jobMonitor : toBeCleanJobList) {
				String arJobUUID = jobMonitor.getJobUUID();
				InstantVMConfig ivmConfig = getARJobScript(jobMonitor.getJobUUID());
				// getARJobScript returns null when the script file is missing or unreadable; the
				// resulting exception is caught below and ends the whole pass, so later monitors
				// in the list wait for the next pass.
				if (ivmConfig.getEmailAlertType() != 0L) {
					AssuredRecoveryTestResult result = getAssuredRecoveryTestResult(ivmConfig);
					if (result != null) {
						sendAssuredRecoveryAlert(result, ivmConfig.getEmailModel(), ivmConfig.getEmailAlertType(),
								jobMonitor.getJobStatus());
					}
				}
				// Read before the monitor and script are removed below, because the RPS unregister
				// step after the synchronized block still needs it.
				SessionInfo sessInfo = ivmConfig.getInstantVMNodes().get(0).getSessionInfo();
				// Removal from the job list, monitor map, script file and executed set happens
				// under the monitor's lock, so threads that lock the same monitor in addJobHistory
				// or completeARJob do not see it half-removed.
				synchronized(jobMonitor) {
					logger.info(String.format("Cleaning JobMonitor with JobUUID %s.", arJobUUID));
					removeARJob(arJobUUID);
					removeARJobMonitor(arJobUUID);
					removeJobScript(arJobUUID);
					removeExecutedARJob(arJobUUID);
				}
				if (sessInfo.isRPSSession()) {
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
		File jobScript = new File(AR_CONFIG_PATH + arJobUUID + ".xml");
		removeJobScript(jobScript);
	}

	public void removeJobScript(File jobScript) {
		// With DebugFlag set, the script is kept in the log folder under the same name instead of
		// being deleted.
		if (getRegFlag("DebugFlag")) {
			// debug flag set: move the job script to the log folder instead of deleting it
			jobScript.renameTo(new File(AR_LOG_PATH + jobScript.getName()));
		} else {
			boolean isDeleteSuc = jobScript.delete();
			logger.info("Delete job script " + jobScript.getName()
					+ ", return=" + isDeleteSuc + ".");
		}
	}

	public InstantVMConfig getARJobScript(String arJobUUID) {
		InstantVMConfig para = null;
		String jobScriptFileName = arJobUUID + ".xml";
		// The mutex name is built from the upper-cased file name, so callers that differ only in
		// the case of the job UUID share the same lock.
		String mutexName = "Global\\UDP_IVM_MUTEX_" + jobScriptFileName.toUpperCase();

		ReentrantLock lock = null;
		try {
			lock = getFileLock(mutexName);
			// The file lock is held across the existence check and the read, so the script cannot
			// be removed between those two steps by code that takes the same lock.
			lock.lock();
			jobScriptFileName = AR_CONFIG_PATH + jobScriptFileName;
			File xmlLocation = new File(jobScriptFileName);
			if (!xmlLocation.exists()) {
				logger.error("The job script " + jobScriptFileName + " does not exist.");
				return null;
			}
			para = readScript(mutexName, jobScriptFileName, InstantVMConfig.class);
			// enOrDecrypt with false is applied only to a script that was read successfully.
			if (para != null) {
				enOrDecrypt(para, false);
			}
			return para;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			// This runs even on the early null return. If getFileLock itself threw, lock is still
			// null when it is released here.
			releaseFileLock(lock, mutexName);
		}
	}

	private JIVMJobStatus getARJobStatus(String ivmJobUUID) {
		JIVMJobStatus jobStatus = new JIVMJobStatus(ivmJobUUID);
		long ret = getNativeFacade().getInstantVMJobStatus(jobStatus);
		// A nonzero return means the shared memory map had no status; the phase is then taken from
		// the job script. If the script is missing too, the status keeps only the UUID given to
		// the constructor.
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

}
