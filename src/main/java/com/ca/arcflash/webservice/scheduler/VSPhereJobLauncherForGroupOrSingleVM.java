/*
 * Runs one auto-protection discovery pass for a group of hypervisor VMs from a Quartz job, then
 * starts backups for the group's member VMs. The static entry point builds an instance from the
 * job data map, which loads the group configuration and any change list an earlier pass left on
 * disk. checkVMListChanging then checks the plan, license and console policy, claims a per-group
 * slot in a static map, and walks either the VMware inventory tree or the Hyper-V VM list. New,
 * removed and creator-flagged VMs collect in three instance lists and are sent to the console;
 * they are written back to an XML file when sending fails or the console reports errors. VMware
 * connections are shared per server name through a reference-counted holder kept in a second
 * static map.
 */
package com.ca.arcflash.webservice.scheduler;

import com.ca.arcflash.ha.vmwaremanager.CAVMwareInfrastructureManagerFactory;
import com.ca.arcflash.ha.vmwaremanager.VM_Info;
import com.ca.arcflash.ha.vmwaremanager.VMwareInfrastructureEntityInfo;
import com.ca.arcflash.ha.vmwaremanagerIntf.CAVirtualInfrastructureManager;
import com.ca.arcflash.instantvm.AutoProtecteeInfo;
import com.ca.arcflash.service.common.AxisFault;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.common.LicenseCheckException;
import com.ca.arcflash.webservice.common.LicenseCheckManager;
import com.ca.arcflash.webservice.common.VSphereLicenseCheck;
import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeResponseInfo;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VMInfo;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.edge.d2dreg.ApplicationType;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.d2dreg.EdgeRegInfo;
import com.ca.arcflash.webservice.edge.license.LICENSEDSTATUS;
import com.ca.arcflash.webservice.edge.policymanagement.policyapplyers.VMBackupPolicyApplyer;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.HAService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VMCopyService;
import com.ca.arcflash.webservice.service.VSphereService;
import com.ca.arcflash.webservice.service.internal.ScheduledExportConfigurationXMLDAO;
import com.ca.arcflash.webservice.service.internal.VSphereBackupConfigurationXMLDAO;
import com.ca.arcflash.webservice.service.internal.XMLDAO;
import com.ca.arcflash.webservice.toedge.IEdgeD2DService;
import com.ca.arcflash.webservice.toedge.WebServiceFactory;
import com.ca.arcflash.webservice.util.VSphereArchiveToTapeUtils;
import com.ca.arcflash.webservice.util.WebServiceMessages;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.impl.JobDetailImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance serves one job run for one group; its lists and types are filled by the
 * constructor and discovery, then read by the notify and launch steps.
 */
public class VSPhereJobLauncherForGroupOrSingleVM {
	
	/**
	 * VMs to report to the console as additions. It also holds entries loaded from the saved
	 * change list, so an earlier undelivered report is sent again, and VMs found under this
	 * container that another group already protects.
	 */
	private List<VMInfo> newVMList = new LinkedList<VMInfo>();
	/**
	 * VMs to report as removed. A single entry whose UUID equals the group UUID is the marker
	 * added by cleanUpGroup and makes the notification DELETE_GROUP instead of DELETE_VM.
	 */
	private List<VMInfo> deletedVMList = new LinkedList<VMInfo>();
	/**
	 * VMs that carry a created-by flag and still had a config file, which discovery has deleted;
	 * they are reported as EXCLUDE_VM. saveVMList does not write this list and loadVMList does not
	 * read it back.
	 */
	private List<VMInfo> createdByUDPVMList = new LinkedList<VMInfo>();
	
	private static final Logger logger = 
			Logger.getLogger(VSPhereJobLauncherForGroupOrSingleVM.class);
	
	/**
	 * Static facade used for the activity-log lines this class writes.
	 */
	private static final NativeFacade nativeFacade = VSphereService.getInstance().getNativeFacade();
	
	/**
	 * Folder of per-VM and group config XML files. Scans treat a name as a config file only when
	 * it is 40 characters long and contains ".xml", leaving a 36-character id. The saved change
	 * list lives one level above, as AutoProtection_<group UUID>.xml.
	 */
	private String cfgFolderPath;
	/**
	 * The group's BackupVM. Its instance UUID is matched against inventory MorIds to find the
	 * container; its group instance UUID keys the running-job map and identifies member VM
	 * configs.
	 */
	private BackupVM backupVMOfGroup;
	private VirtualMachine vm;
	private VMBackupConfiguration containerBKCfg;
	/**
	 * Converted group configuration. It doubles as a template for saving new member configs:
	 * setBackupVMList replaces its VM array before each save.
	 */
	private VSphereBackupConfiguration vsphereBkConf;
	private VSphereBackupConfigurationXMLDAO backupConfigurationDAO = new VSphereBackupConfigurationXMLDAO();
	private ScheduledExportConfigurationXMLDAO scheduledExportConfigurationXMLDAO = new ScheduledExportConfigurationXMLDAO();
	
	/**
	 * Per-server connection holder. vmwareManagerLocker guards creating the manager and changing
	 * the reference count; vmWareRootEntityLocker serialises walks of the shared inventory tree
	 * and the release that may close it.
	 */
	class VMWareLocker{
		public Object vmwareManagerLocker = new Object();
		public Object vmWareRootEntityLocker = new Object();
		//Counts how many jobs are using this connection.
		//When the reference drops to 0, the connection is closed.
		public int refToESXConnection = 0;
		/**
		 * Stays null when connecting throws, and vmWareRootEntity then stays null too, so the walk
		 * is skipped.
		 */
		public CAVirtualInfrastructureManager vmwareManager = null;
		public VMwareInfrastructureEntityInfo vmWareRootEntity = null;
	}
	
	/**
	 * Server name to shared connection holder, guarded by synchronising on the map itself. Entries
	 * are only ever added, in checkVMListChanging.
	 */
	private static Map<String, VMWareLocker> vmwareESXLocker = new HashMap<String, VMWareLocker>();
	/**
	 * Group UUID to the launcher currently running discovery for that group, guarded by
	 * synchronising on the map. It holds at most one launcher per group.
	 */
	static Map<String, VSPhereJobLauncherForGroupOrSingleVM> runningDiscovJob = new HashMap<String, VSPhereJobLauncherForGroupOrSingleVM>();
	
	/**
	 * Retention value looked up from periodRetentionIdentity, or 0 when the job data has no such
	 * key. It is passed to every backup this pass starts and can be raised by a merged job.
	 */
	private int scheduleType;
	/**
	 * Backup type taken from the job's "jobType" entry; it is replaced together with scheduleType
	 * during a merge.
	 */
	private int backupType;
	/**
	 * When true, member VMs whose plan is paused are backed up anyway.
	 */
	private boolean isManualBackup = false;
    /**
     * Quartz entry point. The configuration is loaded here only for the log lines; the constructor
     * loads it again. Exceptions from the constructor or the pass are logged and swallowed, while
     * a ServiceException from the lookup at the top reaches the scheduler.
     */
    public static void startBackendCheckingThread(JobExecutionContext context) throws ServiceException {
    	JobDetailImpl jobDetail = (JobDetailImpl) context.getJobDetail();
    	VirtualMachine vm = (VirtualMachine)jobDetail.getJobDataMap().get("vm"); 
    	VMBackupConfiguration configuration = VSphereService.getInstance().getVMBackupConfiguration(vm);
    	BackupVM backupVM = configuration.getBackupVM();
		logger.info("startBackendCheckingThread for " + backupVM.getGroupInstanceUUID());
    	String hypervisor = backupVM.getEsxServerName();
		logger.info("checking VM changing list for " + hypervisor);
		try {
			VSPhereJobLauncherForGroupOrSingleVM launcher = new VSPhereJobLauncherForGroupOrSingleVM(jobDetail);
			launcher.checkVMListChanging();
		} catch (Exception e) {
			logger.error("VSPhereJobLauncherForGroupOrSingleVM Exception", e);
		}
		logger.info("checking VM changing list for " + hypervisor + " has done.");
    }
	/**
	 * The job data must contain "vm" and "jobType"; a missing "jobType" makes the Integer unboxing
	 * throw NullPointerException.
	 */
	private VSPhereJobLauncherForGroupOrSingleVM(JobDetailImpl jobDetail) throws ServiceException{
		JobDataMap dataMap = jobDetail.getJobDataMap();
		vm = (VirtualMachine)dataMap.get("vm"); 
        // The retention identity is optional; without it scheduleType keeps its default of 0.
        if (dataMap.containsKey("periodRetentionIdentity")) {
   			 String identity = jobDetail.getJobDataMap().getString("periodRetentionIdentity");
   			 logger.info("indentity is" + identity);
   			 scheduleType = VSphereService.getInstance().getRetentionValue(identity);
        }
		containerBKCfg = VSphereService.getInstance().getVMBackupConfiguration(vm);
		backupVMOfGroup = containerBKCfg.getBackupVM();
		backupType = (Integer)dataMap.get("jobType"); 
		vsphereBkConf =  backupConfigurationDAO.VMConfigToVSphereConfig(containerBKCfg);    
		cfgFolderPath = ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath();
		// Only logs the exclude list; the list itself is applied during discovery by
		// isExcludedFromAutoprotection.
		if(backupVMOfGroup.getExcludeList()!= null && backupVMOfGroup.getExcludeList().length >0)
		{
			logger.info("Exclude List is :");
			for(AutoProtecteeInfo each_exclude : backupVMOfGroup.getExcludeList())
			{
				logger.info("Exclude node " + each_exclude.getProtecteeType().toString() +" id "+each_exclude.getProtecteeID() );
			}
		}
		else
		{
			logger.info("Here is no exclude List");
		}
		if(dataMap.containsKey("manualFlag")){
			isManualBackup = dataMap.getBoolean("manualFlag");
		}
		// Must run after backupVMOfGroup and cfgFolderPath are set, because the change-list file
		// name is built from both.
		loadVMList();
		
	}
	
