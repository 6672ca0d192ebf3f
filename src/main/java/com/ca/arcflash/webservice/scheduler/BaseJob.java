package com.ca.arcflash.webservice.scheduler;

import java.util.Observable;

import org.quartz.Job;

/**
 * A job the scheduler or a job queue runs. Others may observe it: they are told its job monitor
 * when it ends.
 */
public abstract class BaseJob extends Observable implements Job {

	/**
	 * Zero until a subclass sets it.
	 */
	protected long jobID;

	public long getJobID() {
		return jobID;
	}

	/**
	 * The job type the native engine and the job history know this job by.
	 */
	protected abstract long getDefaultJobType();

	/**
	 * A user asked for this run; scheduled runs are not manual.
	 */
	public boolean isManual() {
		return false;
	}

	/**
	 * What tells this job from others in a job queue: jobs of one class are the same job.
	 */
	public String getJobIndentification() {
		// All instances of a subclass share this identification unless the subclass overrides it.
		return getClass().getName();
	}
}
