package com.ca.arcflash.webservice.service;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNodeJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SARJobScript.SessionFilter;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.ArJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.edge.data.policy.PolicyDeploymentError;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JIVMJobStatus;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency{
    private static final Logger logger;
    public final static String AR_CONFIG_PATH;

    public final static String SCHEDULER_AR_CONFIG_PATH;
    
    private boolean needCheckNodeControlByEdge = true;
	private boolean isRestartAgentService = false;
	List<InstantVMConfig> arJobScripts = new ArrayList<InstantVMConfig>();

    private static final ConcurrentHashMap<String, AssuredRecoveryJobScript> manualARScripts;

	private class ARSessionInfo
	{
		String sessionNum;
		String sessionUUID;
		boolean isEncrypted;
	}
	

	
	public void startAssuredRecoveryFromPlan(List<String> nodeUUIDS, String taskUUID, SessionFilter sessionFilter) {
		logger.info("startAssuredRecoveryFromPlan: start.");
		try {
			for (String nodeUUID : nodeUUIDS) {
				AssuredRecoveryNodeJobScript nodeJobScript = null;
				nodeJobScript = this.getARTaskScript(nodeUUID);
				String jobScriptFileName = SCHEDULER_AR_CONFIG_PATH + "{" + nodeUUID + "}-AssuredRecovery-Job.xml";
				if (nodeJobScript == null) {
					logger.error("XML file:" + jobScriptFileName + " is not existed!");
					AddActivityLog(2L, -1L,
							62, nodeUUID,
							"ASSURED_RECOVERY_READ_XML_FAILED",
							jobScriptFileName);
					// A missing job script for any node ends the whole loop, so nodes later in the
					// list are not processed; a missing session or datastore only skips the
					// current node.
					return;
				}
				
				AssuredRecoveryTestInfo taskInfo = null;
				for(AssuredRecoveryTestInfo testInfo: nodeJobScript.getArTestInfos()){
					// The task UUID match ignores case, because the UUIDs generated here are
					// upper-cased and the ones stored in the script may not be.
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
					// An unknown task UUID also ends the loop for all remaining nodes, not just
					// the current one.
					return;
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
						// Each node gets its own manual AR UUID, which is the key into
						// manualARScripts, so the same task can be run on several nodes without
						// the cache entries overwriting each other.
						String manualARUUID = UUID.randomUUID().toString().toUpperCase();;
						arJobSubmitArg.setManualARUUID(manualARUUID);
						logger.info(String.format("submit AR job:manualARUUID =[%s]." ,manualARUUID));
						// The filter is set on the SessionInfo object held in the node script, so
						// the cached script sees the same filter.
						session.setSessionFilter(sessionFilter);
						
						// Cache the session info to memory and query the info later.
						AssuredRecoveryJobScript jobScript = new AssuredRecoveryJobScript();
						jobScript.getArNodes().add(nodeJobScript.getNodeInfo());
						jobScript.getArTestInfos().add(taskInfo);
						// The script is cached under manualARUUID before the job is submitted, so
						// a lookup made while the submission is still in progress already finds
						// the node and task; if the submit throws, the entry stays in the cache.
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
					// Launch type 2 marks this as a run started from the plan; the monitor and job
					// status code downstream receive it unchanged.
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
    	float progress = 0;
    	if(phase == 0 || phase == 1) progress = 20;
    	else if(phase == 2 || phase == 4) progress = 40;
    	else if(phase == 6) progress = 60;
    	else if(phase == 7 || phase == 11 || phase == 13) progress = 80;
    	else if(phase == 12 || phase == 14 || phase == 15) progress = 100;
    	return progress;
    }
    
    /**
     * Reads every .xml file under AR_CONFIG_PATH as an InstantVMConfig. A file that fails to
     * unmarshal is logged and skipped. If the JAXB context cannot be built, the result is empty,
     * which callers read as meaning no jobs were interrupted.
     */
    private synchronized List<InstantVMConfig> loadArJobScriptFromFile(){
    	List<InstantVMConfig> arJobScripts = new ArrayList<InstantVMConfig>();
    	File location = new File(AR_CONFIG_PATH);
    	// Creating the folder here makes sure listFiles returns an array rather than null, as long
    	// as mkdirs succeeds.
    	if(!location.exists()) location.mkdirs();
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".xml"))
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
     * Once the flag has been set it is never cleared in this class. A restart is inferred only
     * when no AR job is held in memory but job files are still left on disk.
     */
    private boolean checkIfRestartAgentService(){
    	if(isRestartAgentService){
    		return true;
    	}
    	Map<String,InstantVMConfig> arJobs = getAllARJobs();
		if(arJobs.size() == 0){
			// This replaces the field with the jobs found on disk, so the field afterwards holds
			// what was loaded during this check.
			arJobScripts = loadArJobScriptFromFile();
			if(arJobScripts.size() > 0){
				logger.info("checkIfRestartAgentService: set isRestartAgentService to true.");
				isRestartAgentService = true;
				return true;
			}
		}
		return false;
    }
    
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
		// A finished monitor is never overwritten, which keeps it from falling back to an earlier
		// phase or progress value after it has completed.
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
     * Turns a terminal phase into a job status: 12 gives 1, 14 gives 2, 15 gives 3. Any other
     * phase gives 7, the same value the runnable starts with before the job has a result.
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
	 * Deploys the AR configuration to one node. Errors are collected into the returned list rather
	 * than thrown, so one failing node does not stop the others from being deployed.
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
			    // Only the first test info in the config is used.
			    AssuredRecoveryTestInfo cfgTaskInfo = config.getArTestInfos().get(0);
			    if(validateAgentVesion(cfgTaskInfo, arNode, errList) == false){
			        return errList;
			    }
                
			    //check if we have registered
			    try {
                    // If the task was registered before, its old datastore is unregistered from
                    // the RPS first. A failure here is only logged and does not stop the
                    // deployment.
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
	 * Removes one task from a node. A node with no saved script counts as already undeployed and
	 * returns no errors.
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


			    // The task is removed from the XML first; the in-memory nodeJobScript is still
			    // searched afterwards to find the task info used to unregister.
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
	
	class ARJobExecuteState
	{
		private String jobUUID;
		private boolean IsJobExecuted = false;
		public String getJobUUID() {
			return jobUUID;
		}
		public void setJobUUID(String jobUUID) {
			this.jobUUID = jobUUID;
		}
		public boolean getJobExecuted() {
			return IsJobExecuted;
		}
		public void setJobExecuted(boolean isJobExecuted) {
			this.IsJobExecuted = isJobExecuted;
		}
	}
	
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
			// 7 is the status reported if runARJob neither returns nor throws; any exception sets
			// the status to 3.
			int jobStatus = 7;
			NativeFacade nativeFacade = getNativeFacade();
			long jobID = -1L;
			AssuredRecoveryNode arNode = arJobScript.getArNodes().get(0);
			AssuredRecoveryTestInfo taskInfo = arJobScript.getArTestInfos().get(0);
			String nodeUUID = arNode.getNodeUUID();
            String taskUUID = taskInfo.getTaskUUID();

            // The non-Windows check happens before a job ID is allocated, so the activity log gets
            // jobID -1. The check also clears needCheckNodeControlByEdge before the configuration
            // is removed.
            if(isWindowsNode(taskInfo.getSessionInfo(), arNode) == false){
            	needCheckNodeControlByEdge = false;
            	List<AssuredRecoveryNode> arNodes = new ArrayList<AssuredRecoveryNode>();
            	arNodes.add(arNode);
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
				// The status is always recorded once a job ID exists, even when runARJob throws,
				// so the manual AR entry is always closed.
				SetARJobStatus(jobUUID, nodeUUID, jobID, jobStatus, manualARUUID);
			}
			
			logger.info("Assured Recovery Job ends. JobID = " + jobID
					+ " JobUUID = " + jobUUID + ".");
		}

	}

}
