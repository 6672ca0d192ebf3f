package com.ca.arcflash.webservice.service.rps;

import org.apache.log4j.Logger;

import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Hands jobs to recovery point servers, which call the agent back when a job may run.
 */
public class JobService extends BaseService {
	private static final Logger logger = Logger.getLogger(JobService.class);
	private static final JobService instance = new JobService();

	public static JobService getInstance() {
		return instance;
	}

	/**
	 * Queues the backup at the server; -1 when it cannot be reached.
	 */
	public long submitBackup(BackupJobArg arg, RpsHost rpsHost) {
		try {
			// The server's result is returned as it is; -1 here stands for a call that failed.
			long ret = RPSServiceProxyManager.getServiceByHost(rpsHost).submitBackupJob(arg);
			logger.info("Backup job " + arg.getJobId() + " submitted to " + rpsHost.getRhostname() + ": " + ret);
			return ret;
		} catch (ServiceException | RuntimeException e) {
			logger.error("Fail to submit backup job " + arg.getJobId() + " to " + rpsHost.getRhostname(), e);
			return -1;
		}
	}

	/**
	 * Queues the copy at the server.
	 */
	public long submitCopyJob(CopyJobArg arg, RpsHost rpsHost) throws ServiceException {
		try {
			return RPSServiceProxyManager.getServiceByHost(rpsHost).submitCopyJob(arg);
		} catch (RuntimeException e) {
			logger.error("Fail to submit copy job " + arg.getJobId() + " to " + rpsHost.getRhostname(), e);
			throw generateInternalErrorAxisFault();
		}
	}
}
