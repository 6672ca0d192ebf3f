package com.ca.arcflash.webservice.service;

import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNodeJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.instantvm.VMWareInfo;
import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.data.VersionInfo;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.edge.data.policy.PolicyDeploymentError;
import com.ca.arcflash.webservice.hypervisor.HyperVOperation;
import com.ca.arcflash.webservice.hypervisor.IHypervisor;
import com.ca.arcflash.webservice.hypervisor.VMWareOperation;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency{
	private static final Logger logger;
	private final static ConcurrentHashMap<String,Long> runningARJobs;
	private void backupToRpsARDeploy(AssuredRecoveryJobScript config, List<PolicyDeploymentError> errorList){
		//step1:check the RPS version
		if (!validateRpsVesion(config,errorList)){
			return;
		}
		// step2:get session info from config xml.
		AssuredRecoveryTestInfo cfgTaskInfo = (AssuredRecoveryTestInfo) config.getArTestInfos().get(0);
		SessionInfo cfgSession = cfgTaskInfo.getSessionInfo();
		for (AssuredRecoveryNode arNode:config.getArNodes()){
			try {
				//step2:get session from current running node info.
				try {
					AssuredRecoveryTestInfo taskInfo = getARTaskInfo(arNode.getNodeUUID(),cfgTaskInfo.getTaskUUID());;
					if (taskInfo != null) {
						SessionInfo session = taskInfo.getSessionInfo();
						if (session.isRPSSession()) {
							// Only a different datastore needs unregistering; the same datastore
							// is registered again below with the new info.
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
				// A node whose script cannot be stored is skipped without registering; storeToXML
				// is expected to add its own error.
				if(!saveNodeJobScript(arNode,config, errorList)){
					continue;
				}
				logger.info("Registering Agent information to RPS.");
				// Registration uses the config session, not the node's old one, so the RPS gets
				// the new datastore.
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
		for (AssuredRecoveryNode arNode:config.getArNodes()){
			try {
				// Read inside the per-node try so an empty test info list becomes a deploy error
				// on each node instead of ending the loop.
				AssuredRecoveryTestInfo cfgTaskInfo = (AssuredRecoveryTestInfo) config.getArTestInfos().get(0);
				if(!validateAgentVesion(cfgTaskInfo,arNode,errorList)){
					continue;
				}

				try {
					AssuredRecoveryTestInfo taskInfo = getARTaskInfo(arNode.getNodeUUID(), cfgTaskInfo.getTaskUUID());
					if (taskInfo != null) {
						SessionInfo session = taskInfo.getSessionInfo();
						// Only an RPS session needs unregistering here; an old share folder
						// session leaves nothing registered on the RPS.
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
				// The agentless proxy gets the registration, so its name, not the node's, goes
				// into the error.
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
				// All tasks are submitted before any result is read so the nodes run in parallel.
				Future f = pool.submit((Callable) tList.get(i));
				futureList.add(f);
			}
			Iterator it = futureList.iterator();
			while (it.hasNext())
			{
				Future f = (Future)it.next();
				try
				{
					// get() waits in submit order; a failed task only loses its own errors and the
					// rest are still collected.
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
			// shutdown lets queued tasks finish, so it is safe after a failure in the wait loop.
			if(pool!=null) pool.shutdown();
		}
	}

	private boolean saveNodeJobScript(AssuredRecoveryNode arNode, AssuredRecoveryJobScript config,List<PolicyDeploymentError> errorList) {

		AssuredRecoveryNodeJobScript nodeJobScript = new AssuredRecoveryNodeJobScript();
		nodeJobScript.setMspPlan(config.isMspPlan());
		nodeJobScript.setNodeInfo(arNode);
		nodeJobScript.setArTestInfos(config.getArTestInfos());
		// Plan fields are written into the first test info of the shared list, so every node
		// script and the caller's config see the same values.
		nodeJobScript.getArTestInfos().get(0).setPlanName(config.getPlanName());
		nodeJobScript.getArTestInfos().get(0).setPlanUUID(config.getPlanUUID());
		nodeJobScript.getArTestInfos().get(0).setPlanGlobalUUID(config.getPlanGlobalUUID());
		nodeJobScript.getArTestInfos().get(0).setPlanState(config.getPlanState());
		logger.info(new StringBuilder("backupDestination is :").append(config.getArTestInfos().get(0).getSessionInfo().getBackupDestination()).toString());
		// The destination is cleared in the shared test info, not a copy, so after the first node
		// is saved the config itself holds an empty destination; the log above records it before
		// that.
		nodeJobScript.getArTestInfos().get(0).getSessionInfo().setBackupDestination("");
		if(!storeToXML(nodeJobScript, errorList)){
			return false;
		}
		return true;
	}
	private void agentBackupToShareFolderARUnDeploy(String planGlobalUUID,String taskUUID, List<AssuredRecoveryNode> arNodes, List<PolicyDeploymentError> errorList){
		List tList = new ArrayList();
		ExecutorService pool = null;
		try
		{
			//Use nodeList size as fixed thread pool size
			int threadNum = arNodes.size();
			// Same one-thread-per-node rule as deploy; zero nodes throws and becomes an undeploy
			// error.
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
	private boolean validateRpsVesion(AssuredRecoveryJobScript config,List<PolicyDeploymentError> errorList){
		SessionInfo session = ((AssuredRecoveryTestInfo) config.getArTestInfos().get(0)).getSessionInfo();
		try {
			// Empty last argument is passed as is; a null client or null version both mean the RPS
			// cannot be reached.
			IRPSService4D2D client = RPSServiceProxyManager.getRPSServiceClient(session.getBackupOperatorHostname(), 
					session.getBackupOperatorUserName(), session.getBackupOperatorPassword(),(int)session.getBackupOperatorPort()
					, session.getBackupOperatorProtocol(),"");
			
			if (client == null){
				logger.error("client == null");
				// A failed RPS check blocks every node, so the error is added for all of them.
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

			// Builds "major.minor" only to compare it as a decimal; a non-numeric part makes
			// BigDecimal throw, which the catch below turns into a connect error.
			String rpsVersion = new StringBuilder().append(rpsVer.getMajorVersion()).append(".").append(rpsVer.getMinorVersion()).toString();
			logger.info(new StringBuilder("rpsVersionInfo is: ").append(rpsVersion).toString());
			BigDecimal version = new BigDecimal(rpsVersion);
			// BigDecimal(6.5) is exact because 6.5 is a binary fraction; the string form such as
			// "6.10" compares as 6.10 < 6.5, so minor versions of two digits rank by decimal
			// value, not by number.
			if (version.compareTo(new BigDecimal(6.5)) >= 0){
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
	private boolean validateAgentVesion(AssuredRecoveryTestInfo taskInfo,AssuredRecoveryNode arNode,
			List<PolicyDeploymentError> errorList){
		String agentName = "";
		// The agentless proxy answers for agentless nodes, so its name is reported.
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
			// Same 6.5 floor as the RPS check; "7.0" passes and "6.4" is reported too old for this
			// node alone.
			if (version.compareTo(new BigDecimal(6.5)) >= 0){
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
	public IHypervisor getHypervisor(AssuredRecoveryTestInfo para)
	{
		// Returns null for any other hypervisor type; callers must check.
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
	private void installVDDKDriver(AssuredRecoveryTestInfo arTestInfo, List<AssuredRecoveryNode> arNodes, List<PolicyDeploymentError> errorList) {
		
		// Only test method 0 needs the VDDK service; any other method returns without installing.
		if (((TestMethod) arTestInfo.getTestMethods().get(0)).getTestMethod() != 0L) {
			return;
		}
		if (arTestInfo.getHypervisorType() == HypervisorType.VMWARE) {
			logger.info(("Installing VMware VDDK Service : vstor2-mntapi20-shared"));
			try {
				int VDDKInstalledResult = HAService.getInstance().installVDDKService();
				// Codes 1 to 4 count as success; 3010 means installed but the recovery server must
				// reboot, reported as a level-2 error.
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
	
    protected int pauseOrResumeMerge(AssuredRecoveryJobScript jobScript, boolean isPause)
    {
      // -1 is returned whenever the RPS client is missing or any call throws.
      int result = -1;
      try
      {
         SessionInfo session = (jobScript.getArTestInfos().get(0)).getSessionInfo();
         // Only the first node is paused or resumed; the job script is expected to hold one node.
         AssuredRecoveryNode arNode = (AssuredRecoveryNode)jobScript.getArNodes().get(0);
         // An RPS session pauses merge on the RPS datastore; otherwise the agent, or the agentless
         // proxy, pauses it locally.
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
    
    private String getARJobKey(String nodeUUID,String taskUUID){
    	// valueOf keeps a null node UUID as "null" so the key is still built; the same node and
    	// task always map to one entry.
    	return new StringBuilder(String.valueOf(nodeUUID)).append("_").append(taskUUID).toString();
    }
    private boolean isARJobRunning(String nodeUUID,String taskUUID){
    	String jobKey = getARJobKey(nodeUUID,taskUUID);
    	// The map is static, so a running job is seen by every instance of this service.
    	return runningARJobs.containsKey(jobKey);
    }
    private void addRunningARJob(String nodeUUID,String taskUUID,Long jobID){
    	String jobKey = getARJobKey(nodeUUID,taskUUID);
    	runningARJobs.put(jobKey, jobID);
    }
    private void removeRunningARJob(String nodeUUID,String taskUUID,Long jobID){
    	String jobKey = getARJobKey(nodeUUID, taskUUID);
    	// Removes by node and task only; the job ID is used just for the log.
    	runningARJobs.remove(jobKey);
    	logger.info(String.format("Assured Recovery job [%s] was removed from the running queue.", jobID));
    }
    private Long getRunningARJob(String nodeUUID,String taskUUID){
    	String jobKey = getARJobKey(nodeUUID, taskUUID);
    	return runningARJobs.get(jobKey);
    }
    private long executeARTask(AssuredRecoveryJobScript jobScript,String jobUUID,int launchARType,String manualARUUID)
    {
		if(this.startARThread(jobScript, jobUUID,launchARType,manualARUUID))
		{  
			 
			// 0 means the thread started, -1 that it did not; no job ID is returned here.
			return 0L;
		}
	    return -1L;
    }
}
