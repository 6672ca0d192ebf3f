package com.ca.arcflash.webservice.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;

import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.node.ArcNodeType;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;
import com.ca.arcflash.webservice.data.vsphere.VirtualMachine;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.scheduler.VSphereDiscoverVMJob;
import com.ca.arcflash.webservice.service.internal.VSphereBackupConfigurationXMLDAO;

/**
 * Backups of virtual machines: one configuration file per VM in the vSphere folder, named by the
 * VM's instance uuid, and the VM's scheduled backup jobs. A VM group (auto protection) has a
 * configuration of its own, named by the group's instance uuid, whose scheduled jobs discover the
 * group's VMs and back up each member.
 */
public class VSphereService extends BaseService {
	private static final Logger logger = Logger.getLogger(VSphereService.class);
	private static final VSphereService instance = new VSphereService();
	private static final String GROUP_PREFIX = "VSphereBackup-";

	/**
	 * The job type of a VM backup in the job history.
	 */
	public static final long VM_BACKUP_JOB_TYPE = 3;

	public static VSphereService getInstance() {
		return instance;
	}

	/**
	 * The configuration of the VM, or null when it has none.
	 */
	public VMBackupConfiguration getBackupConfiguration(String instUUID) throws ServiceException {
		return readConfiguration(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath()
				+ File.separator + instUUID + ".xml", VMBackupConfiguration.class);
	}

	public VMBackupConfiguration getVMBackupConfiguration(VirtualMachine vm) throws ServiceException {
		return getBackupConfiguration(vm.getVmInstanceUUID());
	}

	/**
	 * Saves one configuration per VM of the plan's VM list, each with all the plan's settings.
	 */
	public void saveVSphereBackupConfiguration(VSphereBackupConfiguration plan) throws ServiceException {
		File folder = new File(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath());
		folder.mkdirs();
		for (BackupVM backupVM : plan.getBackupVMList()) {
			// A fresh configuration per VM, so each file holds only its own VM. A VM saved earlier
			// is overwritten.
			VMBackupConfiguration config = new VSphereBackupConfigurationXMLDAO().VSphereConfigToVMConfig(plan);
			config.setBackupVM(backupVM);
			JAXB.marshal(config, new File(folder, backupVM.getInstanceUUID() + ".xml"));
			logger.info("Saved the backup configuration of VM " + backupVM.getVmName() + " in plan " + plan.getPlanName());
		}
	}

	/**
	 * True when the VM has no plan, its plan is disabled or the VM is paused.
	 */
	public boolean isPlanDisabled(String instUUID) throws ServiceException {
		VMBackupConfiguration config = getBackupConfiguration(instUUID);
		// A null pause state counts as not paused.
		return config == null || config.isDisablePlan()
				|| Boolean.TRUE.equals(NodeStatusService.getInstance().isNodePaused(instUUID, ArcNodeType.VM));
	}

	/**
	 * Runs a backup of the VM now: a job script naming the VM by its instance uuid, with the job
	 * method (0 full, 1 incremental, 2 resync), to the native engine, which writes the recovery point to the VM's destination.
	 * Returns the job id.
	 */
	public long backupVM(int jobMethod, String jobName, VirtualMachine vm, boolean scheduled, String comments,
			long scheduledTime, int periodRetentionFlag) throws ServiceException {
		VMBackupConfiguration config = getVMBackupConfiguration(vm);
		if (config == null || config.getBackupVM() == null) {
			// Either a missing file or a file without its VM entry fails the backup before any job
			// id is taken.
			throw new ServiceException("No backup configuration for VM " + vm.getVmInstanceUUID(),
					FlashServiceErrorCode.Common_ErrorOccursInService);
		}
		String destination = config.getBackupVM().getDestination();
		NativeFacade facade = getNativeFacade();
		JJobScript jobScript = new JJobScript();
		jobScript.setUlJobID(facade.getJobID());
		jobScript.setUsJobType(VM_BACKUP_JOB_TYPE);
		jobScript.setUsJobMethod(jobMethod);
		jobScript.setVmInstanceUUID(vm.getVmInstanceUUID());
		// The VM's own destination wins. When it is null or empty, the configuration's destination
		// is used.
		jobScript.setPwszDestPath(destination == null || destination.isEmpty() ? config.getDestination() : destination);
		// With no comments, the job name becomes the comment.
		jobScript.setPwszComments(comments == null ? jobName : comments);
		// The engine's return value is only logged. Callers get the job id taken before the
		// backup.
		long ret = facade.backup(jobScript);
		logger.info(jobName + " (job " + jobScript.getUlJobID() + ", method " + jobMethod + ", period "
				+ periodRetentionFlag + ", scheduled " + scheduled + ") returned " + ret);
		return jobScript.getUlJobID();
	}

