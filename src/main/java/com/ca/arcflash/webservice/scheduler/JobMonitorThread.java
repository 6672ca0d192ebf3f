package com.ca.arcflash.webservice.scheduler;

import org.apache.log4j.Logger;

import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.JobMonitorService;

/**
 * Follows a native job until it ends: reads the engine's monitor of the job, keeps the job's
 * JobMonitor in JobMonitorService up to date, and tells jobEnded when the job is done.
 */
public class JobMonitorThread extends Thread {
	private static final Logger logger = Logger.getLogger(JobMonitorThread.class);

	/**
	 * Milliseconds between two reads of the engine's monitor.
	 */
	protected static long pollMillis = 200;

	protected final BaseJob job;
	private volatile boolean stopped;

	public JobMonitorThread(BaseJob job) {
		this.job = job;
		setName("JobMonitor-" + job.getJobID());
		// A daemon thread, so it does not keep the JVM alive.
		setDaemon(true);
	}

	/**
	 * Stops following the job; jobEnded is not called.
	 */
	public void stopMonitor() {
		stopped = true;
		// The interrupt wakes the sleep so the thread ends at once.
		interrupt();
	}

	/**
	 * The end phases 32 and 14.
	 */
	protected boolean isJobDone(long phase, long status) {
		return phase == 32L || phase == 14L;
	}

	/**
	 * Fills what the job adds to its monitor.
	 */
	protected void updateJobmonitor(JobMonitor jmon) {
	}

	/**
	 * Called once, with the engine's last monitor of the job, when it is done.
	 */
	protected void jobEnded(JJobMonitor jJM) {
	}

	@Override
	public void run() {
		NativeFacade facade = CommonService.getInstance().getNativeFacade();
		while (!stopped) {
			// While the engine returns null, the thread keeps polling until it is stopped.
			JJobMonitor jJM = facade.getJobMonitor(job.getJobID());
			// A monitor stopped meanwhile has had its JobMonitor removed: it is not made again.
			if (jJM != null && !stopped) {
				JobMonitor jmon = JobMonitorService.getInstance().getJobMonitorByNodeUUIDInternal(
						jJM.getVmInstanceUUID(), String.valueOf(jJM.getUlJobType()), job.getJobID());
				jmon.setJobPhase(jJM.getUlJobPhase());
				jmon.setJobStatus(jJM.getUlJobStatus());
				jmon.setJobMethod(jJM.getUlJobMethod());
				jmon.setStartTime(jJM.getUlBackupStartTime());
				updateJobmonitor(jmon);
				// The default check ignores the status.
				if (isJobDone(jJM.getUlJobPhase(), jJM.getUlJobStatus())) {
					logger.info("Job " + job.getJobID() + " ended with status " + jJM.getUlJobStatus());
					jobEnded(jJM);
					// Returning here makes jobEnded run only once.
					return;
				}
			}
			try {
				Thread.sleep(pollMillis);
			} catch (InterruptedException e) {
				// An interrupt ends the loop without calling jobEnded.
				return;
			}
		}
	}
}
