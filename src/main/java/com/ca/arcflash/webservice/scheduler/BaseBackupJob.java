package com.ca.arcflash.webservice.scheduler;

import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * A scheduled backup of the agent: hands a job script with the job method of the subclass to the
 * native engine. The observers of finished backups hear of each backup done, with its job
 * monitor.
 */
public abstract class BaseBackupJob extends BaseJob {
	private static final Logger logger = Logger.getLogger(BaseBackupJob.class);

	/**
	 * Job status of a finished job in its monitor.
	 */
	public static final long JOB_STATUS_FINISHED = 10;

	/**
	 * One observable is shared by every backup job, so observers hear of backups of all
	 * subclasses.
	 */
	private static final FinishedBackups finishedBackups = new FinishedBackups();

	/**
	 * Has the observer told of every backup that finishes, with the JJobMonitor of the job.
	 */
	public static void addFinishedBackupObserver(Observer observer) {
		finishedBackups.addObserver(observer);
	}

	/**
	 * 0 full, 1 incremental, 2 resync.
	 */
	protected abstract int getJobMethod();

	@Override
	protected long getDefaultJobType() {
		return 0;
	}

	public void execute(JobExecutionContext context) {
		BackupConfiguration config;
		// If the configuration is unreadable or missing, the run ends before a job ID is taken.
		try {
			config = BackupService.getInstance().getBackupConfiguration();
		} catch (ServiceException e) {
			logger.error("Fail to read the backup configuration, the backup is skipped", e);
			return;
		}
		if (config == null) {
			logger.info("No backup configuration, the backup is skipped");
			return;
		}
		NativeFacade facade = BackupService.getInstance().getNativeFacade();
		// Stored in the inherited jobID, so getJobID returns this run's ID.
		jobID = facade.getJobID();
		JJobScript jobScript = new JJobScript();
		jobScript.setUlJobID(jobID);
		jobScript.setUsJobType(getDefaultJobType());
		jobScript.setUsJobMethod(getJobMethod());
		jobScript.setPwszDestPath(config.getDestination());
		jobScript.setPwszComments(context.getJobDetail().getKey().getName());
		long ret = facade.backup(jobScript);
		logger.info("Backup job " + jobID + " (method " + getJobMethod() + ") returned " + ret);
		// Observers are told only when the engine returns 0. The monitor they get holds just the
		// job type and the finished status.
		if (ret == 0) {
			JJobMonitor jobMonitor = new JJobMonitor();
			jobMonitor.setUlJobType(getDefaultJobType());
			jobMonitor.setUlJobStatus(JOB_STATUS_FINISHED);
			finishedBackups.notifyFinished(jobMonitor);
		}
	}

	private static class FinishedBackups extends Observable {
		void notifyFinished(JJobMonitor jobMonitor) {
			// Without setChanged, notifyObservers does nothing. Observers run on this thread
			// before execute returns.
			setChanged();
			notifyObservers(jobMonitor);
		}
	}
}
