package com.ca.arcflash.webservice.service;

import java.io.File;

import org.apache.log4j.Logger;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;

import javax.xml.bind.JAXB;

import com.ca.arcflash.webservice.data.export.ScheduledExportConfiguration;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;
import com.ca.arcflash.webservice.data.vsphere.VSphereBackupConfiguration;

/**
 * Copy of a VM's recovery points, scheduled daily for each VM that has a copy configuration in
 * the scheduled export folder.
 */
public class VMCopyService extends BaseService {
	private static final Logger logger = Logger.getLogger(VMCopyService.class);
	private static final VMCopyService instance = new VMCopyService();
	private static final String GROUP_PREFIX = "VMCopy-";

	public static VMCopyService getInstance() {
		return instance;
	}

	private static File getConfigurationFile(String uuid) {
		return new File(ServiceContext.getInstance().getVsphereScheduleExportConfigurationFolderPath(), uuid + ".xml");
	}

	/**
	 * Saves the copy settings of the plan for the VM, all of them but the destination, which is the
	 * VM's own folder under the given destination, and schedules its copy job.
	 */
	public void saveScheduledExportConfiguration(BackupVM backupVM, ScheduledExportConfiguration configuration,
			VSphereBackupConfiguration plan) {
		String parent = configuration.getDestination();
		configuration.setDestination(parent + File.separator + backupVM.getInstanceUUID());
		File file = getConfigurationFile(backupVM.getInstanceUUID());
		// Creates the scheduled export folder on the first save.
		file.getParentFile().mkdirs();
		JAXB.marshal(configuration, file);
		// Puts the parent back, so the caller's configuration keeps the destination it passed in.
		configuration.setDestination(parent);
		logger.info("Saved the copy settings of plan " + plan.getPlanName() + " for VM " + backupVM.getVmName());
		// Must come after the marshal, because scheduling reads the file back and skips a VM
		// without one.
		configureAdvanceSchedule(backupVM.getInstanceUUID());
	}

	/**
	 * Removes the copy settings of the VM and its copy job.
	 */
	public void removeScheduledExportConfiguration(String uuid) {
		getConfigurationFile(uuid).delete();
		// Job groups use the lowercased uuid, so a uuid in either case removes the same jobs. The
		// file name uses the uuid as given.
		unscheduleJobs(GROUP_PREFIX + uuid.toLowerCase());
	}

	public void configureAdvanceSchedule(String uuid) {
		try {
			// Without a saved copy configuration, no job is scheduled.
			if (readConfiguration(getConfigurationFile(uuid).getPath(), ScheduledExportConfiguration.class) == null) {
				return;
			}
		} catch (ServiceException e) {
			logger.error("Fail to read the copy configuration of VM " + uuid, e);
			return;
		}
		// The first copy runs one DAY_MILLIS after this call, then every DAY_MILLIS.
		scheduleJob(ScheduledJob.class, "CopyJob", "CopyTrigger", GROUP_PREFIX + uuid.toLowerCase(),
				System.currentTimeMillis() + DAY_MILLIS, DAY_MILLIS);
	}

	/**
	 * Removes the copy job of the VM, keeping its copy settings.
	 */
	public void unschedule(String uuid) {
		unscheduleJobs(GROUP_PREFIX + uuid.toLowerCase());
	}

	/**
	 * Removes the copy job of the name with its triggers.
	 */
	public void cleanSchedule(String jobName) {
		try {
			// Matches the name across the groups of all VMs, so every VM's copy job of that name
			// is deleted, triggers included.
			for (JobKey key : getScheduler().getJobKeys(GroupMatcher.jobGroupStartsWith(GROUP_PREFIX))) {
				if (key.getName().equals(jobName)) {
					getScheduler().deleteJob(key);
				}
			}
		} catch (SchedulerException e) {
			logger.error("Fail to remove copy job " + jobName, e);
		}
	}
}
