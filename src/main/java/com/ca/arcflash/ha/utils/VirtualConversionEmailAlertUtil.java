package com.ca.arcflash.ha.utils;

import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;
import com.ca.arcflash.webservice.service.BackupService;

/**
 * What alert mails of virtual machine jobs carry.
 */
public class VirtualConversionEmailAlertUtil {
	/**
	 * The activity log of the job about the node.
	 */
	public static ActivityLogResult getActivityLog(long jobID, String nodeUUID) {
		// Passes the job id and node uuid to the native facade unchanged, with no filtering here.
		return BackupService.getInstance().getNativeFacade().getJobActivityLog(jobID, nodeUUID);
	}
}
