/*
 * Applies a CIFS plan's current throttling value to every node in the plan. execute loads the
 * plan's config and converts it to a BackupConfiguration so the base class can compute the value.
 * It then updates all jobs on each node to that throttle.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.backup.extend.CIFSBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.CIFSBackupService;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CIFSBackupThrottleJob extends ExtendBackupThrottleJob {

	private static final Logger logger = Logger
			.getLogger(CIFSBackupThrottleJob.class);

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
		CIFSBackupConfig config = CIFSBackupService.getInstance()
				.getCIFSBackupConfig(planGlobalGuid);
		if (config == null || config.getCIFSNodeList() == null
				|| config.getCIFSNodeList().isEmpty()) {
			logger.error("Invalid parameter: CIFSBackupConfig or CIFSNodeList is null in plan "
					+ planGlobalGuid);
			return;
		}

		BackupConfiguration backupConfig = CIFSBackupService.getInstance()
				.convert2BackupConfiguration(config);
		// Computed once and applied unchanged to every node.
		long throttling = super.getCurrentThrottling(backupConfig);
		for (CIFSNode node : config.getCIFSNodeList()) {
			try {
				logger.info("set current throttling " + throttling
						+ " for CIFS node " + node.getNodeUUID());
				CommonService.getInstance().updateThrottling4AllJobs(
						node.getNodeUUID(), throttling);
			} catch (ServiceException e) {
				logger.error("Failed to update throttling for CIFS node "+ node.getNodeUUID(), e);
			}
		}
	}

}
