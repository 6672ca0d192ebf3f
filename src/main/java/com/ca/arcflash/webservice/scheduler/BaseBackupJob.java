package com.ca.arcflash.webservice.scheduler;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * native engine.
 */
public abstract class BaseBackupJob extends BaseJob {
	private static final Logger logger = Logger.getLogger(BaseBackupJob.class);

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
		jobID = facade.getJobID();
		JJobScript jobScript = new JJobScript();
		jobScript.setUlJobID(jobID);
		jobScript.setUsJobType(getDefaultJobType());
		jobScript.setUsJobMethod(getJobMethod());
		jobScript.setPwszDestPath(config.getDestination());
		jobScript.setPwszComments(context.getJobDetail().getKey().getName());
		long ret = facade.backup(jobScript);
		logger.info("Backup job " + jobID + " (method " + getJobMethod() + ") returned " + ret);
		JJobMonitor finished = new JJobMonitor();
		finished.setUlJobType(getDefaultJobType());
		finished.setUlJobStatus(ret == 0 ? 10 : 3);
		for (Observer observer : backupFinishedObservers) {
			observer.update(null, finished);
		}
	}

	// backup-finished observers (minimal, until the join of issue 5 lands)
	private static final List<Observer> backupFinishedObservers = new CopyOnWriteArrayList<Observer>();

	/**
	 * The observer gets the job monitor of each finished backup (status 10 done).
	 */
	public static void addBackupFinishedObserver(Observer observer) {
		if (!backupFinishedObservers.contains(observer)) {
			backupFinishedObservers.add(observer);
		}
	}
}
