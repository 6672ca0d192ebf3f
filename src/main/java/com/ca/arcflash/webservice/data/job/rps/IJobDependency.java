package com.ca.arcflash.webservice.data.job.rps;

/**
 * A job that may have to run after another one.
 */
public interface IJobDependency {
	/**
	 * True when this job must run after the given job.
	 */
	boolean needRun(JobDependencySource source);
}
