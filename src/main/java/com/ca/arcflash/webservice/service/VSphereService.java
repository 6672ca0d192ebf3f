package com.ca.arcflash.webservice.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.data.vsphere.VMBackupConfiguration;

/**
 * Backups of virtual machines: one configuration file per VM in the vSphere folder, named by the
 * VM's instance uuid, and the VM's scheduled backup jobs.
 */
public class VSphereService extends BaseService {
	private static final Logger logger = Logger.getLogger(VSphereService.class);
	private static final VSphereService instance = new VSphereService();
	private static final String GROUP_PREFIX = "VSphereBackup-";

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

	/**
	 * The instance uuids of the VMs configured one by one, leaving out group configurations.
	 */
	public List<String> getAllVMsWithoutGroup() {
		List<String> vms = new ArrayList<String>();
		File[] files = new File(ServiceContext.getInstance().getVsphereBackupConfigurationFolderPath()).listFiles();
		for (File file : files == null ? new File[0] : files) {
			String uuid = file.getName().replaceFirst("\\.xml$", "");
			try {
				VMBackupConfiguration config = getBackupConfiguration(uuid);
				if (config != null && (config.getBackupVM() == null || !config.getBackupVM().isGroupConfig())) {
					vms.add(uuid);
				}
			} catch (ServiceException e) {
				logger.error("Skip the unreadable VM configuration " + file, e);
			}
		}
		return vms;
	}

	public void configSchedule(String uuid) {
		VMBackupConfiguration config = null;
		try {
			config = getBackupConfiguration(uuid);
		} catch (ServiceException e) {
			logger.error("Fail to read the backup configuration of VM " + uuid, e);
		}
		if (config == null) {
			logger.info("No backup configuration for VM " + uuid + ", no backup is scheduled.");
			return;
		}
		scheduleBackupJobs(config, GROUP_PREFIX + uuid.toLowerCase(), ScheduledJob.class, ScheduledJob.class,
				ScheduledJob.class);
	}

	public void cleanSchedule(String uuid) {
		unscheduleJobs(GROUP_PREFIX + uuid.toLowerCase());
	}
}
