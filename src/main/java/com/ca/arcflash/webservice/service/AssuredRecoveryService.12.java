package com.ca.arcflash.webservice.service;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResult;
import com.ca.arcflash.instantvm.SARJobScript.TestMethodResult;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.common.LicenseCheckException;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency{

	private static final Logger logger;
	private boolean needCheckNodeControlByEdge = true;
	private static final ConcurrentHashMap<String, AssuredRecoveryJobScript> manualARScripts;
	private static final ConcurrentHashMap<String, Boolean> cancelledARJobs;
	
	
	/**
	 * Set the AssuredRecovery job status.
	 * @param jobUUID     The AssuredRecovery job UUID.
	 * @param nodeUUID    The node UUID.
	 * @param jobID       The job ID.
	 * @param status      The Assured Recovery job status.
	 */
	public void SetARJobStatus(String jobUUID, String nodeUUID, long jobID, long status, String manualARUUID){
		try {
			AssuredRecoveryJobMonitor jobMonitor = this.getAssuredRecoveryJobMonitor(jobUUID);
			if(jobMonitor != null){
				// The finished flag and the status are set under the monitor's lock, together with
				// the job history entry, so no other holder of that lock sees one without the
				// others.
				synchronized(jobMonitor){
					jobMonitor.setFinished(true);
					jobMonitor.setJobStatus(status);
					
					markJobHistory(jobMonitor);
				}
			}

			// Failures while saving the result or sending the alert are caught here on their own.
			// The cleanup below then still runs, so the job's maps and monitors are released even
			// when reporting fails.
			try{
				InstantVMConfig ivmConfig = this.getARJobScript(jobUUID);
				if(ivmConfig != null){
					//Save test result for this Assured Recovery.
					AssuredRecoveryTestResult result =  this.getAssuredRecoveryTestResult(ivmConfig);
					// When no stored result exists, a result is built from the first node and its
					// first test method only. Method 0 is reported as IVM and any other value as
					// IVHD, and the verify status is set to 1.
					if(result == null){
						result = new AssuredRecoveryTestResult();
						result.setArTestServer(ivmConfig.getProxyHostname());
						result.setJobID(ivmConfig.getJobID());
						result.setNodeName(ivmConfig.getInstantVMNodes().get(0).getNodeName());
						result.setNodeUUID(ivmConfig.getInstantVMNodes().get(0).getNodeUUID());
						result.setSessionNumber(ivmConfig.getInstantVMNodes().get(0).getSessionInfo().getSessionNum());
						result.setSessionUUID(ivmConfig.getInstantVMNodes().get(0).getSessionInfo().getSessionUUID());
						TestMethodResult t = new TestMethodResult();
						if(ivmConfig.getInstantVMNodes().get(0).getTestMethods().get(0).getTestMethod() == 0){
							t.setMethodName("IVM");
						}else{
							t.setMethodName("IVHD");
						}
						
						result.getTestMethod().add(t);
						result.setVerifyStatus(1L);
					}
					
					JJobHistory jobHistory = new JJobHistory();
					long jobRTA = 0;
					int ret = this.getNativeFacade().getOneJobHistory(ivmConfig.getJobID(), jobHistory);
					try {

						// The RTA is the job's end time minus its start time, in whole seconds;
						// for example, a start of 2020/01/01 10:00:00 and an end of 2020/01/01
						// 10:05:30 give 330. If the history lookup or the parse fails, the value
						// stays 0 and 0 is still written.
						if (ret == 0) {
							// The "hh" pattern is a 12-hour field with no AM/PM marker, so times
							// on either side of noon parse to the same hour. An end time past
							// 12:59 can then come out earlier than the start and give a negative
							// RTA.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
							Date startDate = dateFormat.parse(jobHistory.getJobUTCStartTime());
							Date endDate = dateFormat.parse(jobHistory.getJobUTCEndTime());
							jobRTA = (endDate.getTime() - startDate.getTime()) / 1000;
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
			
			// Cleanup must follow the monitor update and the result handling, because those steps
			// read the job script and monitor that the next calls remove.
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
		InstantVMNode node = arConfig.getInstantVMNodes().get(0);
		
		// The session folder is built as <destination>\VStore\<sessionNum>\, and a separator is
		// added only when the destination lacks one. The RTA file is written inside that folder.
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
		try{
			// Only status 7 stops the Assured Recovery server; every other status leaves it
			// running.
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
		
		// Only launch type 1 is refused while another job holds the same node and task. Other
		// launch types run even alongside a running job.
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

			List arSessionList = new ArrayList();
			int retCode = this.getARSessions(arTestInfo.getSessionInfo(), arSessionList, launchARType);
			logger.info("getARSessions retCode = " + retCode);

			// An empty session list with retCode 0 ends the job with code 1. A backup period other
			// than 4294967295, the all-ones 32-bit value, is reported as having no period
			// sessions. Codes 1 to 4 are failures and return 3.
			if (retCode == 0 && arSessionList.size() == 0) {
				if (sessionInfo.getSessionFilter().getBackupPeriod() != 4294967295L) {
					logger.info("There are no period sessions that need to be checked.");
					this.AddActivityLog(0L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_THERE_ARE_NO_PERIOD_BACKUP_SESSION", arNode.getNodeName());
					return 1;
				} else {
					logger.info("There are no sessions need to be checked.");
					this.AddActivityLog(0L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_NO_SESSION_NEED_TO_BE_CHECKED", arNode.getNodeName());
					return 1;
				}
			} else if (retCode == 1) {
				this.AddActivityLog(2L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_GET_SESSION_FROM_DESTINATION_FAILED", sessionInfo.getBackupDestination(), sessionInfo.getUserName());
				return 3;
			} else if (retCode == 2) {
				this.AddActivityLog(2L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_SESSION_INFO_CONFIGURED_BY_USER_NOT_CORRECT");
				return 3;
			} else if (retCode == 3) {
				this.AddActivityLog(2L, jobID, 62, nodeUUID, "ASSURED_RECOVERY_SESSION_FILTER_NOT_CONFIGURED_BY_USER");
				return 3;
			} else if (retCode == 4) {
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
			// The destination platform is checked only for test method 0; other methods skip this
			// check.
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
			
			// The value returned here is the job's final status, so this call runs the job to
			// completion before merge is resumed.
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
			// The exception is logged and recorded in the activity log, then rethrown to the
			// caller. The lock is still released by the finally block.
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
		try{
			// The job runs on a new thread, so true means only that the thread started, not that
			// the job succeeded.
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
		EdgeRegInfo edgeRegInfo = new D2DEdgeRegistration().getEdgeRegInfo(ApplicationType.CentralManagement);
		// Without a central management registration, no plan check is possible and the node is
		// treated as protected.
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
		// Status -1 means the Edge server could not be reached or queried, and it lets the job run
		// rather than blocking it.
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
			// Status 2 also turns off the later node-control check on this instance and deletes
			// this task's Assured Recovery configuration for the job's nodes.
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
		
		// Unknown status values are treated as protected, so the job proceeds.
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
		
			// A missing or empty WSDL address returns -1, the same value as a connection failure.
			if (edgeRegInfo != null && edgeRegInfo.getEdgeWSDL() != null && !edgeRegInfo.getEdgeWSDL().isEmpty())
			{
				try
				{
					IEdgeCM4D2D edgeService = (IEdgeCM4D2D) com.ca.arcflash.webservice.toedge.WebServiceFactory.getEdgeService(edgeRegInfo.getEdgeWSDL(), IEdgeCM4D2D.class);
					
					// Validate UUID
					try
					{
						// The registration UUID is validated first, and a fault here returns -1
						// before the policy status is ever queried.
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
}