	/**
	 * Called on the running launcher by a second job for the same group. Only a strictly higher
	 * schedule type wins, and it brings its backup type along: running 0 with incoming 2 gives 2,
	 * running 2 with incoming 0 keeps 2. The values count only if the merge lands before
	 * launchBackupjobForVMWithinGroup reads them.
	 */
	private void setScheduleAndBackupType(int scheduleType, int backupType){
		if(scheduleType > this.scheduleType){//merge the schedule settings into current job
			logger.info(String.format("Other discover for group %s is running, set schedule type to %d, backup type to %d", backupVMOfGroup.getGroupInstanceUUID(), scheduleType, backupType));
			this.scheduleType = scheduleType;
			this.backupType = backupType;
		}
	}
	
	/**
	 * Returns 2 after removing the group locally, otherwise 0; an unreachable console or an
	 * EdgeServiceFault also gives 0, so the pass goes on.
	 */
	private int checkPolicyStatus(){
		IEdgeD2DService proxy = getEdgeConnection();
		if(proxy == null){			
			logger.warn("Failed to connect Console, skip checking policy status");
			return 0;
		}
		try {
			String proxyUUID = CommonService.getInstance().getNodeUUID();
			String policyUuid = containerBKCfg.getPlanGUID();
			String policyGlobalUuid = containerBKCfg.getPlanGlobalGUID();
			
			int policyStatus = proxy.checkPolicyStatusWithPlanTaskUUID(proxyUUID, backupVMOfGroup.getGroupInstanceUUID(), policyUuid, policyGlobalUuid, null);
			logger.info(String.format("checkPolicyStatusWithPlanTaskUUID returned %d, (%s, %s, %s, %s, null)", 
					policyStatus, proxyUUID, backupVMOfGroup.getGroupInstanceUUID(), policyUuid, policyGlobalUuid));
			
			// While the console answers 1, it is asked again up to ten more times; if the answer
			// is still 1, the method falls through to return 0 like a normal status.
			int wait_times = 0;
			int max_wait_times = 10;
			while(policyStatus == 1 && wait_times < max_wait_times){
				policyStatus = proxy.checkPolicyStatusWithPlanTaskUUID(proxyUUID, backupVMOfGroup.getGroupInstanceUUID(), policyUuid, policyGlobalUuid, null);
				wait_times++;
			}
			if(wait_times > max_wait_times){
				logger.info("checkPolicyStatusWithPlanTaskUUID returned 1 after waiting 10 times, stop waiting and continue job");
			}
			// Status 2 deletes every config file whose group UUID matches this group, compared
			// case-insensitively, and removes its tape and export settings. It then clears the
			// group's schedule, so this and later runs stop here.
			if(policyStatus == 2){
				logger.error("checkPolicyStatusWithPlanTaskUUID returned 2, which means current policy doesn't exist on console, removing it. " + backupVMOfGroup.getGroupInstanceUUID());
			
				File cfgFile = new File(cfgFolderPath);
				VMBackupPolicyApplyer bmBkPolicyApplyer = new VMBackupPolicyApplyer( );
				// listFiles returns null when cfgFolderPath is not an existing directory, so every
				// folder scan in this class needs that folder to exist.
				for(File file : cfgFile.listFiles()){
					String filename = file.getName();
					int index = filename.indexOf(".xml");
					if(index != -1 && filename.length() == 40){
						String instUUIDOfVM = filename.substring(0, index);
						logger.info("checking VM " + instUUIDOfVM);
						try {
							BackupVM bkVM = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM).getBackupVM();
							
							if(bkVM.getGroupInstanceUUID() != null){
				    			if(bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0){
				    				logger.info("Deleting VM cfg file " + bkVM.getVmName() + ", " + bkVM.getInstanceUUID());
				    				file.delete();		        						
				    				removeScheduledJobForVM(bkVM.getInstanceUUID(), bmBkPolicyApplyer);
				    			}
				    		}
						} catch (ServiceException e) {
							logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, e);
						}
					}
				}
				logger.info("Cleaning scheduled container job " + backupVMOfGroup.getGroupInstanceUUID());
				VSphereService.getInstance().cleanSchedule(backupVMOfGroup.getGroupInstanceUUID());
				return policyStatus;
			}
			return 0;
		} catch (EdgeServiceFault e) {
			logger.error("Exception in checkVMListChanging ", e);
		}
		return 0;
	}
	
	/**
	 * The order is plan check, license, console policy, per-group claim, connection holder,
	 * discovery, notification, backup launch, and release of the claim in finally. Each early
	 * return before the claim leaves runningDiscovJob untouched.
	 */
	private void checkVMListChanging() throws SchedulerException, ServiceException, LicenseCheckException{
		logger.info("checkVMListChanging start");
		
		// A disabled plan stops the pass before any license, console or hypervisor call.
		if(backupVMOfGroup == null || vsphereBkConf.isDisablePlan()){
			logger.info("backupVMOfGroup is null or plan is disabled, returning");
			return;
		}

		if (!checkLicense()) {
			logger.info("Auto protection license checking failed");
			return;
		}
		// checkPolicyStatus returns nonzero only after it has removed the group, so nothing is
		// left to discover or back up.
		int status = checkPolicyStatus();
		if(status != 0){
			logger.error("CheckpolicyStatus returned " + status + ", returnning");
			return;
		}
		String activeLogs = WebServiceMessages.getResource("AutoProtectionStart", vsphereBkConf.getPlanName());
		nativeFacade.addLogActivity(0,  1075445765L, activeLogs, "", "", "", "");
		logger.info("Auto protection job for group " + backupVMOfGroup.getGroupInstanceUUID() + " is running.");
		// Claims the group. A second job for the same group hands its schedule to the running one,
		// logs, and returns without discovering or backing up.
		synchronized(runningDiscovJob){
			if(runningDiscovJob.containsKey(backupVMOfGroup.getGroupInstanceUUID()))
			{
				VSPhereJobLauncherForGroupOrSingleVM runningJob = runningDiscovJob.get(backupVMOfGroup.getGroupInstanceUUID());
				runningJob.setScheduleAndBackupType(this.scheduleType, this.backupType);
				logger.info("Another discovery job " + backupVMOfGroup.getGroupInstanceUUID() + " is running, ruturnning.");
	        	activeLogs = WebServiceMessages.getResource("AutoProtection2JobsRunning", vsphereBkConf.getPlanName());
	        	logger.info(activeLogs);
	        	nativeFacade.addLogActivity(1,  1075445765L, activeLogs, "", "", "", "");
	            return;
			}
			runningDiscovJob.put(backupVMOfGroup.getGroupInstanceUUID(), this);
		}
		// Ensures a holder exists before discovery, because connectToESX returns silently without
		// one. Hyper-V groups also get a holder, keyed by their server name, but never use it.
		synchronized(vmwareESXLocker){
			if(!vmwareESXLocker.containsKey(backupVMOfGroup.getEsxServerName())){
				vmwareESXLocker.put(backupVMOfGroup.getEsxServerName(), new VMWareLocker());
			}
		}
		
		try{
			ifVMListChanged();
			// Builds up to three change records for the console: additions, removals, and
			// creator-flagged exclusions.
			List<HypervisorEntityChangeInfo> vmChaneNotification = new LinkedList<HypervisorEntityChangeInfo>(); 
			if(newVMList.size() > 0){
				HypervisorEntityChangeInfo newVMInfo = new HypervisorEntityChangeInfo();
				newVMInfo.setChangeStatus(HypervisorEntityChangeInfo.ChangeStatus.ADD_VM);
				newVMInfo.setVmGroupUuid(backupVMOfGroup.getGroupInstanceUUID());
				newVMInfo.setVmInfos(newVMList);
				vmChaneNotification.add(newVMInfo);
			}
			if(deletedVMList.size() > 0){
				HypervisorEntityChangeInfo removedVMInfo = new HypervisorEntityChangeInfo();
				// Example: if cleanUpGroup added only the group UUID, the record is DELETE_GROUP
				// with no VM list. If the list also holds loaded or newly found removals,
				// everything, the group marker included, goes as DELETE_VM.
				if((deletedVMList.size() == 1) && (deletedVMList.get(0).getVmInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0)){
					removedVMInfo.setChangeStatus(HypervisorEntityChangeInfo.ChangeStatus.DELETE_GROUP);	
				}else{
					removedVMInfo.setChangeStatus(HypervisorEntityChangeInfo.ChangeStatus.DELETE_VM);
					removedVMInfo.setVmInfos(deletedVMList);
				}
				removedVMInfo.setVmGroupUuid(backupVMOfGroup.getGroupInstanceUUID());
				vmChaneNotification.add(removedVMInfo);
			}
			
			if(createdByUDPVMList.size() > 0){
				HypervisorEntityChangeInfo newVMInfo = new HypervisorEntityChangeInfo();
				newVMInfo.setChangeStatus(HypervisorEntityChangeInfo.ChangeStatus.EXCLUDE_VM);
				newVMInfo.setVmGroupUuid(backupVMOfGroup.getGroupInstanceUUID());
				newVMInfo.setVmInfos(createdByUDPVMList);
				vmChaneNotification.add(newVMInfo);
				
			}
			List<HypervisorEntityChangeResponseInfo> responseList = null;
			// The console is contacted only when at least one list has entries; otherwise the pass
			// goes straight to launching backups.
			if(newVMList.size() > 0 || deletedVMList.size() > 0  || createdByUDPVMList.size() > 0){	
				if(newVMList.size() > 0){
					StringBuilder sb = new StringBuilder();
					sb.append("Found " + newVMList.size() + " newly added VMs: \r\n");
					for(VMInfo vmInfo : newVMList){
						sb.append(vmInfo.getVmName() + "," + vmInfo.getVmInstanceUUID() + "\r\n");
					}
					logger.info(sb.toString());
				}
				if(deletedVMList.size() > 0){
					StringBuilder sb = new StringBuilder();
					sb.append("Found " + deletedVMList.size() + " deleted VMs: \r\n");
					for(VMInfo vmInfo : deletedVMList){
						sb.append(vmInfo.getVmName() + "," + vmInfo.getVmInstanceUUID() + "\r\n");
					}
					logger.info(sb.toString());
				}
				//Notify console of the VM list changes
    			try{		
    				IEdgeD2DService proxy = getEdgeConnection();
    				logger.info(String.format("Notifying Console for VM update in plan %s, new %d vms, deleted %d vms, createdByUDPVMList %d vms", containerBKCfg.getPlanGUID(), 
    						newVMList.size(), deletedVMList.size(), createdByUDPVMList.size()));
    				if(proxy != null)
    				{
    					// A non-empty response lists entries the console rejected. In that case
    					// both lists are saved whole for the next pass. An empty response means
    					// all were accepted, so the saved file is deleted and the lists cleared.
    					responseList = proxy.addOrDeleteVMForAutoProtection(containerBKCfg.getPlanGUID(), vmChaneNotification);
    					if(responseList.size() > 0){
    						for (HypervisorEntityChangeResponseInfo response : responseList){
    							logger.info(String.format("addOrDeleteVMForAutoProtection error: group %s,  VM %s, vm type %d", 
    									response.getVmGroupUuid(), response.getVmInstanceUUID(), response.getHypervisorType().ordinal()));
    						}   						
    						saveVMList();
    					}else{
    						//clean list files, since it is notified.
    						String filename = cfgFolderPath + File.separator + ".." + File.separator + "AutoProtection_" + backupVMOfGroup.getGroupInstanceUUID() + ".xml";
    						File file = new File(filename);
    						if(file.exists()){
    							file.delete();
    						}
    						newVMList.clear();
    						deletedVMList.clear();    						    						
    					}
    				} else {
    					// With no console connection the changes go to disk so that the next pass
    					// loads and resends them.
    					logger.warn("Proxy is NULL, skip notifying");
    					saveVMList();
    				}
    			} catch (EdgeServiceFault e) {		
    				logger.info("checkVMListChanging EdgeServiceFault", e);
    				// As with no console, the changes are kept on disk so that the next run sends them.
    				saveVMList();
    			}	    							
			}
			// Runs whether or not anything changed or the notification went through. It sits
			// inside the try, so the group claim is released only after the backups have been
			// triggered.
			launchBackupjobForVMWithinGroup();					
		}finally{
			// Always frees the group slot, even when discovery or the launch throws, so later jobs
			// for this group are not turned away.
			synchronized(runningDiscovJob){
				runningDiscovJob.remove(backupVMOfGroup.getGroupInstanceUUID());
				logger.info("checkVMListChanging has done, removed " + backupVMOfGroup.getGroupInstanceUUID() + " from running job list.");
			}
		}
    	
	}
	/**
	 * Dispatches on the stored type ordinal. Any other type does no discovery, so the lists keep
	 * only what loadVMList read.
	 */
	private void ifVMListChanged() throws ServiceException{
		int vmType = backupVMOfGroup.getVmType();
		logger.info("VM type " + vmType);
		if(vmType == BackupVM.Type.VMware.ordinal()){
			checkIfVMListChangedOnESXGroup();
		}else if (vmType == BackupVM.Type.HyperV.ordinal()){
			checkIfVMListChangedOnHyperV();
		}
	}
	/**
	 * Looks up the holder by backupVMOfGroup's server name, which is the same value the only
	 * caller passes as esxServerName. It connects only when no manager exists. The count is
	 * increased even when connecting failed, which keeps it balanced with the unconditional
	 * decrement in checkIfVMListChangedOnESXGroup.
	 */
	private void connectToESX(String esxServerName, String username, String pwd,
			String protocol, int port){
		VMWareLocker vmwareLker = null;
		synchronized(vmwareESXLocker){
			vmwareLker = vmwareESXLocker.get(backupVMOfGroup.getEsxServerName());
		}
		if(vmwareLker == null){
			return;
		}
		synchronized(vmwareLker.vmwareManagerLocker){
			if(vmwareLker.vmwareManager == null){
				logger.info("vmwareManager is null, trying to connect to esx");
				try {
					vmwareLker.vmwareManager = CAVMwareInfrastructureManagerFactory.
							getCAVMwareVirtualInfrastructureManager(
							esxServerName, 
							username, 
							pwd,
							protocol,
							true,
							port
							);
					// The inventory tree is fetched once per connection. Jobs that join an open
					// connection walk the same tree object and do not see inventory changes made
					// after it was fetched.
					vmwareLker.vmWareRootEntity = vmwareLker.vmwareManager.getVmwareTreeRootEntity(null, true);
				} catch (Exception e) {
					logger.error("Error on getVmwareTreeRootEntity.", e);
				}
			}
			vmwareLker.refToESXConnection++;
			logger.info("ESX connected, add reference " + backupVMOfGroup.getEsxServerName() 
					+ " to " + vmwareLker.refToESXConnection);
		}
	}
	
	/**
	 * The caller must hold vmwareManagerLocker and have seen the count drop to 0; the fields are
	 * cleared so the next connectToESX reconnects.
	 */
	private void closeConnectionToESX(VMWareLocker vmwareLker) throws Exception{
		if(vmwareLker.vmwareManager != null)
		{								
			vmwareLker.vmwareManager.close();
			vmwareLker.vmwareManager = null;
			vmwareLker.vmWareRootEntity = null;
		}	
	}
	
	/**
	 * Results reach the caller only through the instance lists; the return value is false on every
	 * path. An exception thrown during the walk is logged here, leaving whatever the lists held
	 * when it stopped.
	 */
	private boolean checkIfVMListChangedOnESXGroup() {		
		logger.info("entered checkIfVMListChangedOnESXGroup on group " + backupVMOfGroup.getGroupInstanceUUID());
		try {
			connectToESX(backupVMOfGroup.getEsxServerName(), 
					backupVMOfGroup.getEsxUsername(), 
					backupVMOfGroup.getEsxPassword(),
					backupVMOfGroup.getProtocol(),
					backupVMOfGroup.getPort());	
			VMWareLocker vmwareLker = null;
			synchronized(vmwareESXLocker){
				vmwareLker = vmwareESXLocker.get(backupVMOfGroup.getEsxServerName());
			}	
			// With no holder, connectToESX did not increase the count either, so returning here
			// without a decrement keeps the count consistent.
			if(vmwareLker == null){
				return false;
			}
			// The tree walk, the reference decrement and the close all happen under
			// vmWareRootEntityLocker, so the root entity cannot be closed and nulled while this
			// job is still walking it. The decrement and the close also hold vmwareManagerLocker,
			// under which connectToESX counts a joining job, and they run even when the walk throws.
			synchronized(vmwareLker.vmWareRootEntityLocker){
				try{
					if(vmwareLker.vmWareRootEntity != null){
						// A one-element array serves as an out-parameter, so the recursive search
						// can report that it found the container.
						Boolean[] foundContainer = {false};
			        	checkIfESXVMListChanged(vmwareLker.vmWareRootEntity, vmwareLker.vmWareRootEntity.getMorId(), foundContainer);
			        	logger.info("foundContainer is " + foundContainer[0]);
			        	// The container was not found anywhere in the tree, so the whole group is
			        	// reported deleted. When the root entity is null after a failed
			        	// connection, this check is skipped and nothing is reported.
			        	if(foundContainer[0] == false){
			        		cleanUpGroup();
			        	}					
					}
				}finally{
					synchronized(vmwareLker.vmwareManagerLocker){
						vmwareLker.refToESXConnection--;
						logger.info("Finished using vmWareRootEntity, releasing reference to " + vmwareLker.refToESXConnection);
						if(vmwareLker.refToESXConnection == 0){
							logger.info("Reference is 0, closing connection to ESX");
							closeConnectionToESX(vmwareLker);
						}
					}
				}
			}
		} catch (Exception e) {
		   logger.error("Error on getVmwareTreeRootEntity.", e);
		}		
	    logger.info("leaving checkIfVMListChangedOnESXGroup!");
		
		return false;
	}
	/**
	 * Searches depth-first for the entity whose MorId equals parentMorID, treating VM entities as
	 * leaves, and then asks isChildMorIDFinalCheck whether childMorID lies anywhere beneath it. A
	 * parent that is itself a VM gives false. If the parent is never found, isChild[0] keeps
	 * whatever value the caller put in.
	 */
	private void isChildMorID(String parentMorID, String childMorID, VMwareInfrastructureEntityInfo vmWareEntity, Boolean[] isChild){
		if(vmWareEntity.getMorId().compareToIgnoreCase(parentMorID) == 0){
			if(vmWareEntity.getType().equalsIgnoreCase("VirtualMachine")){
				isChild[0] = false;
			}else{
				isChildMorIDFinalCheck(childMorID,vmWareEntity, isChild);
			}
			return;
		}
		// Only the loop at this level returns on a match; a match found in a recursive call does
		// not stop the sibling loop of the caller.
		for(VMwareInfrastructureEntityInfo anEntity : vmWareEntity.getChildren()){
			if(anEntity.getMorId().compareToIgnoreCase(parentMorID) == 0){
				if(anEntity.getType().equalsIgnoreCase("VirtualMachine")){
					isChild[0] = false;
					return;
				}else{
					isChildMorIDFinalCheck(childMorID, anEntity, isChild);
					return;
				}
			}else{
				if(anEntity.getType().equalsIgnoreCase("VirtualMachine") == false){
					isChildMorID(parentMorID, childMorID, anEntity, isChild);
				}
			}
		}
	}
	
	/**
	 * Depth-first search below vmWareEntity for childMorID, descending only into non-VM entities.
	 * It sets isChild[0] to true on a match and never sets it to false.
	 */
	private void isChildMorIDFinalCheck(String childMorID,
			VMwareInfrastructureEntityInfo vmWareEntity, Boolean[] isChild) {
		for(VMwareInfrastructureEntityInfo anEntity : vmWareEntity.getChildren()){
			if(anEntity.getMorId().compareToIgnoreCase(childMorID) == 0){
				isChild[0] = true;
				return;
			}else{
				if(anEntity.getType().equalsIgnoreCase("VirtualMachine") == false){
					isChildMorIDFinalCheck(childMorID, anEntity, isChild);
				}
			}
		}		
	}
	/**
	 * Depth-first search for the container, the entity whose MorId equals the group's instance
	 * UUID. morIDPath joins MorIds with backslashes: with root R, child A and grandchild B, the
	 * path at B is "R\A\B". Members found under the container carry the path up to their parent
	 * container.
	 */
	private void checkIfESXVMListChanged(VMwareInfrastructureEntityInfo nodeEntityInfo
			, String morIDPath, Boolean[] foundContainer) throws Exception{    	
		// The root itself can be the container, in which case the path is just the root's MorId.
		if(nodeEntityInfo.getMorId().compareToIgnoreCase(backupVMOfGroup.getInstanceUUID()) == 0){
			foundContainer[0] = true;
			finalCheckIfESXVMListChanged(nodeEntityInfo, morIDPath, nodeEntityInfo.getName());
			checkRemovedESXVMs(nodeEntityInfo);
			return;
		}
		for(VMwareInfrastructureEntityInfo child : nodeEntityInfo.getChildren()){
			logger.info(String.format("checking  child name %s. child type %s, morid %s", child.getName(), child.getType(),child.getMorId())
					);
			if(child.getMorId().compareToIgnoreCase(backupVMOfGroup.getInstanceUUID()) == 0){
				logger.info("found group " + child.getName() + " id " + child.getMorId());
				foundContainer[0] = true;
				// The path passed on includes the container's own MorId, so member paths start
				// from it.
				finalCheckIfESXVMListChanged(child, morIDPath + "\\" + child.getMorId(), child.getName());
				checkRemovedESXVMs(child);
				return;
			}
			// VM entities are leaves and are not descended into.
			if(child.getType().equalsIgnoreCase("VirtualMachine") == false){
				logger.info(String.format("child %s, type %s is a container.", 
						child.getName(), child.getType()));
				checkIfESXVMListChanged(child, morIDPath + "\\" + child.getMorId(), foundContainer);
			}
		}	    			
	}
	
	/**
	 * Adds a marker entry that holds only the group UUID; checkVMListChanging turns it into a
	 * DELETE_GROUP record when it is the only removal.
	 */
	private void cleanUpGroup(){
		logger.info("cleanUpGroup - start");
		VMInfo vmInfo = new VMInfo();
		vmInfo.setVmInstanceUUID(backupVMOfGroup.getGroupInstanceUUID());
		deletedVMList.add(vmInfo);
	}
	/**
	 * Collects the instance UUIDs of all VMs anywhere under the container, including excluded and
	 * creator-flagged ones, then collects the on-disk member configs of this group that are VMware
	 * type. A config with no matching VM is treated as removed: it is added to deletedVMList, its
	 * file deleted, logged, and its scheduled jobs removed.
	 */
	private void checkRemovedESXVMs(
			VMwareInfrastructureEntityInfo groupEntity) {
		List<String> vmWithinGroup = new LinkedList<String>();
		List<String> vmUnderProxy = new LinkedList<String>();
		logger.info("checking if VM removed from group " + groupEntity.getName() + " id: " + groupEntity.getMorId());
		for(VMwareInfrastructureEntityInfo child : groupEntity.getChildren()){
			logger.info("morid " + child.getMorId() + " child name " + child.getName() + " child type " + child.getType());
			// Entities without a type are skipped here and in the recursive helper.
			if(child.getType() == null){
				continue;
			}
			if(child.getType().equalsIgnoreCase("VirtualMachine")){
				vmWithinGroup.add(child.getVmInfo().getVMvmInstanceUUID());
			}else{
				logger.info(String.format("found child %s, type %s", 
						child.getName(), child.getType()));
				checkRemovedESXVMs(child, vmWithinGroup);
			}
		}
		logger.info("Here are " + vmWithinGroup.size() + " VMs under group " + groupEntity.getName() );
		File cfgFile = new File(cfgFolderPath);
		for(File file : cfgFile.listFiles()){
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40){
				String instUUIDOfVM = filename.substring(0, index);
				try {
					BackupVM bkVM = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM).getBackupVM();
					if(bkVM.isGroupConfig() == false){
						if(bkVM.getGroupInstanceUUID() != null && bkVM.getVmType() == BackupVM.Type.VMware.ordinal()){
							if(bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0){
								vmUnderProxy.add(instUUIDOfVM);
							}
						}						
					}
				} catch (ServiceException e) {
					logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, e);
				}
			}
		}
		
		// What is left is the set of configs on disk whose VM no longer exists under the
		// container.
		vmUnderProxy.removeAll(vmWithinGroup);
		if(vmUnderProxy.size() == 0){
			logger.info("No removed VM found under group " + groupEntity.getName() 
					+ ", id " + groupEntity.getMorId());
			return;
		}
		VMBackupPolicyApplyer bmBkPolicyApplyer = new VMBackupPolicyApplyer( );
		for(String instUUIDOfVM : vmUnderProxy){
			try {
				// The config is read again and the same membership conditions are checked before
				// anything is deleted.
				BackupVM bkVM = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM).getBackupVM();
				
				if(bkVM.isGroupConfig() == false && bkVM.getGroupInstanceUUID() != null && bkVM.getVmType() == BackupVM.Type.VMware.ordinal() &&
	        					bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0){
					VMInfo vmInfo = new VMInfo();
					vmInfo.setVmInstanceUUID(bkVM.getInstanceUUID());
					deletedVMList.add(vmInfo);
					logger.info("Found remvoed VM " + bkVM.getVmName() + " " + bkVM.getInstanceUUID() 
							+ ", deleting its cfg file." );
					String vmCfgFile = cfgFolderPath + File.separator + instUUIDOfVM + ".xml";
					File file = new File(vmCfgFile);
					file.delete();
 	    			String activeLogs = WebServiceMessages.getResource("AutoProtectionRemoveVM", bkVM.getVmName(), groupEntity.getName(), vsphereBkConf.getPlanName());
 	    			nativeFacade.addLogActivity(0,  1075445765L, activeLogs, "", "", "", "");
 	    			//When removing a VM, its scheduled jobs are removed as well
					removeScheduledJobForVM(instUUIDOfVM, bmBkPolicyApplyer);
				}
			} catch (ServiceException e) {
				logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, e);
			}
		}		
	}
    /**
     * Removes the VM's archive-to-tape settings and unapplies its scheduled export, using a
     * BackupVM that carries only the instance UUID.
     */
    private void removeScheduledJobForVM(String instUUIDOfVM, VMBackupPolicyApplyer bmBkPolicyApplyer)
    {
		VSphereArchiveToTapeUtils.removeArchiveToTape(instUUIDOfVM);
		BackupVM bkvm = new BackupVM();
		bkvm.setInstanceUUID(instUUIDOfVM);
		bmBkPolicyApplyer.unapplyScheduledExportSettings(bkvm);
    }
	/**
	 * Recursive helper for checkRemovedESXVMs that adds the instance UUID of every VM under
	 * groupEntity to vmWithinGroup.
	 */
	private void checkRemovedESXVMs(
			VMwareInfrastructureEntityInfo groupEntity, List<String> vmWithinGroup) {
		for(VMwareInfrastructureEntityInfo child : groupEntity.getChildren()){
			logger.info("morid " + child.getMorId() + " child name " + child.getName() + " child type " + child.getType());
			if(child.getType() == null){
				continue;
			}
			if(child.getType().equalsIgnoreCase("VirtualMachine")){
				vmWithinGroup.add(child.getVmInfo().getVMvmInstanceUUID());
			}else{
				checkRemovedESXVMs(child, vmWithinGroup);
			}
		}		
	}
	/**
	 * Matches the id case-insensitively against the exclude list's protectee IDs. On a match, an
	 * existing config file with that id is deleted and its tape and export settings removed, so a
	 * VM excluded after it was protected loses its config on the next pass. A match returns true
	 * whether or not a file existed.
	 */
	private boolean isExcludedFromAutoprotection(String vmGUIDOrGroupID)
	{
		if(backupVMOfGroup.getExcludeList()==null || backupVMOfGroup.getExcludeList().length == 0)
			return false;
		// The applyer is created before the loop, even when no entry matches.
		VMBackupPolicyApplyer bmBkPolicyApplyer = new VMBackupPolicyApplyer( );
		for(AutoProtecteeInfo excluded : backupVMOfGroup.getExcludeList())
		{
			if(vmGUIDOrGroupID.compareToIgnoreCase(excluded.getProtecteeID()) == 0){
				String vmCfgFile = cfgFolderPath + File.separator + vmGUIDOrGroupID + ".xml";
				File file = new File(vmCfgFile);
				if(file.exists())
				{
					file.delete();
					VSphereArchiveToTapeUtils.removeArchiveToTape(vmGUIDOrGroupID);
					BackupVM bkvm = new BackupVM();
					bkvm.setInstanceUUID(vmGUIDOrGroupID);
					bmBkPolicyApplyer.unapplyScheduledExportSettings(bkvm);
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Walks the container's subtree. An excluded sub-container is skipped together with everything
	 * under it. Each VM is handled by its creator flags and whether a config exists. New member
	 * configs are saved in one batch per recursion level, because newVMListForSavingCfg is local
	 * to each call. A ServiceException from a config lookup propagates up and ends the whole walk.
	 */
	private void finalCheckIfESXVMListChanged(VMwareInfrastructureEntityInfo nodeEntityInfo, String morIDPath, String containerName) throws Exception{

		logger.info("entered final ESX checking. checking node name " + nodeEntityInfo.getName());
		String cfgFile;
		List<BackupVM> newVMListForSavingCfg = new LinkedList<BackupVM>();
		
		for(VMwareInfrastructureEntityInfo child : nodeEntityInfo.getChildren()){
			logger.info("morid " + child.getMorId() + " child name " + child.getName() + " child type " + child.getType());
			if(child.getType() == null){
				continue;
			}
			String morId = child.getMorId();
			if(child.getType().equalsIgnoreCase("VirtualMachine") == false){
				// Container MorIds are checked against the exclude list too, so excluding a folder
				// or host drops every VM beneath it.
				if(isExcludedFromAutoprotection(morId))
				{
					logger.info(morId + " is in excluding list, skip");
					continue;
				}
				logger.info(String.format("found child %s, type %s", 
						child.getName(), child.getType()));
				finalCheckIfESXVMListChanged(child, morIDPath + "\\" + child.getMorId(), containerName);
			}else{
		    	VM_Info detailInfo = child.getVmInfo();
		    	String vmInstUUID = detailInfo.getVMvmInstanceUUID();
		    	if(isExcludedFromAutoprotection(vmInstUUID))
				{
					logger.info(vmInstUUID + " is in excluding list, skip");
					continue;
				}
		    	// A VM counts as an ordinary candidate only when all six creator flags are false.
		    	if(detailInfo.isVCM() == false && detailInfo.isIVM() == false && detailInfo.isARVM() == false && detailInfo.isIVMLinux() == false && detailInfo.isVSBVM() == false && detailInfo.isARVMLinux() == false){
		    		cfgFile = cfgFolderPath + File.separator + vmInstUUID + ".xml";
		    		File vmCfgFile = new File(cfgFile);
		    		
		    		if(vmCfgFile.exists()){
		    			logger.info("Found an exisxing cfg file " + vmInstUUID + ".xml");
						VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(vmInstUUID);
			    		BackupVM bkVM = bkCfg.getBackupVM();
			    		// A config that is not a group member is a standalone VM and is left
			    		// alone.
			    		if(bkVM.getGroupInstanceUUID() == null)
			    		{
			    			continue;
			    		}
			    		// Loads the config of the group this VM claims to belong to. The condition
			    		// below holds when that group is consistent, is on the same server, and is
			    		// a different group from this one. The VM is then added to newVMList with
			    		// its path under this container, so it is reported alongside the real
			    		// additions.
			    		BackupVM groupBKVM = VSphereService.getInstance().getBackupConfiguration(bkVM.getGroupInstanceUUID()).getBackupVM();
			    		if(bkVM.getGroupInstanceUUID() != null && bkVM.isGroupConfig() == false  
			    				&& bkVM.getEsxServerName().compareToIgnoreCase(backupVMOfGroup.getEsxServerName()) == 0 
			    				&& bkVM.getGroupInstanceUUID().compareToIgnoreCase(groupBKVM.getGroupInstanceUUID()) == 0
			    				&& bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) != 0)
			    		{
			    			//The existing cfg file belongs to a VM protected by another group; report it to console
			    			logger.info(String.format("Here found a VM (%s, %s), under group (%s, %s, %s) but it is protected by other group (%s, %s), notify Console",
			    					bkVM.getInstanceUUID(), bkVM.getVmName(), backupVMOfGroup.getInstanceUUID(), backupVMOfGroup.getGroupInstanceUUID(), nodeEntityInfo.getName(),
			    					groupBKVM.getInstanceUUID(), bkVM.getGroupInstanceUUID()));
			    			VMInfo vmInfo = new VMInfo();
			    			vmInfo.setVmEsxHost(bkVM.getEsxServerName());
			    			vmInfo.setVmInstanceUUID(bkVM.getInstanceUUID());
			    			vmInfo.setVmMorIDPath(morIDPath);
			    			vmInfo.setVmName(bkVM.getVmName());
			    			newVMList.add(vmInfo);
			    		}
		    		}else{		    		
			    		logger.info(new StringBuilder("Found newly added ESX VM ").append(detailInfo.getVMName()).append(" morid path ").append(morIDPath).toString());
			    		// A new member config copies the server connection, node path, destination
			    		// and its credentials from the group, and records this group's UUID as its
			    		// owner.
			    		BackupVM newVMOfGroup = new BackupVM();
			    		newVMOfGroup.setInstanceUUID(vmInstUUID);
			    		newVMOfGroup.setVmName(detailInfo.getVMName());
			    		newVMOfGroup.setVmVMX(detailInfo.getVMVMX());
			    		newVMOfGroup.setVmType(BackupVM.Type.VMware.ordinal());
			    		newVMOfGroup.setEsxPassword(backupVMOfGroup.getEsxPassword());
			    		newVMOfGroup.setEsxServerName(backupVMOfGroup.getEsxServerName());
			    		newVMOfGroup.setEsxUsername(backupVMOfGroup.getEsxUsername());
			    		newVMOfGroup.setProtocol(backupVMOfGroup.getProtocol());
			    		newVMOfGroup.setPort(backupVMOfGroup.getPort());
			    		newVMOfGroup.setNodePath(backupVMOfGroup.getNodePath());
			    		newVMOfGroup.setGroupConfig(false);
			    		newVMOfGroup.setGroupInstanceUUID(backupVMOfGroup.getGroupInstanceUUID());
			    		newVMOfGroup.setDestination(backupVMOfGroup.getDestination());
			    		newVMOfGroup.setDesPassword(backupVMOfGroup.getDesPassword());
			    		newVMOfGroup.setDesUsername(backupVMOfGroup.getDesUsername());
		    			newVMListForSavingCfg.add(newVMOfGroup);
			    		String activeLogs = WebServiceMessages.getResource("AutoProtectionNewVM", detailInfo.getVMName(), containerName, vsphereBkConf.getPlanName());
			    		nativeFacade.addLogActivity(0,  1075445765L, activeLogs, "", "", "", "");
			    		// The console record also carries the MorId path of the parent container.
			    		newVMList.add(convertVM_InfoIntoVMInfo(detailInfo, morIDPath));   		
		    		}
		    	}else{
		    		// The label is set by the last true flag in this order: VCM, IVM, AR, IVM
		    		// Linux, VSB, AR Linux. A VM flagged both IVM and AR gets the AR label.
		    		String createdBy = "UDP";
		    		if(detailInfo.isVCM())
		    			createdBy = "UDP VCM";
		    		if(detailInfo.isIVM())
		    			createdBy = "UDP IVM";
		    		if(detailInfo.isARVM())
		    			createdBy = "UDP AR";
		    		if(detailInfo.isIVMLinux())
		    			createdBy = "UDP IVM Linux";
		    		if(detailInfo.isVSBVM())
		    			createdBy = "UDP VSB";
		    		if(detailInfo.isARVMLinux())
		    			createdBy = "UDP AR Linux";

		    		String activeLogs = WebServiceMessages.getResource("AutoProtectionSkipVMCreatedByUDP", vsphereBkConf.getPlanName(), detailInfo.getVMName(), createdBy, containerName);
		    		nativeFacade.addLogActivity(0,  1075445765L, activeLogs, "", "", "", "");
		    		logger.info(activeLogs);
		    		cfgFile = cfgFolderPath + File.separator + vmInstUUID + ".xml";
		    		File vmCfgFile = new File(cfgFile);
		    		// Only a creator-flagged VM that already had a config goes into
		    		// createdByUDPVMList, and that config is deleted; without a config the VM is
		    		// just logged again on each pass.
		    		if(vmCfgFile.exists()){
		    			VMInfo vmInfo = new VMInfo();
		    			vmInfo.setVmInstanceUUID(vmInstUUID);
		    			createdByUDPVMList.add(vmInfo);
			    		vmCfgFile.delete();
			    		logger.info(vmInstUUID + ", " + 
			    					detailInfo.getVMName() + " is created by UDP, skip from " +
			    							"auto protection and delete its cfg file." );
			    	}
		    	}
			}
		}
		
		// setBackupVMList replaces the template's VM array with only this batch before saving,
		// then export settings are derived for the same batch.
		if(newVMListForSavingCfg.size() > 0){    											
			vsphereBkConf.setBackupVMList(newVMListForSavingCfg.toArray(new BackupVM[newVMListForSavingCfg.size()]));
			VSphereService.getInstance().saveVSphereBackupConfiguration(vsphereBkConf);			
			saveExportCfg(newVMListForSavingCfg);
		}
	}
	/**
	 * Copies the group's scheduled export setting to each new VM. It runs only when an export
	 * config named after the group's instance UUID exists in the export folder. Errors are logged
	 * and not rethrown, so the backup configs already saved stay in place.
	 */
	private void saveExportCfg(List<BackupVM> newVMListForSavingCfg){
		String exportCfgFile = ServiceContext.getInstance().getVsphereScheduleExportConfigurationFolderPath() + File.separator + backupVMOfGroup.getInstanceUUID() + ".xml";
		File cfgFile = new File(exportCfgFile);
		if(cfgFile.exists() == false)
		{
			return;
		}
		logger.info("getting exoprt cfg from group cfg file " + exportCfgFile);
		ScheduledExportConfiguration scheduledExportConfiguration;
		try {
			scheduledExportConfiguration = scheduledExportConfigurationXMLDAO.get(exportCfgFile);
			String exportDest = scheduledExportConfiguration.getDestination();
			// Drops the last path segment of the group's destination, for example
			// "D:\\exp\\groupId" becomes "D:\\exp", so that each VM's saved export gets its own
			// folder under the parent. A destination with no separator makes substring throw, and
			// the exception is logged.
			exportDest = exportDest.substring(0, exportDest.lastIndexOf(File.separator));			
			scheduledExportConfiguration.setDestination(exportDest);
			// The same configuration object, with its shortened destination, is passed for every
			// VM in the batch.
			for(BackupVM newBkVM : newVMListForSavingCfg){
				VMCopyService.getInstance().saveScheduledExportConfiguration(newBkVM, scheduledExportConfiguration, vsphereBkConf);				
			}
		} catch (Exception e) {
			logger.error("Exception when saving export cfg " + e.getMessage());
		} 	 					
	}
	/**
	 * Opens a Hyper-V handle and reads a map of VM GUID to name. For each VM with no config that
	 * is not excluded, it builds a member config from the group settings. It then saves the batch
	 * and looks for removed VMs. A null or empty map skips both steps, so no removal is reported.
	 * Any exception is rethrown as an AxisFault, which ends the pass before the backup launch.
	 */
	private boolean checkIfVMListChangedOnHyperV(){
		long handle = 0;
		NativeFacade facade = HAService.getInstance().getNativeFacade();
		try{			
    		String serverName = backupVMOfGroup.getEsxServerName();
    		logger.info("checking hyperV server " + serverName);
    		String user = backupVMOfGroup.getEsxUsername();
    		String pwd = backupVMOfGroup.getEsxPassword();
			handle = facade.OpenHypervHandle(serverName, user, pwd);
			Map<String, String> vmMap = facade.GetHyperVVmList(handle);
    		if(vmMap != null && vmMap.size() != 0){
    			logger.info("Got " + vmMap.size() + " VMs, from HyperV server " + serverName);
    			List<BackupVM> newVMListForSavingCfg = new LinkedList<BackupVM>();
    			for(Map.Entry<String, String> entry : vmMap.entrySet()){
    				String vmGUID = entry.getKey();
    				String vmName = entry.getValue();
    				
    				String vmCfgFilePath = cfgFolderPath + File.separator + vmGUID + ".xml";
    				File cfgFile = new File(vmCfgFilePath);
    				// VMs that already have a config are skipped before the exclude check, so
    				// isExcludedFromAutoprotection sees only unprotected Hyper-V VMs and never
    				// deletes an existing file here.
    				if(cfgFile.exists()){
    					continue;
    				}else{
    					if(isExcludedFromAutoprotection(vmGUID))
    					{
    						logger.info(vmGUID + " is in hyperV excluding list, skip");
    						continue;
    					}
    	    			facade.GetHyperVVmNotes(handle, vmGUID);
	    				BackupVM newVMOfGroup = new BackupVM();
	    				newVMOfGroup.setInstanceUUID(vmGUID);
	    				newVMOfGroup.setVmName(vmName);
	    				newVMOfGroup.setVmType(BackupVM.Type.HyperV.ordinal());
	    				newVMOfGroup.setEsxPassword(backupVMOfGroup.getEsxPassword());
	    				newVMOfGroup.setEsxServerName(backupVMOfGroup.getEsxServerName());
	    				newVMOfGroup.setEsxUsername(backupVMOfGroup.getEsxUsername());
	    				newVMOfGroup.setProtocol(backupVMOfGroup.getProtocol());
	    				newVMOfGroup.setPort(backupVMOfGroup.getPort());
	    				newVMOfGroup.setNodePath(serverName);
	    				newVMOfGroup.setGroupConfig(false);
	    				newVMOfGroup.setGroupInstanceUUID(backupVMOfGroup.getGroupInstanceUUID());
	    				newVMOfGroup.setDestination(backupVMOfGroup.getDestination());	    				
	    				newVMOfGroup.setDesPassword(backupVMOfGroup.getDesPassword());
	    				newVMOfGroup.setDesUsername(backupVMOfGroup.getDesUsername());
	    				newVMOfGroup.setNodePath(backupVMOfGroup.getNodePath());
	    				newVMListForSavingCfg.add(newVMOfGroup);
	    				// The console record carries the GUID through setVmUUID and the host; no
	    				// instance UUID, path or name is set.
	    				VMInfo newVMInfo = new VMInfo();
	    				newVMInfo.setVmUUID(vmGUID);
	    				newVMInfo.setVmEsxHost(backupVMOfGroup.getEsxServerName());
	    				newVMList.add(newVMInfo);
	        			logger.info(String.format("HyperV server %s: %s, %s", 
	        					backupVMOfGroup.getEsxServerName(), vmGUID, vmName));
    				}    				
    			}
    			logger.info("hyperv newVMListForSavingCfg size is " + newVMListForSavingCfg.size());
        		if(newVMListForSavingCfg.size() > 0){    						
    				vsphereBkConf.setBackupVMList(newVMListForSavingCfg.toArray(new BackupVM[newVMListForSavingCfg.size()]));
    				VSphereService.getInstance().saveVSphereBackupConfiguration(vsphereBkConf);
    				saveExportCfg(newVMListForSavingCfg);
        		}	    			
    			// VMs saved just above are keys of vmMap, so they are never reported as removed.
    			checkRemovedHyperVVMs(vmMap);
    		} else{
    			logger.info("Got no VM under " + serverName + " using user: " + user);
    		}    		
		}catch(Exception e){
    		logger.error(e.getMessage());
    		// Converts any failure into the service's common error, which checkVMListChanging does
    		// not catch.
    		throw AxisFault.fromAxisFault(e.getMessage(), FlashServiceErrorCode.Common_ErrorOccursInService);    		
    	} finally {
    		try {
    			logger.debug("GetHyperVVmList() - end");
    			// The handle is closed even when opening or listing failed; a failure to close is
    			// only logged.
    			facade.CloseHypervHandle(handle);
			} catch (ServiceException e) {
				logger.error("Failed to close hyperv manager handle." + e.getMessage());
			}
    	}
		return false;
	}
	/**
	 * Copies the inventory VM details and the given MorId path into the record sent to the console
	 * for a newly found VMware VM.
	 */
	VMInfo convertVM_InfoIntoVMInfo(VM_Info vm_info, String morIDPath) {
		VMInfo vmInfo = new VMInfo();
		vmInfo.setConnectionState(vm_info.getConnectionState());
		vmInfo.setCpuSocketCount(vm_info.getCpuSocketCount());
		vmInfo.setEssentialLicense(vm_info.isEssentialLicense());
		vmInfo.setIpAddresses(vm_info.getIpAddresses());
		vmInfo.setIVM(vm_info.isIVM());
		vmInfo.setManagedByVCloud(vm_info.isManagedByVCloud());
		vmInfo.setMemoryMB(vm_info.getMemoryMB());
		vmInfo.setUEFI(vm_info.isUEFI());
		vmInfo.setVCM(vm_info.isVCM());
		vmInfo.setVmCluster(vm_info.getVmCluster());
		vmInfo.setVmEsxHost(vm_info.getvmEsxHost());
		vmInfo.setVmGuestOS(vm_info.getvmGuestOS());
		vmInfo.setVmHostName(vm_info.getVMHostName());
		vmInfo.setVmInstanceUUID(vm_info.getVMvmInstanceUUID());
		vmInfo.setVmVersion(vm_info.getVmVersion());
		vmInfo.setVmVMX(vm_info.getVMVMX());
		vmInfo.setVmMorIDPath(morIDPath);
		vmInfo.setVmName(vm_info.getVMName());
		return vmInfo;
	}
	/**
	 * Reports a config as removed when it belongs to the current plan but its file id is not a key
	 * of the server's VM map. It only adds to deletedVMList; files and schedules are not touched
	 * here.
	 */
	private void checkRemovedHyperVVMs(Map<String, String> VMsOnHyperV) {
		File cfgFile = new File(cfgFolderPath);
		for(File file : cfgFile.listFiles()){
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40){
				String instUUIDOfVM = filename.substring(0, index);
				try {
					VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
					BackupVM bkvm = bkCfg.getBackupVM();
					if(IsVMUnderCurrentPlan(bkvm) && VMsOnHyperV.containsKey(instUUIDOfVM) == false){
						VMInfo vmInfo = new VMInfo();
						vmInfo.setVmInstanceUUID(instUUIDOfVM);
						deletedVMList.add(vmInfo);
						logger.info(String.format("A removed VM %s found on Hyper V %s", bkvm.getVmName(), bkvm.getEsxServerName()));						
					}
				} catch (ServiceException e) {
					logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, e);
				}
			}
		}		
	}
	/**
	 * True only for a member config (not the group config) with a group UUID, on the same server
	 * and in the same group, both compared case-insensitively, and with the same VM type as the
	 * group.
	 */
	private boolean IsVMUnderCurrentPlan(BackupVM bkvm){
		if(bkvm.isGroupConfig() == false && bkvm.getGroupInstanceUUID() != null){
			if(bkvm.getEsxServerName().compareToIgnoreCase(backupVMOfGroup.getEsxServerName()) == 0 &&
					bkvm.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0 &&
					bkvm.getVmType() == backupVMOfGroup.getVmType()){
				return true;
			}						
		}
		return false;
	}
	/**
	 * Scans the config folder after discovery, so configs saved in this pass are included and
	 * configs deleted in it are not. Every member config of the group, skipping the group config
	 * itself, gets a backup job that uses the possibly merged backupType and scheduleType. Lookup
	 * errors are logged per file and do not stop the loop.
	 */
	private void launchBackupjobForVMWithinGroup(){
		logger.info("launchBackupjobForVMWithinGroup - start");
		File cfgFile = new File(cfgFolderPath);
		for(File file : cfgFile.listFiles()){
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40){
				String instUUIDOfVM = filename.substring(0, index);
				try {
					VMBackupConfiguration bkCfg = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
					BackupVM bkvm = bkCfg.getBackupVM();
					if(bkvm.isGroupConfig() == false && bkvm.getGroupInstanceUUID() != null
							&& bkvm.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID()) == 0){
						// In a scheduled run, a VM whose plan is paused is skipped; a manual run
						// backs it up anyway.
						if(!isManualBackup && VSphereService.getInstance().isPlanDisabled(bkvm.getInstanceUUID())){
							logger.info(String.format("VM %s is paused, skip triggering backup for it", bkvm.getInstanceUUID()));
						}else{
							VirtualMachine triggeredVM = new VirtualMachine();
							triggeredVM.setVmInstanceUUID(instUUIDOfVM);
							String jobName = "Auto Protection Backup Job for " + bkvm.getVmName();
							logger.info("triggering backup job for " + bkvm.getVmName());
							VSphereService.getInstance().backupVM(backupType, jobName, triggeredVM, true, null, 0L, scheduleType);
						}
					}
				} catch (ServiceException e) {
					logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, e);
				}
			}else{
				logger.info("Found illeague file name " + filename);
			}
		}
		logger.info("launchBackupjobForVMWithinGroup - end");
	}
	/**
	 * Restores the lists saved by saveVMList. A NewVMList entry is kept only when it has all four
	 * attributes. In RemovedVMList, the first entry without a GUID ends reading of that list,
	 * keeping the entries before it. A missing file leaves both lists empty.
	 */
	private void loadVMList(){
		String filename = cfgFolderPath + File.separator + ".." + File.separator + "AutoProtection_" + backupVMOfGroup.getGroupInstanceUUID() + ".xml";
		logger.info("reading VM list file " + filename);
		File file = new File(filename);
		if(!file.exists()){
			logger.info("File does not exist: " + filename);
			return;
		}
		String[] newVMAttrs = {"GUID", "ESXHost", "MorIDPath", "VMName"};
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try{
			// With DOCTYPE declarations disallowed, a file that contains one fails to parse; the
			// exception is logged and nothing is loaded.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
	    	Document doc = db.parse(file);
	    	Node vmChangingList =doc.getChildNodes().item(0);
	    	NodeList childNodeList = vmChangingList.getChildNodes();
	    	logger.info("here are " + childNodeList.getLength() + " child nodes");
	    	for(int j = 0; j < childNodeList.getLength(); j++) {
	    		Node childNode = childNodeList.item(j);
	    		logger.info("reading child node " + childNode.getNodeName());
	    		if(childNode.getNodeName().compareToIgnoreCase("NewVMList") == 0){
	    			logger.info("Found NewVMList");
	    			NodeList vmList = childNode.getChildNodes();
	    			for(int vmIdx = 0; vmIdx < vmList.getLength(); vmIdx++) {
	    				VMInfo vmInfo = new VMInfo();
	    				Node vmNode = vmList.item(vmIdx);
	    				NamedNodeMap attributes = vmNode.getAttributes();
	    				boolean readVMOK = true;
	    				// Attributes are read in the array's order, and the first missing one
	    				// rejects the entry, so a partly filled VMInfo is never added.
	    				for (String vmAtt : newVMAttrs) {
			    			Node attribute = attributes.getNamedItem(vmAtt);
			    			if(attribute == null){
				    			logger.error("Here is no attribute " + vmAtt + " in new VM list.");
			    				readVMOK = false;
			    				break;
			    			}
			    			if(vmAtt.compareToIgnoreCase("GUID") == 0){
			    				vmInfo.setVmInstanceUUID(attribute.getTextContent());
			    			}else if(vmAtt.compareToIgnoreCase("ESXHost") == 0){
			    				vmInfo.setVmEsxHost(attribute.getTextContent());
			    			}else if(vmAtt.compareToIgnoreCase("MorIDPath") == 0){
			    				vmInfo.setVmMorIDPath(attribute.getTextContent());
			    			}else if(vmAtt.compareToIgnoreCase("VMName") == 0){
			    				vmInfo.setVmName(attribute.getTextContent());
			    			}
	    				}
	    				if(readVMOK){
	    					logger.info(String.format("load a new VM %s, %s, %s, %s", 
	    							vmInfo.getVmName(), vmInfo.getVmEsxHost(), vmInfo.getVmMorIDPath(),
	    							vmInfo.getVmInstanceUUID()));
	    					newVMList.add(vmInfo);
	          			}
	    			}    		    			
	    		}
	    		if(childNode.getNodeName().compareToIgnoreCase("RemovedVMList") == 0){
	    			NodeList vmList = childNode.getChildNodes();
	    			logger.info("Found RemovedVMList, size " + vmList.getLength());
	    			for(int vmIdx = 0; vmIdx < vmList.getLength(); vmIdx++) {
		    			VMInfo vmInfo = new VMInfo();
		    			Node vmNode = vmList.item(vmIdx);
		    			NamedNodeMap attributes = vmNode.getAttributes();
		    			Node attribute = attributes.getNamedItem("GUID");
		    			if(attribute == null){
			    			logger.error("Here is no attribute GUID in removed VM list.");
			    			break;
		    			}
		    			vmInfo.setVmInstanceUUID(attribute.getTextContent());
		                logger.info("Load VM " + vmInfo.getVmInstanceUUID() + " from removed VM list");		    			
		    			deletedVMList.add(vmInfo);		    				    			    				
	    			}	    				    			
	    		}				    		
	    	}     		    		    		
		}catch (Exception e) {
			logger.info("Exception in loadVMList", e);
		}
	}
	/**
	 * Writes newVMList and deletedVMList to the change-list file in the layout loadVMList reads: a
	 * root element holding NewVMList and RemovedVMList, each made of VM elements. When both lists
	 * are empty it returns without touching an existing file. Failures are logged and not
	 * rethrown.
	 */
	private void saveVMList(){
		logger.info("entered saveVMList");
		if(newVMList.size() == 0 && deletedVMList.size() == 0){
			logger.info("Both new vm list and deleted vm list are empty, return.");
			return;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try{
			DocumentBuilder db = dbf.newDocumentBuilder();
	    	Document doc = db.newDocument();
	    	Element rootEle = doc.createElement("AutoProtectionVMChangingList");
	    	Element newVMEle = doc.createElement("NewVMList");
	    	for(VMInfo vmInfo : newVMList){
	    		Element vmEle = doc.createElement("VM");
	    		vmEle.setAttribute("GUID", vmInfo.getVmInstanceUUID());
	    		vmEle.setAttribute("ESXHost", vmInfo.getVmEsxHost());
	    		vmEle.setAttribute("MorIDPath", vmInfo.getVmMorIDPath());
	    		vmEle.setAttribute("VMName", vmInfo.getVmName());
	    		newVMEle.appendChild(vmEle);
	    	}
	    	Element removedVMEle = doc.createElement("RemovedVMList");
	    	for(VMInfo vmInfo : deletedVMList){
	    		Element vmEle = doc.createElement("VM");
	    		vmEle.setAttribute("GUID", vmInfo.getVmInstanceUUID());
	    		removedVMEle.appendChild(vmEle);
	    	}
	    	rootEle.appendChild(newVMEle);
	    	rootEle.appendChild(removedVMEle);
	    	doc.appendChild(rootEle);
	    	// Same path as in loadVMList and the clean-up in checkVMListChanging.
	    	String filename = cfgFolderPath + File.separator + ".." + File.separator + "AutoProtection_" + backupVMOfGroup.getGroupInstanceUUID() + ".xml";
	
	    	logger.info("saving VM list file to " + filename);
	    	XMLDAO.doc2XmlFile(doc, filename);
		}catch (Exception e) {
			logger.info("Exception in saveVMList", e);
		}
	}
    /**
     * Returns the config of the first member VM of this group found in the folder, or null when
     * there is none. File.listFiles gives no defined order, so which member is chosen is not
     * fixed. Its only use is as the source of hypervisor details for the license check.
     */
    private VMBackupConfiguration getVMInstanceUUIDUnderContainer(){

    	File cfgFile = new File(cfgFolderPath);
		for(File file : cfgFile.listFiles()){
			String filename = file.getName();
			int index = filename.indexOf(".xml");
			if(index != -1 && filename.length() == 40){
				String instUUIDOfVM = filename.substring(0, index);
				logger.info("checking VM " + instUUIDOfVM);
				try {
					VMBackupConfiguration vmBkConfiguration = VSphereService.getInstance().getBackupConfiguration(instUUIDOfVM);
					BackupVM bkVM = vmBkConfiguration.getBackupVM();
					
					if(bkVM.getGroupInstanceUUID() == null){
		    			continue;
		    		}
					if(!bkVM.isGroupConfig() && bkVM.getGroupInstanceUUID().compareToIgnoreCase(backupVMOfGroup.getGroupInstanceUUID())==0){
						return vmBkConfiguration;
					}
				} catch (ServiceException e) {
					logger.info("Exception: getBackupConfiguration " + instUUIDOfVM, e);
				}
			}
		}
		return null;    			
    }
    /**
     * Returns true when the license is valid or trial, or when no member config exists to check
     * against. An expired license and any other status, null included, log an activity line and
     * return false. Lookup and license exceptions are logged and rethrown to checkVMListChanging.
     */
    private boolean checkLicense() throws LicenseCheckException, ServiceException {
    	VSphereLicenseCheck.HyperVisorInfo hyperVisorInfo;
    	try {
    		VMBackupConfiguration vmBkConfiguration = getVMInstanceUUIDUnderContainer();
    		if(vmBkConfiguration == null){
    			logger.error("Failed to get VM configuration uner container, skip licken checking.");
				return true;
    		}
    		hyperVisorInfo = VSphereLicenseCheck.getInstance().getHyperVisorInfo(
					vmBkConfiguration);
				} catch (ServiceException e) {
				logger.info("getHyperVisorInfo Exception", e);
				throw e;
			} 
    	logger.info("hyperVisorInfo.getHostname() " + hyperVisorInfo.getHostname());
    	try {
    	LICENSEDSTATUS licenseValue = LicenseCheckManager.getInstance().checkVSphereBackupLicense(
    			hyperVisorInfo, true);
    	logger.info("Auto protection license checking retruned " + licenseValue);
		if (licenseValue == LICENSEDSTATUS.EXPIRED) {
			String activeLogs = WebServiceMessages.getResource("vsphereBackupJobLicenseExpired");
			nativeFacade.addLogActivity(2, 1075445765L, activeLogs, "", "", "", "");
			logger.info("License expired");
			return false;
		} else if (licenseValue == LICENSEDSTATUS.VALID
				|| licenseValue == LICENSEDSTATUS.TRIAL) {
			// continue the execution
		} else {
			String activeLogs = WebServiceMessages.getResource("AutoProtectionLicenseFailed", vsphereBkConf.getPlanName());
			nativeFacade.addLogActivity(2,
					1075445765L, activeLogs, "", "", "", "");
			return false;
		}
    	} catch (LicenseCheckException e) {
    		logger.info("checkVSphereBackupLicense Exception", e);
			throw e;
		}
		return true;
    }
	/**
	 * Builds a new console proxy on every call from the registration info and validates it by the
	 * registered UUID. Any failure is logged and gives null, which callers treat as the console
	 * being unreachable.
	 */
	protected synchronized IEdgeD2DService getEdgeConnection(){
		IEdgeD2DService proxy = null;
		try {
			D2DEdgeRegistration edgeReg = new D2DEdgeRegistration();
    		EdgeRegInfo edgeRegInfo = edgeReg.getEdgeRegInfo(ApplicationType.vShpereManager);
    		IEdgeD2DService edgeService = (IEdgeD2DService)WebServiceFactory
    			.getEdgeService(edgeRegInfo.getEdgeWSDL(), IEdgeD2DService.class);  
    		edgeService.validateUserByUUID(edgeRegInfo.getEdgeUUID());
    		proxy = edgeService;
		}catch(Exception ex){
			logger.error(ex);
			proxy = null;
		} 
		return proxy;
	}
}
