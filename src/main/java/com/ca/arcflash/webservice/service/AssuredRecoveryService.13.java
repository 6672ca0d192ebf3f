package com.ca.arcflash.webservice.service;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.ArJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.PreCheckInstantVMProxyModel;
import com.ca.arcflash.webservice.jni.model.JIVMJobStatus;
import com.ca.arcflash.webservice.scheduler.ArSchedulerManager;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Assured-recovery (AR) job driver: picks the backup sessions to test, runs them one at a time
 * through the native instant-VM engine and maps each result to a job return code.
 */
public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency {
	/**
	 * @Fields logger : logger object
	 */
	private static final Logger logger;
	/**
	 * AR temporary configuration xml file path
	 */
	public static final String AR_CONFIG_PATH;
	
	private class ARSessionInfo
	{ 
		String sessionNum;
		String sessionUUID;
		boolean isEncrypted;
	}
	
	/**
	 * Returns 1 when done (no sessions left, out of time range, or a single pass for launch type
	 * 3), 2 when cancelled, 3 on failure and 7 when the agent crashes; otherwise it keeps polling
	 * for newer sessions.
	 */
	private int startARJob(AssuredRecoveryJobScript jobScript, String jobUUID,
			long jobID, int launchARType)
	{
		String checkedMaxSession = "";

		InstantVMConfig internalARScript = new InstantVMConfig();
		List<InstantVMConfig> internalARScripts = new ArrayList<InstantVMConfig>();
		
		// Only the first generated script and the first test info are used, so the job script must
		// hold at least one of each.
		internalARScripts = generateInternalARJobScript(jobScript);
		internalARScript = internalARScripts.get(0);
		AssuredRecoveryTestInfo taskInfo = (AssuredRecoveryTestInfo)jobScript.getArTestInfos().get(0);
		
		try
		{
			// Loops until a return: each pass re-reads the destination and checks only sessions
			// newer than the last pass's highest session.
			while(true)
			{			
				for(InstantVMNode node : internalARScript.getInstantVMNodes())
				{
					List<ARSessionInfo> sessionList = new ArrayList<ARSessionInfo>();
					int retCode = 0;
					
					// Codes 1 to 4 from the session query each abort the job with their own
					// activity-log message.
					retCode = this.GetNeedToBeCheckedARSessions(node.getSessionInfo(), checkedMaxSession, sessionList, launchARType);
					if(retCode == 1)
					{
						AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_GET_SESSION_FROM_DESTINATION_FAILED", node.getSessionInfo().getBackupDestination(), node.getSessionInfo().getUserName());
						return 3;//failed
					}
					else if(retCode == 2)
					{
						AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_SESSION_INFO_CONFIGURED_BY_USER_NOT_CORRECT");
						return 3;//failed
					}
					else if(retCode == 3)
					{
						AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_SESSION_FILTER_NOT_CONFIGURED_BY_USER");
						return 3;//failed
					}
					else if(retCode == 4)
					{
						AddActivityLog(2, jobID, 62, node.getNodeUUID(), "ASSURED_RECOVERY_GET_SESSION_EXCEPTION",taskInfo.getRecoveryServer());
						return 3;//failed
					}
					
					// An empty list ends the job as success, both on the first pass and once no
					// newer session has appeared.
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
							// This compares references, not contents; it works only because
							// sessionNum starts as this same literal and is reassigned once text
							// is appended.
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
						// This overwrites the node's shared SessionInfo, so checkOneSession, which
						// reads node 0 of the same script, sees the current session.
						session.setSessionNum(sessionItem.sessionNum);
						session.setSessionUUID(sessionItem.sessionUUID);
						// The password is looked up only for an encrypted RPS session in an MSP
						// plan with no password given; if the lookup returns null, the check still
						// runs without one.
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
					
					// Launch type 3 makes only one pass over one node, with no polling for newer
					// sessions.
					if(launchARType == 3)
					{
						return 1;//success
					}
					
					// Element 0 becomes the watermark, which assumes the list is ordered newest
					// first.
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
		int retCode = 0;
		logger.info("GetNeedToBeCheckedARSessions:checkedMaxSession="+checkedMaxSession);
		try
		{
			// The first call hands the launch type to the full query; later calls ask for up to 8
			// sessions and drop the ones already checked.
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

			// With newest-first order, everything before the first session that is at or below the
			// watermark is new. For example, with sessions S5, S4, S3 and watermark S3, index 2
			// keeps S5 and S4. If none is at or below it, all are kept.
			int index = arSessionList.size();
			for(int i=0;i<arSessionList.size();i++)
			{
				// A case-insensitive string compare orders session names correctly only if they
				// have equal width.
				if(arSessionList.get(i).sessionNum.compareToIgnoreCase(checkedMaxSession) <= 0)
				{
					index = i;
					break;
				}
			}

			List<ARSessionInfo> arSessionList1 = new ArrayList<ARSessionInfo>();
			arSessionList1.addAll(arSessionList.subList(0,index));
			arSessionList.clear();
			arSessionList.addAll(arSessionList1.subList(0, arSessionList1.size()));
		}
		catch(Exception e)
		{
			logger.error("GetNeedToBeCheckedARSessions exception: "+e.getMessage());
			// On exception the code returned may still be 0, so the caller sees an empty list and
			// ends the job as success.
			arSessionList.clear();//in case of exception happened, arSessionList may contain useless data.
		}
		return retCode;
	}
	
	public long checkOneSession(InstantVMConfig para, String jobUUID,
			long jobID) throws ServiceException {
		InstantVMNode node = para.getInstantVMNodes().get(0);

		// This copy is used for logging and the VM version lookup; the native start below reads
		// the original session info.
		SessionInfo sessInfo = new SessionInfo(para.getInstantVMNodes().get(0).getSessionInfo());
		logger.info("checkOneSession for node " + node.getNodeName());
		logger.info("checkOneSession current session is  "+sessInfo.getSessionNum());
		
		NativeFacade nativeFacade = getNativeFacade();
		
		// Precheck encoding: 0 is Hyper-V, 1 is VMware and 2 is any other hypervisor.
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
		
		// When the NFS feature is still to be installed, the precheck runs with every criterion
		// except the NFS check.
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
			
			// Results 1 to 4 count as installed; 3010 is singled out as the Windows
			// reboot-required code, and anything else is a failure.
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
		// A phase of 0 is also the state the caller accepts as running, so a stale phase from a
		// previous session must not linger.
		para.setARJobPhase(0L);
		String path = UpdateJobInfo(para, jobID, para.getJobType(),true);
		if (path == null) {
			String xmlFileName = AR_CONFIG_PATH + jobUUID + ".xml";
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
			// The failure is logged again here even after the catch block has logged an exception.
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
	 * Entry point for the advanced scheduler: an RPS session is forwarded to its RPS server as a
	 * submitted job, and a local session is launched here only when the current time is inside the
	 * schedule window.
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
			// A job ID of -1 and launch type 0 mark this as a scheduled launch, which uses the
			// time-range check in startARJob.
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
}
