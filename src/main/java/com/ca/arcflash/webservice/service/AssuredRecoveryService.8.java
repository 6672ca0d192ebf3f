package com.ca.arcflash.webservice.service;

import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;
import com.ca.arcflash.instantvm.CheckPoint;
import com.ca.arcflash.instantvm.CustomerScripts;
import com.ca.arcflash.instantvm.DNSUpdaterParameter;
import com.ca.arcflash.instantvm.HyperVInfo;
import com.ca.arcflash.instantvm.PrecheckCriteria;
import com.ca.arcflash.instantvm.PrecheckResult;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNodeJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.instantvm.VMWareInfo;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.edge.data.policy.PolicyDeploymentError;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.PreCheckInstantVMProxyModel;
import com.ca.arcflash.webservice.jni.WSJNI;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Service for assured recovery jobs; it observes other objects and reports job dependencies
 * through IJobDependency.
 */
public class AssuredRecoveryService extends BaseService
                                    implements Observer, IJobDependency
{
    private static final Logger logger;
    /**
     * Encrypts or decrypts, in place, every credential the job script carries, so the same walk
     * serves both directions. Each field is changed only when it is non-null and non-empty, so an
     * unset credential stays exactly as it was. Running it twice with the same flag transforms the
     * values twice, so callers must alternate the flags.
     */
    private void enOrDecrypt(AssuredRecoveryNodeJobScript para, boolean isEncrypt)
    {
        NativeFacade nativeFacade = getNativeFacade();
        // Reused for every field; it holds only the most recent result and is written back right
        // after each native call.
        String enOrDecryptStr = null;
        // First the credentials of the protected node itself.
        if (para.getNodeInfo().getPassword() != null && para.getNodeInfo().getPassword().length() > 0)
        {
            if (isEncrypt)
            {
                enOrDecryptStr = nativeFacade.EncryptDNSPassword(para.getNodeInfo().getPassword());
            }
            else
            {
                enOrDecryptStr = nativeFacade.DecryptDNSPassword(para.getNodeInfo().getPassword());
            }
            para.getNodeInfo().setPassword(enOrDecryptStr);
        }
        if (para.getNodeInfo().getNodeAuthID() != null && para.getNodeInfo().getNodeAuthID().length() > 0)
        {
            if (isEncrypt)
            {
                enOrDecryptStr = nativeFacade.EncryptDNSPassword(para.getNodeInfo().getNodeAuthID());
            }
            else
            {
                enOrDecryptStr = nativeFacade.DecryptDNSPassword(para.getNodeInfo().getNodeAuthID());
            }
            para.getNodeInfo().setNodeAuthID(enOrDecryptStr);
        }
        // The agentless proxy is optional, so both of its fields are guarded by the proxy null
        // check.
        if(para.getNodeInfo().getAgentlessNodeProxy() != null && para.getNodeInfo().getAgentlessNodeProxy().getPassword() != null && para.getNodeInfo().getAgentlessNodeProxy().getPassword().length() > 0 )
        {
            if(isEncrypt)
            {
                enOrDecryptStr = nativeFacade.EncryptDNSPassword(para.getNodeInfo().getAgentlessNodeProxy().getPassword());
            }
            else
            {
                enOrDecryptStr = nativeFacade.DecryptDNSPassword(para.getNodeInfo().getAgentlessNodeProxy().getPassword());
            }
            para.getNodeInfo().getAgentlessNodeProxy().setPassword(enOrDecryptStr);
        }
        if(para.getNodeInfo().getAgentlessNodeProxy() != null && para.getNodeInfo().getAgentlessNodeProxy().getNodeAuthID() != null && para.getNodeInfo().getAgentlessNodeProxy().getNodeAuthID().length() > 0 )
        {
            if(isEncrypt)
            {
                enOrDecryptStr = nativeFacade.EncryptDNSPassword(para.getNodeInfo().getAgentlessNodeProxy().getNodeAuthID());
            }
            else
            {
                enOrDecryptStr = nativeFacade.DecryptDNSPassword(para.getNodeInfo().getAgentlessNodeProxy().getNodeAuthID());
            }
            para.getNodeInfo().getAgentlessNodeProxy().setNodeAuthID(enOrDecryptStr);
        }
        // Then the per-test credentials; an empty list of test infos leaves this loop with nothing
        // to do.
        for(AssuredRecoveryTestInfo testInfo : para.getArTestInfos())
        {
            if(testInfo.getHypervisorInfo() != null && testInfo.getHypervisorInfo().getPassword() != null
                   && testInfo.getHypervisorInfo().getPassword().length() > 0)
            {
                if(isEncrypt)
                {
                    enOrDecryptStr = nativeFacade.EncryptDNSPassword(testInfo.getHypervisorInfo().getPassword());
                }
                else
                {
                	enOrDecryptStr = nativeFacade.DecryptDNSPassword(testInfo.getHypervisorInfo().getPassword());
                }       
                testInfo.getHypervisorInfo().setPassword(enOrDecryptStr);
             }
             // Mail and proxy passwords share one email model, so one null check on the model
             // covers both.
             if(testInfo.getEmailModel() != null)
             {
                  if(testInfo.getEmailModel().getMailPassword() != null
                       && testInfo.getEmailModel().getMailPassword().length() > 0)
                  {
                       if(isEncrypt)
                       {
                           enOrDecryptStr = nativeFacade.EncryptDNSPassword(
                           testInfo.getEmailModel().getMailPassword());
                       }
                      else
                      {
                           enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                           testInfo.getEmailModel().getMailPassword());
                      }
                      testInfo.getEmailModel().setMailPassword(enOrDecryptStr);
                  } 
                  if(testInfo.getEmailModel().getProxyPassword() != null
                         && testInfo.getEmailModel().getProxyPassword().length() > 0)
                  {
                       if(isEncrypt)
                       {
                           enOrDecryptStr = nativeFacade.EncryptDNSPassword(
                     	  testInfo.getEmailModel().getProxyPassword());
                       }
                      else
                      {
                          enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    	  testInfo.getEmailModel().getProxyPassword());
                      }
                      testInfo.getEmailModel().setProxyPassword(enOrDecryptStr);
                  }                     
             }
             // The session password and the session login password are separate fields and are
             // each transformed independently.
             if(testInfo.getSessionInfo() != null && testInfo.getSessionInfo().getSessionPassword() != null
                     && testInfo.getSessionInfo().getSessionPassword().length() > 0)
             {
            	 if(isEncrypt)
            	 {
            		 enOrDecryptStr  = nativeFacade.EncryptDNSPassword(
            				 testInfo.getSessionInfo().getSessionPassword());
            	 }
                 else
                 {
                     enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    		 testInfo.getSessionInfo().getSessionPassword());                     
                 }
            	 testInfo.getSessionInfo().setSessionPassword(enOrDecryptStr);
             }
             if(testInfo.getSessionInfo() != null && testInfo.getSessionInfo().getPassword() != null
                     && testInfo.getSessionInfo().getPassword().length() > 0)
             {
            	 if(isEncrypt)
            	 {
            		 enOrDecryptStr  = nativeFacade.EncryptDNSPassword(
            				 testInfo.getSessionInfo().getPassword());
            	 }
                 else
                 {
                     enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    		 testInfo.getSessionInfo().getPassword());                     
                 }
            	 testInfo.getSessionInfo().setPassword(enOrDecryptStr);
             }
             if(testInfo.getVmInfo() != null)
             {
                  if(testInfo.getVmInfo().getDomainPassword() != null
                     && testInfo.getVmInfo().getDomainPassword().length() > 0)
                  {
                     if(isEncrypt)
                     {
                        enOrDecryptStr = nativeFacade.EncryptDNSPassword(
                        testInfo.getVmInfo().getDomainPassword());
                     }
                     else
                     {
                       enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                       testInfo.getVmInfo().getDomainPassword());
                     }
                     testInfo.getVmInfo().setDomainPassword(enOrDecryptStr);
                  } 
                  // Every DNS updater entry carries its own credential; entries with an empty
                  // credential are left as they are.
                  if(testInfo.getVmInfo().getDnsParameters() != null && testInfo.getVmInfo().getDnsParameters().size() > 0)
                  {
                       List<DNSUpdaterParameter> dnsUpdaterParameter = testInfo.getVmInfo().getDnsParameters();
                       for(DNSUpdaterParameter iter : dnsUpdaterParameter)
                       {
                           if(iter.getCredential() != null && iter.getCredential().length() > 0)
                           {
                               if(isEncrypt)
                               {
                                    enOrDecryptStr = nativeFacade.EncryptDNSPassword(iter.getCredential());
                               }
                               else
                               {
                                    enOrDecryptStr = nativeFacade.DecryptDNSPassword(iter.getCredential());
                               }                                                          
                               iter.setCredential(enOrDecryptStr);
                           }
                       }
                  } 
             }
            // The backup operator ID and password live on the same session object as the session
            // passwords above.
            if(testInfo.getSessionInfo() != null && testInfo.getSessionInfo().getBackupOperatorAuthID() != null
                    && testInfo.getSessionInfo().getBackupOperatorAuthID().length() > 0)
            {
            	if(isEncrypt)
            	{
            		enOrDecryptStr = nativeFacade.EncryptDNSPassword(
            				testInfo.getSessionInfo().getBackupOperatorAuthID());
            	}
                else
                {
                    enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    		testInfo.getSessionInfo().getBackupOperatorAuthID());
                }
                testInfo.getSessionInfo().setBackupOperatorAuthID(enOrDecryptStr);
            }
            if(testInfo.getSessionInfo() != null && testInfo.getSessionInfo().getBackupOperatorPassword() != null
                    && testInfo.getSessionInfo().getBackupOperatorPassword().length() > 0)
            {
            	if(isEncrypt)
            	{
            		enOrDecryptStr = nativeFacade.EncryptDNSPassword(
            				testInfo.getSessionInfo().getBackupOperatorPassword());
            	}
                else
                {
                    enOrDecryptStr = nativeFacade.DecryptDNSPassword(
                    		testInfo.getSessionInfo().getBackupOperatorPassword());
                }
                testInfo.getSessionInfo().setBackupOperatorPassword(enOrDecryptStr);
            }
			// Test methods hold the guest admin password and the checkpoint scripts; every level
			// of this nesting may be null.
			if (testInfo.getTestMethods() != null) {
				for (TestMethod testMethod : testInfo.getTestMethods()) {
					if (testMethod.getAdminPassword() != null && testMethod.getAdminPassword().length() > 0) {
						if (isEncrypt) {
							enOrDecryptStr = nativeFacade.EncryptDNSPassword(testMethod.getAdminPassword());
						} else {
							enOrDecryptStr = nativeFacade.DecryptDNSPassword(testMethod.getAdminPassword());
						}
						testMethod.setAdminPassword(enOrDecryptStr);
					}
					if (testMethod.getCheckPoints() != null) {
						for (CheckPoint checkPoint : testMethod.getCheckPoints()) {
							// Scripts run before the check, after it and inside the VM each keep
							// their own execution password, so all three lists are visited.
							if (checkPoint.getScriptsRunBeforeAR() != null) {
								for (CustomerScripts scriptBeforeAR : checkPoint.getScriptsRunBeforeAR()) {
                                    if (scriptBeforeAR.getExecutionPassword() != null
                                            && scriptBeforeAR.getExecutionPassword().length() > 0) {
                                        if (isEncrypt) {
                                            enOrDecryptStr = nativeFacade.EncryptDNSPassword(scriptBeforeAR
                                                    .getExecutionPassword());
                                        } else {
                                            enOrDecryptStr = nativeFacade.DecryptDNSPassword(scriptBeforeAR
                                                    .getExecutionPassword());
                                        }
                                        scriptBeforeAR.setExecutionPassword(enOrDecryptStr);
									}
								}
							}
							if (checkPoint.getScriptsRunAfterAR () != null) {
								for (CustomerScripts scriptAfterAR : checkPoint.getScriptsRunAfterAR ()) {
                                    if (scriptAfterAR.getExecutionPassword() != null
                                            && scriptAfterAR.getExecutionPassword().length() > 0) {
                                        if (isEncrypt) {
                                            enOrDecryptStr = nativeFacade.EncryptDNSPassword(scriptAfterAR
                                                    .getExecutionPassword());
                                        } else {
                                            enOrDecryptStr = nativeFacade.DecryptDNSPassword(scriptAfterAR
                                                    .getExecutionPassword());
                                        }
                                        scriptAfterAR.setExecutionPassword(enOrDecryptStr);
									}
								}
							}
                             if (checkPoint.getScriptsRunInsideVM() != null) {
                                 for (CustomerScripts scriptInVM : checkPoint.getScriptsRunInsideVM()) {
                                     if (scriptInVM.getExecutionPassword() != null
                                            && scriptInVM.getExecutionPassword().length() > 0) {
                                         if (isEncrypt) {
                                             enOrDecryptStr = nativeFacade.EncryptDNSPassword(scriptInVM
                                                     .getExecutionPassword());
                                         } else {
                                             enOrDecryptStr = nativeFacade.DecryptDNSPassword(scriptInVM
                                                     .getExecutionPassword());
                                         }
                                        scriptInVM.setExecutionPassword(enOrDecryptStr);
                                     }
                                 }
                             }
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the native layer whether this machine meets the requirements to act as an instant VM
	 * proxy for the given hypervisor type and VM configuration path. The result always carries the
	 * criteria, as the native call may have updated them.
	 */
	public PrecheckResult checkPrerequisites(long hypervisor_type,String vmConfigPath,String nodeUUID, PrecheckCriteria criteria) {
		PrecheckResult checkResult = new PrecheckResult();
		NativeFacade nativeFacade = getNativeFacade();
		// The two numeric arguments are passed to the native model unchanged.
		PreCheckInstantVMProxyModel preCheckProxyStruct = new PreCheckInstantVMProxyModel(vmConfigPath,nodeUUID,62L,0L,hypervisor_type);
		preCheckProxyStruct.precheckCriteria = criteria;
		// Set now so the result still carries the caller's criteria even before the native call
		// returns.
		checkResult.criteria = criteria;
		
		StringBuilder errMsg = new StringBuilder();
		// Filled by the native call; it is not copied into the result.
		ArrayList warningList = new ArrayList();
		long rval = nativeFacade.isInstantVMProxyMeetRequirement(preCheckProxyStruct,warningList,errMsg);
		
		// Any non-zero return counts as failure; the native error text becomes the result's
		// message.
		if(rval!=0){
			checkResult.result = false;
			checkResult.criteria = preCheckProxyStruct.precheckCriteria;
			checkResult.errorMsg = errMsg.toString();
			return checkResult;
		}
		
		// On success the result's pass flag is left at whatever PrecheckResult sets by default.
		checkResult.criteria = preCheckProxyStruct.precheckCriteria;
		return checkResult;
	}
	/**
	 * Connects to the VMware host named in the test info and returns the connection, or null when
	 * it cannot be made. Every failure adds one connect error for the given nodes to errorList
	 * instead of throwing. The caller owns the returned object and must close it.
	 */
	private CAVirtualInfrastructureManager validateESX(AssuredRecoveryTestInfo arTestInfo,List<AssuredRecoveryNode> arNodes, List<PolicyDeploymentError> errorList)
	{
		logger.debug("validateESX begin:");
		CAVirtualInfrastructureManager vmwareOBJ=null;
		// The cast assumes the caller has already chosen this method for a VMware hypervisor; any
		// other info type throws ClassCastException here, outside the try.
		VMWareInfo hypervisorInfo = (VMWareInfo)arTestInfo.getHypervisorInfo();
		String esxName =  hypervisorInfo.getHostname();
		String esxHost = hypervisorInfo.getEsxHost();
		String userName = hypervisorInfo.getUserName();
		String password = hypervisorInfo.getPassword();
		String protocol = hypervisorInfo.getProtocol();
		long port = hypervisorInfo.getPort();
		try
		{
			// Connects by the host name; the ESX host value is used only in the failure log.
			vmwareOBJ=CAVMwareInfrastructureManagerFactory.getCAVMwareVirtualInfrastructureManager(esxName, userName, password, protocol, true, 
					port);
			// The factory can return null without throwing, so a missing connection is reported as
			// a failure too.
			if (vmwareOBJ == null)
			{
				addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_CONNECT_TO_ESX, new String[] { esxName, arTestInfo.getRecoveryServer(),  ""});
			}
		}
		catch (Exception e)
		{
			logger.error(new StringBuilder("Failed to create the vmwareOBJ for esxHost:%s").append(esxHost).toString());
			logger.error(e.getMessage(), e);
			// Releases a partly opened connection before reporting, and ignores any error from
			// close so the original failure is the one recorded.
			if(vmwareOBJ != null)
			{
				try
				{
					vmwareOBJ.close();
				}
				catch(Exception ex){}
			}
			// The exception message becomes the third error argument; on a null return that
			// argument is empty.
			addError(errorList, arNodes,1,FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_CONNECT_TO_ESX, new String[] { esxName, arTestInfo.getRecoveryServer(), e.getMessage()});
		}
		return vmwareOBJ;
	}
	/**
	 * Checks that Hyper-V can be reached for the test and records at most one error per failed
	 * check in errorList. It returns nothing; callers look at errorList to learn the outcome.
	 */
	private void validateHyperV(AssuredRecoveryTestInfo arTestInfo, List<AssuredRecoveryNode> arNodes,List<PolicyDeploymentError> errorList)
	{
		// The cast assumes the caller has already matched the hypervisor type to Hyper-V.
		HyperVInfo hypervisorInfo = (HyperVInfo)arTestInfo.getHypervisorInfo();
		int ret = 0;
		logger.debug("validateHyperV begin:");
		ArrayList result = new ArrayList();
		try
		{
		    // The list of hosts found is collected but not otherwise used; only the return code is
		    // checked.
		    ret = WSJNI.GetHypervInfoList("", "", "", result);
		}
		catch(Exception e)
		{
			// When the native call throws, ret stays 0, so the code checks below add no second
			// error for the same failure.
			logger.error("Failed to GetHypervList ["+hypervisorInfo.getHostname()+"]"+e.getMessage());
			addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_FAILED_CONNECT_TO_ESX, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), e.getMessage()});
		}
		// Codes 1, 2 and 3 map to their own error messages; any other non-zero code falls through
		// to the generic Hyper-V error.
		logger.info(new StringBuilder("GetHypervList() return: ").append(ret).toString());
	    if(ret == 0)
	    {
	    	
	    }else
	    {
		    if(ret == 1)
			    //credential fail
			    addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_HYPERV_CREDENTIAL_FAIL, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), hypervisorInfo.getHostname(), hypervisorInfo.getHostname()});
		    else
		    if(ret == 2)
			    //HyperV role isn't installed
			    addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_HYPERV_ROLE_NOT_INSTALLED, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), hypervisorInfo.getHostname()});
		    else
		    if(ret == 3)
			    //HyperV firewall issue
			    addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_HYPERV_HOST_FIREWALL, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), hypervisorInfo.getHostname()});
		    else
			    //other issue
			    addError(errorList, arNodes, 1,FlashServiceErrorCode.ASSURED_RECOVERY_HYPERV_OTHER_ISSUE, new String[] { hypervisorInfo.getHostname(), arTestInfo.getRecoveryServer(), hypervisorInfo.getHostname()});
	    }
	}
}
