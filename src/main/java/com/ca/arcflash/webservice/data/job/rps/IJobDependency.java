package com.ca.arcflash.webservice.data.job.rps;

/**
 * A job that may have to run after another one.
 */
public interface IJobDependency extends java.util.Observer {

	/**
	 * This job must run after the source job.
	 */
	boolean needRun(JobDependencySource source);
}
