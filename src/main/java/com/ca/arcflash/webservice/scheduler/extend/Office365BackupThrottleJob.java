/*
 * Applies the plan's current throttling to the running jobs of every Office 365 node in the plan.
 * It loads the plan config and converts it to a BackupConfiguration. The base class turns that
 * into one throttling value, which is pushed to each node. A config that is null or has no nodes
 * ends the run.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.Office365BackupService;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class Office365BackupThrottleJob extends ExtendBackupThrottleJob {

	private static final Logger logger = Logger
			.getLogger(Office365BackupThrottleJob.class);

	public Office365BackupThrottleJob() {
	}

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);

		Office365BackupConfig config = Office365BackupService.getInstance()
				.getOffice365BackupConfig(planGlobalGuid);
		if ((config == null)
				|| (config.getOffice365NodeList() == null || config
						.getOffice365NodeList().isEmpty())) {
			logger.error(new StringBuilder(
					"Invalid parameter: Office365BackupConfig or Office365NodeList is null in plan ")
					.append(planGlobalGuid).toString());
			return;
		}

		BackupConfiguration backupConfig = Office365BackupService
				.getInstance().convert2BackupConfiguration(config);
		// The value is computed once per plan and applied unchanged to every node.
		long throttling = super.getCurrentThrottling(backupConfig);
		for (Office365Node node : config.getOffice365NodeList()) {
			try {
				logger.info(new StringBuilder()
						.append("set current throttling ").append(throttling)
						.append(" for Office365 node ").append(node.getNodeUUID())
						.toString());
				CommonService.getInstance().updateThrottling4AllJobs(
						node.getNodeUUID(), throttling);
			} catch (ServiceException e) {
				logger.error(
						new StringBuilder()
								.append("Failed to update throttling for Office365 node ")
								.append(node.getNodeUUID()).toString(), e);
			}
		}
	}

}
