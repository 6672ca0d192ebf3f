package com.ca.arcflash.webservice.service;
import com.ca.arcflash.ha.utils.VirtualConversionEmailAlertUtil;
import com.ca.arcflash.ha.vmwaremanager.CAVMwareVirtualInfrastructureManager;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResult;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestResultCollection;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.jobscript.alert.EmailModel;
import com.ca.arcflash.listener.manager.ListenerManager;
import com.ca.arcflash.service.internal.RemoteFolderConnCache;
import com.ca.arcflash.webservice.assuredrecovery.AssuredRecoveryMessage;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.listener.FlashListenerInfo;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;
import com.ca.arcflash.webservice.service.rps.SettingsService;
import com.ca.arcflash.webservice.util.EmailContentTemplate;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.io.File;
import java.io.StringWriter;
import java.util.Observer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Assured Recovery Service
 */
public class AssuredRecoveryService extends BaseService implements Observer,
		IJobDependency {
	private static final Logger logger;
	public static final String AR_CONFIG_PATH;
	
	public String getEmailContent(AssuredRecoveryTestResult testResult, EmailModel emailModel, long assuredRecoveryAlertType) {
	    StringBuilder strBuilder = new StringBuilder();
	    String testType = "";
	    // Test type comes from the first test method only; a name other than IVM or IVHD leaves
	    // the type empty. An empty method list throws.
	    if (testResult.getTestMethod().get(0).getMethodName().equalsIgnoreCase("IVM")) {
	        testType = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_TYPE_IVM");
	    } else if (testResult.getTestMethod().get(0).getMethodName().equalsIgnoreCase("IVHD")) {
	        testType = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_TYPE_IVHD");
	    }
	 
	    // alert type: 1 = success, 2 = failure, 4 = RTO exceeded
	    String arJobStatus = "";
	    // Any alert type other than 1, 2 or 4 leaves the status empty in the mail.
	    if (assuredRecoveryAlertType == 1L) {
	        arJobStatus = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS_SUCCESS");
	    } else if (assuredRecoveryAlertType == 2L) {
	        arJobStatus = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS_FAILURE");
	    } else if (assuredRecoveryAlertType == 4L) {
	        arJobStatus = AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS_EXCEED_RTO");
	    }
	    ActivityLogResult logResult = VirtualConversionEmailAlertUtil.getActivityLog(testResult.getJobID(), testResult.getNodeUUID());
	    if (emailModel.isHtmlFormat()) {
	        strBuilder.append("<HTML>")
	        .append(EmailContentTemplate.getHTMLHeaderSection())
	        .append("<BODY>").append("<P/><P/>\n");

	        strBuilder.append("<TABLE border=\"1\" class=\"data_table\" cellspacing=\"0\" cellpadding=\"4\">")
	        .append("\n");
	        strBuilder.append("<TR>")
	            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_SOURCE_MACHINE")).append("</B></TD>")
	            .append("<TD>").append(testResult.getNodeName()).append("</TD>")
	                          .append("</TR>").append("\n");
	        strBuilder.append("<TR>")
                .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_TYPE")).append("</B></TD>")
                .append("<TD>").append(testType).append("</TD>")
                              .append("</TR>").append("\n");
	        strBuilder.append("<TR>")
            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_RECOVERY_SERVER")).append("</B></TD>")
            .append("<TD>").append(testResult.getArTestServer()).append("</TD>")
                             .append("</TR>").append("\n");
	        strBuilder.append("<TR>")
            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_SESSION_NUMBER")).append("</B></TD>")
            .append("<TD>").append(testResult.getSessionNumber()).append("</TD>")
                              .append("</TR>").append("\n");
	        strBuilder.append("<TR>")
            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS")).append("</B></TD>")
            .append("<TD>").append(arJobStatus).append("</TD>")
                          .append("</TR>").append("\n");
	        // The RTO and RTA rows appear only when the objective is not the string "0". A null
	        // objective throws NullPointerException here.
	        if (!testResult.getRecoveryTimeObjectiveInSecond().equals("0")) {
	            strBuilder.append("<TR>")
	            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_RTO")).append("</B></TD>")
	            .append("<TD>").append(testResult.getRecoveryTimeObjectiveInSecond()).append(" ").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TIME_SECOND")).append("</TD>")
	                          .append("</TR>").append("\n");
	            strBuilder.append("<TR>")
	            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_RTA")).append("</B></TD>")
	            .append("<TD>").append(testResult.getRecoveryTimeActualInSecond()).append(" ").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TIME_SECOND")).append("</TD>")
	                          .append("</TR>").append("\n");
            }
	        strBuilder.append("<TR>")
            .append("<TD BGCOLOR=#DDDDDD><B>").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_EXECUTION_TIME")).append("</B></TD>")
            .append("<TD>").append(testResult.getVerifyTime()).append("</TD>")
                              .append("</TR>").append("\n");
	        strBuilder.append("</TABLE>").append("<P/><P/>\n\n");
	        
	        // The activity log section is added only when the lookup returned entries; a null
	        // result or a zero count omits it.
	        if (logResult != null && logResult.getTotalCount() > 0) {
	            String activityLogTitle = WebServiceMessages.getResource("ActivityLog");
	            String activityLog = EmailContentTemplate.convertLogToHtml(logResult, testResult.getJobID());
	            strBuilder.append("<h1>").append(activityLogTitle).append("</h1>")
	                .append(activityLog).append("<P/><P/>\n");
	        }
	        
	        strBuilder.append("</BODY>");
	        strBuilder.append("</HTML>");
	    } else {
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_SOURCE_MACHINE")).append(": ").append(testResult.getNodeName()).append("\n");
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_TYPE")).append(": ").append(testType).append("\n");
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_RECOVERY_SERVER")).append(": ").append(testResult.getArTestServer()).append("\n");
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TEST_SESSION_NUMBER")).append(": ").append(testResult.getSessionNumber()).append("\n");
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_JOB_STATUS")).append(": ").append(arJobStatus).append("\n");
	        if (!testResult.getRecoveryTimeObjectiveInSecond().equals("0")) {
	            strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_RTO")).append(": ")
                    .append(testResult.getRecoveryTimeObjectiveInSecond()).append(" ").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TIME_SECOND")).append("\n");
	            strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_RTA")).append(": ")
	            .append(testResult.getRecoveryTimeActualInSecond()).append(" ").append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_TIME_SECOND")).append("\n");
            }
	        strBuilder.append(AssuredRecoveryMessage.getResource("ASSURED_RECOVERY_EXECUTION_TIME")).append(": ").append(testResult.getVerifyTime()).append("\n");
	        
	        if (logResult != null && logResult.getTotalCount() > 0) {
	            String activityLogTitle = WebServiceMessages.getResource("ActivityLog");
	            String activityLog = EmailContentTemplate.convertLogToPlainText(logResult, testResult.getJobID());
	            strBuilder.append(activityLogTitle).append("\n").append(activityLog).append("\n\n");
	        }
	    }
	    return strBuilder.toString();
	}
	
	public AssuredRecoveryTestResult getAssuredRecoveryTestResult(InstantVMConfig internalScript) {
	    // Only the first node is used; an empty node list throws IndexOutOfBoundsException before
	    // the try block, so the finally never runs.
	    InstantVMNode node = internalScript.getInstantVMNodes().get(0);
	    String backupDestination = node.getSessionInfo().getBackupDestination();
	    // A trailing backslash is added so that concatenation yields a path like
	    // "D:\dest\VStore\5\" rather than "D:\destVStore\5\".
	    if (!backupDestination.endsWith("\\")) {
	        backupDestination += "\\";
	    }
	    String serverFolder = backupDestination + "VStore\\" + node.getSessionInfo().getSessionNum() + "\\";
	    try {
	        getNativeFacade().NetConn(
                    node.getSessionInfo().getUserName(), node.getSessionInfo().getPassword(),
                    serverFolder);
	        File resultFile = new File(serverFolder + "AssuredRecoveryResult.xml");
	        if (resultFile.exists()) {
	            AssuredRecoveryTestResult testResult = null;
	            AssuredRecoveryTestResultCollection testResultCollection = null;
	            JAXBContext jc = JAXBContext.newInstance(AssuredRecoveryTestResultCollection.class);
	            Unmarshaller um = jc.createUnmarshaller();
	            testResultCollection = (AssuredRecoveryTestResultCollection)um.unmarshal(resultFile);
	            for (AssuredRecoveryTestResult result : testResultCollection.getAssuredRecoveryTestResultCollection()) {
	                // Job IDs are compared with != on the values returned by the getters; the
	                // first entry whose ID matches the config's job ID wins, and later duplicates
	                // are ignored.
	                if (result.getJobID() != internalScript.getJobID()) {
	                    continue;
	                }
	                
	                testResult = result;
	                break;
	            }
	            // This returns null when the file exists but holds no entry for this job, so
	            // callers get null for both a missing file and a missing entry.
	            return testResult;
	        } else {
	            logger.error("The AR test result file does not exist. Job uuid = " + internalScript.getIVMJobUUID());
	        }
	    } catch (Exception e) {
	        // Any failure in connecting, reading or unmarshalling is logged as a connection
	        // failure, and the method falls through to return null.
	        logger.error("Failed to connect to the remote path " + serverFolder);
	    } finally {
	        // The remote path is always disconnected, including after a successful return from
	        // inside the try block.
	        try {
                getNativeFacade().disconnectRemotePath(serverFolder, "",
                        node.getSessionInfo().getUserName(), node.getSessionInfo().getPassword(), false);
            } catch (ServiceException e) {
                logger.error("Failed to disconnect from the remote path.");
            }
	    }
	    return null;
	}

    /**
     * Get Source VM Version
     * 
     * @param serverFolder
     * @return VM Version
     */
    public String GetVirtualMachineVersion(String serverFolder,
            String sessionNum, String userName, String password) {
        CAVirtualInfrastructureManager vmwareOBJ = new CAVMwareVirtualInfrastructureManager();
        Lock lock = null;
        String sessionFolder = null;
        try {
            lock = RemoteFolderConnCache.getInstance().getLockByPath(
                    serverFolder);
            if (lock != null) {
                lock.lock();
            }

            int index = 0;
            int len = sessionNum.length();
            char[] strs = sessionNum.toCharArray();
            // The scan starts at index 1, so a leading character is never skipped on its own; with
            // no nonzero digit after it, index stays 0 and the whole string is kept. Example:
            // "0000000012" gives index 8 and strLast "12"; "0000000000" keeps all ten zeros, which
            // still parses to 0.
            for (int i = 1; i < len; i++) {
                if ('0' != strs[i]) {
                    index = i;
                    break;
                }
            }
            String strLast = sessionNum.substring(index);
            getNativeFacade().NetConn(userName, password, serverFolder);
            // Integer.parseInt throws on a non-numeric session number; the catch below then
            // returns an empty string rather than propagating.
            sessionFolder = WSJNI.getSessPathByNo(serverFolder,
                    Integer.parseInt(strLast));
            String vmVersion = vmwareOBJ
                    .getSourceVMVersionFromSession(sessionFolder);
            return vmVersion;

        } catch (Exception ex) {
            logger.error("Get source vm version failed", ex);
            return "";
        } finally {
            if (vmwareOBJ != null) {
                try {
                    vmwareOBJ.close();
                } catch (Exception e) {
                    logger.debug("Close esxserver failed");
                }
            }
            // The unlock happens only if the lock was taken; getLockByPath may return null, in
            // which case the method runs without holding any lock.
            if (lock != null)
                lock.unlock();

            try {
                // This disconnects sessionFolder, not serverFolder, which was passed to NetConn;
                // if getSessPathByNo failed, sessionFolder is still null here.
                getNativeFacade().disconnectRemotePath(sessionFolder, "",
                        userName, password, false);
            } catch (Exception e) {
                logger.error("Disconnect " + sessionFolder + " failed");
            }
        }
    }
    
    public void Register4RPS(SessionInfo session, String strJobUUID, boolean doRegister) {
        FlashListenerInfo flashListenerInfo = new FlashListenerInfo();
        // The port is narrowed from long to int by the cast; values above Integer.MAX_VALUE would
        // wrap.
        flashListenerInfo.setWsdlURL(RPSServiceProxyManager.makeRPSServiceURL(session
                .getBackupOperatorHostname(), session.getBackupOperatorProtocol(),
                (int)session.getBackupOperatorPort(),
                "/RPSWebServiceImpl/services/RPSService4D2DImpl?wsdl"));
        flashListenerInfo.setType(FlashListenerInfo.ListenerType.RPS);
        flashListenerInfo.setUuid(SettingsService.instance().getRpsServerUUID(
                session.getBackupOperatorHostname(), session.getBackupOperatorUserName(),
                session.getBackupOperatorPassword(), session.getBackupOperatorProtocol(),
                (int)session.getBackupOperatorPort()));
        // Registration and removal use the same listener info, built from the session's backup
        // operator settings, keyed by the job UUID.
        if (doRegister) {
            ListenerManager.getInstance().addFlashListenerInstUUID(flashListenerInfo, strJobUUID);
        } else {
            ListenerManager.getInstance().removeFlashListenerInstUUID(flashListenerInfo, strJobUUID);
        }
    }
    
    public boolean isAgentExist(String arJobUUID) {
        boolean bret = false;
        NativeFacade nativeFacade = this.getNativeFacade();
        // The result is simply whether the native layer reports an agent for this UUID; the local
        // flag adds no other condition.
        if(!nativeFacade.isIVMAgentExist(arJobUUID)) {
            logger.debug(String.format("No corresponding AR agent for %s", arJobUUID));
            bret = false;
        } else {
            bret = true;
        }
        
        return bret;
    }
    
    public long Start(InstantVMConfig para, String strXMLFile) {
        logger.info("Start Assured Recovery, JobUUID=" + para.getIVMJobUUID());

        long ret = 0;
        try{
            ret = this.getNativeFacade().startInstantVM(strXMLFile, para.getRestartFlag(), para.getInstantVMNodes().get(0).getNodeUUID(), para.getInstantVMNodes().get(0).getNodeName(), para.getInstantVMNodes().get(0).getSessionInfo().getSessionNum(),
                    para.getJobType(), para.getJobID(), para.getProcessPID());
            // Job history is written only after a successful native call; if it throws, the start
            // is treated as failed even though the native start already returned.
            addJobHistory(this.getNativeFacade(), para);
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            ret = -1;
        }finally{            
            // if start job failed, write completed status back to job script file
            int jobStatus = 1;
            if(ret != 0){
                logger.error("Failed to start Assured Recovery");
                jobStatus = 3;
                this.completeARJob(para.getIVMJobUUID(), jobStatus);
            }else{
                logger.info("Success to start Assured Recovery, JobUUID=" + para.getIVMJobUUID());
            }            
        }
        
        return ret;
    }
    
    private String UpdateJobInfo(InstantVMConfig ivmConfig, long nRunningJobID, int nJobType, boolean bNeedClone)
    {
        String xmlFileName = ivmConfig.getIVMJobUUID() + ".xml";
        // The mutex name is derived from the upper-cased file name, so UUIDs differing only in
        // case share one lock. The same name is passed to writeScriptByLock.
        String mutexName = "Global\\UDP_IVM_MUTEX_" + xmlFileName.toUpperCase();
        ReentrantLock lock = null;
        try
        {
            lock = getFileLock(mutexName);
            // getFileLock's result is locked without a null check; releaseFileLock receives null
            // if getFileLock threw.
            lock.lock();

            File xmlLocation = new File(AR_CONFIG_PATH);
            if (!xmlLocation.exists())
            {
                xmlLocation.mkdirs();
            }
            
            //update the job id and job type
            ivmConfig.setJobID(nRunningJobID);
            ivmConfig.setJobType(nJobType);
            ivmConfig.setStartTime(java.lang.System.currentTimeMillis());

            // Without cloning, the caller's config itself has its node fields cleared and is
            // passed through enOrDecrypt. The job ID, type and start time above are always set on
            // the caller's object.
            InstantVMConfig ivmConfigNew = (bNeedClone)?(InstantVMConfig)ivmConfig.deepClone() : ivmConfig;
            ivmConfigNew.setNodeUUID(null);
            ivmConfigNew.setNodeName(null);
            ivmConfigNew.setNodeHostname(null);
            // Encryption is applied to the copy being marshalled, after the node identity fields
            // are cleared, so the saved script holds neither.
            enOrDecrypt(ivmConfigNew, true);
            
            StringWriter strWriter = new StringWriter();
            JAXB.marshal(ivmConfigNew, strWriter);

            xmlFileName = xmlLocation.getAbsolutePath() + "\\" + xmlFileName;
            logger.info("Save to xml file: " + xmlFileName);
            NativeFacade nativeFacade = this.getNativeFacade();
            nativeFacade.writeScriptByLock(mutexName, xmlFileName, strWriter.toString());
            logger.info("Save to xml file successfully, file name is " + xmlFileName);
        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
            // A null return signals that saving failed; callers must check for it.
            xmlFileName = null;
        }
        finally
        {
            releaseFileLock(lock, mutexName);
        }

        return xmlFileName;
    }

    public long stopAssuredRecovery(String arJobUUID, boolean status) throws ServiceException {
        logger.info("Stop Assured Recovery job " + arJobUUID);
         // get ivm config
        InstantVMConfig arConfig = getARJobScript(arJobUUID);
        if (arConfig == null) {
            logger.error("stopAssuredRecovery: arConfig == null.");
            // A missing job script also returns 0, so callers cannot tell it apart from a
            // successful stop by the return value alone.
            return 0;
        }
        // check if it's also in stopping job resource status.
        if (arConfig.getJobResCleared()) {
            logger.info("stopAssuredRecovery: the resource is being cleared.");
            return 0;
        }
        long ret = 0;
        try{
            long jobID = arConfig.getJobID();
            ret = this.getNativeFacade().stopInstantVM(arJobUUID, arConfig.getInstantVMNodes().get(0).getNodeUUID(), arConfig.getInstantVMNodes().get(0).getNodeName(), arConfig.getInstantVMNodes().get(0).getSessionInfo().getSessionNum(), jobID,
                    62, status, true);      
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
            ret = -1;
        }
        
        return ret;
    }

}
