package com.ca.arcflash.webservice.service;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNodeJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.service.common.ActivityLogSyncher;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.data.policy.PolicyDeploymentError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency {
    private static final Logger logger;
    public static final String SCHEDULER_AR_CONFIG_PATH;
    // flag to enable or disable control edge
    private boolean needCheckNodeControlByEdge = true;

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
        List<PolicyDeploymentError> deployErrors = new ArrayList<PolicyDeploymentError>();

        logger.info("removeAssuredRecoveryConfiguration Start:");
        if (needCheckNodeControlByEdge) {
            deployErrors = isManagedByConsolePrecheck(EdgeUUID, arNodes);
            // Console-management errors are returned before any node is touched, so a failed
            // precheck leaves every node unchanged.
            if (!deployErrors.isEmpty()) {
                return deployErrors;
            }
        }

        for (AssuredRecoveryNode arNode : arNodes) {
            try {
                AssuredRecoveryNodeJobScript nodeJobScript = null;
                try {
                    nodeJobScript = getARTaskScript(arNode.getNodeUUID());
                    // A node without a job script is skipped and no error is recorded for it.
                    if (nodeJobScript == null) {
                        continue;
                    }
                } catch (Exception e) {
                    // A read failure is recorded only for this node, and the loop goes on to the
                    // remaining nodes.
                    addError(
                            deployErrors,
                            arNode,
                            1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_READ_XML_EXCEPTION,
                            new String[] { e.getMessage() });
                    continue;
                }

                // The first test info decides the route for the whole node, so an empty list
                // throws here and is reported by the outer catch as an undeploy exception.
                if (nodeJobScript.getArTestInfos().get(0).getSessionInfo().isRPSSession()
                        || arNode.getIsAgentlessBackup()) {
                    // The job script entry is removed before unregistering from RPS or the agent.
                    // A later unregister failure is only recorded and does not restore the entry.
                    if (!removeFromXML(planGlobalUUID, taskUUID, arNode, nodeJobScript, deployErrors)) {
                        continue;
                    }
                } else {
                    // This branch hands the entire arNodes list to the share-folder undeploy and
                    // returns at once. Nodes after this one are not visited by the loop, and
                    // errors already collected are returned together with its results.
                    agentBackupToShareFolderARUnDeploy(planGlobalUUID, taskUUID, arNodes, deployErrors);
                    return deployErrors;
                }

                AssuredRecoveryTestInfo taskInfo = null;
                for (AssuredRecoveryTestInfo testInfo : nodeJobScript.getArTestInfos()) {
                    if (testInfo.getTaskUUID().equalsIgnoreCase(taskUUID)) {
                        taskInfo = testInfo;
                        break;
                    }
                }

                if (taskInfo == null) {
                    logger.error("task info is null.");
                    // This overload adds one error for every node in arNodes, not just the current
                    // node, so a single bad script marks all the nodes passed in.
                    addError(deployErrors, arNodes, 1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_TEST_INFO_INVALID);
                    continue;
                }

                SessionInfo session = taskInfo.getSessionInfo();
                if (session == null) {
                    logger.error("Session info is null.");
                    addError(deployErrors, arNodes, 1,
                            FlashServiceErrorCode.ASSURED_RECOVERY_TEST_INFO_INVALID);
                    continue;
                }

                // need unregister agent info from RPS
                if (session.isRPSSession()) {
                    logger.info("Unregistering Agent information from RPS.");
                    boolean ret = registerToRPS(taskInfo, arNode.getNodeUUID(), false);
                    // A failed unregister adds an error but does not stop the remaining nodes from
                    // being processed.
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

    private List<PolicyDeploymentError> isManagedByConsolePrecheck(String edgeID, List<AssuredRecoveryNode> arNodes) {
        List<PolicyDeploymentError> errorList = new ArrayList<PolicyDeploymentError>();
        D2DEdgeRegistration _register = new D2DEdgeRegistration();
        int regStatus = _register.getRegStatus(edgeID, ApplicationType.CentralManagement);
        // Only status values 2 and 0 produce an error, and that error is added for every node in
        // the list. Any other status passes the check.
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

    private void addGeneralError(List<PolicyDeploymentError> errorList, String errorCode,
            Object... errorParameters) {
        PolicyDeploymentError error = new PolicyDeploymentError();
        error.setErrorType(1);
        error.setErrorCode(errorCode);
        error.setErrorParameters(errorParameters);
        error.setSettingsType(9);
        errorList.add(error);
    }

    private void addError(List<PolicyDeploymentError> errorList, List<AssuredRecoveryNode> arNodes,
            int errorType, String errorCode, Object[] errorParameters) {
        for (AssuredRecoveryNode arNode : arNodes) {
            // existing errors are only inspected; the new error is added regardless
            for (PolicyDeploymentError pde : errorList) {
                // The condition has an empty body, so duplicate errors with the same code for the
                // same node are still added.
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
     * UUIDs are compared without case. The error's own node UUID must be non-null.
     */
    private boolean isErrorForNode(PolicyDeploymentError error, String nodeUUID) {
        return error.getNodeUUID().equalsIgnoreCase(nodeUUID);
    }

    private boolean storeToXML(AssuredRecoveryNodeJobScript nodeJobScript, List<PolicyDeploymentError> errorList) {
        // Copy job script to avoid modifying the caller's job script.
        logger.info("start store AR job script for node." + nodeJobScript.getNodeInfo().getNodeName());
        AssuredRecoveryNodeJobScript script = null;
        try {
            // If deepCopy fails, the method returns false without adding an error to errorList, so
            // the caller sees only the false result.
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
        String FileName = "{" + nodeUUID + "}-AssuredRecovery-Job.xml";
        // store, update and remove all build this same name from the node UUID, so they take the
        // same lock for one node file. It is upper-cased, so UUIDs that differ only in case share
        // a lock, although the file name itself keeps the original case.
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

                // Stored scripts are encrypted, so the file is decrypted before its entries are
                // compared and merged, and encrypted again just before saving. Saving without the
                // second call would write plain values.
                enOrDecrypt(para, false);

                // The file keeps at most one entry per task UUID, compared without case. If the
                // task is found, its entry is replaced at index i; otherwise the entry is
                // appended. Only the first test info of the incoming script is merged.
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

                // Node info and the MSP flag from the incoming script overwrite what the file
                // held, while the other tasks in the file are kept.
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
            // The node is registered with the activity log syncher only after a save has
            // succeeded.
            ActivityLogSyncher.getInstance().addVM(nodeUUID);
        } catch (Exception e) {
            addError(errorList, script.getNodeInfo(), 1,
                    FlashServiceErrorCode.ASSURED_RECOVERY_SAVE_XML_EXCEPTION, new String[] { e.toString() });
            logger.error("Fail to store AR job script." + e);
            return false;
        } finally {
            // The finally block also runs on the early returns inside the try, so the lock is
            // handed back on every exit. If getFileLock throws, lock is still null when it reaches
            // releaseFileLock.
            releaseFileLock(lock, mutexName);
        }

        return true;
    }

    private boolean updateXML(AssuredRecoveryNodeJobScript nodeJobScript) {
        // Copy job script to avoid modifying the caller's job script.
        logger.info("start update AR job script for node." + nodeJobScript.getNodeInfo().getNodeName());
        AssuredRecoveryNodeJobScript script = null;
        try {
            // The copy is what gets encrypted, so the caller's script stays decrypted. Unlike
            // storeToXML, this overwrites the whole file with the given script instead of merging
            // into it.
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

        String FileName = "{" + script.getNodeInfo().getNodeUUID() + "}-AssuredRecovery-Job.xml";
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
            String xmlLocation = SCHEDULER_AR_CONFIG_PATH + "{" + arNode.getNodeUUID()
                    + "}" + "-AssuredRecovery-Job.xml";
            mutexName = "Global\\UDP_IVM_MUTEX_"
                    + ("{" + arNode.getNodeUUID() + "}-AssuredRecovery-Job.xml").toUpperCase();
            lock = getFileLock(mutexName);
            lock.lock();

            File removeFile = new File(xmlLocation);
            // Whether the file exists is only logged. Removal works on the given script, not on
            // the file's contents.
            if (removeFile.exists()) {
                logger.info("xml file:" + xmlLocation + " exists.");
            }

            boolean isTaskExisted = false;
            for (AssuredRecoveryTestInfo testInfo : script.getArTestInfos()) {
                // A test info is removed only when both the task UUID and the plan global UUID
                // match, ignoring case. When nothing matches, the copy is still saved unchanged.
                if (testInfo.getTaskUUID().equalsIgnoreCase(taskUUID) && testInfo.getPlanGlobalUUID().equalsIgnoreCase(planGlobalUUID)) {
                    isTaskExisted = true;
                    // Removing from the list while iterating is only done once, and the loop
                    // breaks straight away, so iteration never continues over the modified list.
                    script.getArTestInfos().remove(testInfo);
                    break;
                }
            }
            // A task that is not found is only logged and counts as success.
            if (!isTaskExisted) {
                logger.warn("task not existed.");
            }

            // When no test infos remain, the file is deleted instead of being saved empty. The
            // result of delete is not checked.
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
     * A SecurityException is treated as if the file does not exist, so storeToXML would then write
     * a new file instead of merging.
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
}