	/**
	 * The instance uuids of the VMs configured one by one, leaving out group configurations.
	 */
	public List<String> getAllVMsWithoutGroup() {
		List<String> vms = new ArrayList<String>();
		for (String uuid : getAllConfiguredUUIDs()) {
			try {
				VMBackupConfiguration config = getBackupConfiguration(uuid);
				// A configuration without a VM entry counts as a single VM, not a group.
				if (config != null && (config.getBackupVM() == null || !config.getBackupVM().isGroupConfig())) {
					vms.add(uuid);
				}
			} catch (ServiceException e) {
				// An unreadable file is skipped, so the other VMs are still listed.
				logger.error("Skip the unreadable configuration of VM " + uuid, e);
			}
		}
		return vms;
	}

	/**
	 * The instance uuids of all saved configurations, VMs and groups.
	 */
	public List<String> getAllConfiguredUUIDs() {
		List<String> uuids = new ArrayList<String>();
		// listFiles is null when the folder does not exist, which gives an empty list.
		File[] files = new File(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath()).listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().endsWith(".xml")) {
				// Only a trailing ".xml" is cut. For example, "u1.xml" gives "u1".
				uuids.add(file.getName().replaceFirst("\\.xml$", ""));
			}
		}
		return uuids;
	}

	/**
	 * Schedules the backup jobs of the VM's configuration. A group's jobs discover its VMs and back
	 * up each member; a member of a group has no jobs of its own.
	 */
	public void configSchedule(String uuid) {
		VMBackupConfiguration config = null;
		try {
			config = getBackupConfiguration(uuid);
		} catch (ServiceException e) {
			logger.error("Fail to read the backup configuration of VM " + uuid, e);
		}
		// An unreadable configuration is treated like a missing one.
		if (config == null) {
			logger.info("No backup configuration for VM " + uuid + ", no backup is scheduled.");
			return;
		}
		BackupVM backupVM = config.getBackupVM();
		// A group's jobs get a VM carrying the group's uuid, so the discovery job knows which
		// group to expand.
		if (backupVM != null && backupVM.isGroupConfig()) {
			VirtualMachine vm = new VirtualMachine();
			vm.setVmInstanceUUID(uuid);
			JobDataMap data = new JobDataMap();
			data.put("vm", vm);
			scheduleBackupJobs(config, GROUP_PREFIX + uuid.toLowerCase(), data, VSphereDiscoverVMJob.class,
					VSphereDiscoverVMJob.class, VSphereDiscoverVMJob.class);
		} else if (backupVM != null && backupVM.getGroupInstanceUUID() != null) {
			// Members are backed up through their group's jobs, so scheduling their own jobs too
			// would back them up twice.
			logger.info("VM " + uuid + " is backed up by its group " + backupVM.getGroupInstanceUUID());
		} else {
			scheduleBackupJobs(config, GROUP_PREFIX + uuid.toLowerCase(), ScheduledJob.class, ScheduledJob.class,
					ScheduledJob.class);
		}
	}

	public void cleanSchedule(String uuid) {
		unscheduleJobs(GROUP_PREFIX + uuid.toLowerCase());
	}
}
