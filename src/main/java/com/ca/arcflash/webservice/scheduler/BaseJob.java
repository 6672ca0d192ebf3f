package com.ca.arcflash.webservice.scheduler;

import org.quartz.Job;

/**
 * A job the scheduler or a job queue runs.
 */
public abstract class BaseJob implements Job {

	protected long jobID;

	public long getJobID() {
		return jobID;
	}

	/**
	 * The job type the native engine and the job history know this job by.
	 */
	protected abstract long getDefaultJobType();

	/**
	 * What tells this job from others in a job queue: jobs of one class are the same job.
	 */
	public String getJobIndentification() {
		return getClass().getName();
	}
}
