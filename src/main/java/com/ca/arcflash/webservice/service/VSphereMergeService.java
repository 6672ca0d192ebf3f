package com.ca.arcflash.webservice.service;

import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

import com.ca.arcflash.webservice.data.vsphere.BackupVM;

/**
 * Merges of a VM's recovery points, scheduled daily for each VM.
 */
public class VSphereMergeService extends BaseService {
	private static final VSphereMergeService instance = new VSphereMergeService();
	private static final String GROUP_PREFIX = "VSphereMerge-";

	public static VSphereMergeService getInstance() {
		return instance;
	}

	public void scheduleMergeJob(BackupVM vm) {
		// The first merge runs one DAY_MILLIS after scheduling, then daily. The lowercased group
		// lets the uuid be given in any case.
		scheduleJob(ScheduledJob.class, "MergeJob", "MergeTrigger", GROUP_PREFIX + vm.getInstanceUUID().toLowerCase(),
				System.currentTimeMillis() + DAY_MILLIS, DAY_MILLIS);
	}

	public void unschedule(String uuid) {
		unscheduleJobs(GROUP_PREFIX + uuid.toLowerCase());
	}

	/**
	 * When the next merge of the node's recovery points runs; "showManualMerge" when none is
	 * scheduled.
	 */
	public String getMergeScheduleTime(String uuid) {
		try {
			Trigger trigger = getScheduler().getTrigger(new TriggerKey("MergeTrigger", GROUP_PREFIX + uuid.toLowerCase()));
			if (trigger != null && trigger.getNextFireTime() != null) {
				// The next run, as milliseconds since 1970 in decimal text.
				return String.valueOf(trigger.getNextFireTime().getTime());
			}
		} catch (SchedulerException e) {
			// A scheduler failure reads the same as no scheduled merge.
			return "showManualMerge";
		}
		return "showManualMerge";
	}
}
