package com.ca.arcflash.webservice.service;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNodeJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.WebServiceClientProxy;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.scheduler.ArSchedulerManager;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;

import org.apache.log4j.Logger;

/**
 * Runs assured recovery (AR) jobs: launches scheduled and manual tests, resolves the backup
 * destination a test reads from, and cancels running tests.
 */
public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency {
    private static final Logger logger;
    public static final String SCHEDULER_AR_CONFIG_PATH;

    /**
     * Manual AR scripts keyed by manual AR UUID; launchArJob takes the script from here when the
     * job argument carries that UUID, and with no entry the job is skipped.
     */
    private static final ConcurrentHashMap<String, AssuredRecoveryJobScript> manualARScripts;
    
    /**
     * Upper-cased job UUIDs of jobs already cancelled, so a second cancel request returns 0
     * without logging again or stopping the job twice.
     */
    private static final ConcurrentHashMap<String, Boolean> cancelledARJobs;
    
    /**
     * Builds a client for the node's AR service. Agentless nodes are reached through their proxy
     * host, other nodes directly. Returns null on any failure instead of throwing.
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
            // Username and password are tried first; the auth UUID is tried only if that fails. If
            // the UUID is empty, the client is returned without any check having succeeded.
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
     * Marshals the object to XML and writes it through the native layer under the named lock.
     */
    private <T> void SaveScript(String lockName, String xmlLocation, T para) throws Exception {
        StringWriter writer = new StringWriter();
        JAXB.marshal(para, writer);
        getNativeFacade().writeScriptByLock(lockName, xmlLocation, writer.toString());
    }

    /**
     * The native layer reads the XML under the named lock. The cast is unchecked, so a file
     * holding another root type only fails where the result is used.
     */
    public <T> T readScript(String lockName, String xmlLocation, Class<T> obj) throws Exception {
    	StringReader reader = new StringReader(getNativeFacade().readScriptByLock(lockName, xmlLocation));
		JAXBContext ctx = JAXBContext.newInstance(obj);						
		return  (T)ctx.createUnmarshaller().unmarshal(reader);
    }

    /**
     * Reads and decrypts the per-node AR script. Returns null when the file does not exist. The
     * lock is held across the existence check and the read so a concurrent writer cannot swap the
     * file in between.
     */
    public AssuredRecoveryNodeJobScript getARTaskScript(String nodeUUID) throws Exception {
        String xmlLocation = SCHEDULER_AR_CONFIG_PATH + "{" + nodeUUID + "}-AssuredRecovery-Job.xml";
        ReentrantLock lock = null; 
        // The mutex name is derived from the upper-cased file name, so UUIDs differing only in
        // case share one lock.
        String mutexName = "Global\\UDP_IVM_MUTEX_" + ("{"+nodeUUID+"}-AssuredRecovery-Job.xml").toUpperCase() ;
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
     * Matches the task UUID case-insensitively. Returns null if the script or task is missing or
     * reading fails.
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
     * Returns null for a null task UUID rather than throwing on equalsIgnoreCase.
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
     * Any missing script or test info counts as out of range, so the job does not run.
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
     * Returns the result of executeARTask, or -1 on failure; failures other than a missing manual
     * script also write an activity log entry. A manual AR UUID takes priority over the scheduled
     * per-node script.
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
            // Upper-cased to match the keys used by cancelArJob.
            String jobUUID = jobArg.getJobUUID().toUpperCase();

            if (!isNullorEmpty(jobArg.getManualARUUID())) {
                logger.info(String.format("launch Manual Ar Job: manualARUUID =[%s]", jobArg.getManualARUUID()));
                AssuredRecoveryJobScript jobScript = manualARScripts.get(jobArg.getManualARUUID());
                if (jobScript == null) {
                    logger.error("jobScript == null! skip the AR job");
                    return -1L;
                }

                // A manual script is expected to carry exactly one test and one node; only the
                // first of each is used.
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
                    // Unlike the scheduled path, a manual script is only in memory, so nothing is
                    // written to disk.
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

            // Scheduled path: builds a one-node, one-test job script from the stored per-node
            // script.
            nodeJobScript = getARTaskScript(jobArg.getD2dServerUUID());
            String jobScriptFileName = SCHEDULER_AR_CONFIG_PATH + "{" + jobArg.getD2dServerUUID() + "}-AssuredRecovery-Job.xml";
            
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
                // The resolved destination is persisted so later runs skip the lookup.
                taskInfo.getSessionInfo().setBackupDestination(backupDestination);
                updateXML(nodeJobScript);
            }

            AssuredRecoveryJobScript jobScript = new AssuredRecoveryJobScript();
            jobScript.getArNodes().add(nodeJobScript.getNodeInfo());
            jobScript.getArTestInfos().add(taskInfo);
            jobScript.setMspPlan(nodeJobScript.isMspPlan());

            int launchARType = jobArg.getArLaunchType();
            return executeARTask(jobScript, jobUUID, launchARType, null);
        } catch (Exception e) {
            logger.error("launchArJob Exception: " + e.getMessage());
            // The node UUID is taken from the script when one was read, otherwise from the job
            // argument.
            AddActivityLog(2L, -1L, 62,
            	nodeJobScript != null ? nodeJobScript.getNodeInfo().getNodeUUID() : jobArg.getD2dServerUUID(),
            	"ASSURED_RECOVERY_LAUNCH_JOB_FAILED", e.getMessage());
            return -1L;
        }
    }

    /**
     * Returns "" when the destination cannot be determined; callers treat empty as failure. For
     * sessions that are not on an RPS, a local destination is rewritten as an administrative
     * share; this may also store credentials on the session info.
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
                    // A registered client matches only when both the client UUID and the datastore
                    // UUID match, ignoring case.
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
     * Cancel reason 1 is logged as a data store stop; any other value is logged as a user action.
     * The job is marked cancelled before it is stopped, so repeated calls return 0.
     */
    public long cancelArJob(String jobUUID, int cancelJobReason) {
        try {
            logger.info("cancelArJob: start. jobUUID =" + jobUUID);
            jobUUID = jobUUID.toUpperCase();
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
     * Picks the proxy host for agentless nodes, otherwise the node itself. Returns null if the
     * client cannot be created.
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

}
