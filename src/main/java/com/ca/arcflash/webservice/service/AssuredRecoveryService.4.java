package com.ca.arcflash.webservice.service;
import com.ca.arcflash.instantvm.CheckPoint;
import com.ca.arcflash.instantvm.CustomerScripts;
import com.ca.arcflash.instantvm.DNSUpdaterParameter;
import com.ca.arcflash.instantvm.HypervisorType;
import com.ca.arcflash.instantvm.InstantVMConfig;
import com.ca.arcflash.instantvm.InstantVMNode;
import com.ca.arcflash.instantvm.PrecheckCriteria;
import com.ca.arcflash.instantvm.PrecheckResult;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryJobScript;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryNode;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.TestMethod;
import com.ca.arcflash.instantvm.VMInfo;
import com.ca.arcflash.instantvm.VMWareInfo;
import com.ca.arcflash.jobqueue.ARJobQueue;
import com.ca.arcflash.service.common.FlashSwitch;
import com.ca.arcflash.service.common.FlashSwitchDefine;
import com.ca.arcflash.webservice.data.AdvanceSchedule;
import com.ca.arcflash.webservice.data.AssuredRecoveryJobMonitor;
import com.ca.arcflash.webservice.data.PeriodSchedule;
import com.ca.arcflash.webservice.data.ScheduleDetailItem;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.job.rps.JobDependencySource;
import com.ca.arcflash.webservice.hypervisor.HyperVOperation;
import com.ca.arcflash.webservice.hypervisor.IHypervisor;
import com.ca.arcflash.webservice.hypervisor.VMWareOperation;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.PreCheckInstantVMProxyModel;
import com.ca.arcflash.webservice.jni.WSJNI;
import com.ca.arcflash.webservice.jni.model.JRWLong;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency {
	private static final Logger logger;
	private ARJobQueue jobQueue;
	private List<ARJobExecuteState> arJobList = new ArrayList<ARJobExecuteState>();

	class ARJobExecuteState {
		private String jobUUID;
		private boolean IsJobExecuted=false;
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
			IsJobExecuted = isJobExecuted;
		}
	}
	public boolean needRun(JobDependencySource source) {
		return false;
	}

	/**
	 * Encrypts or decrypts every credential in the config in place, each with the same native
	 * call. Null or empty values are left as they are. The config's nodes list must not be null; a
	 * null VMInfo, SessionInfo, test-method list or script list is skipped. Calling this twice in
	 * the same direction transforms values twice, so each direction should run once per config.
	 */
	private void enOrDecrypt(InstantVMConfig para, boolean isEncrypt) {
		NativeFacade nativeFacade = this.getNativeFacade();
		String result = null;
		//start HypervisorType
		if (para.getHypervisorInfo()!=null&&para.getHypervisorInfo().getPassword()!=null&&para.getHypervisorInfo().getPassword().length()>0) {
			if (!isEncrypt) {
				result = nativeFacade.DecryptDNSPassword(para.getHypervisorInfo().getPassword());
			} else {
				result = nativeFacade.EncryptDNSPassword(para.getHypervisorInfo().getPassword());
			}
			para.getHypervisorInfo().setPassword(result);
		}
		//end HypervisorType


		if (para.getEmailModel()!=null) {
			if (para.getEmailModel().getMailPassword()!=null&&para.getEmailModel().getMailPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(para.getEmailModel().getMailPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(para.getEmailModel().getMailPassword());
				}
				para.getEmailModel().setMailPassword(result);
			}
			if (para.getEmailModel().getProxyPassword()!=null&&para.getEmailModel().getProxyPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(para.getEmailModel().getProxyPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(para.getEmailModel().getProxyPassword());
				}
				para.getEmailModel().setProxyPassword(result);
			}
		}

		List<InstantVMNode> nodeList = para.getInstantVMNodes();
		for (InstantVMNode node : nodeList) {
			//start SessionInfo.SessionPassword
			if (node.getSessionInfo()!=null&&node.getSessionInfo().getSessionPassword()!=null
					&&node.getSessionInfo().getSessionPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getSessionInfo().getSessionPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getSessionInfo().getSessionPassword());
				}

				node.getSessionInfo().setSessionPassword(result);
			}
			//end SessionInfo.SessionPassword

			//start SessionInfo.Password
			if (node.getSessionInfo()!=null&&node.getSessionInfo().getPassword()!=null
					&&node.getSessionInfo().getPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getSessionInfo().getPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getSessionInfo().getPassword());
				}

				node.getSessionInfo().setPassword(result);
			}
			//end SessionInfo.Password

			//start VMInfo
			if (node.getVmInfo()!=null) {
			  if (node.getVmInfo().getDomainPassword()!=null
					  &&node.getVmInfo().getDomainPassword().length()>0) {
					  if (!isEncrypt) {
					    result = nativeFacade.DecryptDNSPassword(node.getVmInfo().getDomainPassword());
					  } else {
					    result = nativeFacade.EncryptDNSPassword(node.getVmInfo().getDomainPassword());
					  }

					  node.getVmInfo().setDomainPassword(result);
				      }
				//start DNSUpdaterParameter
				if (node.getVmInfo().getDnsParameters()!=null&&node.getVmInfo().getDnsParameters().size()>0) {
					DNSUpdaterParameter dnsUpdaterParameter;
					List<DNSUpdaterParameter> dnsUpdaterParameterList = node.getVmInfo().getDnsParameters();
					Iterator iter = dnsUpdaterParameterList.iterator();
					while (iter.hasNext()) {
						dnsUpdaterParameter = (DNSUpdaterParameter)iter.next();
						// Only DNS entries with a non-empty credential are rewritten; the others
						// keep their current value.
						if (dnsUpdaterParameter.getCredential()!=null&&dnsUpdaterParameter.getCredential().length()>0) {
							if (!isEncrypt) {
								result = nativeFacade.DecryptDNSPassword(dnsUpdaterParameter.getCredential());
							} else {
								result = nativeFacade.EncryptDNSPassword(dnsUpdaterParameter.getCredential());
							}

							dnsUpdaterParameter.setCredential(result);
						}
					}
				}
				//end DNSUpdaterParameter
			}
			//end VMInfo


			//start SessionInfo.BackupOperatorAuthID
			if (node.getSessionInfo()!=null&&node.getSessionInfo().getBackupOperatorAuthID()!=null
					&&node.getSessionInfo().getBackupOperatorAuthID().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getSessionInfo().getBackupOperatorAuthID());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getSessionInfo().getBackupOperatorAuthID());
				}

				node.getSessionInfo().setBackupOperatorAuthID(result);
			}
			//end SessionInfo.BackupOperatorAuthID

			//start SessionInfo.BackupOperatorPassword
			if (node.getSessionInfo()!=null&&node.getSessionInfo().getBackupOperatorPassword()!=null
					&&node.getSessionInfo().getBackupOperatorPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getSessionInfo().getBackupOperatorPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getSessionInfo().getBackupOperatorPassword());
				}

				node.getSessionInfo().setBackupOperatorPassword(result);
			}
			//end SessionInfo.BackupOperatorPassword

			//start Password
			if (node.getPassword()!=null&&node.getPassword().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getPassword());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getPassword());
				}

				node.setPassword(result);
			}
			//end Password

			//start NodeAuthID
			if (node.getNodeAuthID()!=null&&node.getNodeAuthID().length()>0) {
				if (!isEncrypt) {
					result = nativeFacade.DecryptDNSPassword(node.getNodeAuthID());
				} else {
					result = nativeFacade.EncryptDNSPassword(node.getNodeAuthID());
				}

				node.setNodeAuthID(result);
			}
			//end NodeAuthID

			//start AssuredRecoveryTestMethod
			if (node.getTestMethods()!=null) {
				for (TestMethod testMethod : node.getTestMethods()) {
					//start AssuredRecoveryTestMethod.AdminPassword
					if (testMethod.getAdminPassword()!=null&&testMethod.getAdminPassword().length()>0) {
						if (!isEncrypt) {
							result = nativeFacade.DecryptDNSPassword(testMethod.getAdminPassword());
						} else {
							result = nativeFacade.EncryptDNSPassword(testMethod.getAdminPassword());
						}

						testMethod.setAdminPassword(result);
					}
					//end AssuredRecoveryTestMethod.AdminPassword

					//start AssuredRecoveryTestMethod.Checkpoint
					if (testMethod.getCheckPoints()!=null) {
						for (CheckPoint checkPoint : testMethod.getCheckPoints()) {


							//start Checkpoint.ScriptRunBeforeAR
							if (checkPoint.getScriptsRunBeforeAR()!=null) {
								for (CustomerScripts script : checkPoint.getScriptsRunBeforeAR()) {
									if (script.getExecutionPassword()!=null&&script.getExecutionPassword().length()>0) {
										if (!isEncrypt) {
											result = nativeFacade.DecryptDNSPassword(script.getExecutionPassword());
										} else {
											result = nativeFacade.EncryptDNSPassword(script.getExecutionPassword());
										}

										script.setExecutionPassword(result);
									}
								}
							}
							//end Checkpoint.ScriptRunBeforeAR

							//start Checkpoint.ScriptRunAfterAR
							if (checkPoint.getScriptsRunAfterAR()!=null) {
								for (CustomerScripts script : checkPoint.getScriptsRunAfterAR()) {
									if (script.getExecutionPassword()!=null&&script.getExecutionPassword().length()>0) {
										if (!isEncrypt) {
											result = nativeFacade.DecryptDNSPassword(script.getExecutionPassword());
										} else {
											result = nativeFacade.EncryptDNSPassword(script.getExecutionPassword());
										}

										script.setExecutionPassword(result);
									}
								}
							}
							//end Checkpoint.ScriptRunAfterAR

							//start Checkpoint.ScriptRunInsideVM
							if (checkPoint.getScriptsRunInsideVM()!=null) {
								for (CustomerScripts script : checkPoint.getScriptsRunInsideVM()) {
									if (script.getExecutionPassword()!=null&&script.getExecutionPassword().length()>0) {
										if (!isEncrypt) {
											result = nativeFacade.DecryptDNSPassword(script.getExecutionPassword());
										} else {
											result = nativeFacade.EncryptDNSPassword(script.getExecutionPassword());
										}

										script.setExecutionPassword(result);
									}
								}
							}
							//end Checkpoint.ScriptRunInsideVM
						}
					}
					//end AssuredRecoveryTestMethod.Checkpoint
				}
			}
			//end AssuredRecoveryTestMethod
		}
	}

	/**
	 * Copies identity fields from the config and its first node into the monitor. The config needs
	 * at least one node with non-null SessionInfo, or this throws. The node UUID is used both as
	 * the agent UUID and as the VM instance UUID.
	 */
	private void constructARJobMonitor(InstantVMConfig para, AssuredRecoveryJobMonitor jobMonitor) {
		InstantVMNode nodeInfo = para.getInstantVMNodes().get(0);

		jobMonitor.setJobType(para.getJobType());
		jobMonitor.setJobId(para.getJobID());
		jobMonitor.setStartTime(para.getStartTime());
		jobMonitor.setD2dUuid(nodeInfo.getNodeUUID());
		jobMonitor.setJobUUID(para.getIVMJobUUID());
		jobMonitor.setDataStoreUUID(para.getInstantVMNodes().get(0)
					 		.getSessionInfo().getRpsDatastoreUUID());
	     jobMonitor.setTargetRpsUUID(para.getInstantVMNodes().get(0)
	     					.getSessionInfo().getBackupOperatorUUID());

		jobMonitor.setVmInstanceUUID(nodeInfo.getNodeUUID());

	}


	public void validateAdvanceSchedule(AdvanceSchedule schedule) throws ServiceException {

		return;
	}

	protected List<Trigger> setupArPeriodSchedule(
			String arPolicyGuid,
			PeriodSchedule schedule, Date taskStartDate) {
		List<Trigger> retTriggers = new ArrayList<Trigger>();

		return retTriggers;
	}

	/**
	 * The ID is the plain concatenation of the GUID, day of week, start and end time, interval and
	 * interval unit with no separators. Distinct schedules could therefore produce the same string
	 * if adjacent fields run together.
	 */
	public static String generateArJobID(int dayOfWeek, ScheduleDetailItem sd, String afGuid) {
		StringBuilder sb = new StringBuilder();
		sb.append(afGuid);
		sb.append(dayOfWeek);
		sb.append(sd.getStartTime());
		sb.append(sd.getEndTime());
		sb.append(sd.getInterval());
		sb.append(sd.getIntervalUnit());
		return sb.toString();
	}

	public boolean getRegFlag(String szItem)
	 {
		 JRWLong jValue = new JRWLong();
		 // A missing value leaves jValue at its default; any non-zero registry integer counts as
		 // true.
		 WSJNI.GetRegIntValue("AssuredRecovery", szItem, "SOFTWARE\\Arcserve\\Unified Data Protection\\Engine\\", jValue);
		 return jValue.getValue() != 0;
	 }

	private int getMaxNumberOfRecoveryPoint(int defaultValue)
	{
		// defaultValue is returned when the switch is not set in the registry.
		int maxRecoveryPoint = FlashSwitch.getSwitchIntFromReg("MaxNumberOfRecoveryPoint", defaultValue, FlashSwitchDefine.AR_REG_ROOT);
		return maxRecoveryPoint;
	}

	protected void verifyPolicy(AssuredRecoveryJobScript policy) throws ServiceException {

		return;
	}

	public  void  applyARPolicy(AssuredRecoveryJobScript policy) throws ServiceException, SchedulerException {
		verifyPolicy(policy);
		// The policy is queued only after verifyPolicy returns without throwing.
		jobQueue.add(policy);
		return;
	}
	public void  unApplyARPolicy(AssuredRecoveryJobScript policy) throws ServiceException, SchedulerException  {
	}

	/**
	 *  get hypervisor instance by type.
	 *  only support HyperV, VMWare.
	 *  return null for others.
	 */
	public IHypervisor getHypervisor(InstantVMConfig instantVMJobScript) {
		if (instantVMJobScript.getHypervisorType() == HypervisorType.HYPERV) {
			return new HyperVOperation();
		} else if (instantVMJobScript.getHypervisorType() == HypervisorType.VMWARE) {
			// For VMware the hypervisor info must actually be a VMWareInfo, or this cast throws
			// ClassCastException.
			VMWareInfo vmwareInfo = (VMWareInfo) instantVMJobScript
					.getHypervisorInfo();

			return new VMWareOperation(instantVMJobScript.getHypervisorInfo()
					.getHostname(), instantVMJobScript.getHypervisorInfo()
					.getUserName(), instantVMJobScript.getHypervisorInfo()
					.getPassword(), vmwareInfo.getProtocol(), true,
					vmwareInfo.getPort());
		}
		return null;

	}

	public PrecheckResult checkPrerequisites(InstantVMConfig instantVMJobScript,PrecheckCriteria precheckCriteria) {

		// Only the first node is prechecked; the config must contain at least one node.
		InstantVMNode vmNode = instantVMJobScript.getInstantVMNodes().get(0);
		logger.info("check the Prerequisites for Node "+vmNode.getNodeName());
		PrecheckResult checkResult = new PrecheckResult();

		NativeFacade nativeFacade = this.getNativeFacade();
		long hypervisor_type=0;

		// Every hypervisor type other than Hyper-V is passed to the native check as 1.
		if (instantVMJobScript.getHypervisorType()==HypervisorType.HYPERV) {
			hypervisor_type=0;
		}else{
			hypervisor_type=1;
		}

		PreCheckInstantVMProxyModel preCheckProxyStruct = new PreCheckInstantVMProxyModel(instantVMJobScript.getVmConfigPath(),      //virtual Machine Temp Path
                         vmNode.getNodeUUID(),                                                       //UUID of VM at proxyserver
                         instantVMJobScript.getJobType(),
                         0,
                         hypervisor_type                                                                     //0: HyperV, 1: Vsphere
                         );
		preCheckProxyStruct.precheckCriteria=precheckCriteria;
		checkResult.criteria = precheckCriteria;
		StringBuilder errMsg = new StringBuilder();
		ArrayList<String> warningList=new ArrayList<String>();
		// A non-zero return means the proxy fails the requirements. The criteria are copied back
		// from the proxy struct on both paths because the native call may update them. warningList
		// is filled but not returned.
		if(nativeFacade.isInstantVMProxyMeetRequirement(preCheckProxyStruct, warningList, errMsg) != 0)
		{
			logger.error(errMsg);
			// result is set explicitly only on failure; on success it keeps the PrecheckResult
			// default.
			checkResult.result = false;
			checkResult.criteria = preCheckProxyStruct.precheckCriteria;
			return checkResult;
		}
		checkResult.criteria = preCheckProxyStruct.precheckCriteria;
		return checkResult;
	}

	/**
	 * Starts one job for each session of each node in each generated config and returns the job
	 * UUIDs in start order. Session numbers and UUIDs are comma-separated lists that must line up
	 * one to one. A node with no SessionNum is logged and contributes no jobs.
	 */
	public List<String> startAssuredRecovery(AssuredRecoveryJobScript jobScript) throws ServiceException {
	    List<String> resultList = new ArrayList<String>();

		// If jobScript is null this is null and the loop below throws NullPointerException.
		List<InstantVMConfig> arList = generateInternalARJobScript(jobScript);
	    for (InstantVMConfig ar :arList) {
	    	for (InstantVMNode node: ar.getInstantVMNodes()) {
	    		String SessionName = node.getSessionInfo().getSessionNum();
	    		String SessionUUID = node.getSessionInfo().getSessionUUID();
	    		String sessionNumArray[] = null;
	    		String sessionUUIDArray[] = null;
	    		if (!isNullorEmpty(SessionName)) {
	    			sessionNumArray = SessionName.split(",");
	    			if (isNullorEmpty(SessionUUID)) {
	    				logger.error("startAssuredRecovery:SessionUUID is null!");
	    			}
	    			// If SessionNum is present but SessionUUID is null, the error above is logged
	    			// and split then throws NullPointerException; a null UUID is not skipped.
	    			sessionUUIDArray = SessionUUID.split(",");
	    			if (sessionNumArray.length != sessionUUIDArray.length) {
	    				logger.error("startAssuredRecovery:SessionUUID number not equal to SessionNum number!");
	    			}
	    		}else {
	    			logger.error("startAssuredRecovery:SessionNum is null!!");
	    		}
	    		if (sessionNumArray != null) {
	    			String arJobUUID  = null;
	        		int i = 0;
	        		// arJobList is emptied once per node that has sessions, so after this call it
	        		// holds only the states started for the last such node in the last config;
	        		// states from earlier nodes are discarded.
	        		arJobList.clear();
	        		for (String sessionNum : sessionNumArray) {
	        			// The shared node's session info is overwritten on each pass, so
	        			// startOneAssuredRecovery sees one session at a time. Afterwards the node
	        			// keeps the last single session instead of the comma-separated list. For
	        			// example, "3,5" with "a,b" starts two jobs, for (3,a) and then (5,b), and
	        			// leaves the node holding 5 and b.
	        			node.getSessionInfo().setSessionNum(sessionNum);
	        			// The UUID at the same position is paired with each session number. If
	        			// there are fewer UUIDs than numbers, the mismatch is only logged above
	        			// and this indexing throws ArrayIndexOutOfBoundsException. Extra UUIDs are
	        			// ignored.
	        			node.getSessionInfo().setSessionUUID(sessionUUIDArray[i]);
	        			arJobUUID = startOneAssuredRecovery(ar);
	            		resultList.add(arJobUUID);
	            		i++;
	            		// Each started job is recorded as not yet executed, in the same order as
	            		// its UUID in the returned list.
	            		synchronized (arJobList) {
	            			ARJobExecuteState state = new ARJobExecuteState();
	                		state.setJobUUID(arJobUUID);
	                		state.setJobExecuted(false);
	            			arJobList.add(state);
						}
	        		}
	    		}
	    	}

	    }
	    return resultList;


	}

	public long stopAssuredRecovery(String instantVMJobUUID) throws ServiceException {
		return stopAssuredRecovery(instantVMJobUUID,true);
	}

	/**
	 * Builds one InstantVMConfig per test info in the script. Returns null for a null script and
	 * an empty list when there are no test infos.
	 */
	public List<InstantVMConfig> generateInternalARJobScript(AssuredRecoveryJobScript arJobScript) {
		if(arJobScript == null) {
			logger.info("generateInternalARJobScript: jobScript == null");
			return null;
		}
		List<InstantVMConfig> retList = new ArrayList<InstantVMConfig>();

		for (AssuredRecoveryTestInfo arTestInfo : arJobScript.getArTestInfos()) {
			InstantVMConfig ret = new InstantVMConfig();
			ret.setVmConfigPath(arTestInfo.getVmConfigPath());
			ret.setHypervisorType(arTestInfo.getHypervisorType());
			ret.setHypervisorInfo(arTestInfo.getHypervisorInfo());
			// Every generated config gets job type 62, is powered on and produces a report.
			ret.setJobType(62);
			ret.setNeedPowerOn(true);
			ret.setGenerateReport(true);
			ret.setEmailModel(arTestInfo.getEmailModel());
			ret.setEmailAlertType(arTestInfo.getAssuredRecoveryAlertType());
			ret.setProxyHostname(arTestInfo.getRecoveryServer());
			ret.setPlanName(arTestInfo.getPlanName());

			// Every node of the script is added to every test info. All nodes of one config share
			// the same SessionInfo, VMInfo and test-method objects taken from the test info; they
			// are not copied. Changes through one node therefore show in the others.
			for (AssuredRecoveryNode arNode : arJobScript.getArNodes()) {
				InstantVMNode node = new InstantVMNode();
				node.setNodeName(arNode.getNodeName());
				node.setNodeUUID(arNode.getNodeUUID());
				node.setNodeAuthID(arNode.getNodeAuthID());
				node.setUserName(arNode.getUserName());
				node.setPassword(arNode.getPassword());
				VMInfo vmInfo = arTestInfo.getVmInfo();

				if(vmInfo != null){
					// The shared VMInfo is changed in place, so the test info's own object also
					// ends up with the IDE controller type.
					vmInfo.setDiskControllerType("IDE");
				}

				// Only the first test method decides whether network details are gathered. An
				// empty test-method list makes get(0) throw.
				if (((TestMethod) arTestInfo.getTestMethods().get(0)).getTestMethod() == 0) {
					//get ip macAddress and other information
					GetNetworkInformation(arNode.getNodeUUID(),arTestInfo);
				}

				node.setSessionInfo(arTestInfo.getSessionInfo());
				node.setVmInfo(vmInfo);

				node.setArTestMethods(arTestInfo.getTestMethods());
				ret.getInstantVMNodes().add(node);
			}

			retList.add(ret);
		}

		return retList;
	}

}
