package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.webservice.jobqueue.ExtendBackUpJobQueue;
import com.ca.arcflash.webservice.jobqueue.LocalJobQueueTask;

import org.apache.log4j.Logger;

/**
 * Queue task that optionally submits its job to RPS, then blocks until RPS calls back through
 * remusePhase or the wait times out, before running the job locally.
 */
public class ExtendLocalJobQueueTask<T extends BaseExtendJob> extends
		LocalJobQueueTask<T> {
	private static final Logger logger = Logger
			.getLogger(ExtendLocalJobQueueTask.class);
	private boolean submitToRPS;
	private boolean launchByRPS;
	private Object phaseLock = new Object();
	private volatile boolean callBack;
	/**
	 * The wait is in milliseconds. 180000 ms is 3 minutes per wait round.
	 */
	private long waittime = DEFAULT_WATING_TIME;
	private static final long DEFAULT_WATING_TIME = 180000l;

	ExtendLocalJobQueueTask(T job) {
		super();
		this.callBack = false;
		this.job = job;
		this.submitToRPS = false;
		this.launchByRPS = false;
	}

	public ExtendLocalJobQueueTask(T job, boolean submitToRPS,
			boolean launchByRPS) {
		super();
		this.callBack = false;
		this.job = job;
		this.submitToRPS = submitToRPS;
		this.launchByRPS = launchByRPS;
		waittime = DEFAULT_WATING_TIME;
	}

	public ExtendLocalJobQueueTask(T job, boolean submitToRPS,
			boolean launchByRPS, long waittime) {
		super();
		this.callBack = false;
		this.job = job;
		this.submitToRPS = submitToRPS;
		this.launchByRPS = launchByRPS;
		// A zero or negative wait falls back to 3 minutes so that wait(0) cannot block forever.
		this.waittime = (waittime <= 0 ? DEFAULT_WATING_TIME : waittime);
	}

	public boolean isSubmitToRPS() {
		return submitToRPS;
	}

	public void setSubmitToRPS(boolean submitToRPS) {
		this.submitToRPS = submitToRPS;
	}

	public boolean isLaunchByRPS() {
		return launchByRPS;
	}

	public void setLaunchByRPS(boolean launchByRPS) {
		this.launchByRPS = launchByRPS;
	}

	@SuppressWarnings("unchecked")
	public void executeTask() {
		try {
			if (submitToRPS) {
				job.submitToRPS();

				waitRpsResponse();

				// The job runs only if the callback arrived and RPS still reports it as running.
				// Otherwise it is logged and dropped.
				if (this.callBack && job.isRunningAtRps())
					job.doJob();
				else
					logger.warn(StringUtil
							.enFormat("Job has submitted to rps, but no rps callback in %d ms,job will fail to excute.",
									waittime));
			} else {
				job.doJob();
			}
		} catch (InterruptedException e) {
			logger.error(job.getClass().getName(), e);
		} catch (Exception e) {
			logger.error(job.getClass().getName(), e);
		}
	}

	/**
	 * Called by the queue when RPS responds. Setting callBack under the lock keeps the notify from
	 * being missed by the waiter.
	 */
	public void remusePhase() {
		synchronized (phaseLock) {
			callBack = true;
			// Notify out of rps queue
			phaseLock.notify();
		}
	}

	private boolean isInRpsWaitingQueue() {
		return job.isWaitingAtRps();
	}

	private void waitRpsResponse() throws InterruptedException {
		synchronized (phaseLock) {
			// Registration happens while holding phaseLock, so a callback that fires immediately
			// cannot notify before the wait starts.
			ExtendBackUpJobQueue<T> extendBackUpJobQueue = (ExtendBackUpJobQueue<T>) getQueue();
			extendBackUpJobQueue.addJobsSendToRps(
					job.generateJobIdentity(), this);
			phaseLock.wait(waittime);
		}

		// Each round waits up to waittime again while RPS still lists the job as waiting or
		// running. There is no overall limit, so the loop only ends on a callback or when RPS
		// stops listing the job. The flag is checked again under phaseLock before each wait, so a
		// callback that came during the RPS query is not missed.
		while (!callBack) {
			// If in rps waiting queue
			if (isInRpsWaitingQueue())
				synchronized (phaseLock) {
					// Timed waiting loop
					if (!callBack)
						phaseLock.wait(waittime);
				}
			// Have called back, means out of rps waiting queue
			else if (callBack)
				continue;
			// Out of rps waiting queue, and no call back received
			else if (job.isRunningAtRps())
				// but still in rps running queue, waiting...
				synchronized (phaseLock) {
					// Timed waiting loop
					if (!callBack)
						phaseLock.wait(waittime);
				}
			// Out of rps waiting and running queue, and no call back.
			// Exception occurs possibly, exist...
			else {
				logger.warn("Job may failed or cancle on rps");
				break;
			}
		}
	}
	public void reportCancelJobMonitor(){
	}
}
